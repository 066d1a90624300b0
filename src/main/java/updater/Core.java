/*
 * Updates an installed product package, a directory named by the project code under a base
 * directory, from a ZIP update file taken from a local folder or an HTTP directory listing.
 * Callers first run checkProject to read the installed version, then pick an update file through
 * findProjectSource or setProjectSource, and finally call updateProject. That method checks that
 * the current files can be deleted, copies the ZIP into a work directory and verifies every
 * entry's CRC. It then archives the current files into a timestamped ZIP, deletes them except the
 * wildcard-matched fixed files, unpacks the new ones and writes version.txt. Each phase reports
 * through the Observer's log and progress calls, and the only instance state shared between calls
 * is baseDir and workDir.
 */
package updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Funkcionalita SW Updater.
 *
 */
public class Core {

    /** Koľko krokov potrebuje aktualizácia aplikácie. */
    public static final int UPDATE_PROGRESS_COUNT = 6;

    /** Verzia core. */
    private static final String CORE_VERSION = "1.0";

    /** Adresár kam sa ukladajú logy. */
    private static final String DIR_LOG = "log";

    /** Adresár kam sa ukladajú zálohy produktových balíkov. */
    private static final String DIR_ARCHIVE = "archive";

    /** Adresár kam sa ukladajú súbory aktualizácie. */
    private static final String DIR_SOURCE = "source";

    /** Názov súboru s verziou v produktovom balíku. */
    private static final String VERSION_FILE = "version.txt";

    /** Správa keď sa nepodarí zmazať súbor. */
    private static final String FILE_DELETE_TIP = "Overte či máte prístupové právo na zmazanie súboru a či sa súbor práve teraz nepoužíva.";
    
    /** Adresár kde majú byť produktové balíky. */
    private String baseDir;

    /** Pracovný adresár aktualizácie. */
    private String workDir;

    /**
     * Both directories default from the JVM working directory: workDir is that directory and
     * baseDir is its parent. So with user.dir /opt/apps/updater, packages are looked up as
     * /opt/apps/<code> and logs go under /opt/apps/updater/log.
     */
    public Core() {

        setBaseDir(null);
        setWorkDir(null);
    }

    /** Údaj o adresári kde majú byť všetky produktové balíky. */
    public String getBaseDir() {
        return baseDir;
    }

    /** Údaj o pracovnom adresári aktualizácie. */
    public String getWorkDir() {
        return workDir;
    }

    /** Nastaví base dir; ak je null, použije parent z user dir. */
    public void setBaseDir(String dir) {

        if (dir != null) {
            this.baseDir = dir;
        } else {
            File act = new File(System.getProperty("user.dir"));
            this.baseDir = act.getParent();
        }
    }

    /** Nastaví pracovný adresár; ak je null, použije user dir. */
    public void setWorkDir(String dir) {

        if (dir != null) {
            this.workDir = dir;
        } else {
            this.workDir = System.getProperty("user.dir");
        }
    }

    /** Získa adresár produktového balíka. */
    private String getProjectPath(Project prj) {

        // Package directories sit directly under baseDir and are named by the project code;
        // getProjectFile and the version file path build on this.
        return baseDir + File.separator + prj.code;
    }

    /** Získa súbor v adresári produktového balíka. */
    private String getProjectFile(Project prj, String file) {

        return getProjectPath(prj) + File.separator + file;
    }

    /** Získa pracovný súbor. */
    private String getWorkFile(String subpath, String file) {

        // subpath is one of the log, archive or source subdirectories, which createDir has to make
        // before files are written there.
        return workDir + File.separator + subpath + File.separator + file;
    }

    /** Získa pracovný súbor s prefixom a dátumom štartu v mene. */
    private String getWorkFile(String subdir, String prefix, String ext,
	    Date start) throws Exception {

	// Names come out as the prefix, an underscore and a yyyyMMdd_HHmmss stamp of the update start,
	// so the log and the archive of one run share the same stamp.
	SimpleDateFormat fmtDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss");

	return getWorkFile(subdir, prefix + "_" + fmtDateTime.format(start)
		+ ext);
    }

    /** Skontroluje či produktový balík existuje. Zistí aj jeho verziu. */
    public void checkProject(Project prj) throws Exception {

	// Status and version are reset first so a caller never sees values from an earlier check. A
	// package counts as installed just when its directory exists, and version stays null if
	// version.txt is not a regular file.
	prj.status = Project.STATUS_NOT_CHECKED;
	prj.version = null;

	File dir = new File(getProjectPath(prj));
	if (!dir.isDirectory()) {

	    prj.status = Project.STATUS_NOT_INSTALLED;
	    return;
	}

	prj.status = Project.STATUS_INSTALLED;
	prj.version = readVersion(getProjectFile(prj, VERSION_FILE));
    }

    /** Načita zoznam súborov aktualizácie. */
    public String[] getSources(String path) throws Exception {

	// Sources starting with http: in any letter case are read as an HTML directory listing.
	// Anything else is treated as a local directory whose entries, files and subdirectories alike,
	// come back as absolute paths.
	if (path.toLowerCase().startsWith("http:")) {

	    return getHttpFiles(path);

	} else {

	    File[] files = new File(path).listFiles();
	    String[] paths = new String[files.length];
	    for (int i = 0; i < files.length; i++)
		paths[i] = files[i].getAbsolutePath();

	    return paths;
	}
    }

