// Stand-in for the desktop sync server (not part of this project; the real one can't be had here). Plain Java
// with the JDK only; it speaks the protocol as the app's client implements it (../shared/PROTOCOL.md), with the
// client's own message-kind list, unnamed.MessageType. It keeps its data in files of the folder it is given:
//   devices.txt   the device ids it authorises, one a line; any other device is refused
//   profiles.txt  one step a line, "PROFILE ACTION key=value...", run in order when a device syncs that profile:
//                   PROFILE send session=S [dropdown=D] file=F [key=K] [delkey=K]   rows of F go to the device
//                   PROFILE receive session=S [dropdown=D] file=F fields=N           the device's rows are added to F
//                   PROFILE delete session=S [dropdown=D] field=K op=OP value=V      the device deletes matching rows
//   F             a data file: one row a line, values separated by tabs, the columns in field order
//                 (a drop-down's: DisplayValue, DBValue, FilterValue_1, FilterValue_2, FilterValue_3)
// Like a server without a paid licence it answers trial, which caps each transfer to it at five records.
// Run: mvn -q compile && java -cp target/classes standin.SyncServer PORT FOLDER
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unnamed.MessageType;

public final class SyncServer implements Runnable {
	static final int HEADER_LENGTH = 47;
	static final int SYSTEM = 2;
	static final int DATA = 3;
	private static final Pattern HEADER = Pattern.compile("id=\"(\\d{3})\" len=\"(\\d{10})\"");
	private static final String[] DROPDOWN_COLUMNS = {"DisplayValue", "DBValue", "FilterValue_1", "FilterValue_2", "FilterValue_3"};

	private final ServerSocket server;
	private final File folder;
	private final boolean trial;

