/*
 * Stand-in for the database that starts the daemon and talks to it: not the real database, a plain
 * replacement that plays its side of the socket. It sends one frame a script line over one
 * connection, serves the daemon's LOAD_CLASS from a catalog folder and its SQL_* frames from an
 * in-memory H2 database, and prints the other frames that come back.
 *
 * java -cp target/test-classes:$(cat target/stub.classpath) ru.alvetro.java.stubs.Database SOCKET CATALOG < script
 */
package ru.alvetro.java.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public final class Database implements AutoCloseable {

    // Frame types, as numbered in Daemon.
    static final String[] NAMES = {"", "HEALTH", "HEALTH_OK", "PROP", "PROP_OK", "CALL", "RESULT", "ERROR",
        "LOAD_CLASS", "CLASS_BYTES", "OUTPUT", "COMPILE", "COMPILE_OK", "SQL_EXEC", "SQL_FETCH", "SQL_CLOSE",
        "SQL_ROWS", "SQL_DONE", "SQL_ERROR", "SQL_COMMIT", "SQL_ROLLBACK", "ERROUT", "POLICY", "JMX", "BLOB"};
    static final int HEALTH = 1, PROP = 3, CALL = 5, LOAD_CLASS = 8, CLASS_BYTES = 9, OUTPUT = 10, COMPILE = 11,
        COMPILE_OK = 12, SQL_EXEC = 13, SQL_CLOSE = 15, SQL_ROWS = 16, SQL_DONE = 17, SQL_ERROR = 18,
        SQL_COMMIT = 19, SQL_ROLLBACK = 20, ERROUT = 21, POLICY = 22, JMX = 23, BLOB = 24;

    /** A frame that came back from the daemon. */
    public record Frame(int type, int request, byte[] body) {
        public String name() {
            return type < NAMES.length ? NAMES[type] : String.valueOf(type);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return name() + "\t" + text().replace("\n", "\\n");
        }
    }

    private final SocketChannel channel;
    private final Path catalog;
    private final Connection h2;
    private int request;

    public Database(Path socket, Path catalog) throws IOException, SQLException {
        this.channel = SocketChannel.open(UnixDomainSocketAddress.of(socket));
        this.catalog = catalog;
        this.h2 = DriverManager.getConnection("jdbc:h2:mem:");
        this.h2.setAutoCommit(false);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: Database SOCKET CATALOG");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (Database db = new Database(Path.of(args[0]), Path.of(args[1]))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                for (Frame f : db.run(line)) System.out.println(f);
            }
        }
    }

    /** Sends the frame that a script line names and returns what came back for it. */
    public List<Frame> run(String line) throws IOException {
        String[] f = line.split("\t", -1);
        String rest = String.join("\n", Arrays.asList(f).subList(1, f.length));
        int type;
        byte[] body;
        switch (f[0]) {
            case "health": type = HEALTH; body = new byte[0]; break;
            case "prop": type = PROP; body = utf8(rest); break;
            case "compile": type = COMPILE; body = utf8(f[1] + "\n" + Files.readString(Path.of(f[2]))); break;
            case "call": type = CALL; body = utf8(rest); break;
            case "policy": type = POLICY; body = utf8(rest); break;
            case "jmx": type = JMX; body = utf8(rest); break;
            case "blob":
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(utf8(f[1] + "\n" + f[2] + "\n" + f[3] + "\n"));
                b.writeBytes(Files.readAllBytes(Path.of(f[4])));
                type = BLOB; body = b.toByteArray(); break;
            default: throw new IllegalArgumentException("unknown frame: " + f[0]);
        }
        int rid = ++request;
        write(type, rid, body);
        List<Frame> out = new ArrayList<>();
        if (type == POLICY) return out; // the daemon does not answer POLICY
        while (true) {
            Frame in = read();
            if (serve(in)) continue;
            if (in.type() == COMPILE_OK) in = writeClasses(in);
            out.add(in);
            if (in.type() != OUTPUT && in.type() != ERROUT) return out;
        }
    }

    /** Answers what the daemon asks of the database; false for any other frame. */
    private boolean serve(Frame in) throws IOException {
        switch (in.type()) {
            case LOAD_CLASS:
                Path file = catalog.resolve(in.text() + ".class");
                write(CLASS_BYTES, in.request(), Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
                return true;
            case SQL_EXEC:
                sql(in);
                return true;
            case SQL_COMMIT:
            case SQL_ROLLBACK:
                try {
                    if (in.type() == SQL_COMMIT) h2.commit(); else h2.rollback();
                    write(SQL_DONE, in.request(), new byte[0]);
                } catch (SQLException e) {
                    write(SQL_ERROR, in.request(), utf8(String.valueOf(e.getMessage())));
                }
                return true;
            case SQL_CLOSE:
                write(SQL_DONE, in.request(), new byte[0]);
                return true;
            default:
                return false;
        }
    }

    /** SQL_EXEC body: the parameter count, a type line and a value line a parameter, then the SQL; a
     *  "hexstring" value is the hex of the UTF-8 bytes of a text with a line break. */
    private void sql(Frame in) throws IOException {
        String text = in.text();
        int at = text.indexOf('\n');
        int n = Integer.parseInt(text.substring(0, at));
        List<String> params = new ArrayList<>();
        for (int i = 0; i < 2 * n; i++) {
            int end = text.indexOf('\n', at + 1);
            params.add(text.substring(at + 1, end));
            at = end;
        }
        try (PreparedStatement st = h2.prepareStatement(text.substring(at + 1))) {
            for (int i = 0; i < n; i++) {
                String type = params.get(2 * i), value = params.get(2 * i + 1);
                if ("int".equals(type)) st.setInt(i + 1, Integer.parseInt(value));
                else if ("null".equals(type)) st.setNull(i + 1, Types.VARCHAR);
                else if ("hexstring".equals(type)) st.setString(i + 1, new String(HexFormat.of().parseHex(value), StandardCharsets.UTF_8));
                else st.setString(i + 1, value);
            }
            if (!st.execute()) {
                write(SQL_DONE, in.request(), utf8(String.valueOf(st.getUpdateCount())));
                return;
            }
            try (ResultSet rs = st.getResultSet()) {
                int columns = rs.getMetaData().getColumnCount();
                StringBuilder head = new StringBuilder().append(columns).append('\n');
                for (int c = 1; c <= columns; c++) head.append(rs.getMetaData().getColumnLabel(c)).append('\n');
                StringBuilder cells = new StringBuilder();
                int rows = 0;
                for (; rs.next(); rows++) {
                    for (int c = 1; c <= columns; c++) {
                        String v = rs.getString(c);
                        // a value with a line break goes as '#' and the hex of its UTF-8 bytes
                        cells.append(v == null ? "" : v.indexOf('\n') < 0 ? "=" + v : "#" + HexFormat.of().formatHex(utf8(v))).append('\n');
                    }
                }
                write(SQL_ROWS, in.request(), utf8(head.toString() + rows + "\n" + cells));
            }
        } catch (SQLException e) {
            write(SQL_ERROR, in.request(), utf8(String.valueOf(e.getMessage())));
        }
    }

    /** COMPILE_OK: the class count, then a name line, a length line and the bytes of each class. */
    private Frame writeClasses(Frame in) throws IOException {
        byte[] b = in.body();
        int[] at = {0};
        int count = Integer.parseInt(line(b, at));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = line(b, at);
            int len = Integer.parseInt(line(b, at));
            Path file = catalog.resolve(name + ".class");
            Files.createDirectories(file.getParent());
            Files.write(file, Arrays.copyOfRange(b, at[0], at[0] + len));
            at[0] += len;
            names.add(name);
        }
        return new Frame(COMPILE_OK, in.request(), utf8(String.join(" ", names)));
    }

    private static String line(byte[] b, int[] at) {
        int start = at[0];
        while (b[at[0]] != '\n') at[0]++;
        return new String(b, start, at[0]++ - start, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Header: "RJVA", u16 version 1, u16 type, u32 request id, u32 body length, big-endian.
    private void write(int type, int rid, byte[] body) throws IOException {
        ByteBuffer f = ByteBuffer.allocate(16 + body.length);
        f.put(utf8("RJVA")).putShort((short) 1).putShort((short) type).putInt(rid).putInt(body.length).put(body);
        f.flip();
        while (f.hasRemaining()) channel.write(f);
    }

    private Frame read() throws IOException {
        ByteBuffer hdr = fill(16);
        ByteBuffer body = fill(hdr.getInt(12));
        return new Frame(hdr.getShort(6) & 0xFFFF, hdr.getInt(8), body.array());
    }

    private ByteBuffer fill(int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) {
            if (channel.read(b) < 0) throw new EOFException("the daemon closed the connection");
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        channel.close();
        try {
            h2.close();
        } catch (SQLException ignored) {
        }
    }
}
