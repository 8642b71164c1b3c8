/*
 * Serves the app's HTTP calls from a folder tree: handle routes each request by its path to the
 * namespace calls, file download and upload, page previews, portal pages or public links. A
 * namespace call reads its arguments from the child elements of an XML body, finds the account by
 * the x-glad-token header and runs under the instance's lock; a Fail thrown there becomes a reply
 * with Success false and its reason, wrapped when WRAP names the call. Client paths go through
 * resolve, which matches names without case, returns pseudo-folder roots for listing and rejects a
 * resolved file outside the owner's folder. File changes append to the owner's change log with ids
 * taken from changeSeq; poll returns those past the client's last seen id, and folderChanges
 * returns them newest first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the real namespace server, which can't be had here. It does the real work on a
 * local folder: ROOT/<account name> holds each account's files; sessions, shares, locks, attached
 * folders, the change log, web tickets and device command queues live in memory (a restart drops
 * them). Binds 127.0.0.1 only. Calls and reply shapes follow the app's client code
 * (WcfClientLibStorage and the tasks doing raw HTTP).
 *
 * Run alone: java stubs.StandInServer [--port N] [--mobile-portal] ROOT name:password[:2fa][:First[:Last]]...
 */
public final class StandInServer {
	static final String SEARCH = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
	static final String RECENT = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
	static final String SHARED = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
	/** Versions are unix seconds minus this (seconds since 2010-12-01 02:06:40 UTC). */
	static final long EPOCH = 1291169200L;
	static final long LOCK_MS = 10 * 60 * 1000L;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	static final Set<String> PICTURES = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
	/** Calls whose reply the client unwraps from "<Call>Result". */
	static final Map<String, String> WRAP = Map.of("createdir", "CreateDirResult",
			"jsonpeeraddshare", "JsonPeerAddShareResult", "jsonpeeraddshareacl", "JsonPeerAddShareACLResult",
			"peerenumshareacl", "PeerEnumShareACLResult", "peerenabledisablepubliclink", "PeerEnableDisablePublicLinkResult",
			"jsonaddstorage", "AddStorageResult", "jsonremovestorage", "RemoveStorageResult",
			"jsongetfolderchanges", "JsonGetFolderChangesResult", "getwebappticket", "GetRawWebAppTicketResult");

	static final class Fail extends RuntimeException {
		Fail(String reason) { super(reason); }
	}

	static final class Account {
		String name, key, password, first, last;
		boolean twoFactor;
		File dir;
		long configVer = 1;
		final List<Change> changes = new ArrayList<>();
		final Set<String> attached = new HashSet<>();
	}

	static final class Change {
		long id, time;
		String rel, action, trace;
		Account actor;
	}

	static final class Share {
		String guid, path, name, memo = "", password = "";
		Account owner;
		boolean isDir, pub;
		long expires;
		final List<Acl> acls = new ArrayList<>();
	}

	static final class Acl {
		String email;
		boolean read, write, delete;
		long expires;
	}

	static final class Lock {
		String user, hostId, hostName;
		long expires;
	}

	/** A resolved path: the owning account, the path inside its folder and the file. */
	static final class Loc {
		Account owner;
		String rel = "", pseudo;
		File file;
		boolean write = true;
	}

	record Ref(Share share, Acl acl, String key) {}

	final File root, tmpDir;
	final boolean mobilePortal;
	final HttpServer http;
	final ExecutorService pool;
	final SecureRandom random = new SecureRandom();
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> sessions = new HashMap<>();
	final Map<String, String[]> pending = new HashMap<>();
	final Map<String, String> lastCodes = new HashMap<>();
	final List<Share> shares = new ArrayList<>();
	final Map<String, Lock> locks = new HashMap<>();
	final Map<String, ArrayDeque<String[]>> commands = new HashMap<>();
	final Map<String, List<String>> responses = new HashMap<>();
	final Map<String, String[]> tickets = new HashMap<>();
	/** ChangeIds start from the clock, so they keep rising across restarts (the app keeps its last one). */
	long changeSeq = System.currentTimeMillis() - EPOCH * 1000, cmdSeq;

	private StandInServer(int port, File root, boolean mobilePortal, SSLContext tls, String... accts) throws IOException {
		this.root = root.getCanonicalFile();
		this.mobilePortal = mobilePortal;
		this.tmpDir = new File(this.root, ".standin-tmp");
		Files.createDirectories(tmpDir.toPath());
		for (String a : accts) addAccount(a);
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		http = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
		if (tls != null) ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(tls));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	// ---- in-process API for tests ----

	public static StandInServer start(int port, File root, String... accounts) throws IOException {
		return new StandInServer(port, root, false, null, accounts);
	}

	/** The same server over HTTPS, with the key of the given TLS context (for certificate pins). */
	public static StandInServer start(int port, File root, SSLContext tls, String... accounts) throws IOException {
		return new StandInServer(port, root, false, tls, accounts);
	}

	public static StandInServer start(int port, File root, boolean mobilePortal, String... accounts) throws IOException {
		return new StandInServer(port, root, mobilePortal, null, accounts);
	}

	public String url() { return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port(); }

	public int port() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last second-step code printed for this account, or null. */
	public synchronized String lastCode(String user) { return lastCodes.get(user.toLowerCase(Locale.ROOT)); }

	/** Queues a device command (e.g. "WIPEDEVICE") for one host id; returns its CmdId. */
	public synchronized String queueCommand(String hostId, String cmd) {
		String id = "" + (++cmdSeq);
		commands.computeIfAbsent(hostId, k -> new ArrayDeque<>()).add(new String[] {id, cmd});
		return id;
	}

	/** Answers the device sent through noderesponse, each "CmdId\tCmdResult\tSuccess". */
	public synchronized List<String> nodeResponses(String hostId) {
		return new ArrayList<>(responses.getOrDefault(hostId, List.of()));
	}

	/** Adds a "wipe" change for the host id to the account's change log (read by pollsysstatus). */
	public synchronized void addWipeChange(String user, String hostId) {
		Account a = accounts.get(user.toLowerCase(Locale.ROOT));
		log(a, a, hostId, "wipe", "");
	}

	/** The highest ChangeId handed out so far (before any change, the starting value). */
	public synchronized long lastChangeId() { return changeSeq; }

	/** Ends every session, as a token expiry on the real server would. */
	public synchronized void expireSessions() { sessions.clear(); }

