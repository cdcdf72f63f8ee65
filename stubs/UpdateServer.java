// Stand-in for the update server http://www.static.vendor-updates.example and its https mirror
// https://git.mirror-host.example. It serves the files of FOLDER laid out by host, then path
// (FOLDER/www.static.vendor-updates.example/torletix/ios/version.json) and answers 404 for what is not there.
// The programs reach it as their http and https proxy: for https it answers CONNECT and speaks TLS itself, with a
// self-signed certificate for git.mirror-host.example that it makes with keytool in KEYSTORE (password changeit)
// when that file is not there; the same file serves the programs as javax.net.ssl.trustStore.
// Run: java stubs/UpdateServer.java FOLDER PORT KEYSTORE   (PORT 0 takes a free port; the port is printed)
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UpdateServer {
	static Path root;
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[0]);
		char[] password = "changeit".toCharArray();
		if (!new File(args[2]).exists()) {
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", args[2], "-storepass", "changeit",
					"-alias", "mirror", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=git.mirror-host.example",
					"-ext", "SAN=dns:git.mirror-host.example").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(args[2]), password), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		tls = context.getSocketFactory();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Listening on port " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			String[] request = readHead(s.getInputStream()).split(" ");
			if (request[0].equals("CONNECT")) {
				String host = request[1].split(":")[0];
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), false);
				ssl.setUseClientMode(false);
				String[] inner = readHead(ssl.getInputStream()).split(" ");
				reply(ssl.getOutputStream(), "https", host, URI.create(inner[1]).getPath());
				ssl.close();
			} else {
				URI uri = URI.create(request[1]);
				reply(s.getOutputStream(), uri.getScheme(), uri.getHost(), uri.getPath());
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/** reads a request's head and gives its first line */
	static String readHead(InputStream in) throws IOException {
		String first = null;
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c == -1) {
					throw new IOException("connection closed");
				}
				if (c != '\r') {
					line.write(c);
				}
			}
			if (line.size() == 0) {
				return first;
			}
			if (first == null) {
				first = line.toString(StandardCharsets.US_ASCII);
			}
		}
	}

	static void reply(OutputStream out, String scheme, String host, String path) throws IOException {
		Path file = root.resolve(host + path);
		boolean found = Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : "Not found\n".getBytes(StandardCharsets.US_ASCII);
		System.out.println("GET " + scheme + "://" + host + path + " " + (found ? 200 : 404));
		out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
