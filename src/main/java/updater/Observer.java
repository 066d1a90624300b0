/*
 * Base for callbacks during an update run: an optional log file that is flushed on every line,
 * progress hooks that do nothing unless overridden, and an abstract yes/no warning that each
 * subclass must answer.
 */
package updater;

public abstract class Observer
{
  public java.io.PrintStream logPrintStream = null;

  public void openLog(String path) throws Exception
  {
    logPrintStream = new java.io.PrintStream(new java.io.FileOutputStream(path), true);
  }

  public void closeLog()
  {
    // Closing twice, or before any log was opened, does nothing.
    if (logPrintStream == null) return;
    logPrintStream.close();
    logPrintStream = null;
  }

  public void log(String s)
  {
    if (logPrintStream != null) logPrintStream.println(s);
  }

  public void progressStart(String text, long maximum)
  {
  }

  public void progressEnd()
  {
  }

  public void progressAdd(long value)
  {
  }

  public void progressBreak() throws Exception
  {
  }

  public void progressIsCritical()
  {
  }

  public abstract boolean warningYesNo(String text);

}
