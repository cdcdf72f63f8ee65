/*
 * Integration tests that run the built Updater.jar, either by its main class or as
 * torletix.UpdaterOld, in separate JVMs. Those JVMs send all http and https traffic through a
 * local server process, which is started once for the class. Each test places version.json and
 * release archives under site, runs the updater and then inspects the installed jars,
 * local.properties, app.log and the Downloads folder. install() and uninstall() rebuild a 1.0
 * installation around every test. All tests write to one fixed system folder, so they must not run
 * in parallel.
 */
package torletix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built Updater.jar, installed in /Applications/Torletix.app, against the stand-ins in stubs/. */
class UpdatersIT {
	/**
	 * Fixed absolute location, so the tests write into the real /Applications folder.
	 */
	static final Path installed = Paths.get("/Applications/Torletix.app/Contents/Java");
	static final String ios = "www.static.vendor-updates.example/torletix/ios/", host = "http://" + ios;
	static final String[] jars = { "Torletix.jar", "Updater.jar", "Launcher.jar" };
	/**
	 * Set once in startServer and shared by all tests: work is the temporary root, site is the
	 * folder the server serves, and appClasses holds the compiled FakeApp.
	 */
	static Path work, site, appClasses;
	static Process server;
	static int port;

	@TempDir
	Path home;
	Path support;
	/**
	 * The running 1.0 application, if a test started one; uninstall kills it.
	 */
	Process oldApp;

	@BeforeAll
	static void startServer() throws Exception {
		work = Files.createTempDirectory("updaters");
		site = work.resolve("site");
		appClasses = work.resolve("app");
		Files.createDirectories(appClasses);
		// Compiled once, so fakeJar only has to repack these classes with a different version.txt.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", appClasses.toString(), "stubs/FakeApp.java"));
		// Port "0" lets the server pick a free port. The keystore in work is created by the server
		// and then serves the updaters as their trust store.
		server = new ProcessBuilder(java(), "stubs/UpdateServer.java", site.toString(), "0", work.resolve("mirror.p12").toString())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// Skips output until the port announcement. If the server exits first, readLine gives null
		// and setup fails with an exception.
		while (!(line = out.readLine()).startsWith("Listening on port ")) {
		}
		// 18 is the length of "Listening on port ", so "Listening on port 51234" gives 51234.
		port = Integer.parseInt(line.substring(18));
		// Keeps draining the server's request log so that it never blocks on a full pipe.
		new Thread(() -> out.lines().forEach(l -> {})).start();
	}

	@AfterAll
	static void stopServer() throws IOException {
		server.destroy();
		delete(work);
	}

	@BeforeEach
	void install() throws Exception {
		// Clears anything left by an earlier run. This is also needed because Files.copy fails
		// when its target already exists.
		uninstall();
		Files.createDirectories(installed);
		Files.copy(Paths.get("target/Updater.jar"), installed.resolve("Updater.jar"));
		fakeJar(installed.resolve("Torletix.jar"), "Torletix 1.0");
		Files.createDirectories(home.resolve("Downloads"));
		support = Files.createDirectories(home.resolve("Library/Application Support/Torletix"));
		// Each test starts with nothing served, so every URL answers 404 until serve or release
		// places a file.
		delete(site);
	}

	@AfterEach
	void uninstall() throws IOException {
		if (oldApp != null) {
			oldApp.destroyForcibly();
		}
		// Two parents up from /Applications/Torletix.app/Contents/Java is
		// /Applications/Torletix.app, so the whole bundle is removed.
		delete(installed.getParent().getParent());
		delete(Paths.get(Updater.temp_folder));
	}

	@Test
	void updaterFindsNothingNewer() throws Exception {
		byte[] before = Files.readAllBytes(installed.resolve("Torletix.jar"));
		// The served version equals the installed 1.0, so nothing may change: no new jar, no
		// local.properties and no download.
		serve(ios + "version.json", "{\"version\": 1.0, \"url\": [\"" + host + "Torletix.app.zip\"]}");
		release(ios + "Torletix.app.zip", false);

		assertTrue(run(false).contains("No update required."));
		assertArrayEquals(before, Files.readAllBytes(installed.resolve("Torletix.jar")));
		assertFalse(Files.exists(installed.resolve("local.properties")));
		assertEquals(0, home.resolve("Downloads").toFile().list().length);
	}

