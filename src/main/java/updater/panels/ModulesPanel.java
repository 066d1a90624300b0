/*
 * The main screen of the updater: a title bar with a help button above a scrollable column of
 * ModulePanel rows. The rows are placed by hand in a null-layout panel, each at a y offset of
 * moduleHeight times its index. The preferred size grows as rows are added, so the scroll pane
 * knows how far to scroll. Which rows appear comes from Updater.modulePanels filtered by the
 * static ModulePanel.showingType.
 */
package updater.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import tangram.swing.TngSwing;

import updater.Updater;

public class ModulesPanel extends JPanel {

	/**
	 * Must equal the row panel's preferred height, or rows would overlap or leave gaps.
	 */
	private static final int moduleHeight = 110;
	private static final String PDF_FILE = "Updater.pdf";
	
	private JLabel labelTitle = new JLabel();
	private JScrollPane mainScroll = new JScrollPane();
	private JPanel mainPanel = new JPanel();
	private JPanel p1 = new JPanel();
	private JPanel p2 = new JPanel();
	private JPanel pE = new JPanel();
	private JPanel pW = new JPanel();
	private JPanel pS = new JPanel();
	private JButton btnHelp = new JButton();
		
	//Construct the dialog
	public ModulesPanel() throws Exception {
		jbInit();
		showModulePanels();
	}
	
	private void jbInit() throws Exception {

		this.setLayout(new BorderLayout());
		this.setOpaque(false);
		labelTitle.setForeground(Color.white);
		labelTitle.setFont(new Font("Verdana", Font.PLAIN, 20));
		labelTitle.setText("Aktualizácia produktových balíkov");
		mainScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		mainPanel.setLayout(null);
		mainPanel.setOpaque(false);
		labelTitle.setBounds(new Rectangle(12, 10, 570, 30));
		mainScroll.getViewport().setOpaque(false);
		mainScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		mainScroll.setOpaque(false);
		mainScroll.getViewport().add(mainPanel);
		
		this.add(p1, BorderLayout.NORTH);
		this.add(p2, BorderLayout.CENTER);
		p1.setLayout(null);
		p1.setPreferredSize(new Dimension(0, 50));
	    p1.setOpaque(false);
	    p2.setOpaque(false);
	    p2.setLayout(new BorderLayout());
	    pE.setOpaque(false);
	    pW.setPreferredSize(new Dimension(7, 10));
	    pW.setOpaque(false);
	    pS.setPreferredSize(new Dimension(7, 10));
	    pS.setOpaque(false);
		btnHelp.setText("Nápoveda");
	    btnHelp.setBounds(new Rectangle(630, 10, 92, 28));
	    btnHelp.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	        btnHelp_actionPerformed();
	      }
	    });
	    p1.add(btnHelp, null);
		p1.add(labelTitle, null);

	    p2.add(mainScroll, BorderLayout.CENTER);
	    p2.add(pE, BorderLayout.EAST);
	    p2.add(pW, BorderLayout.WEST);
	    p2.add(pS, BorderLayout.SOUTH);
	}
	
	public void addModul(JPanel panel) {
		// For example, the third row (modulCount 2) lands at y=220, and the preferred height then
		// becomes 330. The extra 16 pixels of width are added to the 700-pixel row.
		panel.setBounds(0, moduleHeight * modulCount, 700 + 16, moduleHeight);
		modulCount++;
		mainPanel.add(panel);
		// Without the grown preferred size the null layout reports no size, and the scroll pane
		// would not scroll.
		mainPanel.setPreferredSize(new Dimension(700 + 16, moduleHeight * modulCount));
		mainPanel.revalidate();
		mainPanel.repaint();
	}
	
	private int modulCount = 0;
	
	/**
	 * Resets both the counter and the size, so the next addModul starts again at the top.
	 */
	protected void removeAllModuls()
	{
		modulCount = 0;
		mainPanel.removeAll();
		mainPanel.setPreferredSize(new Dimension(0,0));
	}
	
	private void btnHelp_actionPerformed() {
		try {
	    	// Asks Windows to open the PDF with its associated program. The relative name is
	    	// resolved against the working directory, and any failure is shown to the user.
	    	Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + PDF_FILE);
	    } catch(Throwable e) {
	    	TngSwing.exceptionShow(e);
		}
	}
	
	private void showModulePanels() {
		// Clearing first means calling this again rebuilds the list without duplicate rows.
		removeAllModuls();
		// zobrazia sa len nainstalovane projekty
		for (ModulePanel m : Updater.modulePanels) if (m.doShowing(ModulePanel.showingType)) addModul(m);
	}	
	
}
