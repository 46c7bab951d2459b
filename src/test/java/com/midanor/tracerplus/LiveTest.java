/*
 * Runs the data and report plugins in live mode against a local SyncServer and checks that posts,
 * selects, counts, updates and deletes act on the server's tab-separated items.txt instead of on
 * the phone's table. Before each test, start() writes the server's folder, fixes one port, starts
 * the server on it and initialises both plugins with a host at that port. After each test, stop()
 * closes the server. The helpers build the nested JSON argument arrays, and their last element,
 * LIVE, selects the live path for session 1 and profile 3.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SyncServer;
import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	/**
	 * Session 1 has live enabled for host 1 and profile 3. Its three fields follow the columns of
	 * items.txt, and the posts below fill them as Field1 to Field3.
	 */
	private static final String SESSIONS = "{\"sessions\":[{\"session\":[{\"sessionindex\":1},{\"tpclive\":{\"enabled\":true,\"hostid\":1,\"profileid\":3}},{\"fields\":["
			+ "{\"name\":\"Item\",\"index\":0,\"datatype\":\"General\",\"fieldtype\":\"Text\"},{\"name\":\"Qty\",\"index\":1,\"datatype\":\"Number\",\"fieldtype\":\"Text\"},"
			+ "{\"name\":\"Price\",\"index\":2,\"datatype\":\"Number\",\"fieldtype\":\"Text\"}]}]}]}";
	/**
	 * Names the same host and profile as SESSIONS, as strings. Appended as the last element of a
	 * call, it selects the live path; passing "{}" there reads the phone's own table instead.
	 */
	private static final String LIVE = "{\"tpclive\":{\"enabled\":\"true\",\"hostid\":\"1\",\"profileid\":\"3\"}}";
	private final AppBridge app = new AppBridge();
	private File folder;
	private int port;
	private SyncServer server;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh folder, so a row one test writes to items.txt never shows up in
		// another.
		this.folder = Files.createTempDirectory("live").toFile();
		write("devices.txt", "DEV1\n");
		// Profile 3 on the server is live and serves session 1 from items.txt with three columns.
		// devices.txt lists DEV1, the device_id given at init, so the server accepts the
		// connection.
		write("profiles.txt", "3 live session=1 file=items.txt fields=3\n");
		write("items.txt", "Widget\t10\t2.50\nBolt\t3\t0.10\nNut\t1\t0.05\n");
		// The socket on port 0 is opened and closed at once only to learn a free port number. The
		// port must be fixed because the hosts JSON names it and startServer may later bring the
		// server back on the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			this.port = free.getLocalPort();
		}
		startServer();
		String hosts = "{\"tpchosts\":[{\"hostid\":1,\"hostaddr\":\"127.0.0.1\",\"hostport\":" + this.port + ",\"hostlive\":true}]}";
		String init = "[[{\"deviceinfo\":{\"device_id\":\"DEV1\"}}," + hosts + ",{}," + SESSIONS + "]]";
		// Both plugins get the same init array of device, hosts, an empty element and sessions,
		// and each answers 0 when it accepts it.
		assertEquals(0, app.call("TPDB_Plugin", "init", init).message);
		assertEquals(0, app.call("TPReporter_Plugin", "init", init).message);
	}

	@After
	public void stop() throws Exception {
		this.server.close();
	}

	/** Starts the stand-in on the hosts' port; after a stop the port may take a moment to be free again. */
	private void startServer() throws Exception {
		// Retries the bind up to 51 times, 100 ms apart (about five seconds), and then rethrows
		// the BindException.
		for (int tries = 0; ; tries++) {
			try {
				// The last argument, false, starts a non-trial server; SyncTest shows how a trial
				// server differs.
				this.server = new SyncServer(this.port, this.folder, false);
				return;
			} catch (java.net.BindException e) {
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(this.folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String items() throws Exception {
		return new String(Files.readAllBytes(new File(this.folder, "items.txt").toPath()), StandardCharsets.UTF_8);
	}

	private AppBridge.Answer db(String action, String args) throws Exception {
		return app.call("TPDB_Plugin", action, args);
	}

	/**
	 * The values are sent as strings under Field1 to Field3, and the answer's message is the count
	 * of rows posted, which is 1 here.
	 */
	private AppBridge.Answer post(String item, String qty, String price) throws Exception {
		return db("post", "[[{\"table\":{\"sessionindex\":\"1\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"" + item
				+ "\"},{\"name\":\"Field2\",\"value\":\"" + qty + "\"},{\"name\":\"Field3\",\"value\":\"" + price + "\"}]},{}," + LIVE + "]]");
	}

	/** A live select's rows as "item,qty" joined by " / "; rows of the phone's own table are marked "local: ". */
	private String select(String where, String type, String limits) throws Exception {
		return select(where, type, limits, LIVE);
	}

	private String select(String where, String type, String limits, String live) throws Exception {
		// where and limits are raw JSON spliced into the call. type sets how the where terms
		// combine: with "1" a row matching any term is returned, with "0" a row must match all of
		// them.
		JSONObject result = (JSONObject) db("select", "[[{\"table\":{\"sessionindex\":1}},{\"fields\":[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]},{\"where\":"
				+ where + ",\"type\":\"" + type + "\"},{\"limits\":" + limits + "},{\"sort\":[]}," + live + "]]").message;
		JSONArray rows = result.getJSONArray("rowset");
		// When istpclive is false the rows came from the phone's table, so an empty local result
		// reads as "local: ".
		StringBuilder text = new StringBuilder(result.getBoolean("istpclive") ? "" : "local: ");
		for (int r = 0; r < rows.length(); r++)
			text.append(r > 0 ? " / " : "").append(rows.getJSONArray(r).getJSONObject(0).getString("value")).append(',')
					.append(rows.getJSONArray(r).getJSONObject(1).getString("value"));
		return text.toString();
	}

	/**
	 * Offset 0 and limit 100 cover all three rows of items.txt.
	 */
	private static final String ALL = "{\"offset\":\"0\",\"limit\":\"100\"}";

	@Test
	public void postReachesTheServersFile() throws Exception {
		assertEquals(1, post("Screw", "7", "0.02").message);
		// The new row is appended as the last line, its columns separated by tabs.
		assertEquals("Widget\t10\t2.50\nBolt\t3\t0.10\nNut\t1\t0.05\nScrew\t7\t0.02\n", items());
	}

	@Test
	public void selectAndCountTheServersMatchingRows() throws Exception {
		// The comparison is numeric: Widget's 10 and Bolt's 3 exceed 2 and Nut's 1 does not,
		// although as text "10" would sort below "2".
		assertEquals("Widget,10 / Bolt,3", select("[{\"name\":\"Field2\",\"f_idx\":1,\"value\":\"2\",\"operator\":\">\"}]", "0", ALL));
		// recordcount takes a one-level array instead of the nested one that select uses, and it
		// counts the same two rows.
		assertEquals(2, db("recordcount", "[{\"table\":{\"sessionindex\":\"1\"}},{\"where\":[{\"name\":\"Field2\",\"f_idx\":1,\"value\":\"2\",\"operator\":\">\"}]}," + LIVE + "]").message);
	}

	@Test
	public void filtersAndLimitsTravelInTheRequest() throws Exception {
		String nutOrWidget = "[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Nut\"},{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"W%\",\"operator\":\"LIKE\"}]";
		assertEquals("Widget,10 / Nut,1", select(nutOrWidget, "1", ALL));
		// No row is both Nut and like W%, so type "0" returns nothing. The replace lets the empty
		// answer pass whether or not it is marked local.
		assertEquals("", select(nutOrWidget, "0", ALL).replace("local: ", ""));
		// Offset 1 skips Widget and limit 2 keeps Bolt and Nut, in the order of the file.
		assertEquals("Bolt,3 / Nut,1", select("[]", "0", "{\"offset\":\"1\",\"limit\":\"2\"}"));
		// Nut's 0.05 is below 0.1 but Bolt's 0.10 is not, so this comparison is numeric as well.
		assertEquals("Nut,1", select("[{\"name\":\"Field3\",\"f_idx\":2,\"value\":\"0.1\",\"operator\":\"<\"}]", "0", ALL));
	}

	@Test
	public void updateAndDeleteChangeTheServersRows() throws Exception {
		assertEquals("Bolt,3", select("[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Bolt\"}]", "0", ALL));
		// Rows matching the where get Field2 set to 30. Field1 is sent with the value it already
		// has, and only the Bolt line changes in the file.
		db("update", "[[{\"table\":{\"sessionindex\":\"1\",\"sessiondata\":true,\"recordupdateenabled\":true}},{\"fields\":[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Bolt\"},"
				+ "{\"name\":\"Field2\",\"f_idx\":1,\"value\":\"30\"}]},{\"where\":[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Bolt\"}]}," + LIVE + "]]");
		assertEquals("Widget\t10\t2.50\nBolt\t30\t0.10\nNut\t1\t0.05\n", items());
		db("delete", "[[{\"table\":{\"sessionindex\":1}},{},{\"where\":[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Nut\"}]}," + LIVE + "]]");
		assertEquals("Widget\t10\t2.50\nBolt\t30\t0.10\n", items());
	}

	@Test
	public void rowsPostedWhileTheServerIsDownAreSentOnceItAnswers() throws Exception {
		// With the server down, the post is kept on the phone and the host reports itself
		// disconnected.
		this.server.close();
		post("Screw", "7", "0.02");
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"false\"}]}", db("getconnectionstatus", "[]").message.toString());
		// Matches the phone's rows that are still waiting to be sent; the "{}" last element keeps
		// this select local.
		String pending = "[{\"name\":\"RowState\",\"value\":\"INSERTED\"}]";
		assertEquals("local: Screw,7", select(pending, "0", ALL, "{}"));
		// Restarting on the same port lets the plugin reconnect. By the time the status reads
		// connected, the waiting row has been appended to items.txt and no longer matches RowState
		// INSERTED.
		startServer();
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"}]}", db("getconnectionstatus", "[]").message.toString());
		assertEquals("Widget\t10\t2.50\nBolt\t3\t0.10\nNut\t1\t0.05\nScrew\t7\t0.02\n", items());
		assertEquals("local: ", select(pending, "0", ALL, "{}"));
	}

	@Test
	public void theKeptConnectionServesTheNextOperationAndReconnectsAfterARestart() throws Exception {
		assertEquals("Nut,1", select("[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Nut\"}]", "0", ALL));
		// With devices.txt empty the server would refuse a new connection, as the STRANGER case in
		// SyncTest shows. The next select still answers, which proves the connection opened for
		// the first select is reused.
		write("devices.txt", "");
		assertEquals("Bolt,3", select("[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Bolt\"}]", "0", ALL));
		// DEV1 is restored before the restart so that the reconnect is accepted.
		write("devices.txt", "DEV1\n");
		this.server.close();
		startServer();
		// the first heartbeats on the dropped connection may still be written; the reset they draw ends it
		db("getconnectionstatus", "[]");
		Thread.sleep(200);
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"}]}", db("getconnectionstatus", "[]").message.toString());
		assertEquals("Widget,10", select("[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Widget\"}]", "0", ALL));
	}

	@Test
	public void eachLiveHostAnswersForItsOwnConnection() throws Exception {
		int closed;
		// This port was just freed and is left unbound, so host 2 can never connect.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		String hosts = "{\"tpchosts\":[{\"hostid\":1,\"hostaddr\":\"127.0.0.1\",\"hostport\":" + this.port + ",\"hostlive\":true},"
				+ "{\"hostid\":2,\"hostaddr\":\"localhost\",\"hostport\":" + closed + ",\"hostlive\":true}]}";
		// Re-initialising only the data plugin replaces its hosts with two live hosts.
		assertEquals(0, db("init", "[[{\"deviceinfo\":{\"device_id\":\"DEV1\"}}," + hosts + ",{}," + SESSIONS + "]]").message);
		assertEquals("Nut,1", select("[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"Nut\"}]", "0", ALL));
		// The status lists every host in order under its hostaddr. The failing second host does
		// not stop host 1 from serving the select.
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"},{\"host\":\"localhost\",\"connected\":\"false\"}]}",
				db("getconnectionstatus", "[]").message.toString());
	}

	@Test
	public void aLiveReportPrintsTheServersRows() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Port 0 lets the printer take a free port, which getPort reads back for the print call.
		TcpPrinter printer = new TcpPrinter(0, printed);
		File reports = new File(Environment.getExternalStorageDirectory(), "reports");
		reports.mkdirs();
		Files.write(new File(reports, "live.xml").toPath(), ("<format><definevars><var name=\"item\" source=\"Field1\"/></definevars>"
				+ "<printerdata><formatheader max_records_per_page=\"9\"/><record><var name=\"item\"/>;</record></printerdata></format>").getBytes(StandardCharsets.UTF_8));
		// The rows come from the server through the Qty > 2 filter with limit -1, so Widget and
		// Bolt print, in file order.
		assertTrue(app.call("TPReporter_Plugin", "print", "[[{\"table\":{\"sessionindex\":1}},{\"printer\":{\"systemfolder\":\"" + reports + "\",\"report\":\"live.xml\","
				+ "\"conntype\":1,\"ipaddr\":\"127.0.0.1\",\"port\":" + printer.getPort() + ",\"registered\":true}},{},{\"fields\":[]},{\"where\":[{\"name\":\"Field2\",\"f_idx\":1,"
				+ "\"value\":\"2\",\"operator\":\">\"}]},{\"limits\":{\"offset\":\"0\",\"limit\":\"-1\"}},{\"sort\":{}}," + LIVE + "]]").success);
		// Waits up to about two seconds, in 20 ms steps, for the printed bytes to arrive before
		// comparing them.
		for (int i = 0; i < 100 && printed.size() < 13; i++)
			Thread.sleep(20);
		assertEquals("Widget;Bolt;", printed.toString(StandardCharsets.UTF_8.name()));
		printer.close();
	}
}
