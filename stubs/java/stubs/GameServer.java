package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's server (the real one can't be had). It listens on 127.0.0.1 (or a loopback host given) only and
 * speaks the wire format of the README's "Game wire format":
 * - socket side (高速1/高速2): the client writes UTF-8 command lines, the server writes frames;
 * - HTTP side: GET /ua (the CLIENTUA server list), POST /game?s=KEY (网络A/网络B polling: body =
 *   command lines, answer = frames), POST /photo (photo upload), the {@link #pages} (WAP top-up). A request carrying X-Online-Host
 *   came through the WAP gateway setting; it is served the same way.
 * A frame is type(1) length(int32 BE) payload: 'T' text command, 'R' queue record, 'M' map file,
 * 'S' sprite file; M and S payloads are nameLength(1) name data.
 * Answers are driven by the client's commands: login, character list/create/delete/select, map and
 * sprite requests from {@link #maps}/{@link #sprites}, the frames of {@link #world} after
 * &lt;log_suc&gt;, and any first word registered with {@link #on}.
 * Start: java -cp target/classes stubs.GameServer [socketPort [httpPort]] (defaults 15000 18080).
 */
public class GameServer {
    /** A reply given with {@link #on} that is worked out from the whole command (without '~') when it comes. */
    public interface Answer {
        Object[] answer(String command);
    }

    /** A map or sprite file frame. */
    public static final class NamedFile {
        final char type;
        final String name;
        final byte[] data;

        NamedFile(char type, String name, byte[] data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    /** One client: a socket connection, or an HTTP polling key. */
    final class Session {
        Socket socket;
        final List<Object> outbox = new ArrayList<Object>();
        String user;

        void send(Object frame) throws IOException {
            if (socket != null) {
                byte[] b = encode(Collections.singletonList(frame));
                synchronized (this) {
                    socket.getOutputStream().write(b);
                    socket.getOutputStream().flush();
                }
            } else {
                synchronized (this) {
                    outbox.add(frame);
                }
            }
        }
    }

    public final int socketPort;
    public final int httpPort;
    /** Every command line received, in order, and how it came: "socket", "http" or "gateway". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> via = Collections.synchronizedList(new ArrayList<String>());
    /** Photo uploads received. */
    public final List<byte[]> photos = Collections.synchronizedList(new ArrayList<byte[]>());
    /** HTTP requests other than the polls of /game, as "how METHOD URI" ("gateway GET /ua?ver=1.0.0"). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Answers of further HTTP paths, by path ("/cz"): command lines, as RequestTask reads them. */
    public final Map<String, String> pages = Collections.synchronizedMap(new HashMap<String, String>());
    /** Line status digits per area (see CharacterSelectScreen.statusLabels); "0" closes an area. */
    public volatile String[] lineStatus = {"3412", "0"};
    /** When set, the CLIENTUA answer in place of the list built from lineStatus ("%s" stands for this server's address). */
    public volatile String serverListAnswer;
    /** Map files by name ("t1sj"), answered to "#map 60 NAME". */
    public final Map<String, byte[]> maps = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Sprite files by base name ("54"), answered to "#ch 60 NAME". */
    public final Map<String, byte[]> sprites = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Frames (String text commands, byte[] queue records) sent after &lt;log_suc&gt;. */
    public final List<Object> world = Collections.synchronizedList(new ArrayList<Object>());
    /** Users whose login is refused with &lt;logon. */
    public final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

    private final Map<String, List<Object>> replies = new HashMap<String, List<Object>>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** Each user's characters ("CODE:name"), as login, create and del keep them. */
    public final Map<String, List<String>> characters = new HashMap<String, List<String>>();
    private final Map<String, Session> httpSessions = new HashMap<String, Session>();
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    private final ServerSocket serverSocket;
    private final HttpServer http;
    private final Thread acceptor;
    private int accounts;

    public GameServer(int socketPort, int httpPort) throws IOException {
        this("127.0.0.1", socketPort, httpPort);
    }

    /** A server on another loopback address (127.0.0.2) may share the ports of the one on 127.0.0.1: a second host for &lt;autoConn&gt;. */
    public GameServer(String host, int socketPort, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName(host);
        serverSocket = new ServerSocket(socketPort, 50, local);
        this.socketPort = serverSocket.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        this.httpPort = http.getAddress().getPort();
        http.createContext("/", this::serveHttp);
        http.start();
        on("?", "<cnt>");
        // what the world serves after <log_suc>, one part of the game each
        MapContent.install(this);
        BattleContent.install(this);
        MenuContent.install(this);
        ChatContent.install(this);
        SideContent.install(this);
        acceptor = new Thread(this::acceptLoop, "GameServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static GameServer start(int socketPort, int httpPort) throws IOException {
        return new GameServer(socketPort, httpPort);
    }

    public static void main(String[] args) throws IOException {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 15000, args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("GameServer: socket 127.0.0.1:" + s.socketPort + ", http 127.0.0.1:" + s.httpPort);
    }

    /** Answers every command whose first word (without a leading '~') is word with these frames; a whole command as word wins over its first word. */
    public void on(String word, Object... frames) {
        synchronized (replies) {
            replies.put(word, Arrays.asList(frames));
        }
    }

    /** Sends a frame (String or byte[]) to every connected client at once. */
    public void push(Object frame) throws IOException {
        for (Session s : new ArrayList<Session>(sessions)) {
            s.send(frame);
        }
    }

    /** Socket clients connected now (an HTTP client has no connection to count). */
    public int socketClients() {
        int n = 0;
        for (Session s : new ArrayList<Session>(sessions)) {
            n += s.socket != null ? 1 : 0;
        }
        return n;
    }

    public static NamedFile mapFile(String name, byte[] data) {
        return new NamedFile('M', name, data);
    }

    public static NamedFile spriteFile(String name, byte[] data) {
        return new NamedFile('S', name, data);
    }

    public void close() {
        http.stop(0);
        try {
            serverSocket.close();
            acceptor.join(5000); // the port is free once the accepting thread has left
        } catch (IOException | InterruptedException e) {
        }
        for (Session s : new ArrayList<Session>(sessions)) {
            try {
                if (s.socket != null) {
                    s.socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // ---- server list (CLIENTUA) ----

    /** The lines of the CLIENTUA answer: the server list stored as "borough". */
    String serverList() {
        String line = "127.0.0.1:" + socketPort + ":" + httpPort;
        String[] status = lineStatus;
        if (serverListAnswer != null) {
            return serverListAnswer.replace("%s", line);
        }
        return "<cache>borough:<menu(c)(sr:90)(line:" + status[0] + "," + status[1] + ")(x:本区维护中，请选择其他服务器)>选择服务器"
                + "|[1gz01:" + line + "]本地一区|[1sh01:" + line + "]本地二区\n";
    }

    // ---- commands ----

    private void handle(Session s, String line) throws IOException {
        String cmd = line.startsWith("~") ? line.substring(1) : line;
        String[] w = cmd.trim().split("\\s+");
        if (cmd.startsWith("login ")) {
            // login usr RS pwd RS gender RS lineCode RS area RS cityId RS token RS version RS cidValue RS cidChecksum
            String[] f = cmd.substring(6).split("\u001e", -1);
            String user = f[0];
            if (refused.contains(user)) {
                s.send("<logon");
                return;
            }
            synchronized (this) {
                if (user.length() == 0) {
                    accounts++;
                    user = "u" + (10000 + accounts);
                    passwords.put(user, "p" + accounts);
                    s.send("<newacc>" + user + ":" + passwords.get(user));
                }
                if (!characters.containsKey(user)) {
                    characters.put(user, new ArrayList<String>());
                }
            }
            s.user = user;
            s.send(characterList(user));
        } else if (cmd.startsWith("<create>")) {
            String entry = cmd.substring(8);
            List<String> list = characters(s);
            for (String c : list) {
                if (c.substring(c.indexOf(':')).equals(entry.substring(entry.indexOf(':')))) {
                    s.send("<r>create no");
                    return;
                }
            }
            list.add(entry);
            s.send(characterList(s.user));
        } else if (line.matches("\\d+")) { // not "~5", the action key
            // the bare sprite code after "<r>create no": the server names the character
            List<String> list = characters(s);
            list.add(cmd + ":角色" + (list.size() + 1));
            s.send(characterList(s.user));
        } else if (w[0].equals("del") && w.length > 1) {
            List<String> list = characters(s);
            int n = Integer.parseInt(w[1]) - 1;
            if (n >= 0 && n < list.size()) {
                list.remove(n);
            }
            s.send(characterList(s.user));
        } else if (w[0].equals("sel")) {
            s.send("<log_suc>");
            for (Object frame : new ArrayList<Object>(world)) {
                s.send(frame);
            }
        } else if (w[0].equals("#map") && w.length > 2 && maps.containsKey(w[2])) {
            s.send(mapFile(w[2], maps.get(w[2])));
        } else if (w[0].equals("#ch") && w.length > 2 && sprites.containsKey(w[2])) {
            s.send(spriteFile(w[2], sprites.get(w[2])));
        } else {
            List<Object> r;
            synchronized (replies) {
                r = replies.containsKey(cmd) ? replies.get(cmd) : replies.get(w[0]);
            }
            if (r != null) {
                for (Object frame : r) {
                    if (frame instanceof Answer) {
                        for (Object f : ((Answer) frame).answer(cmd)) {
                            s.send(f);
                        }
                    } else {
                        s.send(frame);
                    }
                }
            }
        }
    }

    private synchronized List<String> characters(Session s) {
        List<String> list = characters.get(s.user);
        if (list == null) {
            list = new ArrayList<String>();
            characters.put(s.user, list);
        }
        return list;
    }

    private synchronized String characterList(String user) {
        StringBuilder sb = new StringBuilder("<r>charset");
        List<String> list = characters.get(user);
        for (int i = 0; i < list.size() && i < 3; i++) {
            sb.append("|[").append(i + 1).append(']').append(list.get(i));
        }
        return sb.toString();
    }

    private void receive(Session s, String line, String how) throws IOException {
        if (line.length() == 0) {
            return;
        }
        synchronized (received) {
            received.add(line);
            via.add(how);
        }
        handle(s, line);
    }

    // ---- frames ----

    static byte[] encode(List<Object> frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (Object f : frames) {
            if (f instanceof String) {
                byte[] text = ((String) f).getBytes("UTF-8");
                out.writeByte('T');
                out.writeInt(text.length);
                out.write(text);
            } else if (f instanceof byte[]) {
                out.writeByte('R');
                out.writeInt(((byte[]) f).length);
                out.write((byte[]) f);
            } else {
                NamedFile file = (NamedFile) f;
                byte[] name = file.name.getBytes("UTF-8");
                out.writeByte(file.type);
                out.writeInt(1 + name.length + file.data.length);
                out.writeByte(name.length);
                out.write(name);
                out.write(file.data);
            }
        }
        return b.toByteArray();
    }

    // ---- socket side ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket c = serverSocket.accept();
                Thread t = new Thread(() -> serveSocket(c), "GameServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveSocket(Socket c) {
        Session s = new Session();
        s.socket = c;
        sessions.add(s);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                receive(s, line, "socket");
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            sessions.remove(s);
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- HTTP side ----

    private void serveHttp(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getQuery();
            byte[] body = readAll(x.getRequestBody());
            String how = x.getRequestHeaders().getFirst("X-Online-Host") != null ? "gateway" : "http";
            if (!path.equals("/game")) {
                requests.add(how + " " + x.getRequestMethod() + " " + x.getRequestURI());
            }
            byte[] answer;
            if (path.equals("/ua")) {
                answer = serverList().getBytes("UTF-8");
            } else if (path.equals("/game") && query != null && query.startsWith("s=")) {
                Session s;
                synchronized (httpSessions) {
                    s = httpSessions.get(query);
                    if (s == null) {
                        s = new Session();
                        httpSessions.put(query, s);
                        sessions.add(s);
                    }
                }
                for (String line : new String(body, "UTF-8").split("\n")) {
                    receive(s, line, how);
                }
                synchronized (s) {
                    answer = encode(s.outbox);
                    s.outbox.clear();
                }
            } else if (path.equals("/photo")) {
                if (photos.stream().anyMatch(p -> Arrays.equals(p, body))) {
                    x.sendResponseHeaders(409, -1); // a photo it has already (same user, name and picture) is refused
                    return;
                }
                photos.add(body);
                answer = new byte[0];
            } else if (pages.containsKey(path)) {
                answer = pages.get(path).getBytes("UTF-8");
            } else {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                x.getResponseBody().write(answer);
            }
        } finally {
            x.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
