package tangram.library;

import java.awt.Image;

/**
 * Trieda pre spolocne utility aplikacie
 */
public final class TngUtilities
{
  // nazov aplikacie, napr. do titulku dialogov
  public static String applicationTitle = null;

  // plny nazov aplikacie s verziou
  public static String applicationFull = null;

  // ikona aplikacie
  public static Image applicationIcon = null;

  // parametre z prikazoveho riadku
  public static String[] applicationArgs = null;

  /**
   * Only static members; instances are never created.
   */
  private TngUtilities()
  {
  }

  //--- Exceptions

  // zapis vynimky aj so stack trace na standardny chybovy vystup
  public static void exceptionLog(Throwable e)
  {
    e.printStackTrace();
  }

  // text vynimky pre pouzivatela, ak nema spravu tak nazov triedy
  public static String exceptionText(Throwable e)
  {
    String h = e.getMessage();
    // An empty message counts as none, so the user still sees the exception class name.
    if (h != null && h.length() != 0) return h;
    return e.getClass().getName();
  }
}
