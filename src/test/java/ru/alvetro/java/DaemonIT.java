/*
 * Integration tests that start the daemon jar as a separate JVM listening on a Unix socket under a
 * temporary home, then drive it through Database sessions that send one frame per script line and
 * collect the frames that come back. start compiles the JOBS source once into the shared catalog
 * folder, and every test that calls t/Jobs relies on that class already being there. The static
 * home, socket, catalog and daemon fields are shared by all tests, and stop destroys the process
 * after the last one. Each test opens its own sessions, and some also check the log file or a TCP
 * port outside the socket protocol.
 */
package ru.alvetro.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.alvetro.java.stubs.Database;
import ru.alvetro.java.stubs.Database.Frame;

/** The daemon started from its jar as the README says, driven through the stand-in database. */
@Timeout(30)
class DaemonIT {

    /**
     * Each method exercises one daemon feature: argument conversion, byte results, output capture,
     * the JDBC bridge, policy refusals, the deadline and blob input. The text block's "x\\ny"
     * compiles to a string with a real line break, so that row must survive the stub's hex
     * encoding of line breaks in both directions.
     */
    static final String JOBS = """
        package t;

        import java.sql.*;

        public class Jobs {
            public static String mix(int i, long l, boolean b, java.math.BigDecimal d, byte[] bytes, Date day, String none) {
                return i + "|" + l + "|" + b + "|" + d + "|" + bytes.length + "|" + day + "|" + none;
            }

            public static byte[] flip(byte[] b) {
                byte[] r = new byte[b.length];
                for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
                return r;
            }

            public static void main(String[] args) {
                System.out.println("out " + args.length);
                System.err.println("err");
            }

            public static void talk(String who) throws InterruptedException {
                for (int i = 0; i < 5; i++) {
                    System.out.println(who + i);
                    Thread.sleep(100);
                }
            }

            public static String sql() throws SQLException {
                Connection c = DriverManager.getConnection("jdbc:default:connection");
                c.createStatement().executeUpdate("create table item(id int, name varchar(20))");
                PreparedStatement p = c.prepareStatement("insert into item values(?, ?)");
                p.setInt(1, 1);
                p.setString(2, "one");
                p.executeUpdate();
                p.setInt(1, 2);
                p.setString(2, null);
                p.executeUpdate();
                p.setInt(1, 4);
                p.setString(2, "x\\ny");
                p.executeUpdate();
                c.commit();
                c.createStatement().executeUpdate("insert into item values(3, 'three')");
                c.rollback();
                ResultSet r = c.createStatement().executeQuery("select id, name from item order by id");
                StringBuilder s = new StringBuilder();
                while (r.next()) s.append(r.getString(1)).append('=').append(r.getString(2)).append(';');
                r.close();
                try {
                    c.createStatement().executeQuery("select * from missing");
                } catch (SQLException e) {
                    s.append(e.getMessage());
                }
                return s.toString();
            }

            public static String read(String path) throws Exception {
                return java.nio.file.Files.readString(java.nio.file.Path.of(path));
            }

            public static void unset() {
                System.setSecurityManager(null);
            }

            public static int fields() throws Exception {
                java.util.function.Supplier<String> name = () -> "ru.alvetro.java.Daemon";
                return Class.forName(name.get()).getDeclaredFields().length;
            }

            public static void nap() throws InterruptedException {
                Thread.sleep(10000);
            }

            public static String blob(byte[] b) {
                return b.length + ":" + b[0] + ":" + b[b.length - 1];
            }
        }
        """;

    /**
     * Static, so JUnit creates one directory for the whole class, and the daemon's socket, log and
     * catalog persist across tests.
     */
    @TempDir
    static Path home;
    static Path socket;
    static Path catalog;
    /**
     * Its stdout and stderr are merged into daemon.out under home, which is the place to look when
     * start fails.
     */
    static Process daemon;

