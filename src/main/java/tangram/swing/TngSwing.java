package tangram.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import tangram.library.TngUtilities;

/**
 * Trieda pre spolocne grafick utility z oblasti Swing
 */
public final class TngSwing
{
  // hlavne okno ak je
  public static JFrame mainWindow = null;

  // priznak design mode, initialize() ho vypina
  public static boolean designMode = true;

  /**
   * Static utility only; not instantiated.
   */
  private TngSwing()
  {
  }

  // initializacia priznakov - volit na zaciatku hlavnej metody (main)
  public static void initialize()
  {
    try
    {
      // Cleared first, so design mode is off even if setting the look and feel fails.
      designMode = false;

      // anti aliasing
      System.setProperty("swing.aatext", "true");
      // odstranenie bliknutia pri prekreslovani celeho okna - napr. pri maximalizacii
      System.setProperty("sun.awt.noerasebackground", "true");
      // nastavenie look and feel
      UIManager.setLookAndFeel(nimbusClassName);
    }
    catch (Exception ex)
    {
      // The failure is only reported, and the application continues with the current look and
      // feel.
      exceptionShow(ex);
    }
  }
  
  // nastavenie stredoveho umiestnenie ako hodnoty
  public static void windowCenter(JDialog frame)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Uses the default screen size. For example, a 1920x1080 screen and a 750x580 frame give (585,
    // 250). A frame larger than the screen gets negative coordinates.
    frame.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
  }

  // nastavenie stredoveho umiestnenie ako hodnoty
  public static void windowCenter(JFrame frame)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    frame.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
  }

  //--- Exceptions

  // general program exception
  public static void exceptionShow(Throwable e)
  {
    TngUtilities.exceptionLog(e);
    // The error is logged before the modal dialog blocks.
    msgError(TngUtilities.exceptionText(e));
  }

  public static boolean msgError(String text)
  {
    JOptionPane.showMessageDialog(TngSwing.mainWindow, text, "Chyba", JOptionPane.ERROR_MESSAGE);
    // Always false, so validation code can write "return msgError(...)".
    return false;
  }

  public static boolean msgWarning(String text)
  {
    JOptionPane.showMessageDialog(TngSwing.mainWindow, text, "Pozor", JOptionPane.WARNING_MESSAGE);
    return false;
  }

  public static void msgOK(String text)
  {
    JOptionPane.showMessageDialog(TngSwing.mainWindow, text, "OK", JOptionPane.INFORMATION_MESSAGE);
  }

  public static boolean msgNovalid(String text)
  {
    return msgNovalid(text, null);
  }
  
  public static boolean msgNovalid(String text, Component focus)
  {
    // Focus is requested before the modal dialog, so the invalid field is the one left to correct.
    if (focus != null) focus.requestFocus();
    JOptionPane.showMessageDialog(TngSwing.mainWindow, text, "Nesprávna hodnota", JOptionPane.WARNING_MESSAGE);
    return false;
  }

  public static boolean msgAsk(String ask)
  {
    return msgAsk(TngUtilities.applicationTitle, ask);
  }

  public static boolean msgAsk(String title, String ask)
  {
    String[] options = new String[] { "Áno", "Nie" };
    int r = JOptionPane.showOptionDialog(TngSwing.mainWindow, ask, title,
      JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    // Index 0 is "Áno". Closing the dialog returns -1 and counts as "no".
    return r  == 0;
  }

  //--- optimal size

  // optimalne nastavenie vysky
  public static void setOptimalHeight(JPanel panel)
  {
    // ak panel nema layout doput je to kosarina
    if (panel.getLayout() == null) return;

    // ziska pouzitelnu sirku komponentu a tu natrvrde nastavi
    Dimension sizeW = panel.getSize();
    // Only the width is kept, so the layout computes its preferred height for that width.
    panel.setSize(new Dimension(sizeW.width, -1));
    // nasladne oyta ziska optimalnu vysku a tu natrvrde nastavi
    Dimension sizeH = panel.getLayout().preferredLayoutSize(panel);
    panel.setSize(new Dimension(sizeW.width, sizeH.height));
  }

  // optimalne nastavenie velkosti
  public static void setOptimalSize(JPanel panel)
  {
    // ak panel nema layout doput je to kosarina
    if (panel.getLayout() == null) return;

    // Both dimensions come entirely from the layout's preferred size.
    panel.setSize(new Dimension(-1, -1));
    Dimension size = panel.getLayout().preferredLayoutSize(panel);
    panel.setSize(new Dimension(size));
  }

  //--- cursor

  public static void waitCursorOn()
  {
    // Does nothing until main has set mainWindow.
    if (mainWindow != null) mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
  }

  public static void waitCursorOff()
  {
    if (mainWindow != null) mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Passed by class name to UIManager in initialize().
   */
  private final static String nimbusClassName = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
}