    /** Nájde súbor aktualizácie s vyššou verziou. */
    public void findProjectSource(Project prj, String[] files) {

	// The previous choice is cleared so an empty or fully unsuitable list leaves srcFile and
	// srcVersion null.
	prj.srcFile = null;
	prj.srcVersion = null;
	if (files == null || files.length == 0)
	    return;

	String v;
	// vimax starts at -1 because getVersionNumber returns -1 for anything unparsable, so only
	// files with a valid major.minor version can win.
	int vi, vimax = -1;

	for (int i = 0; i < files.length; i++) {

	    // Files for other packages or with bad names throw in getSourceVersion and are ignored.
	    // With update_app_1_2.zip and update_app_1_10.zip the second wins, since 1010 beats 1002;
	    // on equal numbers the earlier file is kept because the test is strictly greater.
	    try {
		v = getSourceVersion(prj.code, files[i]);
		vi = getVersionNumber(v);
		if (vi > vimax) {

		    vimax = vi;
		    prj.srcVersion = v;
		    prj.srcFile = files[i];
		}
	    } catch (Exception ex) {
	    }
	}
    }

    /** Porovná verziu produktového balíka s verziou súboru aktualizácie.
     *  @return rozdiel čísel verzií: záporný ak src ver je staršia,
     *          0 ak src ver je rovnaká, kladný ak src ver je vyššia. */
    public int compareProjectVersions(Project prj) {

	// An installed package without a readable version gives -1, so any valid update compares as
	// newer: source 1.0 against no version gives 1000 - (-1) = 1001.
	int vPrj = getVersionNumber(prj.version);
	int vSrc = getVersionNumber(prj.srcVersion);

	return vSrc - vPrj;
    }

    /** Vyberie súbor aktualizácie. */
    public void setProjectSource(Project prj, String source) throws Exception {

	// Unlike findProjectSource, this throws when the name doesn't fit the
	// update_<code>_<major>_<minor>.zip form, and srcFile has already been set to the given path
	// by then.
	prj.srcFile = source;
	if (source == null)
	    prj.srcVersion = null;
	else
	    prj.srcVersion = getSourceVersion(prj.code, source);
    }

    /** Obsah súboru aktualizácie. */
    private class Source {

	/**
	 * Open handle on the verified update ZIP; updateProject closes it in its finally block after
	 * unzipSource has read from it.
	 */
	ZipFile zip;
	/**
	 * Holds only the root-level entries that will be written into the package, in ZIP order;
	 * verifySource fills the list and unzipSource replays it.
	 */
	ArrayList<ZipEntry> files = new ArrayList<ZipEntry>();
	/**
	 * Sum of the uncompressed sizes of those entries, or -1 once any entry's size is unknown.
	 */
	long size;
    }

    /** Aktualizuje vybraný produktový balík. */
    public void updateProject(Project prj, Observer observer) throws Exception {

	// Runs six progress phases in order: verifyProject, the source copy, verifySource,
	// archiveProject, clearProject and unzipSource. Each ends with progressEnd or skipProgress,
	// and UPDATE_PROGRESS_COUNT holds that count. checkProject must have marked the package
	// installed, and srcFile and srcVersion must be set.
	Date start = new Date();
	Source source = null;

	observer.logPrintStream = null;
	SimpleDateFormat fmtDatum = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	if (prj.status != Project.STATUS_INSTALLED)
	    throw new Exception("Produktový balík " + prj.name
		    + " ešte nie je nainštalovaný");

	try {

	    createDir(DIR_LOG);
	    String log = getWorkFile(DIR_LOG, prj.code, ".txt", start);
	    observer.openLog(log);
	    observer.log("Štart: " + fmtDatum.format(start));
	    observer.log("Updater core: " + CORE_VERSION);
	    observer.log("Aktualizácia produktoveho balíku: " + prj.name);
	    observer.log("Fixné súbory: "
		    + (prj.skipFiles == null ? "žiadne" : prj.skipFiles));
	    observer.log("Adresár: " + getProjectPath(prj));
	    observer.log("Aktuálna verzia: " + prj.getVersion());
	    observer.log("Cieľová verzia: " + prj.srcVersion);
	    observer.log("Súbor aktualizácie: " + prj.srcFile);
	    observer.log("Pracovný adresár: " + this.workDir);

	    createDir(DIR_ARCHIVE);
	    createDir(DIR_SOURCE);

	    // The file list is read once and shared by verification, archiving and clearing, so files
	    // added to the package directory during the run are neither archived nor deleted.
	    ProjectFile[] files = getProjectFiles(prj);

	    // This runs before anything is copied or changed, so if the user declines to retry a file
	    // that can't be deleted, the update stops with the package untouched.
	    long prjSize = verifyProject(prj, files, observer);
	    observer.log("Veľkosť aktuálnych súborov: " + prjSize + " bytov");

	    // The ZIP is verified from the local copy in the work directory, not from its original
	    // location.
	    File src = copySource(prj.srcFile, observer);
	    source = verifySource(src, files, observer);

	    observer.log("Veľkosť nových súborov: " + source.size + " bytov");

	    // The archive name uses the same start stamp as the log, as archive/<code>_<stamp>.zip.
	    String arch = getWorkFile(DIR_ARCHIVE, prj.code, ".zip", start);
	    archiveProject(new File(arch), files, observer);

	    // Marks the boundary after which package files are changed; every step before it only
	    // reads the package or writes into workDir.
	    observer.progressIsCritical();

	    clearProject(files, observer);
	    unzipSource(prj, source, observer);

	    observer.log("Vytváranie súboru " + VERSION_FILE);
	    // version.txt is written only after every entry is unpacked. clearProject deletes the old
	    // one unless it matches a fixed-file pattern, so after a failure in between, checkProject
	    // finds no version.
	    writeVersion(getProjectFile(prj, VERSION_FILE), prj.name, prj.srcVersion);

	} catch (Throwable e) {

	    // The error is logged and rethrown unchanged, and the finally block still closes the ZIP,
	    // writes the end time and closes the log.
	    observer.log("Chyba: " + getError(e));
	    throw e;

	} finally {

	    if (source != null)
		closeSafe(source.zip);

	    observer.log("Koniec: " + fmtDatum.format(new Date()));
	    observer.closeLog();
	}
    }