	@Test
	void updaterInstallsTheNewRelease() throws Exception {
		serve(ios + "version.json", "{\"version\": 2.0, \"url\": [\"" + host + "2.0/release.zip\"]}");
		Path release = release(ios + "2.0/release.zip", false);
		startOldApp();
		// The lock file exists before the run; after the update it is expected to be gone.
		Files.writeString(Paths.get("/tmp/torletix.lock"), "");

		run(false);
		// The old application was told to run for 60 seconds, so its exit within 10 seconds shows
		// that the updater stopped it.
		assertTrue(oldApp.waitFor(10, TimeUnit.SECONDS), "the running application is stopped");
		for (String jar : jars) {
			assertInstalled(release, jar);
		}
		waitForLog("Torletix 2.0 started");
		Properties shared = properties(installed);
		assertEquals("1", shared.getProperty("exit"));
		assertEquals("1", shared.getProperty("updated_status"));
		assertFalse(Files.exists(Paths.get("/tmp/torletix.lock")));
		assertEquals(0, home.resolve("Downloads").toFile().list().length, "backup and zip removed");
	}

	@Test
	void updaterRollsBackAFailedDownload() throws Exception {
		byte[] before = Files.readAllBytes(installed.resolve("Torletix.jar"));
		// The URL points at a file that is not served, so the download gets a 404.
		serve(ios + "version.json", "{\"version\": 2.0, \"url\": [\"" + host + "missing.zip\"]}");

		run(false);
		assertArrayEquals(before, Files.readAllBytes(installed.resolve("Torletix.jar")));
		Properties shared = properties(installed);
		assertEquals("0", shared.getProperty("updated_status"));
		assertEquals(LocalDate.now().toString(), shared.getProperty("update_date"));
		waitForLog("Torletix 1.0 started");
		assertFalse(Files.exists(home.resolve("Downloads/Torletix_backup.jar")));

		// Second round: the same URL now returns text that is not a zip.
		serve(ios + "missing.zip", "not a zip");
		run(false);
		assertArrayEquals(before, Files.readAllBytes(installed.resolve("Torletix.jar")), "a corrupt archive is rolled back");
		assertEquals("0", properties(installed).getProperty("updated_status"));

		// Deleted first so that release builds a new archive instead of opening the text file as a
		// zip.
		Files.delete(site.resolve(ios + "missing.zip"));
		release(ios + "missing.zip", false);
		try (ZipFile zip = new ZipFile(site.resolve(ios + "missing.zip").toFile())) {
			zip.removeFile("Torletix.app/Contents/Java/Launcher.jar");
		}
		run(false);
		assertArrayEquals(before, Files.readAllBytes(installed.resolve("Torletix.jar")), "a release without Launcher.jar is rolled back");
		assertEquals("0", properties(installed).getProperty("updated_status"));
	}

	@Test
	void updaterWithoutUrlInstallsFromTheDefaultUrl() throws Exception {
		// Version 1.0 without a url field: the run reports the missing URL and still finds nothing
		// newer.
		serve(ios + "version.json", "{\"version\": 1.0}");
		String output = run(false);
		assertTrue(output.contains("No valid download URL found in JSON") && output.contains("No update required."), output);

		// An empty url list with version 2.0 makes the updater fall back to Torletix.app.zip,
		// served here encrypted.
		serve(ios + "version.json", "{\"version\": 2.0, \"url\": []}");
		Path release = release(ios + "Torletix.app.zip", true);
		assertTrue(run(false).contains("No valid download URL found in JSON"));
		assertInstalled(release, "Torletix.jar");
		waitForLog("Torletix 2.0 started");
	}

	@Test
	void updaterOldChecksTheServerThenTheMirror() throws Exception {
		// UpdaterOld compares against the version stored in the Application Support folder.
		Files.writeString(support.resolve("local.properties"), "version=1.0\n");
		startOldApp();
		// Nothing is served yet, so both the primary host and the mirror answer 404.
		run(true);
		assertTrue(oldApp.isAlive(), "both reads failed: the application runs on");
		serve(ios + "version.json", "{\"version\": 2.0}");
		assertTrue(run(true).contains("No updates found"));
		assertTrue(oldApp.isAlive(), "no download URL: the application runs on");
		// With the primary file removed, the next run can only get a version from the https
		// mirror, which the server answers through CONNECT with its own certificate.
		Files.delete(site.resolve(ios + "version.json"));

		serve("git.mirror-host.example/torletix/ios/version.json", "{\"version\": 1.0, \"url\": [\"" + host + "Torletix.app.zip\"]}");
		release(ios + "Torletix.app.zip", false);
		assertTrue(run(true).contains("No update"));
		assertEquals(0, home.resolve("Downloads").toFile().list().length, "nothing downloaded");

		// A non-JSON body must be reported as an invalid response.
		serve(ios + "version.json", "<html>Service unavailable</html>");
		assertTrue(run(true).contains("Invalid response"));
	}

