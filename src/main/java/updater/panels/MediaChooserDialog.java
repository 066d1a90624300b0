/*
 * Modal dialog that lists the file-system roots and lets the user pick one that holds the update
 * directory. Building Drive objects registers them in allDrives, and that vector becomes the
 * list's data, so list indices and allDrives indices always match. Search, double-click, Enter and
 * F2 all go through the search button. That handler checks for the directory and, if it exists,
 * stores it and closes the dialog. runModal blocks until the dialog is disposed and returns the
 * stored directory, or null.
 */
package updater.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.filechooser.FileSystemView;

import tangram.swing.Icons;
import tangram.swing.TngSwing;

/**
 * Dialog pre vyber media (disku),
 * na ktorom sa hlada adresar s aktualizaciami
 */
public class MediaChooserDialog extends JDialog {

	private static final String DIR_UPDATE = "tangram\\update";
	
	/**
	 * Filled by the Drive constructor itself, not by explicit add calls.
	 */
	private Vector<Drive> allDrives = new Vector<Drive>();
	private FileSystemView fsv = FileSystemView.getFileSystemView();

	/**
	 * Stays null unless a search finds the directory, so cancelling or closing the window yields
	 * null from runModal.
	 */
	private File selectedDir = null;	
	
//	 GUI
	private JPanel jPanel1 = new JPanel();
	private JButton btnSearch = new JButton();
	private JLabel labelNotice = new JLabel();
	private JButton btnCancel = new JButton();
	private JList jDrives = new JList();
	private JScrollPane jScrollPane1 = new JScrollPane();

	private Icon iconCancel = Icons.getIcon("cancel.png");
	private Icon iconOK = Icons.getIcon("ok.png");	
    
    //Construct the dialog
    public MediaChooserDialog() throws Exception 
    {
    	// Modal with the main window as owner, so setVisible in runModal blocks until dispose is
    	// called.
    	super(TngSwing.mainWindow, "Výber média", true);
        jbInit();
        fillDrives();
    }
    
    private void jbInit() throws Exception 
    {    	
    	// Size and bounds are absolute pixels because the panel uses a null layout.
    	this.setSize(new Dimension(524, 280));
        this.setResizable(false);
        
        jPanel1.setLayout(null);
        labelNotice.setText("Súbory sa vyhľadávajú v adresári X:\\" + DIR_UPDATE);
        labelNotice.setBounds(new Rectangle(11, 216, 300, 28));
        btnSearch.setText("Vyhľadať");
        btnSearch.setBounds(new Rectangle(324, 216, 100, 28));
        btnSearch.addActionListener(new ActionListener() {
    	    public void actionPerformed(ActionEvent e) {
    	      	btnSearch_actionPerformed();
    	    }
    	});
        btnCancel.setText("Zrušiť");
        btnCancel.setBounds(new Rectangle(425, 216, 85, 28));
        btnCancel.addActionListener(new ActionListener() {
    	    public void actionPerformed(ActionEvent e) {
    	      	btnCancel_actionPerformed();
    	    }
    	}); 
        btnCancel.setIcon(iconCancel);
	    btnSearch.setIcon(iconOK);
	    jScrollPane1.setBounds(new Rectangle(10, 10, 500, 200));

	    jDrives.setFixedCellHeight(28);
	    jDrives.setCellRenderer(new ListRenderer());
	    jDrives.addMouseListener(new MouseAdapter() {
    	    public void mouseClicked(MouseEvent e) {
    	      	jDrives_mouseClicked(e);
    	    }
    	});
	    jDrives.addKeyListener(new KeyAdapter() {
    	    public void keyPressed(KeyEvent e) {
    	      	jDrives_keyPressed(e);
    	    }
    	});

	    // doClick routes F2 through the same action listener as a mouse click, so there is only
	    // one search path.
	    btnSearch.registerKeyboardAction(
		    new ActionListener()
		    {
		      public void actionPerformed( ActionEvent e )
		      {
		       	btnSearch.doClick();
		      }
		    },
		    KeyStroke.getKeyStroke(KeyEvent.VK_F2,0),
		    JComponent.WHEN_IN_FOCUSED_WINDOW);


		// Escape cancels from anywhere in the window, not only when the button has focus.
		btnCancel.registerKeyboardAction(
		    new ActionListener()
		    {
		      public void actionPerformed( ActionEvent e )
		      {
		        btnCancel.doClick();
		      }
		    },
		    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
		    JComponent.WHEN_IN_FOCUSED_WINDOW);
	    
	    jScrollPane1.getViewport().add(jDrives, null);
	    jPanel1.add(jScrollPane1, null);
        jPanel1.add(btnCancel, null);
	    jPanel1.add(labelNotice, null);
        jPanel1.add(btnSearch, null);
	    getContentPane().add(jPanel1, null);
	}
    
