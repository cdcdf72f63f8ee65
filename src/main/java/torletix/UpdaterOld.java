/*
 * Reads the installed version from Shared's properties, fetches a JSON manifest (falling back to a
 * second URL on IOException), downloads and unzips any newer bundle, then replaces the app jar and
 * relaunches it. coreFunction runs the steps in a fixed order: readFile (which downloads and
 * unzips, or exits when there is no update), stopExecutingJar, deleteFile, moveFile,
 * deleteTempFiles, startApplication. Fixed sleeps separate the steps, and mv and rm run as child
 * processes that are never awaited. The Swing frame is built only by the constructor, which main
 * does not call, so progressBar and statusLabel stay null on that path.
 */
package torletix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import net.lingala.zip4j.ZipFile;

public class UpdaterOld {

	private JFrame frame;

	/**
	 * Progress text that is set by unzip and startApplication.
	 */
	static String taskStatus = "";
	public static String runPath;

	public static String downloadPath = System.getProperty("user.home") + File.separator + "Downloads";
	public static String fileName = "Torletix";
	final static String readURL = "http://www.static.vendor-updates.example/torletix/ios/version.json";
	public static final String readDEVURL = "http://www.static.vendor-updates.example/torletix/ios/version-dev.json";
	final static String alternateURL = "https://git.mirror-host.example/torletix/ios/version.json";
	static String downloadURL = "-";

	/**
	 * Installed version; it stays 0 when the stored value is missing or unparsable, so any
	 * manifest version above 0 leads to a download.
	 */
	public static double version = 0;
	private static JProgressBar progressBar;
	private static JLabel statusLabel;
	public static String temp_folder = "/tmp/download_temp";
	