	/** Adds an account "name:password[:2fa][:First[:Last]]"; its folder is ROOT/name. */
	public synchronized void addAccount(String spec) throws IOException {
		String[] p = spec.split(":", -1);
		Account a = new Account();
		a.name = p[0];
		a.key = a.name.toLowerCase(Locale.ROOT);
		a.password = p.length > 1 ? p[1] : "";
		int i = 2;
		if (p.length > 2 && (p[2].equalsIgnoreCase("2fa") || p[2].isEmpty())) {
			a.twoFactor = p[2].equalsIgnoreCase("2fa");
			i = 3;
		}
		a.first = p.length > i ? p[i] : a.name;
		a.last = p.length > i + 1 ? p[i + 1] : "";
		if (a.name.isEmpty() || a.name.contains("/") || a.name.startsWith("."))
			throw new IllegalArgumentException("bad account name: " + a.name);
		a.dir = new File(root, a.name).getCanonicalFile();
		Files.createDirectories(a.dir.toPath());
		accounts.put(a.key, a);
	}

	public static void main(String[] args) throws IOException {
		int port = 18080, i = 0;
		boolean mobile = false;
		for (; i < args.length && args[i].startsWith("--"); i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--mobile-portal")) mobile = true;
			else throw new IllegalArgumentException("unknown option " + args[i]);
		}
		if (args.length - i < 2) {
			System.err.println("usage: java stubs.StandInServer [--port N] [--mobile-portal] ROOT name:password[:2fa][:First[:Last]]...");
			System.exit(2);
		}
		StandInServer s = start(port, new File(args[i]), mobile, Arrays.copyOfRange(args, i + 1, args.length));
		System.out.println("stand-in server on " + s.url() + ", root " + s.root + ", accounts " + s.accounts.keySet()
				+ (mobile ? ", mobile portal on" : ""));
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String p = ex.getRequestURI().getPath(), lp = p.toLowerCase(Locale.ROOT);
			if (lp.startsWith("/namespace/n.svc/")) namespace(ex, lp.substring(17));
			else if (lp.equals("/storage/u.svc/download.dn")) download(ex);
			else if (lp.equals("/storage/proxiedupload.up")) upload(ex);
			else if (lp.equals("/storage/thumb.dn") || lp.equals("/storage/view.dn")) preview(ex);
			else if (lp.equals("/portal/mobile.js") && mobilePortal)
				send(ex, 200, "application/javascript", "/* mobile portal */\n".getBytes(StandardCharsets.UTF_8));
			else if (lp.equals("/portal/rawwebapppage.aspx")) webPage(ex);
			else if (lp.startsWith("/portal/pub/")) publicLink(ex, p.substring(12));
			else if (lp.endsWith("/closewin.htm"))
				send(ex, 200, "text/html; charset=utf-8", page("Done", "<p>You can close this window.</p>", ""));
			else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}