    /** Vytvorí pracovný adresár. */
    private void createDir(String subpath) throws Exception {

	// The path is relative to workDir, not the process directory. An existing directory is
	// accepted as it is, and mkdirs also creates missing parents.
	File dir = new File(workDir + File.separator + subpath);
	if (dir.isDirectory())
	    return;

	if (!dir.mkdirs())
	    throw new Exception("Nie je možné vytvoriť adresár "
		    + dir.getAbsolutePath());
    }

    /** Získa opis z chyby. */
    private String getError(Throwable e) {

	// Falls back to the class name when the message is null or empty, so a log line still carries
	// some reason.
	String h = e.getMessage();
	if (h != null && h.length() != 0)
	    return h;

	return e.getClass().getName();
    }

    /** Archivuje súbory produktového balíka. */
    private void archiveProject(File zipFile, ProjectFile[] files,
	    Observer observer) throws Exception {

	// An empty package still goes through skipProgress so the observer sees the same number of
	// phases.
	if (files.length == 0) {

	    skipProgress("Archivácia produktového balíka sa nerobí, neexistujú žiadne súbory",
		    observer);
	    return;
	}

	ZipOutputStream zip = null;
	FileInputStream in = null;

	try {

	    observer.log("Archivácia produktového balíka do súboru "
		    + zipFile.getName());

	    // Every file is archived, fixed ones included, and the progress total is their byte count,
	    // which copyStream advances chunk by chunk.
	    long totalSize = 0;
	    for(int i = 0; i < files.length; i++)
		totalSize += files[i].file.length();
	    observer.progressStart("Archivácia produktového balíka", totalSize);

	    zip = new ZipOutputStream(new FileOutputStream(zipFile));
	    for (int i = 0; i < files.length; i++) {

		observer.progressBreak();
		observer.log(" - archivácia súboru " + files[i].getName());

		in = new FileInputStream(files[i].file);

		// Entries are named by the bare file name and keep the file's modification time, matching
		// the flat layout that unzipSource restores.
		ZipEntry ze = new ZipEntry(files[i].getName());
		ze.setTime(files[i].file.lastModified());
		zip.putNextEntry(ze);
		copyStream(in, zip, observer);
		zip.closeEntry();
		in.close();
		in = null;
	    }
	    // Closing here rather than only in finally lets a failure to finish the ZIP propagate; zip
	    // is nulled so closeSafe does not close it a second time.
	    zip.close();
	    zip = null;

	    observer.progressEnd();

	} finally {

	    closeSafe(zip);
	    closeSafe(in);
	}
    }

    /** Vymaže súbory produktového balíka. */
    private void clearProject(ProjectFile[] files, Observer observer)
	    throws Exception {

	if (files.length == 0) {

	    skipProgress("Čistenie produktového balíka sa nerobí, neexistujú žiadne súbory",
		    observer);
	    return;
	}

	observer.log("Čistenie produktového balíka");
	observer.progressStart("Čistenie produktového balíka", files.length);

	// Location of the running Core code, used to leave the updater's own JAR in place when it lies
	// in the package directory.
	URI self = getClassURI();

	for (int i = 0; i < files.length; i++) {

	    observer.progressBreak();

	    System.out.println(self + " --- " + files[i].file.toURI());

	    // Fixed files are checked first, then the running JAR. The URI comparison ignores case, so
	    // paths that differ only in letter case count as the same file.
	    if (files[i].skip != null)
		observer.log(" - súbor " + files[i].getName()
			+ " sa nemaže (" + files[i].skip + ")");

	    else if (self.toString().toLowerCase().equals(
		    files[i].file.toURI().toString().toLowerCase()))
		observer.log(" - súbor " + files[i].getName()
			+ " sa nemaže, práve teraz beží");

	    else {

		observer.log(" - mazanie súboru " + files[i].getName());
		deleteFile(files[i].file, observer);
	    }

	    // Progress advances by one per file, whether it was deleted or kept.
	    observer.progressAdd(1);
	}

	observer.progressEnd();
    }

