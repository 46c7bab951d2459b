/*
 * Checks the sync message classes in both directions: building outgoing XML with createMsg and
 * toString, and reading incoming XML with setPayload and processMsg. It pins the fixed
 * 47-character header and its ten-digit length, and the defaults a reply falls back on when
 * elements are missing. It also checks how indices and codes in a request map to fields and enum
 * values, and that indented replies parse like compact ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {

	@Test
	public void aHeaderIs47CharsAndCountsThePayloadInChars() {
		OkMsg ok = new OkMsg();
		ok.createMsg();
		// The bare message is 27 characters, so the header's len is 0000000027. The header itself
		// counts 7 for <msghdr, 10 for type, 8 for id, 16 for len, 4 spaces and 2 for the closing
		// />, which is 47.
		assertEquals("<msg type=\"002\" id=\"004\" />", ok.toString());
		assertEquals("<msghdr type=\"002\" id=\"004\" len=\"0000000027\" />", ok.createHeaderMsg().toString());

		ErrorMsg error = new ErrorMsg();
		// The comment holds characters that take more than one byte in UTF-8, so this checks that
		// len counts the chars of the message string, not its encoded bytes.
		error.setComment("Größe ✓");
		error.createMsg();
		String header = error.createHeaderMsg().toString();
		assertEquals(47, header.length());
		assertTrue(header, header.endsWith("len=\"" + String.format("%010d", error.toString().length()) + "\" />"));

		HeaderMsg received = new HeaderMsg();
		// A received header is parsed from its attributes: type 003 with id 011 gives
		// eDataRecords, and len gives a body of 123. A code with no kind, such as 99, maps to
		// eUnassigned.
		received.setPayload("<msghdr type=\"003\" id=\"011\" len=\"0000000123\" />".toCharArray());
		assertTrue(received.processMsg());
		assertEquals(MessageType.eDataRecords, received.getBodyType());
		assertEquals(123, received.getBodyLength());
		assertEquals(MessageType.eUnassigned, MessageType.fromCode(99));
	}

	@Test
	public void loginRequestCarriesTheDeviceAndLoginResponseDefaultsToUnauthorisedTrial() {
		LoginRequestMsg login = new LoginRequestMsg();
		login.setDeviceId("DEV1");
		login.setRegCode("123456789");
		login.setKeepAlive(true);
		assertTrue(login.createMsg());
		String xml = login.toString();
		assertTrue(xml, xml.startsWith("<msg type=\"002\" id=\"001\"><md><client ") && xml.contains(" d_id=\"DEV1\" d_reg=\"123456789\" conn_keepalive=\"true\" live=\"false\" encr_sup=\"false\""));

		LoginResponseMsg response = new LoginResponseMsg();
		// A reply without auth or trial elements reads as not authorised and on trial.
		response.setPayload("<msg type=\"002\" id=\"002\"><md><comment>hi</comment></md></msg>".toCharArray());
		response.processMsg();
		assertFalse(response.getAuth());
		assertTrue(response.getTrial());
		response = new LoginResponseMsg();
		// TRUE in capitals still reads as true.
		response.setPayload("<msg type=\"002\" id=\"002\"><md><auth>TRUE</auth><trial>false</trial></md></msg>".toCharArray());
		response.processMsg();
		assertTrue(response.getAuth());
		assertFalse(response.getTrial());
	}

	@Test
	public void dataRequestAndSyncCompleteAreParsed() {
		DataRequestMsg request = new DataRequestMsg();
		// syncdir 1 and syncut 1 read as esdToServer and eutOverwrite. The count asserted below is
		// recs_pmsg's 5, not ttlrecs' 9.
		request.setPayload(("<msg type=\"003\" id=\"009\"><md><opts><syncdir>1</syncdir><syncut>1</syncut><dttype>0</dttype><s_idx>2</s_idx><dd_idx>-1</dd_idx>"
				+ "<rcnt_only>false</rcnt_only><recs_pmsg>5</recs_pmsg><ttlrecs>9</ttlrecs><flds><fn f_idx=\"0\">Item</fn><fn f_idx=\"3\">Qty</fn></flds>"
				+ "<filterfields filtertype=\"OR\"><filterfield f_idx=\"3\" compareoperator=\"&lt;=\" filtervalue=\"5\" valuetype=\"Number\" /></filterfields>"
				+ "</opts></md></msg>").toCharArray());
		assertTrue(request.processMsg());
		assertEquals(DataDirection.esdToServer, request.getDataSource());
		assertEquals(UpdateType.eutOverwrite, request.getUpdateMode());
		assertEquals(2, request.getSessionIndex());
		assertEquals(5, request.getTotalCount());
		// Fields are named from f_idx plus one, so f_idx 3 becomes Field4 whatever the element's
		// text. The filter's escaped &lt;= arrives as <= and maps to efoLessThanOrEqual, and the
		// filter list is read back through getSessions.
		assertEquals("Field4", ((DbField) request.getItems().get(1)).name);
		DbFilterField filter = (DbFilterField) request.getSessions().get(0);
		assertEquals("Field4", filter.name);
		assertEquals(FilterOperator.efoLessThanOrEqual, filter.operator);
		assertEquals(LogicalOperator.eftOr, request.getFilterType());

		SyncCompleteMsg complete = new SyncCompleteMsg();
		// success and witherrors come from the res attributes, and the result text from its
		// content.
		complete.setPayload("<msg type=\"003\" id=\"013\"><md><res success=\"false\" witherrors=\"true\">2 rows failed</res></md></msg>".toCharArray());
		complete.processMsg();
		assertFalse(complete.getSuccess());
		assertTrue(complete.getWithErrors());
		assertEquals("2 rows failed", complete.getResultText());
	}

	@Test
	public void builtMessagesAnswerTrue() {
		// createMsg answers true even with nothing to send: an empty header, an empty item Vector
		// and a cursor with one column and no rows.
		assertTrue(new HeaderMsg().createMsg());
		BeginSyncRequestMsg begin = new BeginSyncRequestMsg();
		begin.setProfileId(3);
		assertTrue(begin.createMsg());
		DataResponseMsg response = new DataResponseMsg();
		response.setItems(new java.util.Vector());
		assertTrue(response.createMsg());
		DataRecordsMsg records = new DataRecordsMsg();
		records.setCursor(new android.database.MatrixCursor(new String[] {"rec_id"}));
		assertTrue(records.createMsg());
	}

	@Test
	public void indentedRepliesReadAsCompactOnes() {
		// Newlines and indentation between elements must not change the values read.
		LoginResponseMsg login = new LoginResponseMsg();
		login.setPayload("<msg type=\"002\" id=\"002\">\n <md>\n  <auth>true</auth>\n  <trial>false</trial>\n </md>\n</msg>".toCharArray());
		login.processMsg();
		assertTrue(login.getAuth());
		assertFalse(login.getTrial());

		BeginSyncResponseMsg begin = new BeginSyncResponseMsg();
		begin.setPayload("<msg type=\"002\" id=\"008\">\n <md>\n  <proc_cnt>3</proc_cnt>\n </md>\n</msg>".toCharArray());
		begin.processMsg();
		assertEquals(3, begin.getProcCount());

		DataRequestMsg request = new DataRequestMsg();
		// dttype 1 with dd_idx 2 names a drop-down, and its two fn elements give two items.
		request.setPayload(("<msg type=\"003\" id=\"009\">\n <md>\n  <opts>\n   <dttype>1</dttype>\n   <s_idx>0</s_idx>\n   <dd_idx>2</dd_idx>\n"
				+ "   <flds>\n    <fn f_idx=\"0\">DisplayValue</fn>\n    <fn f_idx=\"1\">DBValue</fn>\n   </flds>\n  </opts>\n </md>\n</msg>").toCharArray());
		request.processMsg();
		assertEquals(0, request.getSessionIndex());
		assertEquals(2, request.getItems().size());

		SyncCompleteMsg complete = new SyncCompleteMsg();
		complete.setPayload("<msg type=\"003\" id=\"013\">\n <md>\n  <res success=\"true\" witherrors=\"false\">done</res>\n </md>\n</msg>".toCharArray());
		complete.processMsg();
		assertEquals("done", complete.getResultText());
	}
}
