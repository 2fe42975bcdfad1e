/*
 * Writes, checks and deletes the autostart value under the HKLM Run key through WinRegistry. It
 * first removes the file named by REG_STORE, so the value starts absent.
 */
package mns.edeclaration.derbyserv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

// Runs the stand-in stubs/reg, which the build puts first on PATH, on the store it names in REG_STORE
public class WinRegistryTest {

	private static final String regKey = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String regValue = "EDeclaration Server";

	@Test
	public void writesAndDeletesTheAutostartValue() throws IOException {
		// System.getenv returns null when REG_STORE is unset, and Path.of then throws, so the test
		// needs that variable set.
		Files.deleteIfExists(Path.of(System.getenv("REG_STORE")));
		assertFalse(WinRegistry.regValueExists(regKey, regValue));
		WinRegistry.regWriteStringValue(regKey, regValue, "\\\"/some/dir\\EDeclaration Server.exe\\\"");
		assertTrue(WinRegistry.regValueExists(regKey, regValue));
		WinRegistry.regDeleteValue(regKey, regValue);
		assertFalse(WinRegistry.regValueExists(regKey, regValue));
	}
}
