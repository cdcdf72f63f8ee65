package torletix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class can be used to share data between the Updater and Application
 *
 */
public class Shared {
	private static String errorlog = "Shared Launch";
	public static Properties props = new Properties();
	static String path = Updater.path;
	
	/**
	 * Store key-value pairs in a file
	 * @param key name
	 * @param value for that key
	 * @throws FileNotFoundException file not found
	 * @throws IOException IO exception
	 */
	public static void put(String key, String value) throws FileNotFoundException, IOException {
		try (FileInputStream in = new FileInputStream(path + "local.properties")) {
			props.load(in);
		} catch (IOException e) {
			System.out.println(errorlog + "1:- " + e.toString());
		}		
		props.setProperty(key,value);
		try {
			store();
		} catch (FileNotFoundException e) {
			System.out.println(errorlog + "2:- " + e.toString());
		}
	}
	
	/**
	 * read data
	 * @param key name
	 * @return data for this key
	 */
	public static String get(String key) {
		FileInputStream in =null;
		try {
			in = new FileInputStream(path+"local.properties");
		} catch (FileNotFoundException e) {
			System.out.println(errorlog + "3:- " + e.toString());
		}
		if (in != null) {
			try {
				props.load(in);
			} catch (IOException e) {
				System.out.println(errorlog + "4:- " + e.toString());
			}
			try {
				in.close();
			} catch (IOException e) {
				System.out.println(errorlog + "5:- " + e.toString());
			}
		}
		return props.getProperty(key);
	}
	
	private static void store() throws FileNotFoundException, IOException {
		FileOutputStream out = new FileOutputStream( path + "local.properties");
		props.store(out, null);
		out.close();
	}
}
