/*
 * Runs a ServerTray in its own thread under the DerbyClient rule and checks over JDBC that it
 * serves an in-memory database on the rule's port. It also checks that stop and start drop and
 * restore connections, and that dispose ends both the loop and the server. Each test gets a new
 * tray.
 */
package mns.edeclaration.derbyserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ServerTrayTest {

	@Rule
	public DerbyClient client = new DerbyClient();
	private ServerTray serverTray;
	private Thread loop;

	// As Main does: the tray is made and opened in one thread, whose loop runs until it is disposed
	@Before
	public void open() throws Exception {
		CompletableFuture<ServerTray> made = new CompletableFuture<>();
		loop = new Thread(() -> {
			try {
				// The future is completed before open() is called because open runs the loop until
				// disposal; completing after it would leave made.get() in @Before waiting.
				made.complete(new ServerTray());
				made.get().open();
			} catch (Exception e) {
				// A failing constructor makes made.get() throw in the test thread, which fails
				// @Before.
				made.completeExceptionally(e);
			}
		});
		loop.start();
		serverTray = made.get();
	}

	@After
	public void dispose() throws Exception {
		serverTray.dispose();
		loop.join(20000);
	}

	@Test
	public void servesDerbyOnThePortOfServerProperties() throws Exception {
		// await rather than connect, since the server may still be starting in the loop thread.
		try (Connection connection = client.await(); Statement statement = connection.createStatement()) {
			statement.execute("create table t (id int)");
			statement.execute("insert into t values (1), (2)");
			ResultSet rows = statement.executeQuery("select id from t order by id");
			assertTrue(rows.next());
			assertEquals(1, rows.getInt(1));
			assertTrue(rows.next());
			assertEquals(2, rows.getInt(1));
			assertFalse(rows.next());
		}
	}

	@Test
	public void stopsAndStartsAgain() throws Exception {
		client.await().close();
		serverTray.stop();
		assertTrue(client.refused());
		serverTray.start();
		client.await().close();
	}

	@Test
	public void exitStopsTheServer() throws Exception {
		client.await().close();
		serverTray.dispose();
		loop.join(20000);
		assertFalse(loop.isAlive());
		assertTrue(client.refused());
	}
}