	private static void sendJson(HttpExchange ex, int code, Map<String, Object> r) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json(r).getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		long n = f.length();
		ex.sendResponseHeaders(200, n == 0 ? -1 : n);
		if (n > 0)
			try (OutputStream o = ex.getResponseBody()) {
				Files.copy(f.toPath(), o);
			}
	}

	private static String header(HttpExchange ex, String name) { return ex.getRequestHeaders().getFirst(name); }

	/** A header sent as raw text: its bytes are read as UTF-8 when they form valid UTF-8. */
	private static String rawHeader(HttpExchange ex, String name) {
		String v = header(ex, name);
		if (v == null) return null;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(v.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return v;
		}
	}

	private static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail("INVALID_PATH");
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i), decode(kv.substring(i + 1)));
			}
		return m;
	}

	/** Child elements of the XML body's root, by local name. */
	private static Map<String, String> xmlArgs(byte[] body) {
		Map<String, String> m = new HashMap<>();
		if (body.length == 0) return m;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());
			Element r = b.parse(new ByteArrayInputStream(body)).getDocumentElement();
			for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					m.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent());
		} catch (Exception e) {
			throw new Fail("BAD_REQUEST");
		}
		return m;
	}

	static String json(Object o) {
		if (o == null) return "\"\"";
		if (o instanceof Map<?, ?> m) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : m.entrySet())
				b.append(b.length() > 1 ? "," : "").append(quote(e.getKey().toString())).append(':').append(json(e.getValue()));
			return b.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			StringBuilder b = new StringBuilder("[");
			for (Object x : c) b.append(b.length() > 1 ? "," : "").append(json(x));
			return b.append(']').toString();
		}
		if (o instanceof Boolean || o instanceof Number) return o.toString();
		return quote(o.toString());
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** An ordered map from key, value pairs. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A successful Result, plus the given key, value pairs. */
	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("Success", true, "Reason", "", "Context", "", "Context1", "");
		m.putAll(map(kv));
		return m;
	}

	private static Map<String, Object> fail(String reason) { return ok("Success", false, "Reason", reason); }

	/** Wraps the reply when the client reads "<Call>Result"; a failure is copied to the top level too. */
	private static Map<String, Object> wrap(String call, Map<String, Object> body) {
		String w = WRAP.get(call);
		if (w == null) return body;
		return (Boolean) body.get("Success") ? map(w, body) : map(w, body, "Success", false, "Reason", body.get("Reason"));
	}

	private static int status(String reason) {
		return switch (reason) {
			case "SESSION_TOKEN_EXPIRED" -> 401;
			case "ACCESS_DENIED" -> 403;
			case "PATH_NOT_FOUND" -> 404;
			default -> 400;
		};
	}

	private static String fmt(long millis) { return TIME.format(Instant.ofEpochMilli(millis)); }

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] page(String title, String body, String script) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><script>" + script + "</script></head><body><h3>" + esc(title) + "</h3>"
				+ body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- paths ----

	private static List<String> segs(String path) {
		List<String> l = new ArrayList<>();
		if (path != null)
			for (String s : path.split("/")) {
				if (s.isEmpty() || s.equals(".")) continue;
				if (s.equals("..") || s.indexOf('\0') >= 0) throw new Fail("INVALID_PATH");
				l.add(s);
			}
		return l;
	}

	private static String pseudo(String seg) {
		for (String g : new String[] {SEARCH, RECENT, SHARED})
			if (g.equalsIgnoreCase(seg)) return g;
		return null;
	}

	private static String lastSeg(String rel) { return rel.substring(rel.lastIndexOf('/') + 1); }

	private static String join(String rel, String name) { return rel.isEmpty() ? name : rel + "/" + name; }

	/**
	 * Resolves a client path for an account. Names match without case. Pseudo-folder roots come
	 * back with pseudo set; "<shared>/<key>/..." leads into the sharing account's folder and
	 * "<search or recent>/<name>/..." to the first item of that name in the account's tree.
	 */
	private Loc resolve(Account me, String path) {
		List<String> s = segs(path);
		Loc l = new Loc();
		l.owner = me;
		l.file = me.dir;
		int i = 0;
		if (!s.isEmpty() && pseudo(s.get(0)) != null) {
			String g = pseudo(s.get(0));
			if (s.size() == 1) {
				l.pseudo = g;
				return l;
			}
			if (g.equals(SHARED)) {
				Ref r = sharedWithMe(me).get(s.get(1).toLowerCase(Locale.ROOT));
				if (r == null) throw new Fail("PATH_NOT_FOUND");
				l.owner = r.share().owner;
				l.rel = r.share().path;
				l.write = r.acl().write;
			} else {
				l.rel = null;
				List<String> all = new ArrayList<>();
				walk(me.dir, "", all);
				for (String r : all)
					if (lastSeg(r).equalsIgnoreCase(s.get(1))) {
						l.rel = r;
						break;
					}
				if (l.rel == null) throw new Fail("PATH_NOT_FOUND");
			}
			l.file = new File(l.owner.dir, l.rel);
			i = 2;
		}
		for (; i < s.size(); i++) {
			String n = s.get(i);
			File f = new File(l.file, n);
			String[] names = f.exists() ? null : l.file.list();
			if (names != null)
				for (String c : names)
					if (c.equalsIgnoreCase(n)) {
						f = new File(l.file, c);
						n = c;
						break;
					}
			l.file = f;
			l.rel = join(l.rel, n);
		}
		try {
			String base = l.owner.dir.getCanonicalPath(), c = l.file.getCanonicalPath();
			if (!c.equals(base) && !c.startsWith(base + File.separator)) throw new Fail("INVALID_PATH");
		} catch (IOException e) {
			throw new Fail("INVALID_PATH");
		}
		return l;
	}

	/** Resolves a path that must be a real (not pseudo-root) location the caller may change. */
	private Loc writable(Account me, String path) {
		Loc l = resolve(me, path);
		if (l.pseudo != null || !l.write) throw new Fail("ACCESS_DENIED");
		return l;
	}

	private Loc readable(Account me, String path) {
		Loc l = resolve(me, path);
		if (l.pseudo != null) throw new Fail("INVALID_PATH");
		return l;
	}

	/** True when the folder of f holds another item whose name equals f's without case. */
	private static boolean clash(File f) {
		String[] names = f.getParentFile().list();
		if (names != null)
			for (String c : names)
				if (c.equalsIgnoreCase(f.getName())) return true;
		return false;
	}

	private static void walk(File dir, String rel, List<String> out) {
		File[] kids = dir.listFiles();
		if (kids == null) return;
		Arrays.sort(kids);
		for (File f : kids) {
			String r = join(rel, f.getName());
			out.add(r);
			if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) walk(f, r, out);
		}
	}

	private static void deleteTree(File f) {
		File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (kids != null)
			for (File k : kids) deleteTree(k);
		f.delete();
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			Files.createDirectories(dst.toPath());
			String[] kids = src.list();
			if (kids != null)
				for (String k : kids) copyTree(new File(src, k), new File(dst, k));
		} else
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
	}

	private Map<String, Object> entry(File f, String key, int attr, String alias, boolean write) {
		boolean d = f.isDirectory();
		long t = f.lastModified(), size = d ? 0 : f.length();
		return map("Key", key, "IsFolder", d, "LastModified", fmt(t), "ETag", Long.toHexString(t) + "-" + size, "Size", size,
				"IconClass", "", "Context", "", "Version", t / 1000 - EPOCH, "LastOp", "u", "OrigKey", key, "Attribute", attr,
				"EDTTag", "", "AccessControl", write ? 3 : 1, "SPID", "", "SPVendorData", "", "AliasLocation", alias);
	}

	// ---- change log ----

	private void log(Account owner, Account actor, String rel, String action, String trace) {
		Change c = new Change();
		c.id = ++changeSeq;
		c.time = System.currentTimeMillis();
		c.rel = rel;
		c.action = action;
		c.actor = actor;
		c.trace = trace == null ? "" : trace;
		owner.changes.add(c);
	}

	private void log(Loc l, Account actor, String action, HttpExchange ex) {
		String host = header(ex, "x-glad-hostname");
		log(l.owner, actor, l.rel, action, host != null ? host : header(ex, "x-glad-hostid"));
	}

	private static Map<String, Object> change(Change c) {
		Account a = c.actor;
		String f = a.first.isEmpty() ? a.name : a.first;
		String abbrev = a.last.isEmpty() ? f.substring(0, Math.min(2, f.length())) : f.substring(0, 1) + a.last.charAt(0);
		return map("ResolvedFileName", c.rel, "ResolvedUserId", a.name, "UserEmail", a.name, "Action", c.action, "Trace", c.trace,
				"TraceTime", fmt(c.time), "AbbrevName", abbrev.toUpperCase(Locale.ROOT),
				"AbbrevColor", String.format("#%06X", a.name.hashCode() & 0xFFFFFF), "ChangeId", c.id);
	}

	/** Shares and attached folders follow a rename or move of their path. */
	private void retarget(Account owner, String from, String to) {
		for (Share s : shares)
			if (s.owner == owner) {
				if (s.path.equalsIgnoreCase(from)) s.path = to;
				else if (s.path.toLowerCase(Locale.ROOT).startsWith(from.toLowerCase(Locale.ROOT) + "/"))
					s.path = to + s.path.substring(from.length());
			}
		if (!from.contains("/") && owner.attached.remove(from.toLowerCase(Locale.ROOT)) && !to.contains("/"))
			owner.attached.add(to.toLowerCase(Locale.ROOT));
	}

	// ---- namespace calls ----

	private void namespace(HttpExchange ex, String rest) throws IOException {
		String call = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, Object> r;
		synchronized (this) {
			try {
				Map<String, String> a = xmlArgs(body);
				String token = header(ex, "x-glad-token");
				Account me = token == null ? null : sessions.get(token);
				if (call.equals("jsonlogin")) r = login(a.get("username"), a.get("password"));
				else if (call.equals("jsonsecondstepauth")) r = secondStep(a.get("Context"), a.get("AuthCode"));
				else if (call.equals("jsonlogout")) {
					if (token != null) sessions.remove(token);
					r = ok();
				} else if (me == null)
					r = wrap(call, fail("SESSION_TOKEN_EXPIRED"));
				else r = wrap(call, call(ex, call, me, a));
			} catch (Fail f) {
				r = wrap(call, fail(f.getMessage()));
			}
		}
		sendJson(ex, 200, r);
	}

	private Map<String, Object> call(HttpExchange ex, String call, Account me, Map<String, String> a) throws IOException {
		String alt = decode(header(ex, "x-glad-altpath")), method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		switch (call) {
			case "jsondir":
				return method.equals("PUT") ? mkdir(ex, me, alt) : dir(ex, me, alt);
			case "createdir":
				return mkdir(ex, me, alt != null ? alt : a.get("Path"));
			case "jsonfile":
				if (!method.equals("DELETE")) throw new Fail("BAD_REQUEST");
				return delete(ex, me, alt);
			case "jsonmove":
				return move(ex, me, alt, rawHeader(ex, "x-glad-newname"), yes(header(ex, "x-glad-copyonly")));
			case "jsonrename": {
				String n = decode(header(ex, "x-glad-newname"));
				return rename(ex, me, alt, n != null ? n : query(ex.getRequestURI().getRawQuery()).get("name"));
			}
			case "jsonfileinfo": {
				Loc l = readable(me, alt);
				if (!l.file.exists()) throw new Fail("PATH_NOT_FOUND");
				Map<String, Object> r = ok();
				r.putAll(entry(l.file, lastSeg(l.rel), attribute(me, l), "", l.write));
				return r;
			}
			case "jsonsession": {
				Loc l = readable(me, alt);
				if (!l.file.isFile()) throw new Fail("PATH_NOT_FOUND");
				return ok("Context", url() + "/storage/u.svc/download.dn?f=" + URLEncoder.encode(l.rel, StandardCharsets.UTF_8));
			}
			case "pollsysstatus":
				return poll(ex, me);
			case "jsongetfolderchanges":
				return folderChanges(me, a.get("Path"));
			case "noderequest": {
				ArrayDeque<String[]> q = commands.get(a.getOrDefault("InstanceId", ""));
				String[] c = q == null ? null : q.poll();
				return ok("Cmd", c == null ? "" : c[1], "CmdId", c == null ? "" : c[0]);
			}
			case "noderesponse":
				responses.computeIfAbsent(a.getOrDefault("InstanceId", ""), k -> new ArrayList<>())
						.add(a.get("CmdId") + "\t" + a.get("CmdResult") + "\t" + a.get("Success"));
				return ok();
			case "jsonaddstorage":
				return addStorage(me, a.get("Name"));
			case "jsonremovestorage":
				if (a.get("Name") != null && me.attached.remove(a.get("Name").toLowerCase(Locale.ROOT))) me.configVer++;
				return ok();
			case "getwebappticket": {
				String t = UUID.randomUUID().toString().replace("-", "");
				tickets.put(t, new String[] {me.key, a.getOrDefault("Uri", "")});
				return ok("Context", t);
			}
			case "jsonlockfileex":
				return lock(me, a.get("Path"), a.getOrDefault("HostId", ""), a.getOrDefault("HostName", ""));
			case "jsonunlockfileex":
				return unlock(me, a.get("Path"), a.getOrDefault("HostId", ""));
			case "jsonwhohaslock": {
				Lock k = liveLock(lockKey(readable(me, a.get("Path"))));
				return ok("Reason", k == null ? "" : k.user + "\t" + k.hostName);
			}
			case "jsonpeeraddshare":
				return addShare(me, a);
			case "jsonpeeraddshareacl":
				return addShareAcl(me, a);
			case "peerenumshareacl": {
				Loc l = readable(me, a.get("PathLocation"));
				return aclReply(me, l, shareFor(l, false));
			}
			case "peerenabledisablepubliclink": {
				Loc l = readable(me, a.get("PathLocation"));
				if (!l.file.exists() || l.rel.isEmpty()) throw new Fail("PATH_NOT_FOUND");
				if (l.owner != me) throw new Fail("ACCESS_DENIED");
				Share s = shareFor(l, true);
				s.pub = yes(a.get("EnableDisable"));
				return aclReply(me, l, s);
			}
			case "jsonremoveshareacl":
				return removeShareAcl(me, a.get("ShareUid"), a.get("UserEmail"));
			case "jsoncheckemails":
				return checkEmails(me, a.get("Path"), a.get("EmailAccts"));
			case "jsonshare": {
				return share(me, a.get("Path"), a.get("EmailAccts"), yes(a.get("allowUpdate")) && !yes(a.get("viewOnly")),
						(int) number(a.get("days")), a.get("Notes"), yes(a.get("CreateUser")), yes(a.get("pwdProtected")) ? a.get("Pwd") : "");
			}
			default:
				throw new Fail("UNKNOWN_CALL");
		}
	}

	private Map<String, Object> loginReply(Account a, String token) {
		return ok("NSEndPoint", url() + "/namespace/n.svc/", "Cookie", token == null ? "" : token, "BrandingProductName", "",
				"User", map("FirstName", a.first, "LastName", a.last));
	}

	private Map<String, Object> login(String user, String password) {
		Account a = user == null ? null : accounts.get(user.toLowerCase(Locale.ROOT));
		if (a == null || !a.password.equals(password)) return fail("Invalid user name or password");
		Map<String, Object> r;
		if (a.twoFactor) {
			String ctx = UUID.randomUUID().toString(), code = String.format("%06d", random.nextInt(1000000));
			pending.put(ctx, new String[] {a.key, code});
			lastCodes.put(a.key, code);
			System.out.println("[stand-in] second-step code for " + a.name + ": " + code);
			r = loginReply(a, null);
			r.putAll(map("Success", false, "Reason", "Enter the code that was sent to you", "Context", "AUTH_CODE_NEEDED", "Context1", ctx));
		} else {
			String token = UUID.randomUUID().toString();
			sessions.put(token, a);
			r = loginReply(a, token);
		}
		return Map.of("JsonLoginResult", r);
	}

	private Map<String, Object> secondStep(String ctx, String code) {
		String[] p = ctx == null ? null : pending.get(ctx);
		if (p == null) return fail("The sign-in step has expired, sign in again");
		if (code == null || !code.trim().equalsIgnoreCase(p[1])) return fail("Wrong code");
		pending.remove(ctx);
		Account a = accounts.get(p[0]);
		String token = UUID.randomUUID().toString();
		sessions.put(token, a);
		return Map.of("SecondStepAuthResult", loginReply(a, token));
	}

	private int attribute(Account me, Loc l) {
		return l.owner == me && !l.rel.isEmpty() && !l.rel.contains("/") && l.file.isDirectory()
				&& me.attached.contains(l.rel.toLowerCase(Locale.ROOT)) ? 7 : 0;
	}

	private Map<String, Object> dir(HttpExchange ex, Account me, String path) {
		Loc l = resolve(me, path);
		List<Object> out = new ArrayList<>();
		if (SHARED.equals(l.pseudo)) {
			for (Ref r : sharedWithMe(me).values())
				out.add(entry(new File(r.share().owner.dir, r.share().path), r.key(), 5, SHARED + "/" + r.key(), r.acl().write));
		} else if (l.pseudo != null) {
			List<String> all = new ArrayList<>();
			walk(me.dir, "", all);
			if (l.pseudo.equals(SEARCH)) {
				String h = rawHeader(ex, "x-glad-filter"), q = h == null ? "" : h.trim().toLowerCase(Locale.ROOT);
				all.removeIf(r -> q.isEmpty() || !lastSeg(r).toLowerCase(Locale.ROOT).contains(q));
			} else {
				all.removeIf(r -> !new File(me.dir, r).isFile());
				all.sort(Comparator.comparingLong((String r) -> new File(me.dir, r).lastModified()).reversed());
			}
			for (String r : all.subList(0, Math.min(all.size(), l.pseudo.equals(SEARCH) ? 200 : 50)))
				out.add(entry(new File(me.dir, r), lastSeg(r), 0, r, true));
		} else {
			if (!l.file.isDirectory()) throw new Fail(l.file.exists() ? "NOT_A_FOLDER" : "PATH_NOT_FOUND");
			boolean foldersOnly = yes(query(ex.getRequestURI().getRawQuery()).get("f"));
			File[] kids = Objects.requireNonNullElse(l.file.listFiles(), new File[0]);
			Arrays.sort(kids);
			for (File k : kids) {
				if (foldersOnly && !k.isDirectory()) continue;
				Loc c = new Loc();
				c.owner = l.owner;
				c.rel = join(l.rel, k.getName());
				c.file = k;
				out.add(entry(k, k.getName(), attribute(me, c), "", l.write));
			}
		}
		return ok("Contents", out);
	}

	private Map<String, Object> mkdir(HttpExchange ex, Account me, String path) {
		Loc l = writable(me, path);
		if (l.file.isDirectory()) return ok();
		if (l.file.exists()) throw new Fail("A_FILE_HAS_THIS_NAME");
		if (!l.file.mkdirs()) throw new Fail("CREATE_FAILED");
		log(l, me, "createdir", ex);
		return ok();
	}

	private Map<String, Object> delete(HttpExchange ex, Account me, String path) {
		Loc l = writable(me, path);
		if (l.rel.isEmpty()) throw new Fail("ACCESS_DENIED");
		if (!l.file.exists()) throw new Fail("PATH_NOT_FOUND");
		boolean d = l.file.isDirectory();
		deleteTree(l.file);
		if (l.file.exists()) throw new Fail("DELETE_FAILED");
		if (!l.rel.contains("/")) l.owner.attached.remove(l.rel.toLowerCase(Locale.ROOT));
		log(l, me, d ? "deletefolder" : "deletefile", ex);
		return ok();
	}

	/** The location for a new name: the parent resolved, the last segment kept as given. */
	private Loc target(Account me, String path) {
		List<String> s = segs(path);
		if (s.isEmpty()) throw new Fail("INVALID_PATH");
		String last = s.remove(s.size() - 1);
		Loc l = writable(me, String.join("/", s));
		l.file = new File(l.file, last);
		l.rel = join(l.rel, last);
		return l;
	}

	private Map<String, Object> move(HttpExchange ex, Account me, String from, String to, boolean copy) throws IOException {
		Loc s = copy ? readable(me, from) : writable(me, from), d = target(me, to);
		if (s.rel.isEmpty() || !s.file.exists()) throw new Fail("PATH_NOT_FOUND");
		if (clash(d.file)) throw new Fail("ALREADY_EXISTS");
		String sc = s.file.getCanonicalPath(), dc = d.file.getCanonicalPath();
		if (dc.startsWith(sc + File.separator)) throw new Fail("INVALID_TARGET");
		Files.createDirectories(d.file.getParentFile().toPath());
		boolean dirMove = s.file.isDirectory();
		if (copy) copyTree(s.file, d.file);
		else {
			Files.move(s.file.toPath(), d.file.toPath());
			if (s.owner == d.owner) retarget(s.owner, s.rel, d.rel);
			else log(s, me, dirMove ? "deletefolder" : "deletefile", ex);
		}
		log(d, me, copy ? "copyfolderfiles" : dirMove ? "movefolderfiles" : "movefile", ex);
		return ok();
	}

	private Map<String, Object> rename(HttpExchange ex, Account me, String path, String name) throws IOException {
		Loc s = writable(me, path);
		if (s.rel.isEmpty() || !s.file.exists()) throw new Fail("PATH_NOT_FOUND");
		if (name == null || segs(name).size() != 1 || name.contains("/")) throw new Fail("INVALID_NAME");
		File d = new File(s.file.getParentFile(), name);
		if (!name.equalsIgnoreCase(s.file.getName()) && clash(d)) throw new Fail("ALREADY_EXISTS");
		String newRel = join(s.rel.contains("/") ? s.rel.substring(0, s.rel.lastIndexOf('/')) : "", name);
		if (!name.equals(s.file.getName())) {
			Files.move(s.file.toPath(), d.toPath());
			retarget(s.owner, s.rel, newRel);
		}
		s.rel = newRel;
		log(s, me, "rename", ex);
		return ok();
	}

	private Map<String, Object> poll(HttpExchange ex, Account me) {
		long last = number(header(ex, "x-glad_lastchange"));
		List<Object> out = new ArrayList<>();
		for (Change c : me.changes)
			if (c.id > last) out.add(change(c));
		return ok("DChangeVer", "" + me.configVer, "PollingInterval", 5000, "CallerId", me.name, "FileChanges", out);
	}

	private Map<String, Object> folderChanges(Account me, String path) {
		List<Object> out = new ArrayList<>();
		Loc l = resolve(me, path);
		if (l.pseudo == null) {
			String p = l.rel.toLowerCase(Locale.ROOT);
			List<Change> all = l.owner.changes;
			for (int i = all.size() - 1; i >= 0 && out.size() < 100; i--) {
				String c = all.get(i).rel.toLowerCase(Locale.ROOT);
				if (p.isEmpty() || c.equals(p) || c.startsWith(p + "/")) out.add(change(all.get(i)));
			}
		}
		return ok("Changes", out);
	}

	private Map<String, Object> addStorage(Account me, String name) throws IOException {
		List<String> s = segs(name);
		if (s.size() != 1 || pseudo(s.get(0)) != null) throw new Fail("INVALID_NAME");
		Loc l = resolve(me, s.get(0));
		if (l.file.exists() && !l.file.isDirectory()) throw new Fail("A_FILE_HAS_THIS_NAME");
		if (!l.file.exists()) {
			Files.createDirectories(l.file.toPath());
			log(me, me, l.rel, "createdir", "");
		}
		me.attached.add(l.rel.toLowerCase(Locale.ROOT));
		me.configVer++;
		return ok();
	}

	// ---- locks ----

	private static String lockKey(Loc l) { return l.owner.key + "/" + l.rel.toLowerCase(Locale.ROOT); }

	private Lock liveLock(String key) {
		Lock k = locks.get(key);
		if (k != null && k.expires < System.currentTimeMillis()) {
			locks.remove(key);
			k = null;
		}
		return k;
	}

	private Map<String, Object> lockedBy(Lock k) {
		return ok("Success", false, "Reason", k.user, "Context", k.hostName);
	}

	private Map<String, Object> lock(Account me, String path, String hostId, String hostName) {
		String key = lockKey(readable(me, path));
		Lock k = liveLock(key);
		if (k != null && !k.hostId.equals(hostId)) return lockedBy(k);
		if (k == null) {
			k = new Lock();
			k.user = me.name;
			k.hostId = hostId;
			k.hostName = hostName;
			locks.put(key, k);
		}
		k.expires = System.currentTimeMillis() + LOCK_MS;
		return ok();
	}

	private Map<String, Object> unlock(Account me, String path, String hostId) {
		String key = lockKey(readable(me, path));
		Lock k = liveLock(key);
		if (k != null && !k.hostId.equals(hostId)) return lockedBy(k);
		locks.remove(key);
		return ok();
	}

	// ---- shares ----

	private Share shareFor(Loc l, boolean create) {
		for (Share s : shares)
			if (s.owner == l.owner && s.path.equalsIgnoreCase(l.rel)) return s;
		if (!create) return null;
		Share s = new Share();
		s.guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
		s.owner = l.owner;
		s.path = l.rel;
		s.name = lastSeg(l.rel);
		s.isDir = l.file.isDirectory();
		shares.add(s);
		return s;
	}

	private Share shareByGuid(String guid) {
		for (Share s : shares)
			if (s.guid.equalsIgnoreCase(guid == null ? "" : guid.replace("{", "").replace("}", ""))) return s;
		throw new Fail("SHARE_NOT_FOUND");
	}

	private static boolean live(long expires) { return expires == 0 || expires > System.currentTimeMillis(); }

	/** Shares naming this account, by listing key (the item's name, or "owner - name" on a clash). */
	private Map<String, Ref> sharedWithMe(Account me) {
		Map<String, Ref> m = new LinkedHashMap<>();
		for (Share s : shares) {
			if (s.owner == me || !live(s.expires) || s.path.isEmpty() || !new File(s.owner.dir, s.path).exists()) continue;
			for (Acl a : s.acls)
				if (a.email.equalsIgnoreCase(me.name) && a.read && live(a.expires)) {
					String n = lastSeg(s.path), k = m.containsKey(n.toLowerCase(Locale.ROOT)) ? s.owner.name + " - " + n : n;
					m.put(k.toLowerCase(Locale.ROOT), new Ref(s, a, k));
					break;
				}
		}
		return m;
	}

	private Map<String, Object> aclReply(Account me, Loc l, Share s) {
		boolean pub = s != null && s.pub;
		String guid = s == null ? "" : s.guid;
		List<Object> acl = new ArrayList<>();
		if (s != null)
			for (Acl a : s.acls)
				if (live(a.expires)) acl.add(map("UserEmail", a.email, "CanRead", "" + a.read, "CanWrite", "" + a.write,
						"DisplayExpireTime", a.expires == 0 ? "Never" : fmt(a.expires), "ShareUid", guid));
		return ok("Guid", guid, "PublicUriEnabled", l.owner == me, "HasPublicUri", pub, "PublicUri", pub ? url() + "/portal/pub/" + guid : "",
				"ShareObject", map("Guid", guid, "Name", s == null ? lastSeg(l.rel) : s.name, "PathLocation", l.rel,
						"IsDir", l.file.isDirectory(), "Memo", s == null ? "" : s.memo, "Owner", l.owner.name), "ACLList", acl);
	}

	private static boolean yes(String v) { return "true".equalsIgnoreCase(v); }

	private static long number(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private Map<String, Object> addShare(Account me, Map<String, String> a) {
		Loc l = readable(me, a.get("PathLocation"));
		if (l.rel.isEmpty() || !l.file.exists()) throw new Fail("PATH_NOT_FOUND");
		if (l.owner != me) throw new Fail("ACCESS_DENIED");
		Share s = shareFor(l, true);
		if (a.get("Name") != null && !a.get("Name").isEmpty()) s.name = a.get("Name");
		s.memo = a.getOrDefault("Memo", "");
		s.password = a.getOrDefault("Password", "");
		long min = number(a.get("Minutes"));
		s.expires = yes(a.get("WillExpire")) && min > 0 ? System.currentTimeMillis() + min * 60000 : 0;
		return ok("Guid", s.guid);
	}

	private Map<String, Object> addShareAcl(Account me, Map<String, String> a) {
		Share s = shareByGuid(a.get("ShareGuid"));
		String email = a.getOrDefault("UserEmail", "").trim();
		if (s.owner != me) throw new Fail("ACCESS_DENIED");
		if (email.isEmpty()) throw new Fail("EMAIL_MISSING");
		long min = number(a.get("ExpireMinutes"));
		s.acls.removeIf(x -> x.email.equalsIgnoreCase(email));
		Acl x = new Acl();
		x.email = email;
		x.read = yes(a.get("CanRead")) || yes(a.get("CanWrite"));
		x.write = yes(a.get("CanWrite"));
		x.delete = yes(a.get("CanDelete"));
		x.expires = min > 0 ? System.currentTimeMillis() + min * 60000 : 0;
		s.acls.add(x);
		return ok();
	}

	private Map<String, Object> removeShareAcl(Account me, String guid, String email) {
		Share s = shareByGuid(guid);
		if (s.owner != me && !me.name.equalsIgnoreCase(email)) throw new Fail("ACCESS_DENIED");
		if (!s.acls.removeIf(x -> x.email.equalsIgnoreCase(email == null ? "" : email.trim()))) throw new Fail("NOT_FOUND");
		return ok();
	}

	private static List<String> emails(String s) {
		List<String> l = new ArrayList<>();
		if (s != null)
			for (String e : s.split("[,;\\s]+"))
				if (!e.isEmpty()) l.add(e);
		return l;
	}

	/** The app keeps "_***<size>" on some share paths; it is not part of the path. */
	private static String stripSize(String p) {
		int i = p == null ? -1 : p.lastIndexOf("_***");
		return i < 0 ? p : p.substring(0, i);
	}

	private Map<String, Object> checkEmails(Account me, String path, String emails) {
		Loc l = readable(me, stripSize(path));
		if (l.rel.isEmpty() || !l.file.exists()) throw new Fail("PATH_NOT_FOUND");
		List<String> missing = new ArrayList<>();
		for (String e : emails(emails))
			if (!accounts.containsKey(e.toLowerCase(Locale.ROOT))) missing.add(e);
		return ok("Context", String.join(",", missing), "Context1", l.write ? "True" : "False");
	}

	/** Shares a path with each address; write access only when the caller has it. */
	private Map<String, Object> share(Account me, String path, String emails, boolean write, int days, String notes,
			boolean createUser, String pwd) throws IOException {
		Loc l = readable(me, stripSize(path));
		if (l.rel.isEmpty() || !l.file.exists()) throw new Fail("PATH_NOT_FOUND");
		List<String> list = emails(emails);
		if (list.isEmpty()) throw new Fail("EMAIL_MISSING");
		Share s = shareFor(l, true);
		if (notes != null && !notes.equals("null")) s.memo = notes;
		if (pwd != null && !pwd.isEmpty() && !pwd.equals("null")) s.password = pwd;
		for (String e : list) {
			if (createUser && !accounts.containsKey(e.toLowerCase(Locale.ROOT)) && !e.contains("/") && !e.startsWith(".")) {
				String pw = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
				addAccount(e + ":" + pw);
				System.out.println("[stand-in] guest account " + e + " created, password: " + pw);
			}
			s.acls.removeIf(x -> x.email.equalsIgnoreCase(e));
			Acl x = new Acl();
			x.email = e;
			x.read = true;
			x.write = x.delete = write && l.write;
			x.expires = days > 0 ? System.currentTimeMillis() + days * 86400000L : 0;
			s.acls.add(x);
		}
		return ok("Context", s.guid);
	}

	// ---- storage ----

	private Account session(HttpExchange ex) {
		String t = header(ex, "x-glad-token");
		synchronized (this) {
			return t == null ? null : sessions.get(t);
		}
	}

	/** The download path: ":" and "|" map back to "+" and "#", a sync marker "@m|..." is dropped. */
	private static String storagePath(HttpExchange ex) {
		String f = query(ex.getRequestURI().getRawQuery()).getOrDefault("f", "");
		int m = f.lastIndexOf("@m|");
		if (m >= 0) f = f.substring(0, m);
		return f.replace(':', '+').replace('|', '#');
	}

	/** The file named by "f=" for the session's account, or null after answering the error. */
	private File storageFile(HttpExchange ex) throws IOException {
		try {
			Account me = session(ex);
			if (me == null) throw new Fail("SESSION_TOKEN_EXPIRED");
			File f;
			synchronized (this) {
				f = readable(me, storagePath(ex)).file;
			}
			if (!f.isFile()) throw new Fail("PATH_NOT_FOUND");
			return f;
		} catch (Fail e) {
			sendJson(ex, status(e.getMessage()), fail(e.getMessage()));
			return null;
		}
	}

	private void download(HttpExchange ex) throws IOException {
		File f = storageFile(ex);
		if (f != null) sendFile(ex, f, "application/octet-stream");
	}

	private void upload(HttpExchange ex) throws IOException {
		Account me = session(ex);
		File tmp = File.createTempFile("upload", ".tmp", tmpDir);
		try {
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			if (me == null) throw new Fail("SESSION_TOKEN_EXPIRED");
			if (!ex.getRequestMethod().equalsIgnoreCase("PUT") && !ex.getRequestMethod().equalsIgnoreCase("POST"))
				throw new Fail("BAD_REQUEST");
			synchronized (this) {
				Loc l = writable(me, decode(header(ex, "x-glad-altpath")));
				if (l.rel.isEmpty() || l.file.isDirectory()) throw new Fail("IS_A_FOLDER");
				File parent = l.file.getParentFile();
				if (!parent.isDirectory()) {
					Files.createDirectories(parent.toPath());
					log(l.owner, me, l.rel.substring(0, l.rel.lastIndexOf('/')), "createdir", header(ex, "x-glad-hostid"));
				}
				Files.move(tmp.toPath(), l.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String lm = header(ex, "x-glad-lastmodified");
				if (lm != null && number(lm) != 0) l.file.setLastModified((number(lm) + EPOCH) * 1000);
				log(l.owner, me, l.rel, "updatefile", header(ex, "x-glad-hostid"));
			}
			sendJson(ex, 200, ok());
		} catch (Fail e) {
			sendJson(ex, status(e.getMessage()), fail(e.getMessage()));
		} finally {
			tmp.delete();
		}
	}

	/**
	 * Pictures answer with their own bytes as their one page, any other file with a plain generated
	 * page (whichever p asks for) and its page count.
	 */
	private void preview(HttpExchange ex) throws IOException {
		File f = storageFile(ex);
		if (f == null) return;
		ex.getResponseHeaders().set("x-glad-pagecount", "1");
		String n = f.getName(), ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (n.contains(".") && PICTURES.contains(ext)) {
			String type = URLConnection.guessContentTypeFromName(n);
			sendFile(ex, f, type == null ? "image/" + ext : type);
			return;
		}
		ex.getResponseHeaders().set("x-glad-pagecount", "" + pageCount(f, n.contains(".") && ext.equals("pdf")));
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int w = (int) Math.max(16, Math.min(2048, number(q.getOrDefault("w", "360"))));
		long hq = number(q.getOrDefault("h", "0"));
		int h = (int) Math.max(16, Math.min(2048, hq > 0 ? hq : w * 11L / 8));
		send(ex, 200, "image/png", pagePng(w, h));
	}

	/** A PDF's page objects, or one page per 50 lines of any other file's text; at least one. */
	static int pageCount(File f, boolean pdf) throws IOException {
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		long pages = pdf ? java.util.regex.Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text).results().count()
				: (text.lines().count() + 49) / 50;
		return (int) Math.max(1, pages);
	}

	/** A white page with a grey border, as a greyscale PNG. */
	static byte[] pagePng(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.getRaster().setSample(x, y, 0, x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? 0xA0 : 0xFF);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	// ---- portal pages ----

	/** The raw value of a parameter in an unencoded portal Uri, up to the next "&name=". */
	private static String uriParam(String uri, String name, String next) {
		int i = Math.max(uri.indexOf("?" + name + "="), uri.indexOf("&" + name + "="));
		if (i++ < 0) return "";
		int e = next == null ? -1 : uri.indexOf("&" + next + "=", i);
		return uri.substring(i + name.length() + 1, e < 0 ? uri.length() : e);
	}

	private void webPage(HttpExchange ex) throws IOException {
		String t = query(ex.getRequestURI().getRawQuery()).getOrDefault("t", "");
		String[] tk;
		Account me;
		synchronized (this) {
			tk = tickets.get(t);
			me = tk == null ? null : accounts.get(tk[0]);
		}
		if (me == null) {
			send(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>This page has expired.</p>", ""));
			return;
		}
		String uri = tk[1], close = "function mobileActionAndroidClicked(){location.href='/closewin.htm';}";
		if (!uri.toLowerCase(Locale.ROOT).contains("addsharepage.aspx")) {
			String f = uriParam(uri, "f", "a"), info;
			synchronized (this) {
				try {
					Loc l = readable(me, f);
					info = l.file.exists() ? "<p>" + esc(l.rel) + (l.file.isFile() ? ", " + l.file.length() + " bytes" : ", folder")
							+ ", changed " + fmt(l.file.lastModified()) + " UTC</p>" : "<p>" + esc(f) + " was not found.</p>";
				} catch (Fail e) {
					info = "<p>" + esc(e.getMessage()) + "</p>";
				}
			}
			send(ex, 200, "text/html; charset=utf-8", page("Web application", "<p>" + esc(uri) + "</p>" + info, close));
			return;
		}
		String location = uriParam(uri, "location", "folder"), error = "";
		if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
			Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				try {
					share(me, location, form.get("emails"), form.containsKey("write"), (int) number(form.getOrDefault("days", "0")),
							form.getOrDefault("notes", ""), false, "");
				} catch (Fail e) {
					error = e.getMessage();
				}
			}
			if (error.isEmpty()) {
				ex.getResponseHeaders().set("Location", "/closewin.htm");
				ex.sendResponseHeaders(302, -1);
				return;
			}
		}
		String form = (error.isEmpty() ? "" : "<p style=\"color:red\">" + esc(error) + "</p>")
				+ "<form method=\"post\" action=\"RawWebAppPage.aspx?t=" + t + "\"><p>" + esc(location) + "</p>"
				+ "<p>Email addresses<br><input name=\"emails\" size=\"30\"></p>"
				+ "<p>Days (0 = no expiry)<br><input name=\"days\" value=\"0\" size=\"5\"></p>"
				+ "<p>Note<br><input name=\"notes\" size=\"30\"></p>"
				+ "<p><label><input type=\"checkbox\" name=\"write\"> Allow changes</label></p></form>";
		send(ex, 200, "text/html; charset=utf-8", page("Share", form,
				"function mobileActionAndroidClicked(){document.forms[0].submit();}"));
	}

	/** A public link: a shared file's bytes, or a plain listing of a shared folder. */
	private void publicLink(HttpExchange ex, String rest) throws IOException {
		List<String> s;
		File f;
		try {
			s = segs(rest);
			synchronized (this) {
				Share sh = s.isEmpty() ? null : shareByGuid(s.get(0));
				if (sh == null || !sh.pub || !live(sh.expires)) throw new Fail("NOT_FOUND");
				if (!sh.password.isEmpty() && !sh.password.equals(query(ex.getRequestURI().getRawQuery()).get("pwd")))
					throw new Fail("ACCESS_DENIED");
				f = new File(sh.owner.dir, sh.path);
				for (String n : s.subList(1, s.size())) f = new File(f, n);
				String base = new File(sh.owner.dir, sh.path).getCanonicalPath(), c = f.getCanonicalPath();
				if (!c.equals(base) && !c.startsWith(base + File.separator)) throw new Fail("NOT_FOUND");
			}
		} catch (Fail e) {
			send(ex, e.getMessage().equals("ACCESS_DENIED") ? 403 : 404, "text/plain",
					(e.getMessage().equals("ACCESS_DENIED") ? "password needed: add ?pwd=..." : "not found").getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (f.isFile()) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName().replace("\"", "") + "\"");
			sendFile(ex, f, "application/octet-stream");
		} else if (f.isDirectory()) {
			StringBuilder b = new StringBuilder("<ul>");
			String[] kids = Objects.requireNonNullElse(f.list(), new String[0]);
			Arrays.sort(kids);
			StringBuilder base = new StringBuilder("/portal/pub");
			for (String n : s) base.append('/').append(URLEncoder.encode(n, StandardCharsets.UTF_8).replace("+", "%20"));
			base.append('/');
			for (String k : kids)
				b.append("<li><a href=\"").append(base).append(URLEncoder.encode(k, StandardCharsets.UTF_8).replace("+", "%20"))
						.append("\">").append(esc(k)).append("</a></li>");
			send(ex, 200, "text/html; charset=utf-8", page(f.getName(), b.append("</ul>").toString(), ""));
		} else
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
