/*
 * Saves whatever server.properties holds in the working folder, points it at port 1528 for the
 * length of one test, and afterwards restores the old content or deletes the file, as a JUnit rule
 * around each test. Between those steps, connect, await and refused open Derby network-client
 * connections to an in-memory database on that same port.
 */
package mns.edeclaration.derbyserv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.rules.ExternalResource;

// server.properties of the data folder set to the tests' port for the time of a test, and a JDBC client on that port
public class DerbyClient extends ExternalResource {

	private static final int port = 1528;
	// the data folder: the parent of the folder of the classes, so the project's folder
	private final Path properties = Path.of("server.properties");
	/**
	 * Null when the file did not exist before the test, which after() takes as the sign to delete
	 * the file rather than rewrite it.
	 */
	private byte[] saved;

	@Override
	protected void before() throws IOException {
		saved = Files.exists(properties) ? Files.readAllBytes(properties) : null;
		Files.writeString(properties, "port=" + port);
	}

	@Override
	protected void after() {
		try {
			if (saved == null) {
				Files.delete(properties);
			} else {
				Files.write(properties, saved);
			}
		} catch (IOException e) {
		}
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:test;create=true");
	}

	// The server starts in a thread of its own: waits until it takes connections
	public Connection await() throws Exception {
		// Makes 101 attempts, 200 ms apart, so about 20 seconds in all, before rethrowing the last
		// failure.
		for (int i = 0;; i++) {
			try {
				return connect();
			} catch (SQLException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	public boolean refused() {
		try (Connection connection = connect()) {
			return false;
		} catch (SQLException e) {
			return true;
		}
	}
}
