/*
 * Holds a project's identity, install status and located source. getVersion gives null unless the
 * status is installed, and a fixed placeholder text when the installed version is unknown.
 */
package updater;

public class Project
{
  public static final int STATUS_NOT_CHECKED = 0;
  public static final int STATUS_NOT_INSTALLED = 1;
  public static final int STATUS_INSTALLED = 2;

  public String code;
  public String name;
  public String skipFiles;

  public int status = STATUS_NOT_CHECKED;

  public String version;
  public String srcFile;
  public String srcVersion;

  public boolean isInstalled()
  {
    return status == STATUS_INSTALLED;
  }

  public String getVersion()
  {
    if (status != STATUS_INSTALLED) return null;
    if (version == null) return "neznáma";
    return version;
  }
}
