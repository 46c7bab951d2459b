/*
 * Checks how the reporter plugin prints and sends reports. An XML template from the reports folder
 * is filled with rows, and the rendered text goes to a TCP printer, a paired Bluetooth device, an
 * email intent or an SMS. start() opens a TcpPrinter that collects into printed, initialises the
 * reporter with no hosts or sessions, and posts the three session 0 rows that most tests print.
 * received() then reads and clears what the printer got. Robolectric shadows record the Bluetooth
 * socket, the started activities and the sent SMS so the tests can check them.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSmsManager;

import standin.TcpPrinter;
import unnamed.BluetoothClient;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * Variables come in three kinds: const values, db values read from a row by source, and calc
	 * values whose formula combines its operands. reseton clears a calc at each record or page
	 * header, doupdate="0" prints a value without computing it again, and disableprint computes a
	 * value without printing it. With two records per page, the three rows make two pages.
	 */
	private static final String SAMPLE = "<format>"
			+ "<definevars>"
			+ "<var name=\"one\" type=\"const\" datatype=\"int\" value=\"1\"/>"
			+ "<var name=\"item\" type=\"db\" datatype=\"string\" source=\"field1\" formatstring=\"%-8s\"/>"
			+ "<var name=\"qty\" type=\"db\" datatype=\"int\" source=\"Field2\" formatstring=\"%3d\"/>"
			+ "<var name=\"price\" type=\"db\" datatype=\"double\" source=\"Field3\" formatstring=\"%6.2f\"/>"
			+ "<var name=\"line\" type=\"calc\" datatype=\"double\" formatstring=\"%7.2f\" reseton=\"record\">"
			+ "<formula operator=\"*\"><var name=\"qty\"/><var name=\"price\"/></formula></var>"
			+ "<var name=\"total\" type=\"calc\" datatype=\"double\" value=\"0\" formatstring=\"%8.2f\">"
			+ "<formula operator=\"+\"><var name=\"total\"/><var name=\"line\"/></formula></var>"
			+ "<var name=\"count\" type=\"calc\" datatype=\"int\" value=\"0\">"
			+ "<formula operator=\"+\"><var name=\"count\"/><var name=\"one\"/></formula></var>"
			+ "<var name=\"pgcount\" type=\"calc\" datatype=\"int\" value=\"0\" reseton=\"pageheader\">"
			+ "<formula operator=\"+\"><var name=\"pgcount\"/><var name=\"one\"/></formula></var>"
			+ "<var name=\"title\" type=\"const\" value=\"SALES\"/>"
			+ "</definevars>"
			+ "<printerdata>"
			+ "<formatheader max_records_per_page=\"2\"><asc>1B40</asc><var name=\"title\"/><br/></formatheader>"
			+ "<pageheader>--page--<br/></pageheader>"
			+ "<record><var name=\"item\"/>|<var name=\"qty\"/>|<var name=\"price\"/>|<var name=\"line\"/>"
			+ "<var name=\"total\" disableprint=\"1\"/><var name=\"count\" disableprint=\"1\"/><var name=\"pgcount\" disableprint=\"1\"/><br/></record>"
			+ "<pagefooter>page recs=<var name=\"pgcount\" doupdate=\"0\"/> footer-row item=<var name=\"item\"/><br/></pagefooter>"
			+ "<formatfooter>TOTAL <var name=\"total\" doupdate=\"0\"/> N=<var name=\"count\" doupdate=\"0\"/><br/><asc>0C</asc></formatfooter>"
			+ "</printerdata>"
			+ "</format>";
	/**
	 * Traced from SAMPLE: line is qty times price, so 2×1.25=2.50, 4×2.5=10.00 and 6×3.75=22.50,
	 * and total sums these to 35.00. pgcount restarts at each page header, giving 2 and then 1,
	 * and count reaches 3. The first page footer already shows ITEM3, the row that opens the next
	 * page. The item source "field1" still finds Field1.
	 */
	private static final String SAMPLE_OUTPUT = "\u001B@SALES\r\n--page--\r\nITEM1   |  2|  1.25|   2.50\r\nITEM2   |  4|  2.50|  10.00\r\n"
			+ "page recs=2 footer-row item=ITEM3   \r\n--page--\r\nITEM3   |  6|  3.75|  22.50\r\n"
			+ "page recs=1 footer-row item=ITEM3   \r\nTOTAL    35.00 N=3\r\n\f";

	private final AppBridge app = new AppBridge();
	/**
	 * Collects what TcpPrinter receives; received() reads and clears it while holding its lock.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private TcpPrinter printer;
	private File reports;

	@Before
	public void start() throws Exception {
		this.printer = new TcpPrinter(0, this.printed);
		this.reports = new File(Environment.getExternalStorageDirectory(), "tracerplus/reports");
		this.reports.mkdirs();
		// Initialises with no hosts and no sessions; session 0 still accepts the posts below.
		assertEquals(0, app.call("TPReporter_Plugin", "init", "[[{\"deviceinfo\":{}},{\"tpchosts\":[]},{},{\"sessions\":[]}]]").message);
		for (String row : new String[] {"ITEM1,2,1.25", "ITEM2,4,2.5", "ITEM3,6,3.75"}) {
			String[] v = row.split(",");
			// Each session 0 row has the item in Field1, the quantity in Field2 and the price in
			// Field3, all sent as strings.
			app.call("TPDB_Plugin", "post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"" + v[0]
					+ "\"},{\"name\":\"Field2\",\"value\":\"" + v[1] + "\"},{\"name\":\"Field3\",\"value\":\"" + v[2] + "\"}]},{}]]");
		}
	}

	@After
	public void stop() throws Exception {
		this.printer.close();
	}

	private void template(String name, String xml) throws Exception {
		Files.write(new File(this.reports, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Prints with the given table and fields elements; answers the plugin's answer. */
	private AppBridge.Answer print(String report, String table, String fields, String limit, String connection, boolean registered) throws Exception {
		// The where is always empty here. limit is a string: "-1" prints every row and "1" only
		// the first.
		return app.call("TPReporter_Plugin", "print", "[[{\"table\":" + table + "},{\"printer\":{\"systemfolder\":\"" + this.reports + "\",\"report\":\"" + report
				+ "\"," + connection + ",\"registered\":" + registered + "}},{},{\"fields\":" + fields + "},{\"where\":[]},{\"limits\":{\"offset\":\"0\",\"limit\":\"" + limit + "\"}}]]");
	}

	private String tcp(String report, String table, String fields, String limit, boolean registered) throws Exception {
		// Connection type 1 prints over TCP to the local printer's port. If success is false, the
		// answer's statement becomes the failure message.
		AppBridge.Answer answer = print(report, table, fields, limit, "\"conntype\":1,\"ipaddr\":\"127.0.0.1\",\"port\":" + this.printer.getPort(), registered);
		assertTrue(answer.statement, answer.success);
		return received();
	}

	/** What the TCP printer got, once nothing more arrives. */
	private String received() throws Exception {
		// Starting at -1 forces at least one pass. The loop goes on while the size still changes
		// or nothing has arrived, for at most 100 passes of 50 ms. It ends once two reads 50 ms
		// apart agree on a non-zero size.
		int size = -1;
		for (int i = 0; i < 100 && (size != this.printed.size() || size == 0); i++) {
			size = this.printed.size();
			Thread.sleep(50);
		}
		// ByteArrayOutputStream synchronises on itself, so holding that lock makes toString and
		// reset a single step, and no bytes written between them are lost.
		synchronized (this.printed) {
			String text = this.printed.toString(StandardCharsets.UTF_8);
			this.printed.reset();
			return text;
		}
	}

	@Test
	public void sessionRowsPrintToATcpPrinterAsTheTemplateSays() throws Exception {
		template("sales.xml", SAMPLE);
		String output = tcp("sales.xml", "{\"sessionindex\":0}", "[]", "-1", true);
		assertEquals(SAMPLE_OUTPUT, output);
		assertEquals(213, output.getBytes(StandardCharsets.UTF_8).length);
	}

	@Test
	public void namedTableRowsAndFieldsOfTheCallPrintToo() throws Exception {
		// This template uses an upper-case FORMAT root and %03d on an int variable; five records
		// per page is room enough for the single row.
		template("list.xml", "<FORMAT><definevars><var name=\"code\" source=\"Code\"/><var name=\"n\" datatype=\"int\" source=\"Qty\" formatstring=\"%03d\"/></definevars>"
				+ "<printerdata><formatheader max_records_per_page=\"5\">[</formatheader><record><var name=\"code\"/>=<var name=\"n\"/>;</record><formatfooter>]</formatfooter></printerdata></FORMAT>");
		// A select with create:true makes the Stock table with the listed columns. The row is then
		// inserted directly through SessionDatabase, so the print reads a table that no post
		// filled.
		app.call("TPDB_Plugin", "select", "[[{\"table\":{\"name\":\"Stock\",\"create\":true}},{\"fields\":[{\"name\":\"rec_id\"},{\"name\":\"Code\"},{\"name\":\"Qty\"}]},{\"where\":[]},{\"limits\":{}}]]");
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("Code", "A1");
		row.put("Qty", "7");
		new unnamed.SessionDatabase(app.activity).getSQLDatabase().insert("Stock", row);
		assertEquals("[A1=007;]", tcp("list.xml", "{\"name\":\"Stock\"}", "[]", "-1", true));
		// With an empty table element, the call's own fields form a single row, and their names
		// match the template's sources regardless of case. The value 9 prints without the zero
		// padding that 7 got when it came from the table.
		assertEquals("[B2=9;]", tcp("list.xml", "{}", "[{\"name\":\"code\",\"value\":\"B2\"},{\"name\":\"QTY\",\"value\":\"9\"}]", "1", true));
	}

	@Test
	public void anUnregisteredPrinterMarksEachValueAsDemo() throws Exception {
		template("demo.xml", "<format><definevars><var name=\"item\" source=\"Field1\"/><var name=\"hidden\" source=\"Field2\"/></definevars>"
				+ "<printerdata><record><var name=\"item\"/>,<var name=\"hidden\" disableprint=\"1\"/>,<var name=\"nosuch\"/></record></printerdata></format>");
		// When unregistered, each printed variable gets the marker after its value. item shows
		// ITEM1 followed by the marker, the hidden variable prints nothing, and the undefined
		// nosuch prints the marker alone. Limit 1 prints only the first row.
		assertEquals("ITEM1**DEMO MODE**,,**DEMO MODE**", tcp("demo.xml", "{\"sessionindex\":0}", "[]", "1", false));
	}

	@Test
	public void withoutWhereAndLimitsOnePageOfTheFirstRowPrints() throws Exception {
		template("short.xml", "<format><definevars><var name=\"item\" source=\"Field1\"/></definevars><printerdata>"
				+ "<formatheader max_records_per_page=\"0\">[</formatheader><record><var name=\"item\"/>;</record><formatfooter>]</formatfooter></printerdata></format>");
		// The call has no where or limits element. With max_records_per_page at 0, only ITEM1
		// prints, on a single page.
		AppBridge.Answer answer = app.call("TPReporter_Plugin", "print", "[[{\"table\":{\"sessionindex\":0}},{\"printer\":{\"systemfolder\":\"" + this.reports
				+ "\",\"report\":\"short.xml\",\"conntype\":1,\"ipaddr\":\"127.0.0.1\",\"port\":" + this.printer.getPort() + ",\"registered\":true}},{},{\"fields\":[]}]]");
		assertTrue(answer.statement, answer.success);
		assertEquals("[ITEM1;]", received());
	}

	@Test
	public void aMissingOrInvalidTemplateAnswersAnError() throws Exception {
		// Both a missing template and a template without printerdata answer success false.
		assertFalse(print("nosuch.xml", "{\"sessionindex\":0}", "[]", "1", "\"conntype\":1,\"ipaddr\":\"127.0.0.1\",\"port\":" + this.printer.getPort(), true).success);
		template("bad.xml", "<format><definevars><var name=\"a\"/></definevars></format>");
		assertFalse(print("bad.xml", "{\"sessionindex\":0}", "[]", "1", "\"conntype\":1,\"ipaddr\":\"127.0.0.1\",\"port\":" + this.printer.getPort(), true).success);
	}

	@Test
	public void sectionsResetVariablesAndFormulasFoldTheirOperands() throws Exception {
		// Each row gives (q, p) as (2,1.25), (4,2.5) and (6,3.75). diff is q−2, giving 0, 2 and 4;
		// half is p/2, giving 0.625, 1.250 and 1.875; mod q%2 is 0 each time; division by zero
		// gives 0. text resets to "x" at each record and then appends "ab". run restarts at 10 at
		// each page header: 10+2=12 and 12+4=16, then 10+6=16 on page two. The header's four asc
		// elements together emit only "AB".
		template("rules.xml", "<format><definevars>"
				+ "<var name=\"q\" datatype=\"int\" source=\"Field2\"/><var name=\"p\" datatype=\"double\" source=\"Field3\"/>"
				+ "<var name=\"two\" type=\"const\" datatype=\"int\" value=\"2\"/><var name=\"zero\" type=\"const\" datatype=\"int\" value=\"0\"/>"
				+ "<var name=\"word\" type=\"const\" value=\"ab\"/>"
				+ "<var name=\"diff\" type=\"calc\" datatype=\"int\"><formula operator=\"-\"><var name=\"q\"/><var name=\"two\"/></formula></var>"
				+ "<var name=\"half\" type=\"calc\" datatype=\"double\" formatstring=\"%.3f\"><formula operator=\"/\"><var name=\"p\"/><var name=\"two\"/></formula></var>"
				+ "<var name=\"mod\" type=\"calc\" datatype=\"int\"><formula operator=\"%\"><var name=\"q\"/><var name=\"two\"/></formula></var>"
				+ "<var name=\"byzero\" type=\"calc\" datatype=\"int\"><formula operator=\"/\"><var name=\"q\"/><var name=\"zero\"/></formula></var>"
				+ "<var name=\"first\" type=\"calc\" datatype=\"int\"><formula operator=\"MAX\"><var name=\"two\"/><var name=\"q\"/></formula></var>"
				+ "<var name=\"text\" type=\"calc\" value=\"x\" reseton=\"record\"><formula operator=\"+\"><var name=\"word\"/></formula></var>"
				+ "<var name=\"run\" type=\"calc\" datatype=\"int\" value=\"10\" reseton=\"pageheader\"><formula operator=\"+\"><var name=\"run\"/><var name=\"q\"/></formula></var>"
				+ "</definevars><printerdata><formatheader max_records_per_page=\"2\"><asc>41 42</asc><asc>414</asc><asc>4G</asc><asc>4142</asc></formatheader>"
				+ "<pageheader>{</pageheader>"
				+ "<record><var name=\"p\" disableprint=\"1\"/><var name=\"q\"/>|<var name=\"diff\"/>|<var name=\"half\"/>|<var name=\"mod\"/>|<var name=\"byzero\"/>|<var name=\"first\"/>|<var name=\"text\"/>|<var name=\"run\"/>;</record>"
				+ "<pagefooter>}</pagefooter></printerdata></format>");
		assertEquals("AB{2|0|0.625|0|0|2|xab|12;4|2|1.250|0|0|2|xab|16;}{6|4|1.875|0|0|2|xab|16;}",
				tcp("rules.xml", "{\"sessionindex\":0}", "[]", "-1", true));
	}

	@Test
	public void aBlobReportKeepsItsTemplate() throws Exception {
		// The file's path is passed as the value of a blob field.
		File image = new File(this.reports, "photo.jpg");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		template("blob.xml", "<format><definevars><var name=\"pic\" source=\"Photo\"/></definevars><printerdata><record><var name=\"pic\"/></record></printerdata></format>");
		String fields = "[{\"name\":\"Photo\",\"value\":\"" + image + "\",\"blob\":true,\"blobext\":\".jpg\"}]";
		// A blob value prints as the name IMG_0.jpg with the given extension. The template file is
		// still there afterwards, and a second print with it gives the same text.
		assertEquals("IMG_0.jpg", tcp("blob.xml", "{}", fields, "1", true));
		assertTrue(new File(this.reports, "blob.xml").exists());
		assertEquals("IMG_0.jpg", tcp("blob.xml", "{}", fields, "1", true));
	}

	@Test
	public void aPairedBluetoothPrinterGetsTheReportByName() throws Exception {
		final ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
		// There are two bonded devices, so the print must choose one by name; "counter" in the
		// call matches "Counter" regardless of case.
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
		shadowOf(other).setName("Other");
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Counter");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.LinkedHashSet<BluetoothDevice>(java.util.Arrays.asList(other, device)));
		// Captures everything written to the device's RFCOMM socket. Overriding
		// write(byte[],int,int) avoids PipedOutputStream's need for a connected input, without
		// which its writes would fail.
		shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] bytes, int offset, int length) {
				bluetooth.write(bytes, offset, length);
			}
		});
		template("sales.xml", SAMPLE);
		assertTrue(print("sales.xml", "{\"sessionindex\":0}", "[]", "-1", "\"conntype\":2,\"btpairname\":\"counter\"", true).success);
		assertEquals(SAMPLE_OUTPUT, bluetooth.toString(StandardCharsets.UTF_8));

		// Again on a thread that has a looper already; a written send answers true.
		BluetoothClient client = new BluetoothClient();
		// After connecting by the exact name, the send adds "again" after the report in the same
		// captured stream.
		assertTrue(client.connectToNamedDevice("Counter"));
		assertTrue(client.connect(false));
		assertTrue(client.sendData("again"));
		assertTrue(bluetooth.toString(StandardCharsets.UTF_8).endsWith("again"));
	}

	/**
	 * options carries the type, recipients and subject. The where picks the ITEM2 row and limit 1
	 * prints only that row.
	 */
	private AppBridge.Answer message(String report, String options) throws Exception {
		return app.call("TPReporter_Plugin", "message", "[[{\"table\":{\"sessionindex\":0}},{},{\"message\":{\"systemfolder\":\"" + this.reports + "\",\"report\":\"" + report
				+ "\",\"registered\":true," + options + "}},{\"fields\":[]},{\"where\":[{\"name\":\"Field1\",\"value\":\"ITEM2\"}]},{\"limits\":{\"offset\":\"0\",\"limit\":\"1\"}}]]");
	}

	/**
	 * Renders one row as "Item " followed by the item.
	 */
	private static final String NOTE = "<format><definevars><var name=\"item\" source=\"Field1\"/></definevars><printerdata><record>Item <var name=\"item\"/></record></printerdata></format>";

	@Test
	public void anEmailCarriesRecipientsSubjectAndBodyOrAnAttachment() throws Exception {
		template("note.xml", NOTE);
		// The recipients string is split at the comma and the space is trimmed, giving two
		// addresses in EXTRA_EMAIL. The report text goes in EXTRA_TEXT and no stream is attached.
		assertTrue(message("note.xml", "\"type\":0,\"recipients\":\"a@x.org, b@x.org\",\"subject\":\"Stock\"").success);
		Intent mail = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Stock", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Item ITEM2", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(mail.getExtras().get(Intent.EXTRA_STREAM));

		// asattachment moves the report text into a file named by attchfilename, sends it as
		// EXTRA_STREAM and leaves the body empty.
		assertTrue(message("note.xml", "\"type\":0,\"recipients\":\"a@x.org\",\"subject\":\"Stock\",\"asattachment\":true,\"attchfilename\":\"stock.txt\"").success);
		mail = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
		File attachment = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("stock.txt", attachment.getName());
		assertEquals("Item ITEM2", new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theTemplatesRecipientsAndSubjectWinOverTheCalls() throws Exception {
		// Constants named message_recipients and message_subject in the template replace the
		// recipients and subject given in the call.
		template("routed.xml", "<format><definevars><var name=\"message_recipients\" type=\"const\" value=\"boss@x.org\"/>"
				+ "<var name=\"message_subject\" type=\"const\" value=\"Daily\"/><var name=\"item\" source=\"Field1\"/></definevars>"
				+ "<printerdata><record><var name=\"item\"/></record></printerdata></format>");
		message("routed.xml", "\"type\":0,\"recipients\":\"a@x.org\",\"subject\":\"Stock\"");
		Intent mail = shadowOf(app.activity).getNextStartedActivity();
		assertArrayEquals(new String[] {"boss@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Daily", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void anSmsCarriesTheReportText() throws Exception {
		template("note.xml", NOTE);
		// Type 1 sends the rendered text as one SMS to the number given in recipients.
		assertTrue(message("note.xml", "\"type\":1,\"recipients\":\"5551234\"").success);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("Item ITEM2", sms.getText());
	}
}
