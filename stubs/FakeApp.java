// Stand-in for the application Torletix, which is not part of this project. Packed in a jar with a version.txt,
// it appends "<text of version.txt> started" to app.log beside its jar; given a number, it then runs that many
// seconds, as a running application that an updater is to stop.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FakeApp {
	public static void main(String[] args) throws Exception {
		Path jar = Paths.get(FakeApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String version = new String(FakeApp.class.getResourceAsStream("/version.txt").readAllBytes(), StandardCharsets.UTF_8).trim();
		Files.writeString(jar.resolveSibling("app.log"), version + " started\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		if (args.length > 0) {
			Thread.sleep(Long.parseLong(args[0]) * 1000);
		}
	}
}