    /** Pokusí sa zmazať súbor, opakuje kým to používateľ potvrdzuje. */
    private void deleteFile(File file, Observer observer)
	    throws Exception {

	String error = null;
	String warning = null;

	// The loop runs while the file still exists, so a file that vanishes between attempts ends it
	// without error and is logged as deleted in the meantime.
	while (file.exists()) {

	    error = null;

	    try {

		// Both a false return and an exception are turned into an error text for the same retry
		// prompt.
		if (!file.delete())
		    error = "Súbor " + file.getName() + " nie je možné zmazať";

	    } catch (Exception e) {

		error = "Súbor " + file.getName()
		    + " nie je možné zmazať: "
		    + getError(e);
	    }

	    if (error == null)
		return;

	    warning = error
		+ "\n"
		+ FILE_DELETE_TIP
		+ "\nAk sa súbor nepodarí zmazať, tak produktový balík ostane v nekonzistentnom stave.\n"
		+ "Želáte si skúsiť zmazať súbor ešte raz?";

	    observer.log("   upozornenie: " + error);
	    // A no answer turns the error into an exception that stops updateProject, possibly after
	    // earlier files are already deleted; the archive made before this step still holds them.
	    if (!observer.warningYesNo(warning))
		throw new Exception(error);
	}

	observer.log("   súbor bol medzičasom zmazaný");
    }

    /** Zistí či sa súbor dá vymazať. */
    private void canDeleteFile(File file, Observer observer)
    throws Exception {

	String error = null;
	String warning = null;

	while (file.exists()) {

	    // Read-only files other than .exe are accepted without a test; the rest are probed by
	    // opening them for writing.
	    if (!file.canWrite() && !file.getName().toLowerCase().endsWith(".exe"))
		return;

	    error = null;

	    try {

		// The probe opens the file for read-write and closes it again, and an exception here
		// becomes the warning text.
		canDeleteFile(file);

	    } catch (Exception e) {

		error = "Súbor " + file.getName()
		    + " nebude možné zmazať: "
		    + getError(e);
	    }

	    if (error == null)
		return;

	    warning = error
	    + "\n"
	    + FILE_DELETE_TIP
	    + "\nŽeláte si skúsiť overiť zmazanie súboru ešte raz?";

	    observer.log("   upozornenie: " + error);

	    if (!observer.warningYesNo(warning))
		throw new Exception(error);
	}

	observer.log("   súbor bol medzičasom zmazaný");
    }

    /** Zistí či sa súbor dá vymazať. Je to test, bez zmazania alebo zmeny. */
    private void canDeleteFile(File file) throws Exception {

	RandomAccessFile raf = null;

	try {

	    // Mode rw opens without truncating, so the existing content stays as it is.
	    raf = new RandomAccessFile(file, "rw");

	} finally {

	    try {

		raf.close();

	    } catch (Exception e) {
	    }
	}
    }

    /** Skontroluje súbory produktového balíka a spočíta ich veľkosť. */
    private long verifyProject(Project prj, ProjectFile[] files,
	    Observer observer) throws Exception {

	if (files.length == 0) {

	    skipProgress("Kontrola produktového balíka sa nerobí, neexistujú žiadne súbory",
		    observer);
	    return 0;
	}

	observer.log("Kontrola produktového balíka");
	observer.progressStart("Kontrola produktového balíka", files.length);

	long size = 0;
	long l;

	for (int i = 0; i < files.length; i++) {

	    observer.progressBreak();

	    // Only files that will be deleted are measured and probed, so fixed files add nothing to
	    // the reported size.
	    if (files[i].skip == null) {

		l = files[i].file.length();
		size += l;

		observer.log(" - súbor " + files[i].getName()
			+ " bude zmazaný" + showSize(l));

		canDeleteFile(files[i].file, observer);

	    } else
		observer.log(" - súbor " + files[i].getName()
			+ " sa nemaže (" + files[i].skip + ")");

	    observer.progressAdd(1);
	}

	observer.progressEnd();
	return size;
    }

    /** Zistí URI spustenej classy. Dá sa to volať aj s JAR. */
    private URI getClassURI() throws Exception {

	// For a JAR this is the JAR file itself; for an exploded build it is the classes directory.
	return Core.class.getProtectionDomain().getCodeSource().getLocation().toURI();
    }

    /** Nájde index súboru produktového balíka s rovnakým menom
     *  ako súbor zo súboru aktualizácie, inak -1. */
    private int findFile(String file, ProjectFile[] files) {

	if (file == null || files == null)
	    return -1;

	// Names are compared case-insensitively and the first match wins.
	file = file.toLowerCase();

	for (int i = 0; i < files.length; i++) {

	    String f = files[i].file.getName().toLowerCase();
	    if (file.equals(f))
		return i;
	}

	return -1;
    }

