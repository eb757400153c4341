/*
 * Starts the game in fresh JVMs with bad chunk URLs and checks the error screen: a closed port
 * gives error 0, a host other than the .jam's gives error 1, neither reaches the server.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** Job 2: the download's errors (each start in its own JVM), the scratchpad closed after them. */
class ErrorTest {
	
	@Test
	void unreachableServerShowsMessage0AndAHostOutsideTheJamMessage1() throws Exception {
		int closed;
		// Binding port 0 and closing it yields a port with no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Phone.setUp("http://127.0.0.1:" + closed + "/");
		String out = String.join("\n", Phone.restart());
		assertTrue(out.contains("padOpen=0 screen=3 error=0 ") && out.endsWith("soft1=Quitter"), out);
		Phone.setUp("http://localhost:" + Phone.server.getAddress().getPort() + "/");
		out = String.join("\n", Phone.restart());
		assertTrue(out.contains("padOpen=0 screen=3 error=1 ") && out.endsWith("soft1=Quitter"), out);
		assertEquals(0, Phone.requests.get(), "nothing reached the server");
	}
}
