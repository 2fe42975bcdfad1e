/*
 * Launches Main with no arguments in a thread, then drives it through further Main calls with
 * stop, start and exit, checking through DerbyClient that the server refuses and takes connections
 * and that the first thread ends.
 */
package mns.edeclaration.derbyserv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

public class MainTest {

	@Rule
	public DerbyClient client = new DerbyClient();

	@Test
	public void passesTheCommandsOfASecondLaunchToTheRunningCopy() throws Exception {
		Thread first = new Thread(() -> Main.main(new String[0]));
		first.start();
		client.await().close();
		Main.main(new String[] { "stop" });
		assertTrue(client.refused());
		Main.main(new String[] { "start" });
		client.await().close();
		Main.main(new String[] { "exit" });
		first.join(20000);
		assertFalse(first.isAlive());
		// The constructor throws if port 1099 on localhost is still bound, so the test fails
		// unless exit released it.
		new ServerSocket(1099, 0, InetAddress.getByName("localhost")).close();
	}
}