    /** Skontroluje súbor aktualizácie a vyskladá zoznam jeho súborov. */
    private Source verifySource(File src, ProjectFile[] files,
	    Observer observer) throws Exception {

	observer.log("Kontrola súboru aktualizácie");

	Source source = new Source();
	// The opened ZipFile is handed on in the returned Source for unzipSource to read.
	source.zip = new ZipFile(src);

	Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) source.zip.entries();

	String zfile;
	int f;

	// The first pass only filters entries and sums their sizes, so the progress total is known
	// before the CRC pass reads the data.
	while (e.hasMoreElements()) {

	    observer.progressBreak();

	    ZipEntry ze = e.nextElement();
	    if (ze.isDirectory())
		continue;

	    zfile = ze.getName();

	    // An entry is taken only when its name has no directory part: app.jar passes while
	    // lib/app.jar is skipped, because unzipSource writes names straight into the package
	    // directory.
	    if (!(new File(zfile)).getName().equals(zfile)) {

		observer.log(" - subor " + zfile
			+ " sa neaktualizuje, nie je v root adresári");
		continue;
	    }

	    // A version.txt in the ZIP, in any letter case, is never unpacked; updateProject writes
	    // its own after success.
	    if (zfile.toLowerCase().equals(VERSION_FILE)) {

		observer.log(" - subor " + zfile
			+ " sa neaktualizuje, vytvorí sa po úspešnej aktualizácii");
		continue;
	    }

	    // New files missing from the package (f is -1) are still unpacked; only names matching a
	    // fixed file are left out.
	    f = findFile(zfile, files);
	    if (f >= 0 && files[f].skip != null) {

		observer.log(" - subor " + zfile + " sa neaktualizuje, už existuje ako fixný súbor ("
			+ files[f].skip + ")");
		continue;
	    }

	    long l = ze.getSize();

	    source.files.add(ze);

	    // Once size is -1 it stays -1, so a single entry of unknown size marks the whole total as
	    // unknown.
	    if (l < 0 || source.size < 0)
		source.size = -1;
	    else
		source.size += l;
	}

	observer.progressStart("Kontrola súboru aktualizácie", source.size);

	for (int i = 0; i < source.files.size(); i++) {

	    ZipEntry ze = source.files.get(i);
	    observer.log(" - kontrolovanie súboru " + ze.getName()
		    + showSize(ze.getSize()));

	    // Each kept entry is fully decompressed and its CRC compared before anything in the
	    // package is changed.
	    long crc = verifyZipFile(source.zip, ze, observer);
	    verifyZipCrc(ze, crc, observer);
	}

	observer.progressEnd();