	@Test
	void updaterOldInstallsTheNewRelease() throws Exception {
		Files.writeString(support.resolve("local.properties"), "version=1.0\n");
		Path release = release(ios + "2.0/release.zip", true);
		startOldApp();
		// First round: the new version points at a corrupt archive, which must leave the running
		// application alone.
		serve(ios + "version.json", "{\"version\": 2.0, \"url\": [\"" + host + "2.0/broken.zip\"]}");
		serve(ios + "2.0/broken.zip", "not a zip");
		run(true);
		assertTrue(oldApp.isAlive(), "a corrupt archive: the application runs on");

		serve(ios + "version.json", "{\"version\": 2.0, \"url\": [\"" + host + "2.0/release.zip\"]}");
		run(true);
		assertTrue(oldApp.waitFor(10, TimeUnit.SECONDS), "the running application is stopped");
		assertInstalled(release, "Torletix.jar");
		waitForLog("Torletix 2.0 started");
		assertEquals("1", properties(support).getProperty("exit"));
		assertFalse(Files.exists(home.resolve("Downloads/Torletix.zip")));
		// Waits up to 50 × 100 ms = 5 s for the temporary folder to disappear.
		for (int i = 0; i < 50 && Files.exists(Paths.get(Updater.temp_folder)); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(Paths.get(Updater.temp_folder)));
	}

	/** runs Updater, or UpdaterOld, from the installed jar as a user would, and gives what it printed */
	String run(boolean old) throws Exception {
		// The proxy settings route all requests to the local server. The trust store lets https to
		// the mirror accept its self-signed certificate.
		List<String> command = new ArrayList<>(List.of(java(), "-Duser.home=" + home, "-Dhttp.proxyHost=localhost",
				"-Dhttp.proxyPort=" + port, "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + port,
				"-Djavax.net.ssl.trustStore=" + work.resolve("mirror.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
		command.addAll(old ? List.of("-cp", installed.resolve("Updater.jar").toString(), "torletix.UpdaterOld")
				: List.of("-jar", installed.resolve("Updater.jar").toString()));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Any program the updater starts by bare name is looked up in stubs first.
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		// Reads the output to its end before waiting, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	void serve(String file, String text) throws IOException {
		Files.createDirectories(site.resolve(file).getParent());
		Files.writeString(site.resolve(file), text);
	}

	/** lays out a release 2.0 of the application and serves it zipped, encrypted with the code's password or not */
	Path release(String file, boolean encrypted) throws Exception {
		// The release folder is reused across calls. Each jar is rewritten with text such as
		// "Launcher 2.0" for Launcher.jar.
		Path java = Files.createDirectories(work.resolve("release/Torletix.app/Contents/Java"));
		for (String jar : jars) {
			fakeJar(java.resolve(jar), jar.replace(".jar", " 2.0"));
		}
		Files.createDirectories(site.resolve(file).getParent());
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(encrypted);
		// AES is set every time but applies only when setEncryptFiles is true; the password
		// matters only in that case.
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		try (ZipFile zip = new ZipFile(site.resolve(file).toFile(), "password".toCharArray())) {
			zip.addFolder(work.resolve("release/Torletix.app").toFile(), parameters);
		}
		// The folder of release jars, which assertInstalled compares byte for byte.
		return java;
	}

	/** a jar of stubs/FakeApp.java, telling its text when it starts */
	static void fakeJar(Path jar, String text) throws IOException {
		// version.txt lives in the shared appClasses folder, so calls must not overlap or one jar
		// could carry another's text.
		Files.writeString(appClasses.resolve("version.txt"), text);
		Files.deleteIfExists(jar);
		// The jar tool, through java.util.spi.ToolProvider rather than the javax.tools compiler;
		// FakeApp becomes the main class.
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "--create",
				"--file", jar.toString(), "--main-class", "FakeApp", "-C", appClasses.toString(), "."));
	}

	static void assertInstalled(Path release, String jar) throws IOException {
		assertArrayEquals(Files.readAllBytes(release.resolve(jar)), Files.readAllBytes(installed.resolve(jar)), jar);
	}

	void startOldApp() throws Exception {
		// The argument "60" keeps FakeApp running for 60 seconds.
		oldApp = new ProcessBuilder(java(), "-jar", installed.resolve("Torletix.jar").toString(), "60").start();
		waitForLog("Torletix 1.0 started");
	}

	void waitForLog(String line) throws Exception {
		Path log = installed.resolve("app.log");
		// Polls for up to 100 × 100 ms = 10 s. The final check throws if app.log was never
		// written.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readAllLines(log).contains(line)); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readAllLines(log).contains(line), line);
	}

	/**
	 * Also used by SharedTest to read the file directly.
	 */
	static Properties properties(Path folder) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(folder.resolve("local.properties").toFile())) {
			properties.load(in);
		}
		return properties;
	}

	static String java() {
		// The same Java installation that runs the tests.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				// Reverse order deletes children before their folders; failed deletions are
				// ignored.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}
}