    private void fillDrives()
    {
    	// Must be cleared first, because each new Drive appends itself and a refill would
    	// otherwise duplicate entries.
    	allDrives.clear();
    	File[] systemRoots = File.listRoots();
		for (File dr : systemRoots) {
			// Roots whose path does not exist (such as empty removable drives) are left out of the
			// list.
			if (!dr.exists()) continue;
			new Drive(dr);
		}	
		jDrives.setListData(allDrives);
		// Preselecting the first drive lets Enter or F2 search at once; with no roots the list
		// stays empty and search does nothing.
		if (allDrives.size() != 0)
			jDrives.setSelectedIndex(0);
	}
    
	private void btnSearch_actionPerformed() 
    {
		// vybrane dato
		Object selItem = jDrives.getSelectedValue();
		// Returns with the dialog still open when nothing is selected.
		if (selItem == null) return;
		
		// absolutna cesta k adresaru
		File dir = new File(((Drive)selItem).drive, DIR_UPDATE);

		// kontrola
		if (!dir.isDirectory()) {
			// After the error the dialog stays open, so the user can pick another drive.
			TngSwing.msgError("Adresár " + dir.getAbsolutePath() + " neexistuje.");
			return;
		}
		
		// vysledna cesta k adresaru
        selectedDir = dir;

		// zatvor dialog
		dispose();
    }
    
	private void btnCancel_actionPerformed() 
	{
		dispose();
    }
	
	private void jDrives_mouseClicked(MouseEvent e) 
	{
	    // Only a double click searches; a single click just changes the selection.
	    if (e.getClickCount() == 2) 
	        btnSearch.doClick(); 
	}

	private void jDrives_keyPressed(KeyEvent e) 
	{
	    // Enter arrives as the '\n' key character.
	    if (e.getKeyChar() == '\n') 
	        btnSearch.doClick(); 
	}
	
	// disk - polozka zoznamu, pri vytvoreni sa prida do zoznamu diskov
	public class Drive {		
		public File drive;
		/**
		 * Creating a Drive adds it to the outer dialog's allDrives as a side effect.
		 */
		public Drive(File drive) {
			this.drive = drive;
			allDrives.add(this);
		}
		/**
		 * Joins the path, the type description and the display name with " - ", leaving out parts
		 * that are null or empty; with only a type it reads "path - type".
		 */
		public String getDescription() {
			String desc = drive.getAbsolutePath();
			String std = fsv.getSystemTypeDescription(drive);
			String sdn = fsv.getSystemDisplayName(drive);
			if (std != null && !std.equals("")) desc += " - " + std;
			if (sdn != null && !sdn.equals("")) desc += " - " + sdn;
			return desc;
		}
		public Icon getSystemIcon() {
			return fsv.getSystemIcon(drive);
		}
	}
	
	// Renderer - vykresli polozku zoznamu
	public class ListRenderer extends JLabel implements ListCellRenderer
	{
		public ListRenderer() 
		{
			// Must be opaque, or the background colours set per cell would not be painted.
			setOpaque(true);		
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			setIconTextGap(10);
		}
	
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {	
			if (isSelected) {
				setBackground(Color.ORANGE);
				setForeground(Color.BLACK);
			} else {
				setBackground(Color.WHITE);
				setForeground(Color.BLACK);
			}
			// Reads allDrives by index instead of using value, which works because the list data
			// is allDrives itself.
			Icon icon = allDrives.get(index).getSystemIcon();
			String desc = allDrives.get(index).getDescription();
			setIcon(icon);
			setText(desc);
			return this;
		}
	}
	
    /**
     * Creates, centres and shows the dialog, then reads selectedDir after the modal call returns.
     * Any Throwable is shown to the user and turned into null, so callers only need to check for
     * null.
     */
    public static File runModal() { 	
    	try { 
    		MediaChooserDialog d = new MediaChooserDialog();
			
			// centrovanie okna
	        TngSwing.windowCenter(d);
	        
	        // vysun formulár
			d.setVisible(true);

	        return d.selectedDir;
		    
    	} catch(Throwable e) {  		
    		TngSwing.exceptionShow(e);
    		return null;
    	}    	
	}   
    
}
