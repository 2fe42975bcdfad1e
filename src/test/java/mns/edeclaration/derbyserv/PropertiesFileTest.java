/*
 * Checks PropertiesFile through an anonymous subclass that fixes the file name and a default port
 * of 1527: a missing file is written with the defaults, and an existing one is read, with the
 * defaults filling only the keys it lacks.
 */
package mns.edeclaration.derbyserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// server.properties in the folder, with the defaults that ServerTray gives it
	private static Properties open(File path) throws IOException {
		// Each call makes a new instance, so each open sees the file as it stands at that moment,
		// as the last assertion needs after the rewrite.
		return new PropertiesFile(path.getPath()) {
			@Override
			protected String getFileName() {
				return "server.properties";
			}

			@Override
			protected void setDefaults(Properties properties) {
				properties.setProperty("port", "1527");
			}
		}.getProperties();
	}

	@Test
	public void writesTheDefaultsOrReadsTheFile() throws IOException {
		File missing = folder.newFolder();
		open(missing);
		assertTrue(Files.readString(missing.toPath().resolve("server.properties")).contains("port=1527"));

		File present = folder.newFolder();
		Path file = present.toPath().resolve("server.properties");
		Files.writeString(file, "port=1600\nhost=x\n");
		assertEquals("1600", open(present).getProperty("port"));
		assertEquals("x", open(present).getProperty("host"));

		// Without a port key, the 1527 from setDefaults must show through.
		Files.writeString(file, "host=x\n");
		assertEquals("1527", open(present).getProperty("port"));
	}
}
