/*
 * Checks a remote JSON manifest for a version newer than the built-in one and, if there is one,
 * stops the running app, downloads and installs the new bundle, then exits. main sets path and
 * hands control to checkForUpdate, which calls stopAppIfRunning and then downloadAndInstallUpdate.
 * That method backs up the jar, downloads and extracts the zip into temp_folder, copies the jars
 * with moveFile, relaunches with startUpdatedApp and records the outcome through Shared. path must
 * be set before Shared is first touched, because Shared copies Updater.path only once, when its
 * class is initialized.
 */
package torletix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {
	private static final Logger logger = LoggerFactory.getLogger(Updater.class);
	/**
	 * Directory holding the running jar, ending in a separator so that names like "Torletix.jar"
	 * can be appended directly.
	 */
	public static String path;
	private static final String fileName = "torletix";
	final static String readURL = "http://www.static.vendor-updates.example/torletix/ios/version.json";
	static final String readDEVURL = "http://www.static.vendor-updates.example/torletix/ios/version-dev.json";
	private static String downloadURL = "http://www.static.vendor-updates.example/torletix/ios/Torletix.app.zip";
	/**
	 * Compared as a double with the manifest's "version": 1.1 triggers an update, while 1.0 or 0.9
	 * does not.
	 */
	private static final double currentVersion = 1.0;
	public static String temp_folder = "/tmp/download_temp";
	
	public static String downloadPath = System.getProperty("user.home") + File.separator + "Downloads";

	public static void main(String[] args) {
		try {
			// The code-source URI is turned into a File so that its parent directory can be taken;
			// toURI also decodes escaped characters in the location.
			path = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + File.separator;

			checkForUpdate(readURL);

		} catch (Exception e) {
			logger.error("Updater failed to start", e);
			System.exit(1);
		}
	}

	private static void checkForUpdate(String url) throws IOException {

		InputStream is = null;
		BufferedReader reader = null;
		// Marks the paths that should end the process without installing; the exit waits in
		// finally so the streams are closed first.
		boolean close = false;
		try {
			is = new URL(url).openStream();
			reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			// The lines are joined with no separator, which leaves the JSON parseable because raw
			// line breaks may only fall between tokens.
			String json = reader.lines().collect(Collectors.joining());
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode node = objectMapper.readTree(json);

			// A missing "version" key makes get return null, so this throws and the catch path
			// exits.
			double newVersion = node.get("version").asDouble();
			JsonNode urlsNode = node.get("url");
			logger.info(node.get("version").asText());
			// Only the first array element is used. If the array is missing or empty, downloadURL
			// keeps its initial value, close is set, and the version check below still runs.
			if (urlsNode != null && urlsNode.isArray() && urlsNode.size() > 0) {
				downloadURL = urlsNode.get(0).asText();
				logger.info(downloadURL);
			} else {
				logger.error("No valid download URL found in JSON");
				close = true;
			}
			if (newVersion > currentVersion) {
				logger.info("New version {} available", newVersion);
				stopAppIfRunning();
				downloadAndInstallUpdate(downloadURL);
			} else {
				logger.info("No update required.");
				close = true;
			}
		} catch (Exception e) {
			// Any exception from the fetch, the parse or stopAppIfRunning ends up here and leads
			// to exit in finally.
			logger.warn("Failed to fetch from primary URL, trying alternate", e);
			close = true;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("Failed to close input stream", e);
				}
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					logger.warn("Failed to close reader", e);
				}	
			// After an install, downloadAndInstallUpdate has normally already called System.exit,
			// so this exit covers the no-update and failure paths.
			if(close) {
				System.exit(0);
			}
		}
	}

	/**
	 * Writes exit=1 to the shared properties file, then force-kills every process whose ps line
	 * mentions the jar, then removes the lock file.
	 */
	private static void stopAppIfRunning() {
		try {
			Shared.put("exit", "1"); // signal app to close
		} catch (FileNotFoundException e2) {
			logger.warn(e2.toString());
		} catch (IOException e2) {
			logger.warn(e2.toString());
		}

		BufferedReader stdInput = null;
		try {
			// sh -c is needed because the pipe is shell syntax and exec alone would not interpret
			// it.
			String[] cmd = { "sh", "-c", "ps -ax |grep Torletix" }; // Unix
			Process proc = Runtime.getRuntime().exec(cmd); // execute commands on terminal
			stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = "";
			while ((line = stdInput.readLine()) != null) {
				line = line.trim();
				// A ps -ax line such as "512 ?? 0:03.10 java -jar /x/Torletix.jar" splits into
				// columns whose first entry, 512, is the PID passed to kill -9.
				String[] columns = line.split("\\s+");
				for (String column : columns) {
					if (column.contains("torletix.jar") || column.contains("Torletix.jar")) {
						String[] killCommand = { "kill", "-9", columns[0] }; // Unix
						Runtime.getRuntime().exec(killCommand); // execute commands directly
					}
				}
			}
			// kill -9 gives the target no chance to clean up, so the lock file at this path is
			// removed here.
			File lockFile = new File("/tmp/torletix.lock");
			lockFile.delete(); // delete lock file
		} catch (Exception e) {
			logger.warn("Failed to stop running app", e);
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {
					logger.warn("Failed to stop close stdInput ", e);
				}
			}
		}
	}

	private static void downloadAndInstallUpdate(String url) throws IOException {
		logger.info("DOWNLOAD INSTALL");
		File zipFile = new File(downloadPath, "torletix.zip");
		File backupJar = new File(downloadPath, "Torletix_backup.jar");
		File mainJar = new File(path, "Torletix.jar");

		FileOutputStream out = null;
		BufferedInputStream in = null;

		// The backup is made before anything is downloaded so that the catch block has something
		// to restore.
		if (mainJar.exists()) {
			Files.copy(mainJar.toPath(), backupJar.toPath(), StandardCopyOption.REPLACE_EXISTING); // backup old version
		}

		try {
			in = new BufferedInputStream(new URL(url).openStream());
			out = new FileOutputStream(zipFile);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			// Order matters: moveFile reads from the extracted temp_folder/Torletix.app, and
			// updated_status=1 is written only after every step succeeds.
			unzip(zipFile.getAbsolutePath(), temp_folder);
			moveFile();
			startUpdatedApp();
			Shared.put("updated_status", "1");
		} catch (Exception e) {
			// The backup is restored to path/Torletix.jar, beside this jar, and the start is
			// retried. This happens only when a backup was made.
			logger.error("Update failed, restoring backup...", e);
			if (backupJar.exists()) {
				Files.copy(backupJar.toPath(), mainJar.toPath(), StandardCopyOption.REPLACE_EXISTING); // restore old
																										// version
				Files.deleteIfExists(backupJar.toPath());
				logger.info("Backup restored.");
				Shared.put("updated_status", "0");
				Shared.put("update_date", LocalDate.now().toString());
				startUpdatedApp(); // attempt to start old version
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("Failed to close output stream", e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Failed to close input stream", e);
				}
			}

			// The backup is deleted on success as well. Sorting in reverse order puts children
			// before parents, e.g. a/b/c.jar, then a/b, then a, so each directory is empty when it
			// is deleted.
			Files.deleteIfExists(backupJar.toPath()); // cleanup
			Files.deleteIfExists(zipFile.toPath());
			Path extracted = Paths.get(temp_folder, "Torletix.app");
			if (Files.exists(extracted)) {
				try (Stream<Path> files = Files.walk(extracted)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			System.exit(0);
		}
	}

	/**
	 * After logging, a ZipException is rethrown so that downloadAndInstallUpdate takes its restore
	 * path; the password is applied only to encrypted archives.
	 */
	private static void unzip(String zipPath, String destDir) throws ZipException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("password".toCharArray());
			}
			zipFile.extractAll(destDir);
		} catch (ZipException e) {
			logger.error("Unzipping failed", e);
			throw e;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.warn("Failed to zip file", e);
				}
			}
		}
	}

	/**
	 * waitFor blocks only until the open command itself returns, and an interrupt is printed
	 * rather than propagated.
	 */
	private static void startUpdatedApp() {
		try {
			ProcessBuilder builder = new ProcessBuilder("open", "/Applications/Torletix.app");
			Process process = builder.start();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("Started updated application.");
		} catch (IOException e) {
			logger.error("Failed to start updated JAR", e);
		}
	}
	
	/**
	 * Copies three jars from the extracted bundle into the installed bundle. A missing source
	 * throws and is rethrown, which triggers the caller's restore, but copies already made are not
	 * undone.
	 */
	public static void moveFile() throws IOException {
		try {
			System.out.println("Moving files");
			
			Files.copy(Paths.get(temp_folder + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Torletix.jar"), Paths.get("/Applications" + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Torletix.jar"), StandardCopyOption.REPLACE_EXISTING);
			
			Files.copy(Paths.get(temp_folder + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Updater.jar"), Paths.get("/Applications" + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Updater.jar"), StandardCopyOption.REPLACE_EXISTING);
			
			Files.copy(Paths.get(temp_folder + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Launcher.jar"), Paths.get("/Applications" + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e) {
			logger.error("Error updating", e);
			throw e;
		}
	}
}