	/** Listens on port (0: a free one) of the loopback address, with the data of folder. */
	public SyncServer(int port, File folder, boolean trial) throws Exception {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
		this.trial = trial;
		Thread thread = new Thread(this, "sync-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	public void close() throws Exception {
		this.server.close();
	}

	@Override
	public void run() {
		while (!this.server.isClosed()) {
			try {
				final Socket client = this.server.accept();
				Thread conversation = new Thread(new Runnable() {
					@Override
					public void run() {
						try (Socket socket = client) {
							new Conversation(socket).run();
						} catch (Exception e) {
							// the device went away
						}
					}
				}, "sync-conversation");
				conversation.setDaemon(true);
				conversation.start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** A received message: its kind and its parsed payload. */
	static final class Message {
		final MessageType kind;
		final Document xml;

		Message(MessageType kind, Document xml) {
			this.kind = kind;
			this.xml = xml;
		}

		String text(String tag) {
			NodeList nodes = this.xml.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
		}

		Element first(String tag) {
			NodeList nodes = this.xml.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
		}
	}

	/** Thrown when the device answers Error, or not as the protocol says. */
	static final class Refused extends Exception {
		Refused(String why) {
			super(why);
		}
	}

	/** One device connection. */
	final class Conversation {
		private final BufferedReader in;
		private final OutputStream out;
		private boolean authorised = false;

		Conversation(Socket socket) throws Exception {
			this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.out = socket.getOutputStream();
		}

		void run() throws Exception {
			for (Message message; (message = read()) != null; ) {
				if (message.kind == MessageType.eLoginRequest) {
					Element client = message.first("client");
					this.authorised = client != null && devices().contains(client.getAttribute("d_id"));
					send(SYSTEM, MessageType.eLoginResponse, "<md><auth>" + this.authorised + "</auth><trial>" + trial + "</trial></md>");
				} else if (message.kind == MessageType.eBeginSyncRequest && this.authorised) {
					List<Map<String, String>> steps = steps(message.text("prof_id"));
					send(SYSTEM, MessageType.eBeginSyncResponse, "<md><proc_cnt>" + steps.size() + "</proc_cnt></md>");
					try {
						for (Map<String, String> step : steps)
							perform(step);
						send(DATA, MessageType.eSyncComplete, "<md><res success=\"true\" witherrors=\"false\">Sync complete.</res></md>");
					} catch (Refused e) {
						// the device ended the sync with Error
					}
				} else if (message.kind == MessageType.eHeartBeat) {
					send(SYSTEM, MessageType.eHeartBeat, null);
				} else if (message.kind == MessageType.eLogout) {
					return;
				}
			}
		}

		private void perform(Map<String, String> step) throws Exception {
			String action = step.get("action");
			if (action.equals("send"))
				sendRows(step);
			else if (action.equals("receive"))
				receiveRows(step);
			else if (action.equals("delete"))
				deleteRows(step);
		}

		/** dttype, s_idx and dd_idx of a step. */
		private String target(Map<String, String> step) {
			boolean dropDown = step.containsKey("dropdown");
			return "<dttype>" + (dropDown ? 1 : 0) + "</dttype><s_idx>" + step.get("session") + "</s_idx><dd_idx>"
					+ (dropDown ? step.get("dropdown") : "-1") + "</dd_idx>";
		}

		/** The fn element of column i: a session field by index, a drop-down column by name. */
		private String field(Map<String, String> step, int i, String attributes) {
			String name = step.containsKey("dropdown") ? DROPDOWN_COLUMNS[i] : "Field" + (i + 1);
			return "<fn f_idx=\"" + i + "\"" + attributes + ">" + name + "</fn>";
		}

		private void sendRows(Map<String, String> step) throws Exception {
			List<String[]> rows = rows(step.get("file"));
			int columns = 0;
			for (String[] row : rows)
				columns = Math.max(columns, row.length);
			StringBuilder fields = new StringBuilder();
			for (int i = 0; i < columns; i++)
				fields.append(field(step, i, ""));
			send(DATA, MessageType.eRequestData, "<md><opts><syncdir>0</syncdir><syncut>0</syncut>" + target(step)
					+ "<rcnt_only>false</rcnt_only><recs_pmsg>100</recs_pmsg><ttlrecs>" + rows.size() + "</ttlrecs><flds>" + fields + "</flds></opts></md>");
			expect(MessageType.eResponseData);
			expect(MessageType.eOK);
			String key = step.containsKey("key") ? "key" : step.containsKey("delkey") ? "delkey" : null;
			int keyIndex = key == null ? -1 : Integer.parseInt(step.get(key));
			StringBuilder header = new StringBuilder();
			for (int i = 0; i < columns; i++)
				header.append(field(step, i, i == keyIndex ? " " + key + "=\"true\"" : ""));
			for (int first = 0; first < rows.size(); first += 100) {
				StringBuilder recs = new StringBuilder();
				int count = Math.min(100, rows.size() - first);
				for (String[] row : rows.subList(first, first + count)) {
					recs.append("<rec>");
					for (int i = 0; i < row.length; i++)
						recs.append("<fld f_idx=\"").append(i).append("\">").append(escape(row[i])).append("</fld>");
					if (keyIndex >= 0 && keyIndex < row.length)
						recs.append("<updatefields><fld f_idx=\"").append(keyIndex).append("\">").append(escape(row[keyIndex])).append("</fld></updatefields>");
					recs.append("</rec>");
				}
				send(DATA, MessageType.eDataRecords, "<md><opts>" + target(step) + "<flds>" + header + "</flds><recs recsinmsg=\"" + count
						+ "\" apndnotfnd=\"" + "key".equals(key) + "\">" + recs + "</recs></opts></md>");
				expect(MessageType.eOK);
			}
			send(SYSTEM, MessageType.eOK, null);
		}

		private void receiveRows(Map<String, String> step) throws Exception {
			StringBuilder fields = new StringBuilder();
			for (int i = 0; i < Integer.parseInt(step.get("fields")); i++)
				fields.append(field(step, i, ""));
			send(DATA, MessageType.eRequestData, "<md><opts><syncdir>1</syncdir><syncut>0</syncut>" + target(step)
					+ "<rcnt_only>false</rcnt_only><recs_pmsg>" + (trial ? 5 : 100) + "</recs_pmsg><ttlrecs>0</ttlrecs><flds>" + fields + "</flds></opts></md>");
			expect(MessageType.eResponseData);
			StringBuilder lines = new StringBuilder();
			for (Message message; (message = expect(MessageType.eDataRecords, MessageType.eOK)).kind == MessageType.eDataRecords; ) {
				NodeList recs = message.xml.getElementsByTagName("rec");
				for (int r = 0; r < recs.getLength(); r++) {
					NodeList values = ((Element) recs.item(r)).getElementsByTagName("fld");
					for (int i = 0; i < values.getLength(); i++)
						lines.append(i > 0 ? "\t" : "").append(values.item(i).getTextContent().replaceAll("[\t\r\n]", " "));
					lines.append('\n');
				}
				send(SYSTEM, MessageType.eOK, null);
			}
			Files.write(new File(folder, step.get("file")).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}

		private void deleteRows(Map<String, String> step) throws Exception {
			send(DATA, MessageType.eDeleteData, "<md><opts>" + target(step) + "<filterfields filtertype=\"AND\"><filterfield f_idx=\"" + step.get("field")
					+ "\" compareoperator=\"" + escape(step.get("op")) + "\" filtervalue=\"" + escape(step.get("value")) + "\" valuetype=\"General\""
					+ (step.containsKey("dropdown") ? " columnname=\"" + DROPDOWN_COLUMNS[Integer.parseInt(step.get("field"))] + "\"" : "")
					+ " /></filterfields></opts></md>");
			expect(MessageType.eOK);
		}

		/** The next message other than a heartbeat, which must be of one of the kinds; Error ends the sync. */
		private Message expect(MessageType... kinds) throws Exception {
			for (Message message; (message = read()) != null; ) {
				for (MessageType kind : kinds)
					if (message.kind == kind)
						return message;
				if (message.kind != MessageType.eHeartBeat)
					throw new Refused("got " + message.kind);
			}
			throw new Refused("connection closed");
		}

		/** Reads a header and the payload it announces; null at the end of the stream. */
		Message read() throws Exception {
			String header = readChars(HEADER_LENGTH);
			if (header == null)
				return null;
			Matcher m = HEADER.matcher(header);
			if (!m.find())
				throw new Refused("bad header: " + header);
			String payload = readChars(Integer.parseInt(m.group(2)));
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(payload)));
			return new Message(MessageType.fromCode(Integer.parseInt(m.group(1))), xml);
		}

		private String readChars(int length) throws Exception {
			char[] chars = new char[length];
			for (int n = 0; n < length; ) {
				int count = this.in.read(chars, n, length - n);
				if (count < 0)
					return null;
				n += count;
			}
			return new String(chars);
		}

		/** Sends a header and the message of that group and kind, body inside its root (none: an empty root). */
		void send(int group, MessageType kind, String body) throws Exception {
			String root = "msg type=\"" + String.format("%03d", group) + "\" id=\"" + String.format("%03d", kind.ordinal()) + "\"";
			String payload = body == null ? "<" + root + " />" : "<" + root + ">" + body + "</msg>";
			String header = String.format("<msghdr type=\"%03d\" id=\"%03d\" len=\"%010d\" />", group, kind.ordinal(), payload.length());
			synchronized (this.out) {
				this.out.write((header + payload).getBytes(StandardCharsets.UTF_8));
				this.out.flush();
			}
		}
	}

	private List<String> devices() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(this.folder, "devices.txt").toPath(), StandardCharsets.UTF_8))
			if (line.trim().length() > 0)
				ids.add(line.trim());
		return ids;
	}

	/** The steps of a profile, in file order; each maps "action" and its key=value options. */
	private List<Map<String, String>> steps(String profileId) throws Exception {
		List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
		for (String line : Files.readAllLines(new File(this.folder, "profiles.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 2 || line.trim().startsWith("#") || !words[0].equals(profileId.trim()))
				continue;
			Map<String, String> step = new HashMap<String, String>();
			step.put("action", words[1]);
			for (int i = 2; i < words.length; i++)
				step.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
			steps.add(step);
		}
		return steps;
	}

	private List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(this.folder, file).toPath(), StandardCharsets.UTF_8))
			if (line.length() > 0)
				rows.add(line.split("\t", -1));
		return rows;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
		SyncServer server = new SyncServer(Integer.parseInt(args[0]), new File(args[1]), true);
		System.err.println("Sync server stand-in listening on 127.0.0.1:" + server.getPort() + ", data in " + args[1]);
		Thread.currentThread().join();
	}
}
