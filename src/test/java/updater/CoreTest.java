/*
 * Exercises Core against a package installed in a temporary folder. Each test starts from eko 8.1,
 * points the project at a ZIP named in the update_eko_<major>_<minor> form, then checks what the
 * update leaves on disk. The update helper chains the calls in the order the tests need: build the
 * ZIP, setProjectSource, then updateProject. TestObserver lets a test abort at a named progress
 * step, and the static zip, write and read helpers are shared with UpdaterTest.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import updater.implementation.AbortException;
import updater.implementation.xProject;

/**
 * Pravidlá, na ktorých stojí vyhľadanie a aktualizácia produktového balíka.
 */
public class CoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Core core = new Core();
    /**
     * The tests assign srcVersion, version and status on this object directly.
     */
    private Project eko = xProject.getProjects()[0];
    private File dir;

    @Before
    public void install() throws Exception {

	File base = tmp.newFolder("tangram");
	core.setBaseDir(base.getPath());
	// The work folder is nested inside the base folder as tangram/updater.
	core.setWorkDir(tmp.newFolder("tangram", "updater").getPath());
	dir = new File(base, "eko");
	dir.mkdir();
	// The first line holds the package name and the second the version; later assertions read the
	// version as line index 1.
	write(new File(dir, "version.txt"), "Ekonomika\n8.1\n");
	write(new File(dir, "eko.exe"), "8.1");
	// Runs after the files exist, so the installed version is expected to be 8.1, which
	// comparingVersions relies on when it expects 0 for a source of 8.1.
	core.checkProject(eko);
    }

    @Test
    public void versionFromFileName() throws Exception {

	// The two numbers after the code are joined with a dot, so update_eko_8_2.zip gives "8.2".
	core.setProjectSource(eko, "/medium/update_eko_8_2.zip");
	assertEquals("8.2", eko.srcVersion);

	// Each name breaks one part of the form: wrong code, wrong extension, one number, three
	// numbers, or a non-numeric minor.
	String[] wrong = { "update_ekx_8_2.zip", "update_eko_8_2.rar",
		"update_eko_8.zip", "update_eko_8_2_1.zip", "update_eko_8_x.zip" };
	for (String name : wrong) {
	    try {
		core.setProjectSource(eko, "/medium/" + name);
		// fail throws AssertionError, which is not an Exception, so the empty catch cannot swallow
		// it when a wrong name is accepted.
		fail(name);
	    } catch (Exception e) {
	    }
	}
    }

    @Test
    public void comparingVersions() {

	// najvyššia verzia podľa čísla, nie podľa textu ani poradia
	core.findProjectSource(eko, new String[] { "update_eko_8_10.zip", "x.zip", "update_eko_8_9.zip" });
	assertEquals("8.10", eko.srcVersion);
	assertTrue(core.compareProjectVersions(eko) > 0);

	eko.srcVersion = "8.1";
	assertEquals(0, core.compareProjectVersions(eko));
	eko.srcVersion = "7.99";
	assertTrue(core.compareProjectVersions(eko) < 0);
	// With no installed version, any found source counts as newer.
	eko.version = null;
	assertTrue(core.compareProjectVersions(eko) > 0);
    }

    @Test
    public void skipPatternsKeepFixedFiles() throws Exception {

	// Each of these is expected to keep its old content, even eko.ini, which the ZIP also carries.
	String[] fixed = { "eko.ini", "EKO.LOG", "easypos.ldx", "x_data.dbf" };
	for (String name : fixed)
	    write(new File(dir, name), "old");
	// These near misses of the kept names are expected to be deleted by the update.
	write(new File(dir, "easyposXldx"), "old");
	write(new File(dir, "xdata.dbf"), "old");
	write(new File(dir, "eko.ini.bak"), "old");

	update(new TestObserver(), "eko.ini", "new", "eko.exe", "8.2");

	for (String name : fixed)
	    assertEquals(name, "old", read(new File(dir, name)));
	assertFalse(new File(dir, "easyposXldx").exists());
	assertFalse(new File(dir, "xdata.dbf").exists());
	assertFalse(new File(dir, "eko.ini.bak").exists());
	assertEquals("8.2", read(new File(dir, "eko.exe")));
    }

    @Test
    public void onlyRootEntriesWithoutVersionFile() throws Exception {

	// The nested entry sub/a.txt is neither extracted nor flattened, and the ZIP's own version.txt
	// is not copied; the installed version line becomes 8.2, matching the ZIP name.
	update(new TestObserver(), "sub/a.txt", "a", "version.txt", "Iný\n9.9", "b.txt", "b");

	assertEquals("b", read(new File(dir, "b.txt")));
	assertFalse(new File(dir, "sub").exists());
	assertFalse(new File(dir, "a.txt").exists());
	assertEquals("8.2", read(new File(dir, "version.txt")).split("\\R")[1]);
    }

    @Test
    public void brokenCrcIsRefused() throws Exception {

	// The entry is stored uncompressed, so its bytes appear literally in the file.
	File zip = zip(new File(tmp.getRoot(), "update_eko_8_2.zip"), "eko.exe", "8.2 new");
	byte[] bytes = Files.readAllBytes(zip.toPath());
	// ISO_8859_1 maps each byte to one char, so indexOf gives the byte offset; changing '8' to '9'
	// keeps the size but no longer matches the recorded CRC.
	int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("8.2 new");
	bytes[at] = '9';
	Files.write(zip.toPath(), bytes);
	core.setProjectSource(eko, zip.getPath());

	try {
	    core.updateProject(eko, new TestObserver());
	    fail();
	} catch (Exception e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("nesedí CRC"));
	}
	// The refused update leaves the installed file untouched.
	assertEquals("8.1", read(new File(dir, "eko.exe")));
    }

    @Test
    public void breakOffLeavesPackageInPlace() throws Exception {

	TestObserver observer = new TestObserver();
	// Matches the text of the archiving step, so TestObserver throws as soon as that step reports
	// a break check.
	observer.breakAt = "Archivácia produktového balíka";
	try {
	    update(observer, "eko.exe", "8.2");
	    fail();
	} catch (AbortException e) {
	}
	assertEquals("8.1", read(new File(dir, "eko.exe")));
	assertEquals("Ekonomika\n8.1\n", read(new File(dir, "version.txt")));
    }

    @Test
    public void packageNotInstalledIsRefused() throws Exception {

	eko.status = Project.STATUS_NOT_INSTALLED;
	try {
	    update(new TestObserver(), "eko.exe", "8.2");
	    fail();
	} catch (Exception e) {
	    assertTrue(e.getMessage().contains("nie je nainštalovaný"));
	}
	assertEquals("8.1", read(new File(dir, "eko.exe")));
    }

    /** Aktualizuje eko na 8.2 zo ZIP súboru s danými súbormi. */
    private void update(Observer observer, String... entries) throws Exception {

	File zip = zip(new File(tmp.getRoot(), "update_eko_8_2.zip"), entries);
	core.setProjectSource(eko, zip.getPath());
	core.updateProject(eko, observer);
    }

    /** Pozorovateľ, ktorý preruší aktualizáciu v kroku breakAt. */
    static class TestObserver extends Observer {

	String breakAt;
	private String step;

	public void progressStart(String text, long maximum) {
	    step = text;
	}

	public void progressBreak() throws Exception {
	    // With breakAt null the equals is false, so a plain TestObserver never aborts.
	    if (step != null && step.equals(breakAt))
		throw new AbortException("Aktualizácia prerušená");
	}

	/**
	 * Answers no to every warning question.
	 */
	public boolean warningYesNo(String text) {
	    return false;
	}
    }

    /** ZIP súbor z dvojíc meno, obsah; súbory sú uložené bez kompresie. */
    static File zip(File file, String... entries) throws Exception {

	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
	// Entries come as name, content pairs; an odd count throws ArrayIndexOutOfBoundsException at
	// entries[i + 1].
	for (int i = 0; i < entries.length; i += 2) {
	    byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
	    CRC32 crc = new CRC32();
	    crc.update(data);
	    ZipEntry ze = new ZipEntry(entries[i]);
	    // A STORED entry needs its size and CRC set before putNextEntry, otherwise ZipOutputStream
	    // throws ZipException.
	    ze.setMethod(ZipEntry.STORED);
	    ze.setSize(data.length);
	    ze.setCrc(crc.getValue());
	    zip.putNextEntry(ze);
	    zip.write(data);
	    zip.closeEntry();
	}
	// Closing writes the central directory that ZIP readers need.
	zip.close();
	return file;
    }

    static void write(File file, String text) throws Exception {
	// Both helpers use UTF-8, so text such as "nový" round-trips unchanged.
	Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
	return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