    @BeforeAll
    static void start() throws Exception {
        // Creates the socket folder, and the log folder whose daily file
        // requestLogNamesPeerRequestAndMethod reads.
        Files.createDirectories(home.resolve("run"));
        Files.createDirectories(home.resolve("log/dbms_java"));
        catalog = Files.createDirectories(home.resolve("catalog"));
        socket = home.resolve("run/dbms_java.sock");
        // Runs the java binary of the test JVM with the library path and jar taken from the
        // daemon.lib and daemon.jar system properties; the add-opens flag opens jdk.internal.agent
        // to unnamed modules, and the socket path is the daemon's only argument.
        daemon = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("daemon.lib"),
                "--add-opens", "jdk.management.agent/jdk.internal.agent=ALL-UNNAMED",
                "-cp", System.getProperty("daemon.jar"), "ru.alvetro.java.Daemon", socket.toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("daemon.out").toFile()).start();
        // Waits at most 100 × 100 ms = 10 s for the socket file; if it never appears, the failure
        // shows up as a refused connect in session().
        for (int i = 0; i < 100 && !Files.exists(socket); i++) Thread.sleep(100);
        try (Database db = session()) {
            // The stub rewrites COMPILE_OK into the space-joined class names and writes each
            // .class into catalog, so "t/Jobs" alone means exactly one class and later LOAD_CLASS
            // requests can find it.
            assertEquals("COMPILE_OK\tt/Jobs", last(db, "compile\tt/Jobs\t" + file("Jobs.java", JOBS)).toString());
        }
    }

    @AfterAll
    static void stop() {
        // Only requests termination and does not wait for the process to exit.
        daemon.destroy();
    }

    static Database session() throws Exception {
        // Each session is a new socket connection with its own in-memory H2 database and its own
        // request counter starting at 1.
        return new Database(socket, catalog);
    }

    /**
     * run returns any OUTPUT or ERROUT frames before the answer, so the last element is the
     * answer. A policy line returns an empty list, which is why the tests send those through run
     * directly.
     */
    static Frame last(Database db, String line) throws IOException {
        List<Frame> out = db.run(line);
        return out.get(out.size() - 1);
    }

    static String file(String name, String text) throws IOException {
        // compile and blob lines carry a file path rather than content, so sources are written
        // under home first.
        return Files.writeString(home.resolve(name), text).toString();
    }

    @Test
    void healthAndProp() throws Exception {
        try (Database db = session()) {
            assertEquals("HEALTH_OK\t" + System.getProperty("java.version"), last(db, "health").toString());
            assertEquals("PROP_OK\t" + System.getProperty("java.home"), last(db, "prop\tjava.home").toString());
            // An unknown property still answers PROP_OK, with an empty body.
            assertEquals("PROP_OK\t", last(db, "prop\tno.such.property").toString());
        }
    }

    @Test
    void compileAnswersClassesOrDiagnostics() throws Exception {
        try (Database db = session()) {
            Frame ok = last(db, "compile\tt/Pair\t" + file("Pair.java", "package t; public class Pair { static class Inner { } }"));
            assertEquals("COMPILE_OK", ok.name());
            // The nested class comes back as a separate entry, and the order is not fixed, so the
            // names are compared as sets.
            assertEquals(Set.of("t/Pair", "t/Pair$Inner"), Set.of(ok.text().split(" ")));
            assertTrue(Files.isRegularFile(catalog.resolve("t/Pair$Inner.class")));
            Frame bad = last(db, "compile\tt/Bad\t" + file("Bad.java", "package t; public class Bad { int x = nothing; }"));
            assertEquals("ERROR", bad.name());
            assertTrue(bad.text().contains("cannot find symbol"), bad.text());
        }
    }

    @Test
    void callConvertsArgumentsAndResults() throws Exception {
        try (Database db = session()) {
            // The last number before the pairs is the argument count, 7 here. Worked values:
            // decimal keeps its scale 1.50, hex 0A0B gives a 2-byte array, the datetime reaches
            // the method as a date without its time, and the null type passes null.
            assertEquals("RESULT\t-3|9000000000|true|1.50|2|2026-12-16|null", last(db, "call\tt/Jobs\tmix\tString\t0\t7"
                + "\tint\t-3\tlong\t9000000000\tboolean\ttrue\tdecimal\t1.50\tbytes\t0A0B\tdate\t2026-12-16 00:00:00\tnull\t").toString());
            // A byte[] result comes back as upper-case hex: 0A0B reversed gives 0B0A.
            assertEquals("RESULT\t0B0A", last(db, "call\tt/Jobs\tflip\tbytes\t0\t1\tbytes\t0A0B").toString());
            // With 2 after void, both stdout and stderr are captured, and each becomes its own
            // frame before RESULT.
            assertEquals("[OUTPUT\tout 0\\n, ERROUT\terr\\n, RESULT\t]", db.run("call\tt/Jobs\tmain\tvoid\t2").toString());
            // Without that field, nothing printed by main comes back.
            assertEquals("[RESULT\t]", db.run("call\tt/Jobs\tmain\tvoid").toString());
            assertTrue(last(db, "call\tt/Missing\tx\tvoid").toString().startsWith("ERROR\tjava.lang.ClassNotFoundException"));
            // Omitting the argument section for the seven-parameter mix is rejected before the
            // call.
            assertTrue(last(db, "call\tt/Jobs\tmix").toString().startsWith("ERROR\tIllegalArgumentException"));
        }
        // two sessions capture at once: each gets only its own output
        try (Database a = session(); Database b = session()) {
            CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return a.run("call\tt/Jobs\ttalk\tvoid\t1\t1\tstring\tA").toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The 250 ms pause makes B's call overlap A's, so any leak between sessions' captured
            // output would show in either list.
            Thread.sleep(250);
            assertEquals("[OUTPUT\tB0\\nB1\\nB2\\nB3\\nB4\\n, RESULT\t]", b.run("call\tt/Jobs\ttalk\tvoid\t1\t1\tstring\tB").toString());
            assertEquals("[OUTPUT\tA0\\nA1\\nA2\\nA3\\nA4\\n, RESULT\t]", first.get());
        }
    }

    @Test
    void jdbcBridgeRunsSqlInTheDatabase() throws Exception {
        try (Database db = session()) {
            Frame r = last(db, "call\tt/Jobs\tsql\tString");
            // Rows 1, 2 and 4 were committed, and row 3 was rolled back; the null name reads as
            // "null", and the line break appears escaped by Frame.toString. Only the start of the
            // missing-table message is checked.
            assertTrue(r.toString().startsWith("RESULT\t1=one;2=null;4=x\\ny;Table \"MISSING\" not found"), r.toString());
        }
    }

    @Test
    void policyGrantsFilesAndSetsDeadline() throws Exception {
        try (Database db = session()) {
            String secret = file("secret.txt", "s3cret");
            Frame denied = last(db, "call\tt/Jobs\tread\tString\t0\t1\tstring\t" + secret);
            // Without a grant, reading a file from catalog code is refused.
            assertTrue(denied.toString().startsWith("ERROR\tjava.security.AccessControlException"), denied.toString());
            // catalog code may neither replace the gate nor reach the daemon's private fields (a lambda still links)
            for (String method : new String[] {"unset", "fields"}) {
                Frame refused = last(db, "call\tt/Jobs\t" + method + "\tint");
                assertTrue(refused.toString().startsWith("ERROR\tjava.security.AccessControlException"), refused.toString());
            }
            // POLICY gets no answer, so run returns an empty list. The grant names this exact path
            // with read access.
            db.run("policy\t0\t1\tGRANT\tjava.io.FilePermission\t" + secret + "\tread");
            assertEquals("RESULT\ts3cret", last(db, "call\tt/Jobs\tread\tString\t0\t1\tstring\t" + secret).toString());
            // Afterwards nap's 10 s sleep ends in an interrupted sleep, so this frame sets a
            // deadline well under the sleep, and @Timeout(30) is not reached.
            db.run("policy\t200\t0");
            assertEquals("ERROR\tjava.lang.InterruptedException: sleep interrupted", last(db, "call\tt/Jobs\tnap\tvoid").toString());
        }
    }

    @Test
    void jmxAgentServesUntilTheSessionEnds() throws Exception {
        int port;
        // Binds port 0 to pick a free port and releases it at once, so another process could take
        // it before the agent binds.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (Database db = session()) {
            // The agent is started on that port, and RESULT ok comes back before any JMX client
            // connects.
            assertEquals("RESULT\tok", last(db, "jmx\t" + port + "\tfalse\tfalse").toString());
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
            try (JMXConnector c = JMXConnectorFactory.connect(url)) {
                assertTrue(c.getMBeanServerConnection().getMBeanCount() > 0);
            }
        }
        // Polls up to 50 times at 100 ms, about 5 s, for a refused connection; served stays true
        // only if every attempt connects.
        boolean served = true;
        for (int i = 0; i < 50 && served; i++) {
            try (Socket s = new Socket("localhost", port)) {
                Thread.sleep(100);
            } catch (IOException e) {
                served = false;
            }
        }
        assertFalse(served, "the agent still serves port " + port);
        try (Database db = session()) {
            // A non-numeric port makes the agent start fail, and the failure is answered as ERROR.
            Frame bad = last(db, "jmx\tabc\tfalse\tfalse");
            assertTrue(bad.toString().startsWith("ERROR") && bad.text().contains("Management agent class failed"), bad.toString());
        }
    }

    @Test
    void blobHandsBytesToMethod() throws Exception {
        Path data = Files.write(home.resolve("blob.bin"), new byte[] {5, 6, 7});
        try (Database db = session()) {
            // The stub sends the three name fields, then the raw file bytes; 3:5:7 is the length,
            // the first byte and the last byte.
            assertEquals("RESULT\t3:5:7", last(db, "blob\tt/Jobs\tblob\tx\t" + data).toString());
        }
    }

    @Test
    void requestLogNamesPeerRequestAndMethod() throws Exception {
        Path log = home.resolve("log/dbms_java/daemon-" + LocalDate.now() + ".log");
        // Only bytes appended after this size are checked, so entries from earlier tests, which
        // share the daily file, cannot satisfy the assertion.
        long before = Files.exists(log) ? Files.size(log) : 0;
        try (Database db = session()) {
            db.run("health");
            db.run("call\tt/Jobs\tflip\tbytes\t0\t1\tbytes\t01");
        }
        byte[] all = Files.readAllBytes(log);
        String added = new String(all, (int) before, all.length - (int) before, java.nio.charset.StandardCharsets.UTF_8);
        // RequestId 2 is the flip call, because health took id 1 in this new session. The Pid is
        // the test JVM's own, since that process is the socket peer.
        assertTrue(added.contains("Pid: " + ProcessHandle.current().pid() + ", RequestId: 2, Detail: t/Jobs.flip]"), added);
    }
}
