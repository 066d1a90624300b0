/*
 * Starts the whole program once per class through Updater.main, with user.dir set to a temporary
 * work folder beside an eko 8.1 installation, then drives it through static members: modulePanels,
 * getActualVersion and instance.updateProject. All tests share this running instance and its
 * project objects, so tests that update call installEko first to restore 8.1 and empty the log,
 * archive and source folders. Update sources are folders of ZIPs built with CoreTest's helpers, or
 * a local HttpServer serving a link list and a ZIP.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static updater.CoreTest.read;
import static updater.CoreTest.write;
import static updater.CoreTest.zip;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import updater.panels.ModulePanel;

/**
 * Program spusteny cez Updater.main v docasnej instalacii: eko 8.1, updater bez verzie, bez eko_help.
 */
public class UpdaterTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  // chybovy dialog programu by beh testov zastavil navzdy
  @ClassRule
  public static Timeout timeout = Timeout.seconds(120);

  private static File eko;
  private static File work;

  @BeforeClass
  public static void start() throws Exception
  {
    eko = new File(tmp.getRoot(), "eko");
    work = new File(tmp.getRoot(), "updater");
    work.mkdir();
    installEko();

    // Set before main runs, since main gets no arguments and the tests expect the program to work
    // in this folder.
    System.setProperty("user.dir", work.getPath());
    Updater.main(new String[0]);
  }

  // eko 8.1 s fixnym suborom, pracovny adresar bez logov, archivov a suborov aktualizacie
  private static void installEko() throws Exception
  {
    for (File d : new File[] { eko, new File(work, "log"), new File(work, "archive"), new File(work, "source") })
    {
      d.mkdir();
      // Deletes files left by earlier tests so archive and log counts start at zero; files inside
      // subfolders are not removed.
      for (File f : d.listFiles()) f.delete();
    }
    write(new File(eko, "version.txt"), "Ekonomika\n8.1\n");
    write(new File(eko, "eko.exe"), "8.1");
    write(new File(eko, "eko.ini"), "[eko]");
  }

  private static ModulePanel panel(String code)
  {
    // Returns null when no panel has the given code.
    for (ModulePanel m : Updater.modulePanels) if (m.project.code.equals(code)) return m;
    return null;
  }

  // medium s aktualizaciami eko 8.2 a 8.1 a inym suborom
  private File medium() throws Exception
  {
    File dir = tmp.newFolder();
    // The medium holds 8.2, the older 8.1 and a file that does not fit the name form; the search
    // is expected to pick 8.2.
    zip(new File(dir, "update_eko_8_2.zip"), "eko.exe", "8.2", "new.txt", "nový", "eko.ini", "[nový]");
    zip(new File(dir, "update_eko_8_1.zip"), "eko.exe", "8.1");
    write(new File(dir, "readme.txt"), "x");
    return dir;
  }

  @Test
  public void startShowsInstalledPackages()
  {
    assertTrue(Updater.instance.isVisible());

    ModulePanel m = panel("eko");
    assertEquals(Project.STATUS_INSTALLED, m.project.status);
    assertEquals("8.1", m.project.version);
    // The installed package's panel is placed in a parent, while eko_help, not installed, has
    // none.
    assertNotNull(m.getParent());

    m = panel("eko_help");
    assertEquals(Project.STATUS_NOT_INSTALLED, m.project.status);
    assertNull(m.getParent());

    m = panel("updater");
    assertEquals(Project.STATUS_INSTALLED, m.project.status);
    // With no version for the updater itself, getVersion is expected to give "neznáma".
    assertEquals("neznáma", m.project.getVersion());
  }

  @Test
  public void searchOnMedium() throws Exception
  {
    Updater.getActualVersion(medium().getPath());

    assertEquals("8.2", panel("eko").project.srcVersion);
    // Component 0 is expected to be visible because 8.2 is newer than the installed 8.1.
    assertTrue(panel("eko").getComponent(0).isVisible());
    assertNull(panel("eko_help").project.srcFile);

    // neskor najdena starsia verzia tlacidlo aktualizacie skryje
    File older = tmp.newFolder();
    zip(new File(older, "update_eko_8_0.zip"), "eko.exe", "8.0");
    // The later search finds only 8.0, older than the installed 8.1.
    Updater.getActualVersion(older.getPath());
    assertFalse(panel("eko").getComponent(0).isVisible());
  }

  @Test
  public void updateFromMedium() throws Exception
  {
    // Reinstalls because another test may already have updated the shared eko folder.
    installEko();
    Updater.getActualVersion(medium().getPath());
    Updater.instance.updateProject(panel("eko").project);

    assertEquals("8.2", read(new File(eko, "eko.exe")));
    assertEquals("nový", read(new File(eko, "new.txt")));
    // The ZIP carries "[nový]" for eko.ini, yet the installed content must stay.
    assertEquals("[eko]", read(new File(eko, "eko.ini")));
    assertEquals("8.2", read(new File(eko, "version.txt")).split("\\R")[1]);

    File[] archive = new File(work, "archive").listFiles();
    // Exactly one archive of the previous package, and it contains eko.exe.
    assertEquals(1, archive.length);
    ZipFile zip = new ZipFile(archive[0]);
    assertNotNull(zip.getEntry("eko.exe"));
    zip.close();

    File[] log = new File(work, "log").listFiles();
    assertEquals(1, log.length);
    // The log is expected to name the source ZIP.
    assertTrue(read(log[0]).contains("update_eko_8_2.zip"));

    // obnovenie verzie v tej istej minute neprepise zalohu ani log predchadzajucej aktualizacie
    Thread.sleep(1000);
    Updater.getActualVersion(medium().getPath());
    Updater.instance.updateProject(panel("eko").project);
    // Both runs fall in the same minute, yet each must leave its own archive and log file.
    assertEquals(2, new File(work, "archive").list().length);
    assertEquals(2, new File(work, "log").list().length);
  }

  @Test
  public void searchAndUpdateFromWeb() throws Exception
  {
    installEko();
    final byte[] update = Files.readAllBytes(zip(tmp.newFile(), "eko.exe", "8.2 web").toPath());
    // Port 0 lets the system pick a free port, read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/download/Update", exchange -> {
      // Paths ending in .zip get the ZIP bytes; any other path gets an HTML list linking
      // readme.txt and the update ZIP.
      byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? update
        : "<li><a href=\"readme.txt\">readme.txt</a></li>\n<li><a href=\"update_eko_8_2.zip\">update_eko_8_2.zip</a></li>\n".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      Updater.getActualVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/download/Update");
      assertEquals("8.2", panel("eko").project.srcVersion);

      Updater.instance.updateProject(panel("eko").project);
    }
    finally
    {
      // Stopped in finally so a failing step does not leave the server running.
      server.stop(0);
    }
    // The downloaded ZIP is expected to be kept under the work folder's source directory with its
    // original name.
    assertTrue(new File(work, "source/update_eko_8_2.zip").isFile());
    assertEquals("8.2 web", read(new File(eko, "eko.exe")));
  }
}
