/*
 * Runs each line of the calls file in order. It sends the call and waits up to two seconds. If no
 * answer came and an alert dialog is showing, it presses that dialog's positive button and then
 * waits the full await time. After each answer it prints only what changed since the previous
 * line: a new toast, a different latest dialog, every started intent, the last SMS and any bytes
 * the paired printer received. The sample folder is copied onto external storage before the calls
 * and back afterwards, so files the plugins wrote end up in the folder.
 */
package com.midanor.tracerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: starts the app, then passes each line of a calls file ("service action [json args]")
 * to the page bridge and prints the answer and what the phone showed or sent. $STORAGE in a line stands for the
 * phone's external storage folder, as the page learns it from GetStorageDirectory.
 * mvn -q -Pexample test -Dcalls=example/calls.txt -Dfolder=example/sdcard -Dprinter=BTPrinter
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	/**
	 * Bytes written to the printer socket; written on a plugin thread and read here, so both sides
	 * lock on this object.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Test
	public void run() throws Exception {
		List<String> calls = Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")));
		Path folder = Path.of(System.getProperty("folder", "example/sdcard"));
		// Pairing before the app starts means the printer is already bonded when the first call
		// runs.
		pairPrinter(System.getProperty("printer", "BTPrinter"));
		AppBridge app = new AppBridge();
		Path phone = Environment.getExternalStorageDirectory().toPath();
		// Puts the sample files under the external storage path, so calls using $STORAGE find
		// them.
		copy(folder, phone);
		String toast = null;
		Dialog dialog = null;
		for (String line : calls) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			// Splits into at most three parts, so the JSON args keep their spaces: "Svc act [1,
			// 2]" gives Svc, act and "[1, 2]".
			String[] call = line.trim().replace("$STORAGE", phone.toString()).split("\\s+", 3);
			System.out.println("> " + line.trim());
			// Missing args default to an empty JSON array.
			String id = app.send(call[0], call[1], call.length > 2 ? call[2] : "[]");
			AppBridge.Answer answer = app.poll(id, 2000);
			// No answer within two seconds while an alert is up is taken as a call waiting on the
			// user, and the positive button answers it.
			if (answer == null && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
				System.out.println("  dialog: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + " (pressing its first button)");
				alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// After the click, await gives the answer its full wait and fails the run if none
			// comes.
			answer = answer != null ? answer : app.await(id);
			System.out.println("< " + answer.statement);
			// toast remembers the text last printed, so the same toast is not printed again on
			// later lines.
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
				System.out.println("  toast: " + (toast = ShadowToast.getTextOfLatestToast()));
			// The assignment inside the condition records the new latest dialog even when it is
			// null, so each change is reported once.
			if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()) != null)
				System.out.println("  dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " closed"));
			// Drains the queue of started activities, so each intent is printed once.
			for (Intent intent; (intent = shadowOf(app.activity).getNextStartedActivity()) != null; )
				printIntent("  intent: ", intent);
			ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
			if (sms.getLastSentTextMessageParams() != null) {
				System.out.println("  sms to " + sms.getLastSentTextMessageParams().getDestinationAddress() + ": " + sms.getLastSentTextMessageParams().getText());
				// Clearing the last message keeps it from being printed again on the next line.
				sms.clearLastSentTextMessageParams();
			}
			synchronized (this.printed) {
				if (this.printed.size() > 0)
					System.out.println("  bluetooth printer got: " + this.printed.toString(StandardCharsets.UTF_8));
				// Reset after every line, so printer output is shown under the call just made.
				this.printed.reset();
			}
		}
		// Copies storage back so that files written by the calls appear in the sample folder.
		copy(phone, folder);
	}

	/**
	 * Prints the action, the type and each extra. An extra that is itself an intent is printed
	 * nested under its key, and string arrays are joined with commas.
	 */
	private static void printIntent(String prefix, Intent intent) {
		System.out.println(prefix + intent.getAction() + (intent.getType() != null ? " " + intent.getType() : ""));
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof Intent)
				printIntent("    " + key + ": ", (Intent) value);
			else
				System.out.println("    " + key + " = " + (value instanceof String[] ? String.join(", ", (String[]) value) : value));
		}
	}

	/** Pairs a Bluetooth printer of that name and keeps what its socket receives. */
	private void pairPrinter(String name) throws Exception {
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName(name);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		// Each block written to the printer socket is appended to printed under its lock instead
		// of going to a pipe.
		shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] bytes, int offset, int length) {
				synchronized (printed) {
					printed.write(bytes, offset, length);
				}
			}
		});
	}

	/**
	 * Copies a whole tree. Files.walk visits a folder before its contents, so folders exist before
	 * their files are copied. A missing source is skipped, and existing files are overwritten.
	 */
	private static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a string works even when the two paths belong to
				// different file systems.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
