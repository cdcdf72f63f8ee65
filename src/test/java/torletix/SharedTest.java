/*
 * Checks that values written with Shared.put reach local.properties in the folder named by
 * Shared.path, and that Shared.get reads them back. It also checks that get gives null for a key
 * that was never stored.
 */
package torletix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedTest {
	@TempDir
	Path dir;

	@Test
	void putStoresPairsInLocalPropertiesAndGetReadsThemBack() throws Exception {
		Shared.path = dir + File.separator;
		Shared.put("exit", "1");
		Shared.put("update_date", "2026-12-16");

		Properties stored = UpdatersIT.properties(dir);
		assertEquals("1", stored.getProperty("exit"));
		assertEquals("2026-12-16", stored.getProperty("update_date"));
		assertEquals("1", Shared.get("exit"));
		assertEquals("2026-12-16", Shared.get("update_date"));
		assertNull(Shared.get("version"));

		// When the folder does not exist and holds no file, get is still expected to return null
		// and not throw.
		Shared.path = dir.resolve("absent") + File.separator;
		assertNull(Shared.get("updated_status"));
	}
}
