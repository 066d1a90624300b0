/*
 * Shows the progress of a long-running task: a read-only text log, a progress bar left public for
 * outside code to drive, and buttons to stop, close and clear. Callers bracket a task with
 * startOperation and endOperation, which swap which of stop and close is enabled and pair the
 * wait-cursor on and off calls; addLine is called in between to report each step. Stopping only
 * raises the shared xObserver.breakProcess flag, so the running task has to read that flag to
 * halt, while closing asks the Updater singleton to switch to its "info" panel.
 */
package updater.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import tangram.swing.TngSwing;

import updater.TngProgressBar;
import updater.Updater;
import updater.implementation.xObserver;

  //Dialóg pre odovzdávanie informácii o priebehu úloh
  public class ProcessPanel extends JPanel
  {
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JTextArea jLines = new JTextArea();
    private JButton btnStop = new JButton();
    private JButton btnClose = new JButton();
    private JButton btnClear = new JButton();
    public TngProgressBar progressBar = new TngProgressBar();

    public ProcessPanel() throws Exception
    {
      jbInit();
    }

    private void jbInit() throws Exception
    {
      this.setOpaque(false);

      this.setSize(new Dimension(738, 140));
      // With a null layout every child is placed only by the fixed setBounds rectangles below,
      // sized for the 738 by 140 panel.
      this.setLayout(null);

      jLines.setFont(new Font("Verdana", Font.PLAIN, 12));
      jLines.setEditable(false);
      jLines.setBackground(Color.black);
      jLines.setCaretColor(new Color(247, 247, 247));
      jLines.setForeground(new Color(247, 247, 247));
      jLines.setLineWrap(true);
      jLines.setWrapStyleWord(true);

      jLines.setBounds(new Rectangle(0, 0, 673, 78));

      btnStop.setBounds(new Rectangle(595, 120, 125, 28));
      btnStop.setText("Prerušiť operáciu");
      // One listener serves both the button click and the Escape binding, so both paths request
      // the same stop.
      ActionListener actionList = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnStop_actionPerformed();
        }
      };

      btnStop.addActionListener(actionList);
      // WHEN_IN_FOCUSED_WINDOW makes Escape trigger the stop from anywhere in the window, not only
      // when the button has focus.
      btnStop.registerKeyboardAction(actionList,
                                     KeyStroke.
	                     getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	                     JComponent.WHEN_IN_FOCUSED_WINDOW);

      btnClose.setText("Zatvoriť");
      btnClose.setBounds(new Rectangle(465, 120, 125, 28));
      // Close starts disabled, so the panel cannot be left before the first endOperation enables
      // it.
      btnClose.setEnabled(false);

      btnClose.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnClose_actionPerformed();
        }
      });

      btnClear.setText("Vymazať obsah okna");
      btnClear.setBounds(new Rectangle(15, 110, 170, 28));
      btnClear.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnClear_actionPerformed();
        }
      });

      progressBar.setBounds(new Rectangle(15, 85, 705, 20));

      jScrollPane1.setBounds(new Rectangle(15, 3, 705, 80));
      jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.
          HORIZONTAL_SCROLLBAR_NEVER);
      jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.
          VERTICAL_SCROLLBAR_ALWAYS);
      jScrollPane1.getViewport().add(jLines, null);
      jScrollPane1.getViewport().setOpaque(false);
      jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      jScrollPane1.setOpaque(false);  

      progressBar.setIndeterminate(false);
      progressBar.setOrientation(TngProgressBar.HORIZONTAL);
      progressBar.setStringPainted(true);
      progressBar.setDoubleBuffered(true);

      this.add(progressBar, null);
      this.add(btnClear, null);
      this.add(btnClose, null);
      this.add(btnStop, null);
      this.add(jScrollPane1, null);
    }

    public void addLine(String lineText)
    {
      // The separator goes only before lines after the first, so the log never opens with a blank
      // line; after a clear the length is zero again and the next line starts fresh.
      if (jLines.getDocument().getLength() != 0)
        jLines.append("\n");

      jLines.append(lineText);

      // Moving the caret to the end makes the scroll pane follow the newest line.
      jLines.setCaretPosition(jLines.getDocument().getLength());
    }

    private void btnClose_actionPerformed()
    {
      Updater.instance.showPanel( "info" );
    }

    public void startOperation()
    {
      TngSwing.waitCursorOn();

      Updater.instance.showPanel( "status" );

      btnStop.setEnabled(true);
      btnClose.setEnabled(false);
    }

    public void endOperation()
    {
      btnStop.setEnabled(false);
      btnClose.setEnabled(true);

      TngSwing.waitCursorOff();
    }

    private void btnStop_actionPerformed()
    {
      xObserver.breakProcess = true;
    }

    private void btnClear_actionPerformed()
    {
      // Null text empties the area, so the next addLine adds no leading newline.
      jLines.setText(null);
    }

  }
