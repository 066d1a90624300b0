/*
 * Lets the user choose where update files are searched for: a web button and a removable-media
 * button, each beside an HTML description label. Either button starts a new thread so the search
 * does not run on the event thread; the media path first asks MediaChooserDialog for a directory.
 * Both paths end in Updater.getActualVersion with a location string, show any Throwable through
 * TngSwing.exceptionShow, and turn the wait cursor back off in a finally block.
 */
package updater.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import tangram.swing.Icons;
import tangram.swing.TngSwing;

import updater.Updater;

  //Vstupné dialógové okno pre určenie umiestnenia aktualizačných súborov
  public class SourcePanel extends JPanel
  {
    /**
     * Static, so each icon is loaded once for the class and shared by every instance.
     */
    private static ImageIcon earthLogo = Icons.getIcon("earth.png");
    private static ImageIcon cdLogo = Icons.getIcon("cdrom.png");

    private JButton btnSearchWeb = new JButton();
    private JButton btnSearchMedia = new JButton();

    private JLabel labelWeb = new JLabel();
    private JLabel labelMedia = new JLabel();

    public SourcePanel() throws Exception
    {
      jbInit();
    }

    private void jbInit() throws Exception
    {
      this.setOpaque(false);

      this.setSize(new Dimension(738, 140));
      this.setLayout(null);

      // Left to right the row is web label (x 10 to 215), web button (219 to 359), media button
      // (375 to 515) and media label (525 to 730), filling the 738-pixel-wide panel.
      btnSearchWeb.setBounds(new Rectangle(219, 0, 140, 140));
      btnSearchWeb.setIcon(earthLogo);
      btnSearchWeb.setBorder(BorderFactory.createLineBorder(Color.black, 1));
      btnSearchWeb.setToolTipText("Nájsť aktualizácie na internete");
      btnSearchWeb.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnSearchWeb_actionPerformed();
        }
      });

      btnSearchMedia.setBounds(new Rectangle(375, 0, 140, 140));
      btnSearchMedia.setBorder(BorderFactory.createLineBorder(Color.black, 1));
      btnSearchMedia.setIcon(cdLogo);
      btnSearchMedia.setToolTipText("Nájsť aktualizácie na médiu");
      btnSearchMedia.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnSearchMedia_actionPerformed();
        }
      });

      labelWeb.setText(aktWeb());
      labelWeb.setBounds(new Rectangle(10, 0, 205, 140));
      labelWeb.setFont(new Font(labelWeb.getFont().getName(), Font.PLAIN, 11));
      labelWeb.setVerticalAlignment(SwingConstants.BOTTOM);
      // Right alignment places the web text next to its button; the media label below is left
      // aligned for the same reason.
      labelWeb.setHorizontalAlignment(SwingConstants.RIGHT);

      labelMedia.setText(aktMedium());
      labelMedia.setBounds(new Rectangle(525, 0, 205, 140));
      // Takes the font name from labelWeb so both labels share one face at 11 points.
      labelMedia.setFont(new Font(labelWeb.getFont().getName(), Font.PLAIN, 11));
      labelMedia.setVerticalAlignment(SwingConstants.BOTTOM);
      labelMedia.setHorizontalAlignment(SwingConstants.LEFT);

      this.add(labelMedia, null);
      this.add(labelWeb, null);
      this.add(btnSearchMedia, null);
      this.add(btnSearchWeb, null);
    }

    private String aktWeb()
    {
      // Wrapping the text in html tags lets JLabel wrap it across lines inside the 205-pixel width
      // instead of showing it as a single line.
      String r = "<html><body>";
      r += "<b>Vyhľadanie aktualizácií na webe</b>";
      r += "<br>Program automaticky vyhľadá dostupné aktualizácie na stránke www.updates.example. Táto funkcia je dostupná iba v prípade, že máte prístup k internetu.";
      r += "</body></html>";

      return r;
    }

    private String aktMedium()
    {
      String r = "<html><body>";
      r += "<b>Vyhľadanie aktualizácií na médiu</b>";
      r += "<br>Program automaticky vyhľadá dostupné aktualizácie na disku a CD/DVD. <br>V prípade, že súbory s aktualizáciami sa nachádzajú na CD/DVD, vložte ho pred vyhľadávaním do CD/DVD mechaniky.";
      r += "</body></html>";

      return r;
    }

    private void btnSearchWeb_actionPerformed()
    {
      // Catching Throwable means errors as well as exceptions reach exceptionShow, and finally
      // restores the cursor even when getActualVersion throws.
      new Thread(new Runnable()
      {
        public void run()
        {
          try
          {
            TngSwing.waitCursorOn();

            Updater.getActualVersion("http://www.updates.example:/download/Update");
          }
          catch (Throwable e)
          {
            TngSwing.exceptionShow(e);
          }
          finally
          {
            TngSwing.waitCursorOff();
          }

        }
      }).start();

    }

    private void btnSearchMedia_actionPerformed()
    {
      new Thread(new Runnable()
      {
        public void run()
        {
          // runModal is called on this background thread; a null result means no directory was
          // chosen, and the method returns before the wait cursor is switched on, so there is
          // nothing to switch off.
          File selectedDir = MediaChooserDialog.runModal();

          if (selectedDir == null)
            return;

          try
          {
            TngSwing.waitCursorOn();

            // The absolute path goes into the same parameter that the web search fills with a URL.
            Updater.getActualVersion(selectedDir.getAbsolutePath());

          }
          catch (Throwable e)
          {
            TngSwing.exceptionShow(e);
          }
          finally
          {
            TngSwing.waitCursorOff();
          }

        }
      }).start();
    }
  }