	return source;
    }

    /** Skontroluje súbor aktualizácie. */
    private long verifyZipFile(ZipFile zip, ZipEntry ze, Observer observer)
	    throws Exception {

	InputStream in = null;

	try {

	    in = zip.getInputStream(ze);
	    if (in == null)
		throw new Exception("Chyba pri otváraní súboru " + ze.getName()
			+ " v súbore aktualizácie");

	    // A null output makes copyStreamCrc only read the data and checksum it.
	    long crc = copyStreamCrc(in, null, observer);
	    in.close();
	    in = null;

	    return crc;

	} finally {

	    closeSafe(in);
	}
    }

    /** Skontroluje, či bol súbor poškodený. */
    private void verifyZipCrc(ZipEntry ze, long crc, Observer observer)
    throws Exception {

	// ZipEntry.getCrc returns -1 when the CRC is not known; then only a log line is written and
	// the entry is accepted.
	if (ze.getCrc() < 0)
	    observer
	    .log("Nie je možné overiť CRC súboru "  + ze.getName() +
		    ", pretože v ZIP súbore nie je CRC uložené");

	else if (ze.getCrc() != crc)
	    throw new Exception("Súbor " + ze.getName()
		    + " je poškodený, nesedí CRC");
    }

    /** Skopíruje súbor aktualizácie do pracovného adresára,
     *  pokiaľ nie je tam. */
    private File copySource(String srcFile, Observer observer) throws Exception {

	// Only a case-insensitive http: prefix selects the download path; every other string is
	// treated as a local file path.
	if (srcFile.toLowerCase().startsWith("http:"))
	    return copyHttpSource(srcFile, observer);
	else
	    return copyFileSource(srcFile, observer);
    }

    /** Skopíruje súbor aktualizácie do pracovného
     *  adresára, pokiaľ nie je tam. */
    private File copyFileSource(String srcFile, Observer observer)
	    throws Exception {

	File orig = new File(srcFile);

	File source = new File(getWorkFile(DIR_SOURCE, orig.getName()));
	// An earlier copy is reused when length and modification time both match the original. The
	// timestamp is copied over after each copy so that this check succeeds on a rerun.
	if (source.exists() && orig.length() == source.length()
		&& orig.lastModified() == source.lastModified()) {

	    skipProgress("Súbor aktualizácie "
		    + orig.getName() + " už existuje", observer);
	    return source;
	}

	long l = orig.length();

	observer.log("Kopírovanie súboru aktualizácie " + orig.getName()
		+ showSize(l));
	observer
		.progressStart("Kopírovanie súboru aktualizácie: "
			+ showSizeIq(l), l);

	FileOutputStream out = null;
	FileInputStream in = null;

	try {
	    out = new FileOutputStream(source);
	    in = new FileInputStream(orig);

	    copyStream(in, out, observer);

	    observer.progressEnd();

	    // Streams are closed before setLastModified so no later write on close can change the
	    // timestamp again.
	    out.close();
	    out = null;

	    in.close();
	    in      = null;

	    source.setLastModified(orig.lastModified());

	} finally {

	    closeSafe(out);
	    closeSafe(in);
	}

	return source;
    }

    /** Stiahne súbor aktualizácie z http do pracovného
     *  adresára, pokiaľ nie je tam. */
    private File copyHttpSource(String srcFile, Observer observer)
	    throws Exception {

	URL url = new URL(srcFile);
	URLConnection uc = url.openConnection();

	// getContentLength gives -1 and getLastModified gives 0 when the server sends no such header.
	// With an unknown length the cached copy never matches, since a file length is never negative.
	long origLength = uc.getContentLength();
	long origLastModified = uc.getLastModified();

	// File.getName on the URL string yields its last path segment, such as update_app_1_2.zip.
	String origName = new File(srcFile).getName();

	File source = new File(getWorkFile(DIR_SOURCE, origName));
	if (source.exists() && origLength == source.length()
		&& origLastModified == source.lastModified()) {

	    skipProgress("Súbor aktualizácie " + origName + " už existuje",
		    observer);
	    return source;
	}

	observer.log("Sťahovanie súboru aktualizácie " + origName
		+ showSize(origLength));
	observer.progressStart("Sťahovanie súboru aktualizácie: "
		+ showSizeIq(origLength), origLength);

	FileOutputStream out = null;
	InputStream in = null;

	try {

	    out = new FileOutputStream(source);
	    in = uc.getInputStream();

	    copyStream(in, out, observer);

	    observer.progressEnd();

	    out.close();
	    out = null;

	    in.close();
	    in = null;

	    // With no Last-Modified header this sets the copy's time to 0.
	    source.setLastModified(origLastModified);

	} finally {

	    closeSafe(out);
	    closeSafe(in);
	}

	return source;
    }

    /** Rozbalí súbor aktualizácie do produktového balíka. */
    private void unzipSource(Project prj, Source source, Observer observer)
	    throws Exception {

	observer.log("Rozbaľovanie súborov");
	// The progress total is the byte sum from verifySource, or -1 if unknown, and copyStreamCrc
	// advances it by uncompressed bytes.
	observer.progressStart("Rozbaľovanie súborov", source.size);

	FileOutputStream out = null;
	InputStream in = null;

	try {

	    for (int i = 0; i < source.files.size(); i++) {

		ZipEntry ze = source.files.get(i);
		String zfile = ze.getName();
		// Entry names are root-level here, so the target lies directly in the package directory,
		// and FileOutputStream overwrites an existing file of that name.
		File ofile = new File(getProjectFile(prj, zfile));

		observer.log(" - rozbaľovanie súboru " + zfile);

		in = source.zip.getInputStream(ze);

		if (in == null)
		    throw new Exception("Chyba pri otváraní súboru "
			    + ze.getName() + " zo súboru aktualizácie");

		out = new FileOutputStream(ofile);

		// The CRC is checked again while writing, so a ZIP that changed on disk after verifySource
		// is still caught, though the file has been written by then.
		long crc = copyStreamCrc(in, out, observer);
		verifyZipCrc(ze, crc, observer);

		out.close();
		out = null;
		// Restores the entry's ZIP timestamp after out has been closed.
		ofile.setLastModified(ze.getTime());

		in.close();
		in = null;
	    }

	    observer.progressEnd();

	} finally {

	    closeSafe(out);
	    closeSafe(in);
	}
    }

    /** Súbor produktového balíka. */
    private class ProjectFile {

	/**
	 * file is a regular file directly in the package directory; skip holds the wildcard that
	 * matched it, or null when the file is to be deleted.
	 */
	public File file;
	public String skip;

	public ProjectFile(File file, String skip) {
	    this.file = file;
	    this.skip = skip;
	}

	public String getName() {
	    return file.getName();
	}
    }

    /** Načíta súbory v projekte. */
    private ProjectFile[] getProjectFiles(Project prj) throws Exception {

	File dir = new File(getProjectPath(prj));
	SkipResolver resolver = new SkipResolver();
	resolver.setSkipPatterns(prj.skipFiles);
	// Only regular files at the top level are listed, so subdirectories are never archived,
	// checked or deleted.
	File[] files = dir.listFiles(new FileFilterOnlyFiles());
	String h;
	ProjectFile[] pfiles = new ProjectFile[files.length];

	for (int i = 0; i < files.length; i++) {

	    // A null result from check marks the file for deletion; otherwise the matching wildcard is
	    // kept as the reason shown in logs.
	    h = resolver.check(files[i].getName());
	    pfiles[i] = new ProjectFile(files[i], h);
	}

	return pfiles;
    }

    /** Prenáša stream a priebežne hlási progress. */
    private void copyStream(InputStream in, OutputStream out, Observer observer)
	    throws Exception {

	// Reads in 1024-byte chunks until end of stream, calling progressBreak before each write and
	// reporting the bytes read; out may be null so the input is only consumed.
	byte[] buf = new byte[1024];
	int n;

	while ((n = in.read(buf)) > 0) {

	    observer.progressBreak();
	    if (out != null)
		out.write(buf, 0, n);

	    observer.progressAdd(n);
	}
    }

    /** To isté ako copyStream, navyše spočíta CRC prenesených dát. */
    private long copyStreamCrc(InputStream in, OutputStream out,
	    Observer observer) throws Exception {

	byte[] buf = new byte[1024];
	int n;
	// CRC32 over the bytes read gives the same value that ZipEntry.getCrc stores for the
	// uncompressed data, so verifyZipCrc can compare the two directly.
	CRC32 crc32 = new CRC32();

	while ((n = in.read(buf)) > 0) {
	    observer.progressBreak();

	    crc32.update(buf, 0, n);

	    if (out != null)
		out.write(buf, 0, n);

	    observer.progressAdd(n);
	}

	return crc32.getValue();
    }

    /**
     * The closeSafe overloads close quietly inside finally blocks: null is ignored and any
     * Throwable from close is swallowed, so it cannot replace the exception already in flight.
     */
    private void closeSafe(ZipFile c) {

	if (c != null)
	    try {

		c.close();

	    } catch (Throwable e) {
	    }
    }

    private void closeSafe(OutputStream c) {

	if (c != null)
	    try {

		c.close();

	    } catch (Throwable e) {
	    }
    }

    private void closeSafe(InputStream c) {

	if (c != null)
	    try {

		c.close();

	    } catch (Throwable e) {
	    }
    }

    private void closeSafe(Reader c) {

	if (c != null)
	    try {

		c.close();

	    } catch (Throwable e) {
	    }
    }

    private void closeSafe(Writer c) {

	if (c != null)
	    try {

		c.close();

	    } catch (Throwable e) {
	    }
    }

    /** Z mena súboru aktualizácie zistí verziu. */
    private String getSourceVersion(String code, String source)
	    throws Exception {

	// Only the last path part is parsed, and it is lowercased first. With code app,
	// update_app_2_15.zip gives 2_15 and then 2.15.
	source = new File(source).getName();
	String h = source.toLowerCase();
	String prefix = "update_" + code + "_";
	if (!h.startsWith(prefix))
	    throw new Exception("Súbor aktualizácie " + source
		    + " nie je pre produktový balík " + code);

	h = h.substring(prefix.length());
	String ext = ".zip";
	if (!h.endsWith(ext))
	    throw new Exception("Súbor aktualizácie " + source + " nie je pre ZIP súbor");

	h = h.substring(0, h.length() - ext.length());
	// podčiarkovníky v mene súboru oddeľujú časti verzie
	h = h.replace('_', '.');

	// verzia musí mať tvar major.minor
	if (getVersionNumber(h) < 0)
	    throw new Exception("Súbor aktualizácie " + source + " neobsahuje číslo verzie");

	return h;
    }

    /** Zo zápisu verzie napr. "1.0" vyskladá číslo na porovnanie. */
    private int getVersionNumber(String version) {

	// Packs major.minor into major * 1000 + minor so versions compare as ints: 2.15 gives 2015 and
	// 10.3 gives 10003. Both parts must be 0 to 999, and anything else, a third part included,
	// gives -1. 2.5 and 2.05 both give 2005.
	if (version == null || version.length() == 0)
	    return -1;

	try {

	    String[] h = version.split("\\.");
	    if (h.length != 2)
		return -1;

	    int major = Integer.parseInt(h[0]);
	    int minor = Integer.parseInt(h[1]);

	    if (major < 0 || major > 999 || minor < 0 || minor > 999)
		return -1;

	    return major * 1000 + minor;

	} catch (Exception e) {

	    return -1;
	}
    }

    /** Zistí verziu zo súboru; null ak súbor neexistuje
     *  alebo nie je regulárny súbor. */
    private String readVersion(String file) throws Exception {

	BufferedReader r = null;
	try {

	    File f = new File(file);
	    if (!f.isFile())
		return null;

	    // version.txt holds the package name on the first line and the version on the second, the
	    // layout that writeVersion produces; a one-line file gives null.
	    r = new BufferedReader(new FileReader(file));
	    r.readLine(); // name
	    return r.readLine();

	} finally {

	    closeSafe(r);
	}
    }

    /** Uloží verziu do súboru. */
    private void writeVersion(String file, String name, String version)
    throws Exception {

	BufferedWriter w = null;
	try {

	    // Overwrites the file with name and version on two lines and no trailing newline, in the
	    // order readVersion expects.
	    w = new BufferedWriter(new FileWriter(file));
	    w.write(name);
	    w.newLine();
	    w.write(version);
	    w.close();
	    w = null;

	} finally {

	    closeSafe(w);
	}
    }

    /**
     * Shows whole bytes with thousands grouping, e.g. 1234567 as 1,234,567, using the default
     * locale's separator.
     */
    private static DecimalFormat df =
	new DecimalFormat("#,###");
    /** Vráti veľkosť v bytoch v zátvorkách. */
    private String showSize(long l) {

	return " (" + df.format(l) + ")";
    }

    private static DecimalFormat dfx =
	new DecimalFormat("#,###.0");
    private static final String[] units = { "B", "KB", "MB", "GB", "TB" };
    /** Vráti veľkosť s jednotkou B, KB, MB, ... */
    private String showSizeIq(long l) {

	// Tries the largest unit first and picks the first one whose size is strictly exceeded: 1536
	// gives 1.5 KB, but exactly 1024 stays 1,024 B. Sizes of 0 or -1 fall through to bytes.
	for(int i = units.length-1; i > 0; i--) {

	    long g = 1L << (i * 10);
	    if (l > g) {

		double s = ((double) l) / ((double) g);
		return dfx.format(s) + " " + units[i];
	    }
	}

	return df.format(l) + " " + units[0];
    }

    /** Zaloguje preskočený krok a hneď ho dokončí v progresse. */
    private void skipProgress(String text, Observer observer) {

	// Opens and completes a one-unit progress run so a skipped phase still counts as one of the
	// update's phases.
	observer.log(text);
	observer.progressStart(text, 1);
	observer.progressAdd(1);
	observer.progressEnd();
    }

    /** Podľa wildcard vzoru sa skonštruuje regexp pattern. */
    private static String regexFromWildcards(String wild) {

	// Turns * into .* and ? into . and escapes regex metacharacters, so *.ini becomes .*\.ini. It
	// is used with matches, so the pattern has to cover the whole name.
	final StringBuilder buffer = new StringBuilder();
	final char[] chars = wild.toCharArray();
	for (int i = 0; i < chars.length; i++) {

	    if (chars[i] == '*'){

		buffer.append(".*");

	    } else if (chars[i] == '?'){

		buffer.append(".");

	    } else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1){

		buffer.append('\\').append(chars[i]);

	    } else {

		buffer.append(chars[i]);
	    }
	}

	return buffer.toString();
    }

    /** Podľa wildcards sa testuje či má byť súbor ignorovaný. */
    private class SkipResolver {

	Pattern[] patterns;
	String[] wildcards;

	public void setSkipPatterns(String skipFiles) throws Exception {

	    patterns = null;
	    wildcards = null;

	    if (skipFiles == null || skipFiles.length() == 0)
		return;

	    // The list is comma-separated and trimmed, so config.xml, *.ini gives two case-insensitive
	    // patterns; an empty piece from a trailing comma matches only an empty name.
	    wildcards = skipFiles.split(",");
	    patterns = new Pattern[wildcards.length];
	    for (int i = 0; i < wildcards.length; i++) {

		wildcards[i] = wildcards[i].trim();
		String p = regexFromWildcards(wildcards[i]);
		patterns[i] = Pattern.compile(p,
			Pattern.CASE_INSENSITIVE);
	    }
	}

	/** Vráti vzor, podľa ktorého je súbor fixný a nemaže sa, inak null. */
	public String check(String name) {

	    if (patterns == null)
		return null;

	    // Returns the first wildcard, in list order, that matches the whole name.
	    for (int i = 0; i < patterns.length; i++) {

		Matcher skip = patterns[i].matcher(name);
		if (skip.matches())
		    return wildcards[i];
	    }

	    return null;
	}
    }

    /** Filter pre listFiles. */
    private class FileFilterOnlyFiles implements FileFilter {

	/**
	 * Keeps regular files and drops directories.
	 */
	public boolean accept(File pathname) {
	    return pathname.isFile();
	}
    }

    /**
     * Scrapes links from an HTML listing at host. For each line holding <a href="update_ in any
     * case, it takes the text from update_ up to and including .zip and appends it to host with a
     * slash. Only the first such link on a line is taken.
     */
    private String[] getHttpFiles(String host) throws Exception {

	BufferedReader in = null;
	ArrayList<String> files = new ArrayList<String>();

	try {

	    URL url = new URL(host);
	    in = new BufferedReader(new InputStreamReader(url.openStream()));

	    String bMark = "<a href=\"update_";
	    String eMark = ".zip\">";
	    // bCut 9 is the length of <a href= plus the opening quote, so the cut keeps update_. eCut
	    // 2 drops the closing quote and > from the 6-character end mark, leaving a name that ends
	    // in .zip.
	    int bCut = 9;
	    int eCut = 2;

	    String line;
	    int p;

	    while ((line = in.readLine()) != null) {

		p = line.toLowerCase().indexOf(bMark);
		if (p < 0)
		    continue;

		line = line.substring(p + bCut);

		p = line.toLowerCase().indexOf(eMark);
		if (p < 0)
		    continue;

		line = line.substring(0, p + eMark.length() - eCut);

		// The name is appended after a slash to the listing URL itself, and findProjectSource
		// later reads the version from that last segment.
		files.add(host + "/" + line);
	    }

	    in.close();
	    in = null;

	} finally {

	    closeSafe(in);
	}

	return files.toArray(new String[files.size()]);
    }
}
