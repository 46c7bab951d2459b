// Stand-in for the desktop sync server (not part of this project; the real one can't be had here). Plain Java
// with the JDK only; it speaks the protocol as the app's client implements it (../shared/PROTOCOL.md), with the
// client's own message-kind list, unnamed.MessageType. It keeps its data in files of the folder it is given:
//   devices.txt   the device ids it authorises, one a line; any other device is refused
//   profiles.txt  one step a line, "PROFILE ACTION key=value...", run in order when a device syncs that profile:
//                   PROFILE send session=S [dropdown=D] file=F [key=K] [delkey=K]   rows of F go to the device
//                   PROFILE receive session=S [dropdown=D] file=F fields=N           the device's rows are added to F
//                   PROFILE delete session=S [dropdown=D] field=K op=OP value=V      the device deletes matching rows
//                   PROFILE live session=S file=F fields=N     F is session S's data for live operations (PROTOCOL.md §6:
//                                                              select, post, update, delete by proc_id = 4 * S + slot)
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
import java.net.InetSocketAddress;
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
	private final List<Socket> connections = new ArrayList<Socket>();
	private final File folder;
	private final boolean trial;

	/** Listens on port (0: a free one) of the loopback address, with the data of folder. */
	public SyncServer(int port, File folder, boolean trial) throws Exception {
		this.server = new ServerSocket();
		this.server.setReuseAddress(true);
		this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.folder = folder;
		this.trial = trial;
		Thread thread = new Thread(this, "sync-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	/** Stops listening and drops the devices' connections. */
	public void close() throws Exception {
		this.server.close();
		synchronized (this.connections) {
			for (Socket connection : this.connections)
				connection.close();
		}
	}

	@Override
	public void run() {
		while (!this.server.isClosed()) {
			try {
				final Socket client = this.server.accept();
				synchronized (this.connections) {
					this.connections.add(client);
				}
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
					int process = Integer.parseInt(message.text("proc_id").trim());
					List<Map<String, String>> steps = process < 0 ? steps(message.text("prof_id")) : liveSteps(message.text("prof_id"), process);
					send(SYSTEM, MessageType.eBeginSyncResponse, "<md><proc_cnt>" + steps.size() + "</proc_cnt></md>");
					try {
						for (Map<String, String> step : steps)
							perform(step, message);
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

		private void perform(Map<String, String> step, Message request) throws Exception {
			String action = step.get("action");
			if (action.equals("send"))
				sendRows(step, rows(step.get("file")));
			else if (action.equals("receive"))
				append(step.get("file"), receive(step));
			else if (action.equals("delete"))
				deleteRows(step);
			else if (action.startsWith("live "))
				live(action, step, request);
		}

		/** A live operation on the file of a live step, the rows chosen by the request's filters. */
		private void live(String operation, Map<String, String> step, Message request) throws Exception {
			List<String[]> rows = rows(step.get("file"));
			List<String[]> matching = new ArrayList<String[]>();
			for (String[] row : rows)
				if (matches(row, request))
					matching.add(row);
			if (operation.equals("live select")) {
				Element limit = request.first("lm");
				int first = limit == null ? 0 : Math.min(Integer.parseInt(limit.getAttribute("sr")), matching.size());
				int count = limit == null || Integer.parseInt(limit.getAttribute("rc")) < 0 ? matching.size() : Integer.parseInt(limit.getAttribute("rc"));
				step.put("key", "0");
				step.put("total", Integer.toString(matching.size()));
				sendRows(step, matching.subList(first, Math.min(matching.size(), first + count)));
			} else if (operation.equals("live post")) {
				append(step.get("file"), receive(step));
			} else if (operation.equals("live update")) {
				List<String[]> received = receive(step);
				for (String[] row : matching)
					for (int i = 0; i < row.length && !received.isEmpty(); i++)
						if (received.get(0)[i] != null)
							row[i] = received.get(0)[i];
				write(step.get("file"), rows);
			} else if (request.first("filter") != null) {
				rows.removeAll(matching);
				write(step.get("file"), rows);
			} else {
				// no filter: the device names the rows by key (column 0) in the rows it is asked for
				for (String[] gone : receive(step))
					for (int i = rows.size() - 1; i >= 0; i--)
						if (rows.get(i)[0].equals(gone[0]))
							rows.remove(i);
				write(step.get("file"), rows);
			}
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

		/** Sends rows to the device; ttlrecs is the step's total, or the number of rows. */
		private void sendRows(Map<String, String> step, List<String[]> rows) throws Exception {
			int columns = step.containsKey("fields") ? Integer.parseInt(step.get("fields")) : 0;
			for (String[] row : rows)
				columns = Math.max(columns, row.length);
			StringBuilder fields = new StringBuilder();
			for (int i = 0; i < columns; i++)
				fields.append(field(step, i, ""));
			send(DATA, MessageType.eRequestData, "<md><opts><syncdir>0</syncdir><syncut>0</syncut>" + target(step)
					+ "<rcnt_only>false</rcnt_only><recs_pmsg>100</recs_pmsg><ttlrecs>" + step.getOrDefault("total", Integer.toString(rows.size()))
					+ "</ttlrecs><flds>" + fields + "</flds></opts></md>");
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

		/** Asks the device for rows: each comes back with a column per requested field, null where not sent. */
		private List<String[]> receive(Map<String, String> step) throws Exception {
			int width = Integer.parseInt(step.get("fields"));
			StringBuilder fields = new StringBuilder();
			for (int i = 0; i < width; i++)
				fields.append(field(step, i, ""));
			send(DATA, MessageType.eRequestData, "<md><opts><syncdir>1</syncdir><syncut>0</syncut>" + target(step)
					+ "<rcnt_only>false</rcnt_only><recs_pmsg>" + (trial ? 5 : 100) + "</recs_pmsg><ttlrecs>0</ttlrecs><flds>" + fields + "</flds></opts></md>");
			NodeList sent = expect(MessageType.eResponseData).xml.getElementsByTagName("fn");
			List<String[]> rows = new ArrayList<String[]>();
			for (Message message; (message = expect(MessageType.eDataRecords, MessageType.eOK)).kind == MessageType.eDataRecords; ) {
				NodeList recs = message.xml.getElementsByTagName("rec");
				for (int r = 0; r < recs.getLength(); r++) {
					NodeList values = ((Element) recs.item(r)).getElementsByTagName("fld");
					String[] row = new String[width];
					for (int i = 0; i < values.getLength() && i < sent.getLength(); i++)
						row[Integer.parseInt(((Element) sent.item(i)).getAttribute("f_idx"))] = values.item(i).getTextContent().replaceAll("[\t\r\n]", " ");
					rows.add(row);
				}
				send(SYSTEM, MessageType.eOK, null);
			}
			return rows;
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

	private void append(String file, List<String[]> rows) throws Exception {
		Files.write(new File(this.folder, file).toPath(), lines(rows).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private void write(String file, List<String[]> rows) throws Exception {
		Files.write(new File(this.folder, file).toPath(), lines(rows).getBytes(StandardCharsets.UTF_8));
	}

	private static String lines(List<String[]> rows) {
		StringBuilder text = new StringBuilder();
		for (String[] row : rows) {
			for (int i = 0; i < row.length; i++)
				text.append(i > 0 ? "\t" : "").append(row[i] == null ? "" : row[i]);
			text.append('\n');
		}
		return text.toString();
	}

	/** Whether a row passes a BeginSync request's filters: f_idx is 1-based (0 or less: no condition), flt_type 1 is OR. */
	static boolean matches(String[] row, Message request) {
		NodeList filters = request.xml.getElementsByTagName("filter");
		boolean or = request.first("filters") != null && "1".equals(request.first("filters").getAttribute("flt_type"));
		boolean any = false;
		boolean all = true;
		int conditions = 0;
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			int column = Integer.parseInt(filter.getAttribute("f_idx")) - 1;
			if (column < 0)
				continue;
			conditions++;
			boolean pass = compare(column < row.length ? row[column] : "", Integer.parseInt(filter.getAttribute("flt_op")), filter.getTextContent());
			any |= pass;
			all &= pass;
		}
		return conditions == 0 || (or ? any : all);
	}

	/** flt_op codes: = 0, <> 1, LIKE 2, > 3, >= 4, < 5, <= 6; numbers compare as numbers. */
	static boolean compare(String value, int op, String target) {
		if (op == 2)
			return value.toLowerCase().matches(Pattern.quote(target.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		int order;
		try {
			order = Double.compare(Double.parseDouble(value), Double.parseDouble(target));
		} catch (NumberFormatException e) {
			order = value.compareTo(target);
		}
		switch (op) {
			case 1: return order != 0;
			case 3: return order > 0;
			case 4: return order >= 0;
			case 5: return order < 0;
			case 6: return order <= 0;
			default: return order == 0;
		}
	}

	/** A live operation's step: the profile's live step of the session that proc_id = 4 * session + slot names. */
	private List<Map<String, String>> liveSteps(String profileId, int process) throws Exception {
		List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
		for (Map<String, String> step : steps(profileId))
			if (step.get("action").equals("live") && Integer.parseInt(step.get("session")) == (process - 1) / 4) {
				step.put("action", new String[] {"live select", "live post", "live update", "live delete"}[(process - 1) % 4]);
				steps.add(step);
			}
		return steps;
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
