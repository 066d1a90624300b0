/*
 * One fixed-size row of the package list that shows a project's icon, name, installed version and
 * description. refreshModule reads the project and shows an update or repair button based on the
 * version comparison. doShowing decides whether the row belongs in the current filter. Clicking
 * the button asks textBefore, then runs the update on a background thread. All modules are
 * disabled during the run and re-enabled with a refresh in finally, whatever the outcome.
 */
package updater.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import tangram.swing.Icons;
import tangram.swing.TngSwing;

import updater.Updater;
import updater.implementation.AbortException;
import updater.implementation.xProject;

public class ModulePanel extends JPanel 
{

	private JLabel labelName = new JLabel();
	private JLabel labelIcon = new JLabel();
	private JLabel labelVersion = new JLabel();
	private JLabel labelDesc = new JLabel();
	private JButton btnUpdate = new JButton();
	private ImageIcon mIconNormal;
	/**
	 * Static images, loaded once and shared by every panel.
	 */
	private static Image moduleBg = Icons.getIcon("module_bg.png").getImage();
	private static ImageIcon buttonBgRepair = Icons.getIcon("button_bg_repair.png");
	private static ImageIcon buttonBgUpdate = Icons.getIcon("button_bg_update.png");
	
	/**
	 * Must be assigned before refreshModule, doShowing or a button click, since all of them
	 * dereference it.
	 */
	public xProject project;
	/**
	 * When false, clicks only show a warning; the button is not greyed out.
	 */
	private boolean enabled = true;
	
	// typ zobrazovania projektov
	public static int showingType = 1;	// nainstalovane
	
	//Construct the dialog
	public ModulePanel() throws Exception 
	{
		jbInit();
	}
	
	public void refreshModule()
	{
		mIconNormal = Icons.getIcon(project.image);
		labelIcon.setIcon(mIconNormal);
		labelName.setText(project.name);		
		String ver = project.getVersion();
		// A null version or the literal unknown-version text both show as "???".
		if (ver == null || ver.equals("neznáma")) ver = "???";
		labelVersion.setText("Verzia: " + ver);
		// Wrapping in html with br tags lets the JLabel break lines inside its fixed bounds.
		labelDesc.setText("<html>" + project.description.replace("\n", "<br>") + "</html>");
		String srcVer = project.srcVersion;
		// A null source version means there is nothing to install from, so no button is shown.
		if (srcVer == null) {
			btnUpdate.setVisible(false);
		} else {
			int compare = Updater.core.compareProjectVersions(project);	// 1-src vacsia, 0-rovnake, -1-src mensia
			// With a greater source version the button offers an update; with an equal one it
			// offers a repair; with a lower one it is hidden.
			if (compare > 0) {
				btnUpdate.setText("Aktualizovať na verziu " + srcVer);
				btnUpdate.setIcon(buttonBgUpdate);
				btnUpdate.setVisible(true);
			} else if (compare == 0) {
				btnUpdate.setText("Obnoviť verziu " + srcVer);
				btnUpdate.setIcon(buttonBgRepair);
				btnUpdate.setVisible(true);
		  	} else {
				btnUpdate.setVisible(false);
		  	}						
		}
	}
	
	private void jbInit() throws Exception 
	{
		// The height of 110 matches ModulesPanel.moduleHeight, which stacks rows at multiples of
		// it.
		this.setPreferredSize(new Dimension(700,110));
		this.setBorder(null);
		this.setLayout(null);
		this.setOpaque(false);

		labelName.setBounds(new Rectangle(115,7,455,20));
		labelName.setFont(new Font("Verdana", Font.BOLD, 14));
		labelName.setHorizontalAlignment(SwingConstants.LEFT);
		labelName.setForeground(Color.WHITE);
		labelName.setVerticalAlignment(SwingConstants.CENTER);
		labelIcon.setBounds(new Rectangle(15, 5, 100, 100));		
		labelVersion.setBounds(new Rectangle(590, 7, 90, 20));
		labelVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		labelVersion.setForeground(Color.WHITE);
		labelVersion.setFont(new Font("Verdana", Font.PLAIN, 12));
		labelVersion.setVerticalAlignment(SwingConstants.CENTER);
		labelDesc.setBounds(new Rectangle(115,30,565,90));
		labelDesc.setHorizontalAlignment(SwingConstants.LEFT); 
		labelDesc.setVerticalAlignment(SwingConstants.TOP); 
		labelDesc.setForeground(Color.WHITE);
		labelDesc.setFont(new Font("Verdana", Font.PLAIN, 10));
		btnUpdate.setText("Aktualizovať na verziu");
		btnUpdate.setBounds(new Rectangle(500, 74, 180, 28));
	    btnUpdate.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	        btnUpdate_actionPerformed();
	      }
	    });
	    btnUpdate.setContentAreaFilled(false);
	    btnUpdate.setHorizontalTextPosition(SwingConstants.CENTER);
	    this.add(btnUpdate, null);
		this.add(labelDesc, null);
		this.add(labelVersion, null);
		this.add(labelIcon, null);
		this.add(labelName, null);
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The background is stretched to the current size, so it follows any resize.
		if (moduleBg != null)
			g.drawImage(moduleBg, 0, 0, getWidth(), getHeight(), this);
	}
	
	/**
	 * Filter rule: 0 shows all rows, 1 installed only, 2 not installed only; any other value hides
	 * the row.
	 */
	public boolean doShowing(int showingType)
	{
		if (showingType == 0) return true;
		
		if (showingType == 1 && project.isInstalled()) 
			return true;
		
		if (showingType == 2 && !project.isInstalled())
			return true;
		
		return false;
	}	

	// Interactive: aktualizacia kliknutim na tlacidlo
	private void btnUpdate_actionPerformed() 
	{
		if (!enabled) {
			TngSwing.msgWarning("Práve prebieha aktualizácia iného produktového balíka");
			return;
		}
		// The question is asked only when textBefore is non-empty; answering no cancels before any
		// work starts.
		if (project.textBefore != null && !project.textBefore.equals("")) 
			if (!TngSwing.msgAsk(project.textBefore)) return;
		// interaktivna aktualizacia vo vlakne
	    Thread thread = new Thread(new Runnable() 
	    {
	    	public void run()
	    	{
	    		try {
	    			// Disables every module first, so another package cannot start an update
	    			// alongside this one.
	    			Updater.disableModules();
	    			Updater.instance.updateProject(project);
				    if (project.textAfter != null && !project.textAfter.equals("")) 
				    	TngSwing.msgOK(project.textAfter);
				    // Runs only after a successful update, so the project's state is read again
				    // before the refresh.
				    Updater.core.checkProject(project);
		    	} catch(Throwable e) {
		    		// A user cancel shows as a warning with its own message; any other failure
		    		// shows as an error with the exception text.
		    		if (e instanceof AbortException) {
		    			TngSwing.msgWarning(e.getMessage());
		    		} else {		    		
		    			TngSwing.msgError("Chyba pri aktualizácii produktového balíka\n" + e.toString());
		    		}
		    	} finally {
		    		// Runs on success, cancel and error alike, so modules can never be left
		    		// disabled.
		    		Updater.enableModulesWithRefresh();		    		
		    	}
	    	}
	    });
	   	thread.start();
	}
	
	/**
	 * Overrides JComponent.setEnabled without calling super, so only the click guard changes, not
	 * how the panel looks.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
		
}
