/*
 * Runs the Controller end to end on a fresh Jetty server per test, under a clock-based document
 * name. send returns the response body or, from status 400 up, the status code as text; stored
 * lists this test's stored files, sorted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ControllerTest {
	private final String name = "doc" + System.nanoTime();
	private Server server;
	
	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back in send.
		server = new Server(0);
		Controller controller = new Controller();
		controller.init();
		server.setHandler(controller);
		server.start();
	}
	
	@After
	public void stop() throws Exception {
		server.stop();
	}
	
	private String send(String path, String body) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes());
		}
		if (connection.getResponseCode() >= 400) {
			return "" + connection.getResponseCode();
		}
		// The \A delimiter makes next return the whole stream at once.
		Scanner scanner = new Scanner(connection.getInputStream()).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
	
	private String[] stored() {
		// Sorting puts older dates first for one name.
		String[] names = new File(Settings.STORAGE_PATH).list((dir, file) -> file.startsWith(name + "-"));
		Arrays.sort(names);
		return names;
	}
	
	@Test
	public void uploadStoresVersionUnderChecksumOfNewlineBody() throws Exception {
		send("/" + name, "<a/>\r\n");
		send("/x/" + name, "<b/>");
		// A name twenty times as long is expected to fail with a server error.
		assertEquals("500", send("/" + name.repeat(20), "<c/>"));
		String[] names = stored();
		assertEquals(1, names.length);
		// This CRLF body and the LF body in the next test are expected to give the same checksum.
		assertTrue(names[0].matches(name + "-\\d{14}-a1fd98554152adcab3c8c3f0fc3b01f7d245a5661dc459a61f92ea0a7248ed0f\\.xml"));
	}
	
	@Test
	public void listGivesEachNameWithItsVersions() throws Exception {
		send("/" + name, "<a/>\n");
		String date = stored()[0].split("-")[1];
		assertTrue(send("/", null).matches(".*<files>.*<xmlfield><name>" + name + "</name><version><date>" + date
				+ "</date><checksum>a1fd98554152adcab3c8c3f0fc3b01f7d245a5661dc459a61f92ea0a7248ed0f</checksum>.*"));
	}
	
	@Test
	public void fetchGivesNewestOrDatedVersion() throws Exception {
		send("/" + name, "<a>one</a>");
		// Waits over a second so the two uploads get different 14-digit dates.
		Thread.sleep(1100);
		send("/" + name, "<a>two</a>");
		String first = stored()[0].split("-")[1];
		// A fetched version comes back with a trailing newline even though none was sent.
		assertEquals("<a>two</a>\n", send("/" + name, null));
		assertEquals("<a>one</a>\n", send("/" + name + "?date=" + first, null));
		assertEquals("404", send("/" + name + "?date=20000101000000", null));
		assertEquals("404", send("/missing" + name, null));
	}
	
	@Test
	public void startReadsVersionsStoredBefore() throws Exception {
		send("/" + name, "<a/>");
		send("/" + name + "-b", "<b>é</b>");
		// The new Controller must read both versions back from the stored files.
		stop();
		start();
		assertEquals("<a/>\n", send("/" + name, null));
		assertEquals("<b>é</b>\n", send("/" + name + "-b", null));
	}
}