	public static void main(String[] args) throws InterruptedException, MalformedURLException {
		// Assigning Shared.path first triggers Shared's class initialization, which copies
		// Updater.path (still null here); this assignment then replaces it with runPath, so every
		// later Shared call uses this directory.
		runPath = System.getProperty("user.home") + "/Library/Application Support/Torletix/";
		Shared.path = runPath;
		// coreFunction, including all its sleeps, runs on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					TimeUnit.SECONDS.sleep(2);
					coreFunction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * this class handles GUI
	 *
	 */
	private static class MyHelper {
		private void showMessageDialog(String txt) {
			JOptionPane.showMessageDialog(null, txt);
		}
	}
	
	public UpdaterOld() throws InterruptedException {
		initialize();
	}

	/**
	 * Reads one char at a time until read returns -1, so the whole response ends up in memory.
	 */
	static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * Reaching stopExecutingJar means readFile found a newer version and extracted it, since every
	 * other readFile outcome calls System.exit.
	 */
	public static void coreFunction() {
		try {
			// Shared.get returns null for a missing key, so parseDouble throws, the exception is
			// printed, and version stays 0.
			version = Double.parseDouble(Shared.get("version"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.println(version);

		try {
			// The alternate URL is tried only when the primary throws IOException; if it also
			// fails with IOException, the process exits.
			readFile(readURL);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				readFile(alternateURL);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
				System.exit(0);
			}
		}
		
		try {
			TimeUnit.SECONDS.sleep(2);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// mv and rm are started without waiting for them to finish, so only these one-second
		// pauses separate them from the next step.
		stopExecutingJar();
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		deleteFile();
		
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		moveFile();
		
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		deleteTempFiles();
		
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		startApplication();
		try {
			TimeUnit.SECONDS.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * read download links
	 * @param url
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static void readFile(String url) throws MalformedURLException, IOException {
		// Sets the JVM-wide http.agent property, so this and later URL connections send that
		// User-Agent.
		System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.29 Safari/537.36");
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonData = readAll(rd);
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode json = mapper.readTree(jsonData);                
				double newVersion = json.get("version").asDouble();
				// Example: a stored 1.0 with a manifest of 1.2 downloads the first url entry,
				// while a manifest of 1.0 prints "No update" and exits.
				if (newVersion > version) {
					try {
						// checking the download link
						String firstUrl = null;
	                    JsonNode urlNode = json.get("url");
	                    if (urlNode != null && urlNode.isArray() && urlNode.size() > 0) {
	                        firstUrl = urlNode.get(0).asText();
	                        System.out.println(firstUrl);
							// Saves the download as Downloads/Torletix.zip and extracts it to
							// temp_folder; any failure exits the process.
							downFile(firstUrl,fileName + ".zip");
	                    } else {
							System.out.println("No updates found");
							System.exit(0);
	                    }
					}catch(Exception e) {
						System.out.println("No updates found");
						System.out.println(e);
						System.exit(0);
					}
				} else {
					System.out.println("No update");
					System.exit(0);
				}
			} catch (Exception e) {
				System.out.println("Invalid response");
				System.out.println(e);
				System.exit(0);
				e.printStackTrace();
			}
		}finally {
			// The stream is closed on normal return, but the System.exit calls above end the JVM
			// before this runs.
			is.close();
		}
	}

	/**
	 * DOWNLOAD FILE FROM URL TO DESTINATION FILE
	 * 
	 * @param url       source url
	 * @param fileName  name of the file saved in the download folder
	 */
	public static void downFile(String url, String fileName) {
		System.out.println("Download files");
		File directory = new File(downloadPath);
		// mkdir creates only the last directory and does nothing if a parent is missing; the
		// FileOutputStream below then fails and the process exits.
		if(!directory.exists()) {
			directory.mkdir();
		}
		try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
				FileOutputStream fileOutputStream = new FileOutputStream(downloadPath + "/" + fileName)) {
			byte dataBuffer[] = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
				fileOutputStream.write(dataBuffer, 0, bytesRead);
			}
			try {
				TimeUnit.SECONDS.sleep(2);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The zip path is rebuilt from downloadPath and fileName, giving the same file that
			// was just written.
			unzip(downloadPath, fileName);
		} catch (IOException e) {
			System.out.println("File download failed");
			System.out.println(e);
			System.exit(0);
		}
	}

	/**
	 * Extracts the archive into temp_folder, applying the password only to encrypted archives; any
	 * failure prints the error and exits.
	 */
	public static void unzip(String path, String fileName) {
		System.out.println("Unzip files");
		taskStatus = "Unzipping the file";
		String source = path + File.separator + fileName;
		File directory = new File(temp_folder);
		if(!directory.exists()) {
			directory.mkdir();
		}
		String destination = temp_folder;
		char[] password  = {'p','a','s','s','w','o','r','d'};
		try (ZipFile zipFile = new ZipFile(source)) {
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}
			zipFile.extractAll(destination);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * File.delete reports a missing file by returning false, which is printed, rather than by
	 * throwing.
	 */
	public static void deleteFile() {
		System.out.println("Delete zip files");
		String source = downloadPath + File.separator + fileName + ".zip";
		try {
			System.out.println(source);
			File f = new File(source);
			System.out.println(f.delete());
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves only Torletix.jar into the installed bundle with mv -f. The process is not awaited, so
	 * a failed move is not noticed here.
	 */
	public static void moveFile() {
		try {
			System.out.println("Moving files");
			List<String> command = new ArrayList<String>();
			command.add("mv");
			command.add("-f");
			command.add(temp_folder + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Torletix.jar");
			command.add("/Applications" + File.separator 
					+ "Torletix.app" + File.separator + "Contents" + File.separator + "Java" + File.separator 
					+ "Torletix.jar");
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same approach as in Updater: exit=1 is written before and again after the matching ps
	 * entries are killed with kill -9 on their first column.
	 */
	static void stopExecutingJar() {
		System.out.println("Stopping the jar");
		// SEND EXIT SIGNAL BY SHARED VARIABLES
		try {
			Shared.put("exit","1");
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			String[] cmd = { "sh", "-c", "ps -ax |grep Torletix" }; // FOR UNIX SYSTEMS
			Process proc = Runtime.getRuntime().exec(cmd); // RUN COMMANDS ON TERMINAL
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = "";

			while ((line = stdInput.readLine()) != null) {
				line = line.trim();
				String[] columns = line.split("\\s+");
				for (String column : columns) {
					if (column.contains("torletix.jar") || column.contains("Torletix.jar")) {
						String[] killCommand = { "kill", "-9", columns[0] };
						Runtime.getRuntime().exec(killCommand); // RUN COMMANDS DIRECTLY
					}
				}
			}
			// If readLine or exec throws, this close is skipped and the second exit write is not
			// made.
			stdInput.close();
			Shared.put("exit","1");
		} catch (IOException e) {
			System.out.println("Task kill failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs rm -rf on temp_folder without waiting for it, so its result is not checked.
	 */
	public static void deleteTempFiles() {
		System.out.println("Delete temp files");
		try {
			List<String> command = new ArrayList<String>();
			command.add("rm");
			command.add("-rf");
			command.add(temp_folder);
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launches java -jar on fileName.jar in the directory of the jar that holds Updater, without
	 * waiting; coreFunction exits about one second later.
	 */
	static void startApplication() {
		System.out.println("Starting torletix");
		taskStatus = "Starting app";
		try {
			String jarPath = Updater.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			File jarFile = new File(jarPath);
			String path = jarFile.getParentFile().getAbsolutePath();
			
			List<String> command = new ArrayList<String>();
			command.add("java");
			command.add("-jar");
			command.add(path + File.separator + fileName + ".jar");
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Uses absolute positioning on a null layout and leaves the frame hidden, so its components
	 * exist without being shown.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.getContentPane().setBackground(Color.WHITE);
		frame.setBounds(100, 100, 450, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);

		JLabel statusCaptionLabel = new JLabel("torletix is:");
		statusCaptionLabel.setBounds(36, 240, 92, 13);
		frame.getContentPane().add(statusCaptionLabel);

		statusLabel = new JLabel("Initializing..");
		statusLabel.setBounds(106, 240, 235, 13);
		frame.getContentPane().add(statusLabel);

		JLabel faqLabel = new JLabel("FAQ");
		faqLabel.setBounds(351, 240, 45, 13);
		frame.getContentPane().add(faqLabel);

		JLabel supportLabel = new JLabel("Support");
		supportLabel.setBounds(387, 240, 45, 13);
		frame.getContentPane().add(supportLabel);

		progressBar = new JProgressBar();
		progressBar.setBounds(36, 219, 327, 11);
		frame.getContentPane().add(progressBar);
		frame.setVisible(false);
		frame.hide();	
	}
}
