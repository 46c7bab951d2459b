/*
 * Exercises TPLicense_Plugin through AppBridge and checks the Registration table directly with
 * SQL, so each test sees both the answer and what was stored for a device. The helpers create the
 * table before reading or writing a row keyed by DeviceId. The last test reaches the private
 * database and syncMgr fields of two plugins by reflection, to confirm that refreshdevicemgr
 * reloads the stored code.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionDatabase;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private final AppBridge app = new AppBridge();

	private AppBridge.Answer licence(String action, String args) throws Exception {
		return app.call("TPLicense_Plugin", action, args);
	}

	/**
	 * Builds the device argument every licence action takes first.
	 */
	private static String device(String id) {
		return "{\"DeviceId\":\"" + id + "\"}";
	}

	/** OpMode and RegCode stored for the device, or null. */
	private String[] stored(String deviceId) {
		SessionDatabase db = new SessionDatabase(app.activity);
		// Creating the table first keeps the query from failing before the plugin has made it.
		db.createRegistrationTable();
		Cursor c = db.getSQLDatabase().getReadableDatabase().rawQuery(
				"SELECT OpMode, RegCode FROM Registration WHERE DeviceId = ?", new String[] {deviceId});
		try {
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
		} finally {
			c.close();
		}
	}

	/** A registration row written as an earlier install would have left it. */
	private void storeRow(String deviceId, String opMode, String regCode) {
		SessionDatabase db = new SessionDatabase(app.activity);
		db.createRegistrationTable();
		ContentValues row = new ContentValues();
		row.put("DeviceId", deviceId);
		row.put("OpMode", opMode);
		row.put("RegCode", regCode);
		db.getSQLDatabase().insert("Registration", row);
	}

	@Test
	public void anUnregisteredDeviceIsNotLicensed() throws Exception {
		AppBridge.Answer answer = licence("IsLicensed", "[[" + device("DEV1") + "]]");
		assertTrue(answer.success);
		assertEquals(false, answer.message);
	}

	@Test
	public void codesNotValidForTheDeviceAreRefusedAndNothingIsStored() throws Exception {
		// Codes of the wrong length, with letters, and a nine-digit code not valid for DEV1 are
		// all refused with the same message.
		for (String code : new String[] {"12345", "1234567890", "ABCDEFGHI", "12345678X", "123456789"}) {
			AppBridge.Answer answer = licence("ApplyLicense", "[[" + device("DEV1") + ",{\"OpMode\":\"1\"},{\"RegCode\":\"" + code + "\"}]]");
			assertFalse(code, answer.success);
			assertEquals(code, "Invalid Registration Code.", answer.message);
		}
		assertNull(stored("DEV1"));
		assertEquals(false, licence("IsLicensed", "[[" + device("DEV1") + "]]").message);
	}

	@Test
	public void malformedCallsAnswerAnError() throws Exception {
		// ApplyLicense without mode and code arguments answers a general error.
		assertEquals("Unknown Error.", licence("ApplyLicense", "[[" + device("DEV1") + "]]").message);
		assertEquals("Unknown Error.", licence("SetOpMode", "[]").message);
		assertFalse(licence("NoSuchAction", "[[" + device("DEV1") + "]]").success);
	}

	@Test
	public void theModeSetIsReadBackPerDeviceAndSurvivesANewPlugin() throws Exception {
		assertTrue(licence("SetOpMode", "[[" + device("DEV1") + ",{\"OpMode\":\"0\"}]]").success);
		// The mode may be a number as well as a string.
		assertTrue(licence("SetOpMode", "[[" + device("DEV2") + ",{\"OpMode\":1}]]").success);
		assertTrue(licence("SetOpMode", "[[" + device("DEV3") + ",{\"OpMode\":\"7\"}]]").success);
		// A new bridge reads the modes back, showing they were stored rather than held in memory.
		AppBridge restarted = new AppBridge();
		assertEquals(0, restarted.call("TPLicense_Plugin", "GetOpMode", "[[" + device("DEV1") + "]]").message);
		assertEquals(1, restarted.call("TPLicense_Plugin", "GetOpMode", "[[" + device("DEV2") + "]]").message);
		// A mode of 7 reads back as -1.
		assertEquals(-1, restarted.call("TPLicense_Plugin", "GetOpMode", "[[" + device("DEV3") + "]]").message);
		// SetOpMode stores an empty code alongside the mode.
		assertEquals("", stored("DEV1")[1]);
	}

	@Test
	public void regStatusGivesRegisteredAndMode() throws Exception {
		licence("SetOpMode", "[[" + device("DEV1") + ",{\"OpMode\":\"0\"}]]");
		JSONObject status = (JSONObject) licence("GetRegStatus", "[[" + device("DEV1") + "]]").message;
		assertFalse(status.getBoolean("registered"));
		assertEquals(0, status.getInt("mode"));
	}

	@Test
	public void unregisterClearsTheStoredCodeAndKeepsTheMode() throws Exception {
		// The row is written straight into the table, bypassing ApplyLicense.
		storeRow("DEV1", "0", "123456789");
		// Unregister empties the stored code, keeps the row and its mode, and answers true.
		assertEquals(true, licence("Unregister", "[[" + device("DEV1") + "]]").message);
		assertEquals("0", stored("DEV1")[0]);
		assertEquals("", stored("DEV1")[1]);
		assertEquals(0, licence("GetOpMode", "[[" + device("DEV1") + "]]").message);
	}

	@Test
	public void refreshDeviceManagerRereadsTheStoredRegistration() throws Exception {
		String deviceInfo = "{\"deviceinfo\":{\"device_id\":\"DEV1\"}}";
		// Both plugins are initialised for DEV1 before the row exists, so the code can only reach
		// them through the refresh below.
		app.call("TPDB_Plugin", "init", "[[" + deviceInfo + ",{\"tpchosts\":[]},{},{\"sessions\":[]}]]");
		app.call("TPCSync_Plugin", "init", "[[" + deviceInfo + ",{\"tpchosts\":[]},{},{\"sessions\":[]},{\"tpcfeedback\":{\"showfeedback\":false,\"autoclosetime\":0}}]]");
		storeRow("DEV1", "1", "987654321");
		app.call("TPDB_Plugin", "refreshdevicemgr", "[]");
		app.call("TPCSync_Plugin", "refreshdevicemgr", "[]");
		assertEquals("987654321", databasePluginRegCode());
		assertEquals("987654321", syncPluginRegCode());
	}

	private String databasePluginRegCode() throws Exception {
		// database is private, so reflection is the only way to reach its device manager.
		Field database = app.plugin("TPDB_Plugin").getClass().getDeclaredField("database");
		database.setAccessible(true);
		return ((SessionDatabase) database.get(app.plugin("TPDB_Plugin"))).getDeviceManager().getRegCode();
	}

	private String syncPluginRegCode() throws Exception {
		Field syncMgr = app.plugin("TPCSync_Plugin").getClass().getDeclaredField("syncMgr");
		syncMgr.setAccessible(true);
		return ((unnamed.TcpSyncManager) syncMgr.get(app.plugin("TPCSync_Plugin"))).getDeviceManager().getRegCode();
	}
}
