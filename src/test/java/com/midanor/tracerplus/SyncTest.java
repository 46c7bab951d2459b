/*
 * Drives a full sync between the sync plugin and a SyncServer. The profile lines in profiles.txt
 * say which files are sent to the device, which rows are received from it and which rows are
 * deleted. Each test calls server() to write a fresh folder and start the server on a free port,
 * then sync() to initialise the plugin with host 1 at that port and run profile 3. rows() reads
 * the device's table back through the data plugin, and stop() closes the server only if the test
 * started one.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Session 0 has live off, so its posts stay on the device until a sync sends them.
	 */
	private static final String SESSIONS = "{\"sessions\":[{\"session\":[{\"sessionindex\":0},{\"tpclive\":{\"enabled\":false,\"hostid\":1,\"profileid\":3}},"
			+ "{\"fields\":[{\"name\":\"Item\",\"index\":0,\"datatype\":\"General\",\"fieldtype\":\"Text\"},{\"name\":\"Qty\",\"index\":1,\"datatype\":\"Number\",\"fieldtype\":\"Text\"}]}]}]}";
	private final AppBridge app = new AppBridge();
	private File folder;
	private SyncServer server;

	@After
	public void stop() throws Exception {
		if (this.server != null)
			this.server.close();
	}

	/** Starts the stand-in with devices.txt, profiles.txt and the named files ("name", "content", ...). */
	private void server(boolean trial, String profiles, String... files) throws Exception {
		this.folder = Files.createTempDirectory("server").toFile();
		write("devices.txt", "DEV1\n");
		write("profiles.txt", profiles);
		// files holds pairs of name and content, so it must have an even length.
		for (int i = 0; i < files.length; i += 2)
			write(files[i], files[i + 1]);
		// Port 0 takes a free port, which getPort reads back.
		this.server = new SyncServer(0, this.folder, trial);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(this.folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(this.folder, name).toPath()), StandardCharsets.UTF_8);
	}

	private AppBridge.Answer sync(String deviceId, int port, int hostId) throws Exception {
		// Init runs before every sync, so each call can name its own device and port; hostlive
		// false makes host 1 a plain sync host.
		app.call("TPCSync_Plugin", "init", "[[{\"deviceinfo\":{\"device_id\":\"" + deviceId + "\"}},{\"tpchosts\":[{\"hostid\":1,\"hostaddr\":\"127.0.0.1\",\"hostport\":" + port
				+ ",\"hostlive\":false}]},{}," + SESSIONS + ",{\"tpcfeedback\":{\"showfeedback\":true,\"autoclosetime\":0}}]]");
		// hostId picks an entry of tpchosts; any id other than 1 names no host.
		return app.call("TPCSync_Plugin", "sync", "[[{\"tpchostid\":" + hostId + "},{\"tpcprofileid\":3}]]");
	}

	private void post(String item, String qty) throws Exception {
		app.call("TPDB_Plugin", "post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"" + item
				+ "\"},{\"name\":\"Field2\",\"value\":\"" + qty + "\"}]},{}]]");
	}

	/** The device's rows of a table, "a,b" each, joined by " / ". */
	private String rows(String table, String... columns) throws Exception {
		JSONArray fields = new JSONArray();
		for (String column : columns)
			fields.put(new JSONObject().put("name", column));
		AppBridge.Answer answer = app.call("TPDB_Plugin", "select", "[[{\"table\":" + table + "},{\"fields\":" + fields + "},{\"where\":[]},{\"limits\":{\"offset\":\"0\",\"limit\":\"100\"}}]]");
		JSONArray rowset = ((JSONObject) answer.message).getJSONArray("rowset");
		StringBuilder text = new StringBuilder();
		for (int r = 0; r < rowset.length(); r++) {
			text.append(r > 0 ? " / " : "");
			for (int c = 0; c < rowset.getJSONArray(r).length(); c++)
				text.append(c > 0 ? "," : "").append(rowset.getJSONArray(r).getJSONObject(c).getString("value"));
		}
		return text.toString();
	}

	@Test
	public void syncBringsServerRowsSendsDeviceRowsAndDeletesOnRequest() throws Exception {
		// The profile lines run in order: items.txt fills session 0, sizes.txt fills a dropdown
		// table, the receive step writes every device row to in.txt (Old included), and last the
		// delete removes the row whose first field equals Old. The ampersand in "Nut & washer"
		// arrives unchanged.
		server(false, "3 send session=0 file=items.txt\n3 send session=0 dropdown=1 file=sizes.txt\n3 receive session=0 file=in.txt fields=2\n"
				+ "3 delete session=0 field=0 op== value=Old\n", "items.txt", "Bolt\t3\nNut & washer\t1\n", "sizes.txt", "Small\tS\nLarge\tL\n");
		post("Old", "9");
		AppBridge.Answer answer = sync("DEV1", this.server.getPort(), 1);
		assertTrue(answer.statement, answer.success);
		assertEquals("Bolt,3 / Nut & washer,1", rows("{\"sessionindex\":0}", "Field1", "Field2"));
		// Rows from the dropdown=1 line land in Session1_DD2 as DisplayValue and DBValue pairs.
		assertEquals("Small,S / Large,L", rows("{\"name\":\"Session1_DD2\"}", "DisplayValue", "DBValue"));
		assertEquals("Old\t9\nBolt\t3\nNut & washer\t1\n", read("in.txt"));
	}

	@Test
	public void anUnknownHostAHostThatDoesNotAnswerOrARefusedDeviceAnswerAnError() throws Exception {
		server(false, "3 send session=0 file=items.txt\n", "items.txt", "Bolt\t3\n");
		// An unknown host id, a port nobody listens on and a device missing from devices.txt each
		// make the sync fail, and no rows arrive.
		assertFalse(sync("DEV1", this.server.getPort(), 7).success);
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertFalse(sync("DEV1", closedPort, 1).success);
		assertFalse(sync("STRANGER", this.server.getPort(), 1).success);
		assertEquals("", rows("{\"sessionindex\":0}", "Field1"));
	}

	@Test
	public void recordsAreUpdatedByKeyAppendedWhenNotFoundAndDeletedByDeleteKey() throws Exception {
		// key=0 updates the row whose first field matches and appends the others, so Bolt becomes
		// 30 and Screw is added. delkey=0 deletes matching rows, here Nut, and skips Ghost, which
		// is not found. plain.txt only appends, so a second Bolt row follows.
		server(false, "3 send session=0 file=update.txt key=0\n3 send session=0 file=remove.txt delkey=0\n3 send session=0 file=plain.txt\n",
				"update.txt", "Bolt\t30\nScrew\t5\n", "remove.txt", "Nut\t0\nGhost\t0\n", "plain.txt", "Bolt\t1\n");
		post("Bolt", "3");
		post("Nut", "1");
		assertTrue(sync("DEV1", this.server.getPort(), 1).success);
		assertEquals("Bolt,30 / Screw,5 / Bolt,1", rows("{\"sessionindex\":0}", "Field1", "Field2"));
	}

	@Test
	public void aRequestForRowsTheDeviceLacksLetsTheSyncGoOn() throws Exception {
		// A receive step with nothing on the device does not stop the send step that follows it.
		server(false, "3 receive session=0 file=in.txt fields=1\n3 send session=0 file=items.txt\n", "items.txt", "Bolt\t3\n");
		assertTrue(sync("DEV1", this.server.getPort(), 1).success);
		assertEquals("Bolt,3", rows("{\"sessionindex\":0}", "Field1", "Field2"));
	}

	@Test
	public void aTrialServerGetsAtMostFiveRecordsATransfer() throws Exception {
		// Posts go to the device's own table and need no server, so they can come first.
		for (int i = 1; i <= 7; i++)
			post("Item" + i, "" + i);
		// A trial server takes only the first five of the seven rows.
		server(true, "3 receive session=0 file=in.txt fields=1\n");
		assertTrue(sync("DEV1", this.server.getPort(), 1).success);
		assertEquals("Item1\nItem2\nItem3\nItem4\nItem5\n", read("in.txt"));
		this.server.close();
		// server() makes a new folder, so in.txt starts empty. Its seven lines show that all rows
		// are sent again, including the five the trial server already took.
		server(false, "3 receive session=0 file=in.txt fields=1\n");
		assertTrue(sync("DEV1", this.server.getPort(), 1).success);
		assertEquals(7, read("in.txt").split("\n").length);
	}
}
