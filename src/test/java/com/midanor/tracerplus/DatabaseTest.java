/*
 * Drives the TPDB_Plugin database service through the AppBridge test harness under Robolectric: it
 * passes JSON argument strings, then checks the answers and the rows read back. Each test starts
 * with init, which configures session 0 and empties its table, so the first row posted in a test
 * gets id 1. The helpers build the post and select argument arrays and flatten a rowset into
 * "name=value" text, with "|" between columns and " / " between rows, so an expected result reads
 * as one string. The import and export tests go through files under the external storage
 * tracerplus/data folders.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionDatabase;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	/**
	 * Table descriptor for session 0's data rows, used as the first element of post and update
	 * arguments; the index is given as a string.
	 */
	private static final String SESSION0 = "{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}}";
	/**
	 * JUnit builds a new test object for every test, so each test gets its own bridge.
	 */
	private final AppBridge app = new AppBridge();

	@Before
	public void init() throws Exception {
		// The four init arguments are the device info, an empty host list, an empty object, and
		// one session at index 0 with live sync off and one field. An answer of 0 means init
		// succeeded.
		assertEquals(0, db("init", "[[{\"deviceinfo\":{\"device_id\":\"DEV1\"}},{\"tpchosts\":[]},{},{\"sessions\":["
				+ "{\"session\":[{\"sessionindex\":0},{\"tpclive\":{\"enabled\":false}},{\"fields\":[{\"name\":\"Item\",\"index\":0}]}]}]}]]").message);
	}

	/**
	 * Sends the action to TPDB_Plugin and waits for its answer.
	 */
	private AppBridge.Answer db(String action, String args) throws Exception {
		return app.call("TPDB_Plugin", action, args);
	}

	/** Posts a row to session 0: fields as "name=value" pairs. */
	private long post(String... fields) throws Exception {
		JSONArray array = new JSONArray();
		// A split limit of 2 keeps any later "=" inside the value.
		for (String field : fields)
			array.put(new JSONObject().put("name", field.split("=", 2)[0]).put("value", field.split("=", 2)[1]));
		// Cast through Number because the answer may come back as Integer or Long; the value is
		// the new row's rec_id.
		return ((Number) db("post", "[[" + SESSION0 + ",{\"fields\":" + array + "},{}]]").message).longValue();
	}

	/** The rows of a select, each as "col=value|col=value". */
	private String select(String table, String fields, String where, String limits, String sort) throws Exception {
		// The where text is spliced in raw, so a caller can append keys after the array, such as
		// ],"type":"1", and they land inside the where object. The sort element is left out when
		// sort is null.
		AppBridge.Answer answer = db("select", "[[{\"table\":" + table + "},{\"fields\":" + fields + "},{\"where\":" + where
				+ "},{\"limits\":" + limits + "}" + (sort == null ? "" : ",{\"sort\":" + sort + "}") + "]]");
		// Every failure collapses to the single string "ERROR" so tests compare one value.
		if (!answer.success)
			return "ERROR";
		JSONArray rows = ((JSONObject) answer.message).getJSONArray("rowset");
		StringBuilder text = new StringBuilder();
		for (int r = 0; r < rows.length(); r++) {
			if (r > 0)
				text.append(" / ");
			for (int c = 0; c < rows.getJSONArray(r).length(); c++) {
				JSONObject column = rows.getJSONArray(r).getJSONObject(c);
				// A column with no value prints as empty, so an unposted field shows as "Field2=".
				text.append(c > 0 ? "|" : "").append(column.getString("name")).append('=').append(column.optString("value"));
				// "#n" marks a returnfield tag and "@n" a row index, so those extras show in the
				// compared text.
				if (column.has("returnfield"))
					text.append("#").append(column.getInt("returnfield"));
				if (column.has("rowindex"))
					text.append("@").append(column.getInt("rowindex"));
			}
		}
		return text.toString();
	}

	/**
	 * Reads only Field1 of session 0, under the given where and limits.
	 */
	private String items(String where, String limits) throws Exception {
		return select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"}]", where, limits, null);
	}

	/**
	 * Offset 0 and limit 100 take in every row these tests post.
	 */
	private static final String ALL = "{\"offset\":\"0\",\"limit\":\"100\"}";

	/**
	 * Posts four rows with rec_ids 1 to 4: apple 3, banana 9, cherry 7, date 3. Two rows share
	 * Field2 3, for the equality and tie cases.
	 */
	private void fruit() throws Exception {
		post("Field1=apple", "Field2=3");
		post("Field1=banana", "Field2=9");
		post("Field1=cherry", "Field2=7");
		post("Field1=date", "Field2=3");
	}

	@Test
	public void initEmptiesTheListedSessionsAndPreparesUsers() throws Exception {
		post("Field1=old");
		// A second init empties the row posted just before it.
		init();
		assertEquals("", items("[]", ALL));
		assertTrue(new SessionDatabase(app.activity).doesTableExist("Users"));
	}

	@Test
	public void postStoresSessionBlobAndAppStateRowsAndAnswersTheirIds() throws Exception {
		assertEquals(1L, post("Field1=apple"));
		// Field2 carries a blob flag and field_index 1. The row still gets rec_id 2, its path goes
		// to the blob table keyed by that id, and the session column shows a placeholder instead.
		AppBridge.Answer blobField = db("post", "[[" + SESSION0 + ",{\"fields\":[{\"name\":\"Field1\",\"value\":\"pear\"},"
				+ "{\"name\":\"Field2\",\"value\":\"/sdcard/sig.bmp\",\"blob\":1,\"field_index\":1}]},{}]]");
		assertEquals(2, blobField.message);
		// A blobdata post writes straight to the blob table and answers 2, because the blob flag
		// above already added that table's first row.
		assertEquals(2, db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"blobdata\":true}},{\"fields\":[{\"name\":\"key_id\",\"value\":\"1\"},"
				+ "{\"name\":\"field_index\",\"value\":\"2\"},{\"name\":\"blob\",\"value\":\"/sdcard/img.jpg\"}]},{}]]").message);
		// An appstatedata post writes to AppState; it is that table's first row.
		assertEquals(1, db("post", "[[{\"table\":{\"appstatedata\":true}},{\"fields\":[{\"name\":\"variable\",\"value\":\"last\"},"
				+ "{\"name\":\"value\",\"value\":\"7\"}]},{}]]").message);
		assertEquals("Field1=apple|Field2= / Field1=pear|Field2=[*BLOB*]",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]", "[]", ALL, null));
		// Session index 0 maps to table name Session1. The blob rows come back in insert order,
		// the flagged field first.
		assertEquals("key_id=2|field_index=1|blob=/sdcard/sig.bmp / key_id=1|field_index=2|blob=/sdcard/img.jpg",
				select("{\"name\":\"Session1_Blob\"}", "[{\"name\":\"key_id\"},{\"name\":\"field_index\"},{\"name\":\"blob\"}]", "[]", ALL, null));
		assertEquals("variable=last|value=7", select("{\"name\":\"AppState\"}", "[{\"name\":\"variable\"},{\"name\":\"value\"}]", "[]", ALL, null));
	}

	@Test
	public void aFailedPostAnswersMinusOne() throws Exception {
		// A non-numeric session index makes the post fail, which answers -1 rather than an error.
		assertEquals(-1, db("post", "[[{\"table\":{\"sessionindex\":\"x\",\"sessiondata\":true}},{\"fields\":[]},{}]]").message);
	}

	@Test
	public void selectFiltersSortsAndPages() throws Exception {
		fruit();
		// Only banana (9) and cherry (7) have Field2 above 5.
		assertEquals("Field1=banana / Field1=cherry",
				items("[{\"name\":\"Field2\",\"value\":\"5\",\"operator\":\">\"}]", ALL));
		// type "1" joins the conditions with OR: apple matches Field1 and banana matches Field2 9.
		assertEquals("Field1=apple / Field1=banana",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"}]", "[{\"name\":\"Field1\",\"value\":\"apple\"},{\"name\":\"Field2\",\"value\":\"9\"}],\"type\":\"1\"", ALL, null));
		// Descending by Field1 gives date, cherry, banana, apple; offset 1 with limit 2 leaves
		// cherry and banana.
		assertEquals("Field1=cherry / Field1=banana", select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"}]", "[]", "{\"offset\":\"1\",\"limit\":\"2\"}",
				"[{\"field\":\"Field1\",\"order\":\"DESC\"}]"));
		// The Number datatype sorts Field2 as numbers: 9, 7, then the two 3s, apple before date.
		assertEquals("Field1=banana / Field1=cherry / Field1=apple / Field1=date", select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"}]", "[]", ALL,
				"[{\"field\":\"Field2\",\"order\":\"DESC\",\"datatype\":\"Number\"}]"));
		// Without a limit, only one row comes back.
		assertEquals("Field1=apple", items("[]", "{\"offset\":\"0\"}"));
	}

	@Test
	public void whereOperators() throws Exception {
		fruit();
		// Each case is the operator, the compared value and the expected Field1 rows.
		String[][] cases = {
				{"==", "3", "Field1=apple / Field1=date"}, {"!=", "3", "Field1=banana / Field1=cherry"},
				{"<>", "3", "Field1=banana / Field1=cherry"}, {"<=", "7", "Field1=apple / Field1=cherry / Field1=date"},
				{"<", "7", "Field1=apple / Field1=date"}, {">=", "7", "Field1=banana / Field1=cherry"}};
		for (String[] c : cases)
			assertEquals(c[0], c[2], items("[{\"name\":\"Field2\",\"value\":\"" + c[1] + "\",\"operator\":\"" + c[0] + "\"}]", ALL));
		assertEquals("Field1=banana", items("[{\"name\":\"Field1\",\"value\":\"b%\",\"operator\":\"like\"}]", ALL));
		// An operator with a doubled space between its words is still accepted.
		assertEquals("Field1=apple / Field1=cherry / Field1=date", items("[{\"name\":\"Field1\",\"value\":\"b%\",\"operator\":\"NOT  LIKE\"}]", ALL));
		// GLOB uses "*" as its wildcard, so c* matches only cherry.
		assertEquals("Field1=cherry", items("[{\"name\":\"Field1\",\"value\":\"c*\",\"operator\":\"GLOB\"}]", ALL));
		assertEquals("Field1=apple", items("[{\"name\":\"Field1\",\"value\":\"apple\",\"operator\":\"IS\"}]", ALL));
		// an operator outside the list or a missing value never reaches the SQL: select and count fail
		assertEquals("ERROR", items("[{\"name\":\"Field1\",\"value\":\"x\",\"operator\":\"= 'x' OR 1=1; --\"}]", ALL));
		assertEquals(-1, db("recordcount", "[{\"table\":{\"sessionindex\":\"0\"}},{\"where\":[{\"name\":\"Field1\"}]}]").message);
	}

	@Test
	public void requestedRecordMovesTheOffsetWithOrWithoutAWhere() throws Exception {
		fruit();
		// req_recid 3 moves the page so it starts at the row with rec_id 3; with limit 2 that is
		// cherry, then date.
		assertEquals("Field1=cherry / Field1=date", items("[]", "{\"offset\":\"0\",\"limit\":\"2\",\"req_recid\":\"3\"}"));
		// Field2 3 matches apple (1) and date (4); req_recid 4 moves the one-row page onto date.
		assertEquals("Field1=date", items("[{\"name\":\"Field2\",\"value\":\"3\"}]", "{\"offset\":\"0\",\"limit\":\"1\",\"req_recid\":\"4\"}"));
		// With OR, the matches are apple, banana and date; req_recid 2 picks banana.
		assertEquals("Field1=banana", items("[{\"name\":\"Field2\",\"value\":\"3\"},{\"name\":\"Field1\",\"value\":\"banana\"}],\"type\":\"1\"",
				"{\"offset\":\"0\",\"limit\":\"1\",\"req_recid\":\"2\"}"));
	}

	@Test
	public void notFoundStaticFoundReturnFieldAndRowIndex() throws Exception {
		fruit();
		// When nothing matches, a single column comes back holding the notfound text, tagged with
		// its returnfield 2.
		assertEquals("Field1=none#2", select("{\"sessionindex\":0}", "[{\"name\":\"Field1\",\"notfound\":\"none\",\"returnfield\":2}]",
				"[{\"name\":\"Field1\",\"value\":\"kiwi\"}]", ALL, null));
		// On a match, staticfound replaces the real value.
		assertEquals("Field1=found", select("{\"sessionindex\":0}", "[{\"name\":\"Field1\",\"staticfound\":\"found\"}]",
				"[{\"name\":\"Field1\",\"value\":\"apple\"}]", ALL, null));
		// returnrowindex tags rec_id with @2 for cherry, the third row, so positions count from
		// zero.
		assertEquals("rec_id=3@2|Field1=cherry", select("{\"sessionindex\":0,\"returnrowindex\":true}", "[{\"name\":\"rec_id\"},{\"name\":\"Field1\"}]",
				"[{\"name\":\"Field1\",\"value\":\"cherry\"}]", ALL, null));
		// With no notfound text, a miss gives no rows at all.
		assertEquals("", items("[{\"name\":\"Field1\",\"value\":\"kiwi\"}]", ALL));
	}

	@Test
	public void selectByTableNameCreatesItOrAnswersAnError() throws Exception {
		String fields = "[{\"name\":\"rec_id\"},{\"name\":\"Code\"}]";
		// A table that does not exist makes a select fail unless create is set.
		assertEquals("ERROR", select("{\"name\":\"Scratch\"}", fields, "[]", ALL, null));
		// The replace lets either an empty result or an error pass here; the check that matters is
		// the next line, that the table now exists.
		assertEquals("", select("{\"name\":\"Scratch\",\"create\":true}", fields, "[]", ALL, null).replace("ERROR", ""));
		assertTrue(new SessionDatabase(app.activity).doesTableExist("Scratch"));
	}

	@Test
	public void localUpdateChangesTheMatchingRowsAndKeepsTheOthers() throws Exception {
		fruit();
		// Field2 3 matches apple and date, so only those two rows get 0.
		assertTrue(db("update", "[[" + SESSION0 + ",{\"fields\":[{\"name\":\"Field2\",\"value\":\"0\"}]},{\"where\":[{\"name\":\"Field2\",\"value\":\"3\"}]}]]").success);
		assertEquals("Field1=apple|Field2=0 / Field1=banana|Field2=9 / Field1=cherry|Field2=7 / Field1=date|Field2=0",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]", "[]", ALL, null));

		// fields with a blob flag in a session that init did not configure
		db("post", "[[{\"table\":{\"sessionindex\":\"1\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"old\"}]},{}]]");
		// Session 1 was never configured by init; a field carrying a blob flag of 0 is still
		// written as a plain value.
		db("update", "[[{\"table\":{\"sessionindex\":\"1\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"new\",\"blob\":0}]},"
				+ "{\"where\":[{\"name\":\"Field1\",\"value\":\"old\"}]}]]");
		assertEquals("Field1=new", select("{\"sessionindex\":1}", "[{\"name\":\"Field1\"}]", "[]", ALL, null));
	}

	@Test
	public void appendIfNotFoundPostsOnlyWhenNothingMatches() throws Exception {
		fruit();
		String table = "{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true,\"appendifnotfound\":true}}";
		// The first update matches no kiwi row, so it posts one with Field2 1. The second update
		// finds that row and sets Field2 to 2. Together they add one row, making the count 5.
		db("update", "[[" + table + ",{\"fields\":[{\"name\":\"Field1\",\"value\":\"kiwi\"},{\"name\":\"Field2\",\"value\":\"1\"}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]}]]");
		db("update", "[[" + table + ",{\"fields\":[{\"name\":\"Field2\",\"value\":\"2\"}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]}]]");
		assertEquals("Field1=kiwi|Field2=2", select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]",
				"[{\"name\":\"Field1\",\"value\":\"kiwi\"}]", ALL, null));
		assertEquals(5, db("recordcount", "[{\"table\":{\"sessionindex\":\"0\"}}]").message);
	}

	@Test
	public void updateBlobAndAppStateRows() throws Exception {
		db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"blobdata\":true}},{\"fields\":[{\"name\":\"key_id\",\"value\":\"1\"},{\"name\":\"field_index\",\"value\":\"0\"},{\"name\":\"blob\",\"value\":\"a.jpg\"}]},{}]]");
		// A blobdata update picks its row by key_id and replaces the stored path.
		db("update", "[[{\"table\":{\"sessionindex\":\"0\",\"blobdata\":true}},{\"fields\":[{\"name\":\"blob\",\"value\":\"b.jpg\"}]},{\"where\":[{\"name\":\"key_id\",\"value\":\"1\"}]}]]");
		assertEquals("blob=b.jpg", select("{\"name\":\"Session1_Blob\"}", "[{\"name\":\"blob\"}]", "[]", ALL, null));

		// %s is filled with the new value. The table is given both by name and by the appstatedata
		// flag.
		String state = "[[{\"table\":{\"name\":\"AppState\",\"appstatedata\":true}},{\"fields\":[{\"name\":\"variable\",\"value\":\"v\"},{\"name\":\"value\",\"value\":\"%s\"}]},{\"where\":[{\"name\":\"variable\",\"value\":\"v\"}]}]]";
		db("post", "[[{\"table\":{\"appstatedata\":true}},{\"fields\":[{\"name\":\"variable\",\"value\":\"v\"},{\"name\":\"value\",\"value\":\"1\"}]},{}]]");
		db("update", String.format(state, "2"));
		assertEquals("value=2", select("{\"name\":\"AppState\"}", "[{\"name\":\"value\"}]", "[]", ALL, null));
	}

	@Test
	public void deleteByNameBySessionWhereAndByKeyTakesBlobRowsAlong() throws Exception {
		fruit();
		db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"blobdata\":true}},{\"fields\":[{\"name\":\"key_id\",\"value\":\"1\"},{\"name\":\"field_index\",\"value\":\"2\"},{\"name\":\"blob\",\"value\":\"a.jpg\"}]},{}]]");
		db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"blobdata\":true}},{\"fields\":[{\"name\":\"key_id\",\"value\":\"2\"},{\"name\":\"field_index\",\"value\":\"2\"},{\"name\":\"blob\",\"value\":\"b.jpg\"}]},{}]]");
		// Deleting apple, rec_id 1, also removes the blob row with key_id 1, leaving key 2.
		assertEquals(true, db("delete", "[[{\"table\":{\"sessionindex\":0}},{},{\"where\":[{\"name\":\"Field1\",\"value\":\"apple\"}]}]]").message);
		assertEquals("Field1=banana / Field1=cherry / Field1=date", items("[]", ALL));
		assertEquals("key_id=2", select("{\"name\":\"Session1_Blob\"}", "[{\"name\":\"key_id\"}]", "[]", ALL, null));

		// bykey deletes by rec_id, here cherry.
		db("delete", "[[{\"table\":{\"sessionindex\":0,\"bykey\":true}},{},{\"where\":[{\"name\":\"rec_id\",\"value\":\"3\"}]}]]");
		assertEquals("Field1=banana / Field1=date", items("[]", ALL));

		db("post", "[[{\"table\":{\"appstatedata\":true}},{\"fields\":[{\"name\":\"variable\",\"value\":\"v\"}]},{}]]");
		// An empty where removes every AppState row.
		db("delete", "[[{\"table\":{\"name\":\"AppState\"}},{},{\"where\":[]}]]");
		assertEquals("", select("{\"name\":\"AppState\"}", "[{\"name\":\"variable\"}]", "[]", ALL, null));
		// Deleting from a table that does not exist still answers true.
		assertEquals(true, db("delete", "[[{\"table\":{\"name\":\"NoSuchTable\"}},{},{\"where\":[]}]]").message);
	}

	@Test
	public void countNextRecordIdAndTableName() throws Exception {
		fruit();
		// Two of the four rows have Field2 3.
		assertEquals(2, db("recordcount", "[{\"table\":{\"sessionindex\":\"0\"}},{\"where\":[{\"name\":\"Field2\",\"value\":\"3\"}]}]").message);
		// A session whose table was never created counts 0 rather than failing.
		assertEquals(0, db("recordcount", "[{\"table\":{\"sessionindex\":\"5\"}}]").message);
		// The argument list is accepted both as a plain array, as above, and as an array nested in
		// an array.
		assertEquals(4, db("recordcount", "[[{\"table\":{\"sessionindex\":\"0\"}}]]").message);
		// After four rows, an increment of 2 answers 4 + 2 = 6.
		assertEquals(6, db("nextrecid", "[[{\"table\":{\"sessionindex\":\"0\",\"incrementamount\":\"2\"}}]]").message);
		// Names are one-based: index 2 gives Session3.
		assertEquals("Session3", db("getTableName", "[[{\"table\":{\"sessionindex\":\"2\"}}]]").message);
	}

	@Test
	public void validateUserAnswersTheUserOnlyWithItsPassword() throws Exception {
		ContentValues user = new ContentValues();
		user.put("username", "bob");
		user.put("password", "secret");
		user.put("sessionmask", "3");
		// The row is inserted straight into the Users table that init prepared.
		new SessionDatabase(app.activity).getSQLDatabase().insert("Users", user);
		JSONObject answer = (JSONObject) db("validateuser", "[[{\"user\":{\"username\":\"bob\",\"password\":\"secret\"}}]]").message;
		assertEquals("bob", answer.getString("username"));
		assertEquals("3", answer.getString("sessionmask"));
		// A wrong password and an unknown user both answer an empty string instead of a user
		// object.
		assertEquals("", db("validateuser", "[[{\"user\":{\"username\":\"bob\",\"password\":\"guess\"}}]]").message);
		assertEquals("", db("validateuser", "[[{\"user\":{\"username\":\"eve\",\"password\":\"secret\"}}]]").message);
	}

	private File importFile(String name, String text) throws Exception {
		// The folder the import action reads from, made if absent.
		File dir = new File(Environment.getExternalStorageDirectory(), "tracerplus/data/for_import");
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private AppBridge.Answer importData(String options) throws Exception {
		// Imports into session 0 without auto import or archiving; each test adds the delimiter
		// and any other options.
		return db("import", "[[{\"importdata\":{\"sessionindex\":0,\"autoimport\":false,\"archive\":false," + options + "}}]]");
	}

	@Test
	public void importReplacesTheSessionRowsFromTheDefaultOrACustomFile() throws Exception {
		post("Field1=old");
		// S01_data.txt is the default import file for session 0; delimiter 9 is the tab character.
		importFile("S01_data.txt", "a\t1\nb\t2\n");
		assertEquals("S01_data.txt", ((JSONObject) importData("\"delimiter\":9,\"registered\":true").message).getString("filename"));
		// The import replaced the "old" row posted first.
		assertEquals("Field1=a|Field2=1 / Field1=b|Field2=2",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]", "[]", ALL, null));

		// The quoted value holds a comma and must stay one field; delimiter 44 is the comma.
		File custom = importFile("mine.csv", "\"x, y\",3\nz,4\n");
		// A custom file is read instead, but the answer still reports the default file name.
		assertEquals("S01_data.txt", ((JSONObject) importData("\"delimiter\":44,\"registered\":true,\"customfile\":\"" + custom + "\"").message).getString("filename"));
		assertEquals("Field1=x, y|Field2=3 / Field1=z|Field2=4",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]", "[]", ALL, null));
		// A custom file that does not exist answers an empty string.
		assertEquals("", importData("\"delimiter\":44,\"customfile\":\"/no/such/file\"").message);
	}

	@Test
	public void importOfRaggedRowsLeavesShortRowsShort() throws Exception {
		importFile("S01_data.txt", "a,1,x\nb\nc,3\n");
		importData("\"delimiter\":44,\"registered\":true");
		// A row shorter than the widest one leaves its missing fields empty rather than shifting
		// values.
		assertEquals("Field1=a|Field2=1|Field3=x / Field1=b|Field2=|Field3= / Field1=c|Field2=3|Field3=",
				select("{\"sessionindex\":0}", "[{\"name\":\"Field1\"},{\"name\":\"Field2\"},{\"name\":\"Field3\"}]", "[]", ALL, null));
	}

	@Test
	public void importDropDownArchiveAndTheUnregisteredCap() throws Exception {
		// For field index 1 the file is S01F02.txt and the rows go to Session1_DD2. The extra
		// third column is not stored, and DBValue stays empty.
		File dropDown = importFile("S01F02.txt", "Red\tR\textra\nBlue\tB\n");
		assertEquals("S01F02.txt", ((JSONObject) db("import", "[[{\"importdata\":{\"sessionindex\":0,\"fieldindex\":1,\"autoimport\":false,"
				+ "\"archive\":true,\"delimiter\":9,\"registered\":true}}]]").message).getString("filename"));
		assertEquals("DisplayValue=Red|FilterValue_1=R|DBValue= / DisplayValue=Blue|FilterValue_1=B|DBValue=",
				select("{\"name\":\"Session1_DD2\"}", "[{\"name\":\"DisplayValue\"},{\"name\":\"FilterValue_1\"},{\"name\":\"DBValue\"}]", "[]", ALL, null));
		// With archive on, the file leaves its name behind: exactly one file prefixed S01F02_ is
		// in the folder afterwards.
		assertFalse(dropDown.exists());
		assertEquals(1, dropDown.getParentFile().list((dir, name) -> name.startsWith("S01F02_")).length);

		// An auto import without the registered flag stops at 5 of the 7 lines.
		importFile("S01_data_auto.txt", "1\n2\n3\n4\n5\n6\n7\n");
		db("import", "[[{\"importdata\":{\"sessionindex\":0,\"autoimport\":true,\"archive\":false,\"delimiter\":44}}]]");
		assertEquals(5, db("recordcount", "[{\"table\":{\"sessionindex\":\"0\"}}]").message);
	}

	/**
	 * rec_id is listed but never appears in the files checked below. Field1 and Field2 export
	 * under their display names, and width 6 applies to Item Name. The helper reads the file back
	 * from the exported folder under the name the answer gives.
	 */
	private String export(String format, String options, String where) throws Exception {
		AppBridge.Answer answer = db("export", "[[{\"exportdata\":{\"sessionindex\":0,\"appendtoexisting\":false,\"fieldnamesinheader\":true,"
				+ "\"deleteafterexport\":false,\"respectfilterfordelete\":false,\"wrapinquotes\":false,\"fileformat\":\"" + format + "\"" + options + "}},"
				+ "{\"fields\":[{\"name\":\"rec_id\"},{\"name\":\"Field1\",\"displayname\":\"Item Name\",\"width\":6},{\"name\":\"Field2\",\"displayname\":\"Qty\"}]},"
				+ "{\"where\":" + where + "}]]");
		String name = ((JSONObject) answer.message).getString("filename");
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tracerplus/data/exported/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportDelimitedFormats() throws Exception {
		post("Field1=ap\"ple", "Field2=3");
		post("Field1=kiwi", "Field2=1");
		// Tab format writes values as they are, embedded quote included.
		assertEquals("Item Name\tQty\nap\"ple\t3\nkiwi\t1\n", export("Tab", "", "[]"));
		// Comma format quotes every value and doubles an embedded quote.
		assertEquals("\"Item Name\",\"Qty\"\n\"ap\"\"ple\",\"3\"\n\"kiwi\",\"1\"\n", export("Comma", "", "[]"));
		assertEquals("Item Name,Qty\nap\"ple,3\nkiwi,1\n", export("CommaNoQuotes", "", "[]"));
		// wrapinquotes adds quotes to CommaNoQuotes; the where keeps only kiwi.
		assertEquals("\"Item Name\",\"Qty\"\n\"kiwi\",\"1\"\n", export("CommaNoQuotes", ",\"wrapinquotes\":true", "[{\"name\":\"Field2\",\"value\":\"1\"}]"));
		// Writes a fresh S01_data.txt so the append below has a known base.
		export("Tab", "", "[]");
		// Appending adds only the kiwi row, without a second header.
		assertEquals("Item Name\tQty\nap\"ple\t3\nkiwi\t1\nkiwi\t1\n",
				export("Tab", ",\"appendtoexisting\":true,\"filename\":\"S01_data.txt\"", "[{\"name\":\"Field1\",\"value\":\"kiwi\"}]"));
		// Format "Other" writes to the file name given in the options.
		assertEquals("Item Name\tQty\nkiwi\t1\n", export("Other", ",\"filename\":\"picked.txt\"", "[{\"name\":\"Field1\",\"value\":\"kiwi\"}]"));
	}

	@Test
	public void exportFixedWidthXmlAndHtml() throws Exception {
		post("Field1=apple pie", "Field2=3");
		post("Field1=kiwi", "Field2=1");
		// Only the column with a width appears, padded or cut to 6 characters: "apple pie" becomes
		// "apple ".
		assertEquals("Item N\napple \nkiwi  \n", export("FixedWidth", "", "[]"));
		String xml = export("Xml", "", "[]");
		// XML tag names are the display names with spaces removed, and the header carries a date
		// stamp and the record count.
		assertTrue(xml, xml.matches("(?s).*<TracerPlusData><Transfer Date=\"\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\"><TotalRecords>2</TotalRecords>"
				+ "<Record><ItemName>apple pie</ItemName><Qty>3</Qty></Record><Record><ItemName>kiwi</ItemName><Qty>1</Qty></Record></Transfer></TracerPlusData>"));
		String html = export("Html", "", "[]");
		assertTrue(html, html.contains("Total Records&nbsp;</td><td bgcolor=\"#FFFFFF\">2</td>")
				&& html.contains("<td align=\"center\" bgcolor=\"#b0b0b0\">Item Name</td><td align=\"center\" bgcolor=\"#b0b0b0\">Qty</td>")
				&& html.contains("<tr>\n<td bgcolor=\"#FFFFFF\">kiwi</td>\n<td bgcolor=\"#FFFFFF\">1</td>\n</tr>\n") && html.endsWith("</table></body></html>"));
	}

	@Test
	public void exportThenDeleteAndRefusedFileNames() throws Exception {
		post("Field1=apple", "Field2=3");
		post("Field1=kiwi", "Field2=1");
		// With respectfilterfordelete, only the exported kiwi row is deleted.
		export("Tab", ",\"deleteafterexport\":true,\"respectfilterfordelete\":true", "[{\"name\":\"Field1\",\"value\":\"kiwi\"}]");
		assertEquals("Field1=apple", items("[]", ALL));
		// Without it, every row is deleted even though the where matches none.
		export("Tab", ",\"deleteafterexport\":true", "[{\"name\":\"Field1\",\"value\":\"kiwi\"}]");
		assertEquals("", items("[]", ALL));
		// A file name that climbs out of the export folder is refused with an empty answer.
		assertEquals("", db("export", "[[{\"exportdata\":{\"sessionindex\":0,\"appendtoexisting\":false,\"fieldnamesinheader\":true,\"deleteafterexport\":false,"
				+ "\"respectfilterfordelete\":false,\"wrapinquotes\":false,\"fileformat\":\"Tab\",\"filename\":\"../../escape.txt\"}},{\"fields\":[{\"name\":\"rec_id\"}]},{\"where\":[]}]]").message);
	}
}
