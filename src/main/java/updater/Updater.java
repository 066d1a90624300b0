/*
 * Swing main window of the updater. main stores the application data, switches the look and feel,
 * creates the Core and one module panel per project, then builds, centers and shows the frame. The
 * frame puts a modules panel above a card area that switches between a source panel and a process
 * panel, all over a background image stretched to the window. Static fields share the core, the
 * single window and the module panels with other classes. Version lookups and project updates wrap
 * their work in start and end steps that finally blocks always run.
 */
package updater;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

import tangram.library.TngUtilities;
import tangram.swing.Icons;
import tangram.swing.TngSwing;

import updater.implementation.xObserver;
import updater.implementation.xProject;
import updater.panels.ModulePanel;
import updater.panels.ModulesPanel;
import updater.panels.ProcessPanel;
import updater.panels.SourcePanel;

public class Updater extends JFrame
{
  public static final String APPLICATION_TITLE = "Tangram Updater";
  public static final String VERSION = "8.1";
  public static final String BUILD   = "17.01.2018 13:32";
  public static final String APPLICATION_FULL = APPLICATION_TITLE + " " + VERSION + " (build " + BUILD + ")";

  /**
   * Set by main once the frame exists; until then getProcessPanel returns null.
   */
  public static Updater instance;
  public static Core core;
  public static ArrayList<ModulePanel> modulePanels;

  private Image backgroundImage;

  private JPanel panelCard;
  private SourcePanel panelSource;
  private ProcessPanel panelProcess;
  private ModulesPanel panelModules;

  private JPanel panelMain;

  public Updater() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    this.setSize(new Dimension(750, 580));
    this.setTitle(APPLICATION_FULL);
    this.setIconImage(TngUtilities.applicationIcon);

    // Closing the window does nothing by itself, so every close goes through the yes/no
    // confirmation.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        confirmExit();
      }
    });

    backgroundImage = Icons.getIcon("bg.png").getImage();

    panelCard = new JPanel(new CardLayout());
    panelSource = new SourcePanel();
    panelProcess = new ProcessPanel();
    panelModules = new ModulesPanel();

    // The anonymous panel paints the background image scaled to its current size after the normal
    // painting.
    panelMain = new JPanel()
    {
      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, panelMain.getWidth(), panelMain.getHeight(), panelMain);
      }
    };

    panelSource.setPreferredSize(new Dimension(100, 150));
    panelProcess.setPreferredSize(new Dimension(100, 150));

    // These card names are the only values showPanel can switch to.
    panelCard.add(panelSource, "info");
    panelCard.add(panelProcess, "status");
    panelCard.setOpaque(false);

    panelMain.setLayout(new BorderLayout());
    panelMain.add(panelCard, BorderLayout.SOUTH);
    panelMain.add(panelModules, BorderLayout.CENTER);

    this.getContentPane().add(panelMain, BorderLayout.CENTER);

    showPanel("info");
  }

  public static ProcessPanel getProcessPanel()
  {
    if (instance == null) return null;
    return instance.panelProcess;
  }

  public void showPanel(String name)
  {
    CardLayout cl = (CardLayout) panelCard.getLayout();
    cl.show(panelCard, name);
  }

  public void updateProject(Project project) throws Exception
  {
    // The process panel is put into its busy state before the core runs, and finally ends it even
    // when the update throws.
    panelProcess.startOperation();
    try
    {
      core.updateProject(project, new xObserver(panelProcess.progressBar));
    }
    finally
    {
      panelProcess.endOperation();
      // The found source version is cleared after every attempt, successful or not, so a new
      // search is needed before the next update.
      project.srcVersion = null;
    }
  }

  private static void confirmExit()
  {
    if (TngSwing.msgAsk("Naozaj si prajete ukončiť prácu s programom?")) System.exit(0);
  }

  /**
   * Each project is checked by the core before its panel is built, so core must already exist, as
   * main ensures.
   */
  private static ArrayList<ModulePanel> createModulePanels() throws Exception
  {
    ArrayList<ModulePanel> list = new ArrayList<ModulePanel>();
    for (xProject project : xProject.getProjects())
    {
      core.checkProject(project);

      ModulePanel modulePanel = new ModulePanel();
      modulePanel.project = project;
      modulePanel.refreshModule();

      list.add(modulePanel);
    }

    return list;
  }

  public static void disableModules()
  {
    for (ModulePanel m : modulePanels) m.setEnabled(false);
  }

  public static void enableModulesWithRefresh()
  {
    for (ModulePanel m : modulePanels)
    {
      m.setEnabled(true);
      m.refreshModule();
    }
  }

  /**
   * Module panels stay disabled while sources are listed and matched to each project; finally
   * re-enables and refreshes them even if the search fails.
   */
  public static void getActualVersion(String sourcesPath) throws Exception
  {
    try
    {
      disableModules();

      String[] sources = core.getSources(sourcesPath);

      for (ModulePanel m : modulePanels) core.findProjectSource(m.project, sources);
    }
    finally
    {
      enableModulesWithRefresh();
    }
  }

  public static void main(String[] args) throws Exception
  {
    try
    {
      // nastavenie aplikacnych udajov
      TngUtilities.applicationTitle = APPLICATION_TITLE;
      TngUtilities.applicationFull = APPLICATION_FULL;
      TngUtilities.applicationIcon = Icons.getIcon("tangram.png").getImage();
      TngUtilities.applicationArgs = args;

      // The look and feel is set here, before any component is created, so every window uses it.
      TngSwing.initialize();

      core = new Core();
      // The project panels are built before the frame.
      modulePanels = createModulePanels();

      instance = new Updater();
      // Registering the frame as main window makes the message dialogs and wait cursor use it.
      TngSwing.mainWindow = instance;
      TngSwing.windowCenter(instance);
      instance.setVisible(true);
    }
    catch (Throwable e)
    {
      // Any failure during startup is logged and shown, then the process ends with exit code 1.
      TngSwing.exceptionShow(e);
      System.exit(1);
    }
  }

}
