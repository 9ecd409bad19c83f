/*
 * Runs a long-lived process that accepts local-socket connections from the database and serves
 * each one on its own daemon thread. It reads binary frames: a 16-byte big-endian header holding
 * the literal bytes RJVA, version 1, type, request id and body length, followed by the body. Each
 * frame is a health or property query, a method call on a class fetched from the database catalog,
 * a compile, a BLOB call, a session policy or a JMX start. Thread-local state ties a call to its
 * session: the Env stack, stdout/stderr capture targets, grants and deadline. That lets the JDBC
 * bridge send SQL frames back on the same socket and serve nested CALL frames, and lets the Gate
 * judge permissions for catalog-loaded code against the session's grants.
 */
package ru.alvetro.java;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;

/** Постоянный демон dbms_java: общается с БД по локальному сокету бинарным протоколом кадров,
 *  выполняет вызовы методов в своём процессе. */
public final class Daemon {

    /**
     * Call deadline in milliseconds for this session thread, set only by applyPolicy; null (no
     * POLICY yet) or 0 means calls run without a watchdog timer.
     */
    private static final ThreadLocal<Integer> deadlineHold = new ThreadLocal<>();

    /**
     * One level of call context per active CALL on a thread; prev links to the enclosing call, so
     * nested CALL frames served from exchangeSql restore the outer context when they finish.
     */
    static final class Env {
        int fd;
        CatalogLoader loader;
        File logDir;
        int peer;
        int request;
        Env prev;
    }
    /**
     * Top of the per-thread Env stack; exchangeSql reads it to know which socket and request id to
     * use, so it is non-null only while handleCall is running on this thread.
     */
    private static final ThreadLocal<Env> envHold = new ThreadLocal<>();

    /** Ответ JDBC-запроса от пира: входящий кадр (Rows/Done/Error). */
    static final class SqlReply {
        /**
         * One of SQL_ROWS, SQL_DONE or SQL_ERROR; exchangeSql returns on no other type.
         */
        int type;
        byte[] body;
    }

    /**
     * Frame type codes: each request type has its own reply code (HEALTH→HEALTH_OK, PROP→PROP_OK,
     * CALL→RESULT or ERROR, LOAD_CLASS→CLASS_BYTES, COMPILE→COMPILE_OK or ERROR).
     */
    private static final int HEALTH = 1, HEALTH_OK = 2, PROP = 3, PROP_OK = 4, CALL = 5, RESULT = 6, ERROR = 7, LOAD_CLASS = 8, CLASS_BYTES = 9, OUTPUT = 10, COMPILE = 11, COMPILE_OK = 12;
    // Обратные кадры Java→БД для JDBC-моста
    static final int SQL_EXEC = 13, SQL_FETCH = 14, SQL_CLOSE = 15, SQL_ROWS = 16, SQL_DONE = 17, SQL_ERROR = 18, SQL_COMMIT = 19, SQL_ROLLBACK = 20;
    /**
     * ERROUT carries captured stderr; POLICY gets no reply frame; JMX answers RESULT "ok" or
     * ERROR; BLOB answers like CALL.
     */
    private static final int ERROUT = 21, POLICY = 22, JMX = 23, BLOB = 24;

    /**
     * The only argument is the socket path; the log directory is derived from it, and the loop
     * never returns, so the process runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) throw new IllegalArgumentException("socket path required");
        // регистрируем встроенный драйвер
        Class.forName("ru.alvetro.java.DefaultDriver");
        // вывод процесса идёт в буфер перехвата вызова на его потоке, иначе — в исходный поток
        System.setOut(new java.io.PrintStream(capOut = new Capture(System.out), true, "UTF-8"));
        // Both captures are created before any session thread starts, so capOut and capErr are set
        // by the time handleCallBody redirects them; autoflush pushes each println through to the
        // current target.
        System.setErr(new java.io.PrintStream(capErr = new Capture(System.err), true, "UTF-8"));
        // гейт разрешений на SecurityManager
        System.setSecurityManager(new Gate());

        // A negative return from listen is treated as failure.
        int ls = Sock.listen(args[0]);
        if (ls < 0) throw new IOException("listen failed");
        // The home directory is the grandparent of the socket file, and logs go to
        // home/log/dbms_java under it.
        File home = new File(args[0]).getParentFile().getParentFile();
        File logDir = new File(home, "log/dbms_java");
        while (true) {
            // A failed accept is simply retried; each accepted socket gets a daemon thread, so
            // session threads never keep the process alive on their own.
            int cs = Sock.accept(ls);
            if (cs < 0) continue;
            Thread th = new Thread(() -> runSession(cs, logDir));
            th.setDaemon(true);
            th.start();
        }
    }

    /**
     * Serves frames until serve reports end of stream; the session owns one CatalogLoader (classes
     * defined by it are shared across this session's calls) and a 64 KiB buffer reused for small
     * frame bodies.
     */
    private static void runSession(int cs, File logDir) {
        SessionContext ctx = new SessionContext();
        CatalogLoader loader = new CatalogLoader(cs, 0);
        byte[] buf = new byte[65536];
        int peer = Sock.peerPid(cs);
        try {
            while (serve(cs, buf, ctx, loader, logDir, peer)) { }
        } catch (IOException e) {
            // A broken socket is logged with request id 0, since no single request is to blame.
            log(logDir, peer, 0, "сеанс оборван");
        } finally {
            // Если сеанс включал JMX, гасим агент и снимаем его свойства.
            // Агент общий для процесса: гасим его, когда уходит последний такой сеанс.
            if (Boolean.TRUE.equals(jmxTouched.get()) && jmxSessions.decrementAndGet() == 0) Daemon.stopJmx();
            jmxTouched.remove();
            Sock.close(cs);
        }
    }

    /** Отмечает, что сеанс включал JMX-агент (jdk.internal.agent.Agent, через рефлексию). */
    private static final ThreadLocal<Boolean> jmxTouched = new ThreadLocal<>();
    /**
     * Number of live sessions that have sent at least one JMX frame; jmxTouched makes each session
     * count once.
     */
    private static final java.util.concurrent.atomic.AtomicInteger jmxSessions = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * A missing or empty field yields null, so the matching system property is left untouched; for
     * "9010\n\n" the port is 9010 and ssl and auth stay as they were.
     */
    private static String jmxField(String[] f, int i) {
        return (i < f.length && f[i].length() != 0) ? f[i] : null;
    }

    /**
     * Takes port, ssl and authenticate as three newline-separated fields, sets them as system
     * properties, then starts the agent through reflection; returns null on success or an error
     * text for the ERROR frame.
     */
    private static String startJmx(String text) {
        String[] f = text.split("\n", -1);
        String port = jmxField(f, 0), ssl = jmxField(f, 1), auth = jmxField(f, 2);
        try {
            // ставим свойства до запуска агента
            if (port != null) System.setProperty("com.sun.management.jmxremote.port", port);
            if (ssl != null) System.setProperty("com.sun.management.jmxremote.ssl", ssl);
            if (auth != null) System.setProperty("com.sun.management.jmxremote.authenticate", auth);
            // Any failure here, including reflection or module access errors, falls through to the
            // catch and becomes an error text rather than an exception.
            Class<?> a = Class.forName("jdk.internal.agent.Agent");
            // обнуляем кэш mgmtProps, чтобы агент перечитал свойства
            java.lang.reflect.Field mp = a.getDeclaredField("mgmtProps");
            mp.setAccessible(true);
            mp.set(null, null);
            a.getMethod("startAgent").invoke(null);
            return null;
        } catch (Throwable t) {
            // Reflective invoke wraps the agent's exception, so the chain of
            // InvocationTargetException is unwound to reach the real cause's message.
            Throwable c = t;
            while (c instanceof java.lang.reflect.InvocationTargetException && c.getCause() != null) c = c.getCause();
            return "java.lang.RuntimeException: java.lang.RuntimeException: Management agent class failed : "
                + (c.getMessage() != null ? c.getMessage() : String.valueOf(c));
        }
    }

    /** Гасит JMX-агент и снимает его свойства. */
    private static void stopJmx() {
        // If the agent never started or the method cannot be reached, the exception is ignored;
        // the cleanup below still runs.
        try {
            java.lang.reflect.Method stop = Class.forName("jdk.internal.agent.Agent")
                .getDeclaredMethod("stopRemoteManagementAgent");
            stop.setAccessible(true);
            stop.invoke(null);
        } catch (Throwable ignored) { /* ещё не стартовал — нечего гасить */ }
        // Обнуляем кэш mgmtProps, чтобы следующий запуск прочитал свежие параметры.
        try {
            java.lang.reflect.Field mp = Class.forName("jdk.internal.agent.Agent").getDeclaredField("mgmtProps");
            mp.setAccessible(true);
            mp.set(null, null);
        } catch (Throwable ignored) { }
        // Clearing the properties means a later startJmx with empty fields does not inherit
        // settings from an earlier session.
        System.clearProperty("com.sun.management.jmxremote.port");
        System.clearProperty("com.sun.management.jmxremote.ssl");
        System.clearProperty("com.sun.management.jmxremote.authenticate");
    }

    /** Кадр BLOB: три строки заголовка (класс, метод, третье поле), затем байты, которые передаются методу как byte[]. */
    private static boolean handleBlob(int cs, CatalogLoader loader, byte[] data, int len, int rid, File logDir, int peer) throws IOException {
        // split ends just past the third newline; for "a/B\nm\nx\n" plus data, split is 8 and the
        // binary body starts there, so the body may itself contain newlines.
        int nl = 0, split = 0;
        while (split < len && nl < 3) { if (data[split] == '\n') nl++; split++; }
        String head = new String(data, 0, split, StandardCharsets.UTF_8);
        String[] h = head.split("\n", -1);
        // Fewer than two newlines gives fewer than three pieces and an ERROR frame; the third
        // header field is not used below.
        if (h.length < 3) { writeFrame(cs, ERROR, rid, "IllegalArgumentException: дескриптор".getBytes(StandardCharsets.UTF_8)); return true; }
        // Copied because data may be the session's reused buffer, which the next frame overwrites.
        byte[] body = Arrays.copyOfRange(data, split, len);
        try {
            // Class bytes fetched while loading carry this request id in their LOAD_CLASS frames.
            loader.request = rid;
            Class<?> klass = loader.loadClass(h[0].replace('/', '.'));
            // The target must be a public method taking exactly byte[]; it is invoked with a null
            // receiver, so it must be static.
            Method m = klass.getMethod(h[1], byte[].class);
            m.setAccessible(true);
            Object res = m.invoke(null, new Object[]{ body });
            writeFrame(cs, RESULT, rid, res == null ? new byte[0] : String.valueOf(res).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Throwable c = e;
            if (e instanceof InvocationTargetException && e.getCause() != null) c = e.getCause();
            writeFrame(cs, ERROR, rid, (c.getClass().getName() + ": " + c.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        // Logged after the reply is sent, unlike CALL, which logs before running.
        log(logDir, peer, rid, h[0] + "." + h[1]);
        return true;
    }

    /** Обслуживает один кадр БД. Возвращает false при конце/обрыве сеанса. */
    private static boolean serve(int cs, byte[] io, SessionContext ctx, CatalogLoader loader, File logDir, int peer) throws IOException {
        // Only type, request id and length are read; bytes 0–5 of the header are not inspected.
        byte[] hdr = new byte[16];
        if (!readFully(cs, hdr, 16)) return false;
        int type = readU16(hdr, 6);
        int rid = readU32(hdr, 8);
        int len = readU32(hdr, 12);
        // readU32 returns a negative int when the top bit is set, for example 0x80000000, so len <
        // 0 also rejects such lengths; either limit ends the session.
        if (len < 0 || len > 256 * 1024 * 1024) return false; // защита от мусорного кадра
        // Bodies that fit reuse the session buffer, which can be longer than len, so everything
        // below must use len rather than data.length.
        byte[] data = len <= io.length ? io : new byte[len];
        if (len > 0 && !readFully(cs, data, len)) return false;
        if (type == BLOB) return handleBlob(cs, loader, data, len, rid, logDir, peer);
        String arg = new String(data, 0, len, StandardCharsets.UTF_8);
        int replyType;
        String reply;
        // HEALTH answers with the JVM version and PROP with the named property or an empty string;
        // unknown frame types are dropped without reply.
        if (type == HEALTH) { replyType = HEALTH_OK; reply = System.getProperty("java.version", ""); }
        else if (type == PROP) { replyType = PROP_OK; reply = System.getProperty(arg, ""); }
        else if (type == CALL) return handleCall(cs, loader, arg, rid, logDir, peer);
        else if (type == COMPILE) return handleCompile(cs, arg, rid, logDir, peer);
        else if (type == POLICY) { applyPolicy(arg); return true; } // разрешения и дедлайн сеанса
        else if (type == JMX) { String err = startJmx(arg);
            // The session is counted on its first JMX frame even if the start fails, so its end
            // still decrements the counter.
            if (!Boolean.TRUE.equals(jmxTouched.get())) jmxSessions.incrementAndGet();
            jmxTouched.set(Boolean.TRUE);
            if (err == null) writeFrame(cs, RESULT, rid, "ok".getBytes(StandardCharsets.UTF_8));
            else writeFrame(cs, ERROR, rid, err.getBytes(StandardCharsets.UTF_8));
            return true; }
        else return true;

        // HEALTH is not logged; PROP logs the property name.
        if (type != HEALTH) log(logDir, peer, rid, arg);
        // Builds the same header as writeFrame inline: magic, version 1, reply type, echoed
        // request id and body length.
        byte[] o = reply.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[16 + o.length];
        f[0] = 'R'; f[1] = 'J'; f[2] = 'V'; f[3] = 'A';
        putU16(f, 4, 1); putU16(f, 6, replyType); putU32(f, 8, rid); putU32(f, 12, o.length);
        System.arraycopy(o, 0, f, 16, o.length);
        writeFully(cs, f);
        return true;
    }

    /**
     * Two hex digits per byte, so "0AFF" gives {10, -1}; an odd trailing digit is dropped, and a
     * non-hex digit throws NumberFormatException, which the CALL handler turns into an ERROR
     * frame.
     */
    static byte[] hexToBytes(String h) {
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        return r;
    }

    /**
     * Uppercase hex, two characters per byte; {10, -1} becomes "0AFF", the inverse of hexToBytes.
     */
    static String bytesToHex(byte[] b) {
        char[] hex = "0123456789ABCDEF".toCharArray();
        char[] ch = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF; ch[i * 2] = hex[v >>> 4]; ch[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(ch);
    }

    /** Мост JDBC обратно к БД: шлёт SQL-кадр по fd сеанса с request текущего вызова и читает ответ
     *  (Rows/Done/Error); пришедшие по пути кадры CALL обслуживаются рекурсивно. */
    static SqlReply exchangeSql(int type, byte[] body) throws IOException {
        // Works only inside a CALL on this thread, because handleCall pushes the Env; otherwise
        // there is no socket to talk on.
        Env env = envHold.get();
        if (env == null) throw new IOException("нет сеанса");
        // The SQL frame carries the current call's request id; because nested calls push their own
        // Env, SQL from a nested call carries the nested id.
        writeFrame(env.fd, type, env.request, body);
        while (true) {
            byte[] hdr = new byte[16];
            if (!readFully(env.fd, hdr, 16)) throw new IOException("обрыв");
            int t = readU16(hdr, 6), rid = readU32(hdr, 8), len = readU32(hdr, 12);
            // Replies over 8 MiB or with a negative length are rejected, and the resulting
            // IOException reaches the calling Java code.
            if (len < 0 || len > 8 * 1024 * 1024) throw new IOException("кадр");
            byte[] data = new byte[len];
            if (len > 0 && !readFully(env.fd, data, len)) throw new IOException("обрыв");
            if (t == SQL_ROWS || t == SQL_DONE || t == SQL_ERROR) {
                SqlReply r = new SqlReply();
                r.type = t;
                r.body = data;
                return r;
            }
            // The database may issue a new CALL before answering the SQL; it is served on the same
            // socket and then the loop keeps waiting for the SQL reply.
            if (t == CALL) { // вложенный вызов: обрабатываем рекурсивно
                handleCall(env.fd, env.loader, new String(data, StandardCharsets.UTF_8), rid, env.logDir, env.peer);
                continue;
            }
            // Any other frame type while waiting breaks the exchange.
            throw new IOException("кадр " + t);
        }
    }

    /** CALL: «класс\nметод\nтип возврата\n[флаг вывода]\n[число аргументов]\n(тип\nзначение)...».
     *  Значения приводятся к Java-типам по их меткам. */
    private static boolean handleCall(int cs, CatalogLoader loader, String arg, int rid, File logDir, int peer) throws IOException {
        // Pushes a fresh Env for this call and pops it in finally, even on exception, so the outer
        // call's context, or none, is restored.
        Env env = new Env();
        env.fd = cs; env.loader = loader; env.logDir = logDir; env.peer = peer; env.request = rid;
        env.prev = envHold.get();
        envHold.set(env);
        try {
            return handleCallBody(cs, loader, arg, rid, logDir, peer);
        } finally {
            if (env.prev == null) envHold.remove(); else envHold.set(env.prev);
        }
    }

    private static boolean handleCallBody(int cs, CatalogLoader loader, String arg, int rid, File logDir, int peer) throws IOException {
        // The -1 limit keeps empty trailing fields, so an empty last argument value still counts
        // as a field.
        String[] p = arg.split("\n", -1);
        if (p.length < 3) {
            writeFrame(cs, ERROR, rid, "IllegalArgumentException: дескриптор".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String klass = p[0], method = p[1], retType = p[2];
        // флаг перехвата вывода: "1" — stdout, "2" — stdout+stderr
        boolean wantOut = p.length > 3 && ("1".equals(p[3]) || "2".equals(p[3]));
        boolean wantErr = p.length > 3 && "2".equals(p[3]);
        // Logged before the class is loaded, so failed calls are logged too.
        log(logDir, peer, rid, klass + "." + method);
        try {
            loader.request = rid; // для кадров LOAD_CLASS
            Class<?> c = loader.loadClass(klass.replace('/', '.'));
            // A missing or empty count means no arguments; a non-numeric count throws, and a
            // descriptor shorter than 5 + 2·n fields throws an index error, both reported as ERROR
            // frames.
            int n = p.length > 4 && p[4].length() > 0 ? Integer.parseInt(p[4]) : 0;
            Class<?>[] types = new Class<?>[n];
            Object[] vals = new Object[n];
            for (int i = 0; i < n; i++) {
                // Each argument is a type tag line followed by a value line. For
                // "pkg/Foo\nadd\nint\n0\n2\nint\n3\nint\n4" the lookup is add(int, int) with 3 and
                // 4. "date" reads only the first ten characters in yyyy-mm-dd form, "boolean" is
                // true only for exactly "true", the null tags pass Java null, and unknown tags
                // become String.
                String t = p[5 + 2 * i], v = p[6 + 2 * i];
                if ("int".equals(t)) { types[i] = int.class; vals[i] = Integer.valueOf(v); }
                else if ("long".equals(t)) { types[i] = long.class; vals[i] = Long.valueOf(v); }
                else if ("double".equals(t)) { types[i] = double.class; vals[i] = Double.valueOf(v); }
                else if ("short".equals(t)) { types[i] = short.class; vals[i] = Short.valueOf(v); }
                else if ("byte".equals(t)) { types[i] = byte.class; vals[i] = Byte.valueOf(v); }
                else if ("float".equals(t)) { types[i] = float.class; vals[i] = Float.valueOf(v); }
                else if ("decimal".equals(t)) { types[i] = java.math.BigDecimal.class; vals[i] = new java.math.BigDecimal(v); }
                else if ("nulldecimal".equals(t)) { types[i] = java.math.BigDecimal.class; vals[i] = null; }
                else if ("bytes".equals(t)) { types[i] = byte[].class; vals[i] = hexToBytes(v); }
                else if ("nullbytes".equals(t)) { types[i] = byte[].class; vals[i] = null; }
                else if ("date".equals(t)) { types[i] = java.sql.Date.class; vals[i] = java.sql.Date.valueOf(v.substring(0, 10)); }
                else if ("nulldate".equals(t)) { types[i] = java.sql.Date.class; vals[i] = null; }
                else if ("timestamp".equals(t)) { types[i] = java.sql.Timestamp.class; vals[i] = java.sql.Timestamp.valueOf(v); }
                else if ("nullts".equals(t)) { types[i] = java.sql.Timestamp.class; vals[i] = null; }
                else if ("boolean".equals(t)) { types[i] = boolean.class; vals[i] = Boolean.valueOf("true".equals(v)); }
                else if ("null".equals(t)) { types[i] = String.class; vals[i] = null; } // SQL NULL → Java null
                else { types[i] = String.class; vals[i] = v; }
            }
            // main без аргументов вызывается как main(String[]) с пустым массивом
            Object[] callArgs = vals;
            Method m;
            // A no-argument main is looked up as main(String[]) and given an empty array; main
            // with arguments is looked up by the given types like any other method.
            if ("main".equals(method) && n == 0) {
                m = c.getMethod("main", String[].class);
                callArgs = new Object[]{ new String[0] };
            } else {
                m = c.getMethod(method, types);
            }
            // getMethod finds only public methods; the call below passes a null receiver, so the
            // method must be static.
            m.setAccessible(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // The previous capture targets are saved so that a nested call on this thread puts
            // back the outer call's buffers rather than clearing them.
            java.io.OutputStream oldOut = capOut.to.get(), oldErr = capErr.to.get();
            if (wantOut) capOut.to.set(out);
            if (wantErr) capErr.to.set(err);
            // дедлайн сеанса: по истечении прерываем поток вызова
            java.util.Timer wd = null;
            // The watchdog runs on a daemon Timer thread and only interrupts this thread after the
            // deadline; code that never checks or blocks on interruption runs on past it.
            final Thread self = Thread.currentThread();
            Integer deadline = deadlineHold.get();
            if (deadline != null && deadline > 0) {
                wd = new java.util.Timer(true);
                wd.schedule(new java.util.TimerTask() {
                    public void run() { self.interrupt(); }
                }, deadline);
            }
            Object ret;
            try {
                ret = m.invoke(null, callArgs);
            } finally {
                if (wd != null) wd.cancel();
                // Clears any interrupt the timer may already have delivered, so it cannot disturb
                // later socket reads or calls on this session thread.
                Thread.interrupted(); // сбрасываем флаг прерывания
                if (wantOut) capOut.to.set(oldOut);
                if (wantErr) capErr.to.set(oldErr);
            }
            // Captured output is sent before RESULT and only when non-empty; the bytes are UTF-8,
            // as written by the PrintStream.
            if (wantOut && out.size() > 0) writeFrame(cs, OUTPUT, rid, out.toByteArray());
            if (wantErr && err.size() > 0) writeFrame(cs, ERROUT, rid, err.toByteArray());
            byte[] o;
            // void and a null return both give an empty body, so the database cannot tell them
            // apart; byte[] goes back as hex, which matches the "bytes" argument encoding.
            if ("void".equals(retType) || ret == null) o = new byte[0];
            else if (ret instanceof byte[]) o = bytesToHex((byte[]) ret).getBytes(StandardCharsets.UTF_8);
            else if (ret instanceof java.sql.Timestamp) o = ((java.sql.Timestamp) ret).toString().getBytes(StandardCharsets.UTF_8);
            else if (ret instanceof java.sql.Date) o = ((java.sql.Date) ret).toString().getBytes(StandardCharsets.UTF_8);
            else o = String.valueOf(ret).getBytes(StandardCharsets.UTF_8);
            writeFrame(cs, RESULT, rid, o);
        } catch (Throwable e) {
            // Only one InvocationTargetException level is unwrapped; a null message appears as
            // "null".
            Throwable c = e;
            if (e instanceof InvocationTargetException && e.getCause() != null) c = e.getCause();
            writeFrame(cs, ERROR, rid, (c.getClass().getName() + ": " + c.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * Set once in main and shared by all session threads; per-call redirection lives in each
     * Capture's thread-local target.
     */
    private static Capture capOut, capErr;

    /** Общий System.out/System.err: запись уходит в буфер перехвата текущего потока, если он задан. */
    private static final class Capture extends java.io.OutputStream {
        /**
         * Per-thread target; when unset, writes go to the original process stream.
         */
        final ThreadLocal<java.io.OutputStream> to = new ThreadLocal<>();
        private final java.io.OutputStream base;

        Capture(java.io.OutputStream base) { this.base = base; }

        public void write(int b) throws IOException {
            java.io.OutputStream o = to.get();
            (o != null ? o : base).write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            java.io.OutputStream o = to.get();
            (o != null ? o : base).write(b, off, len);
        }

        /**
         * Only the base stream is flushed; captured output goes to in-memory buffers, which need
         * no flush.
         */
        public void flush() throws IOException { base.flush(); }
    }

    /** Загрузчик классов из каталога БД: берёт байты класса через кадры LOAD_CLASS/CLASS_BYTES
     *  текущего сеанса. */
    private static final class CatalogLoader extends ClassLoader {
        /**
         * Socket of the owning session and the request id put on LOAD_CLASS frames; handleCallBody
         * and handleBlob update request before each load.
         */
        private final int fd;
        private int request;

        CatalogLoader(int fd, int request) {
            // With the system loader as parent, standard delegation tries the parent first, so
            // only classes it cannot find are requested from the database.
            super(ClassLoader.getSystemClassLoader());
            this.fd = fd;
            this.request = request;
        }

        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] body;
            try {
                body = fetch(name.replace('.', '/'));
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            // An empty or unreadable reply means the class is not in the catalog.
            if (body == null || body.length == 0) throw new ClassNotFoundException(name);
            return defineClass(name, body, 0, body.length);
        }

        /**
         * Reads the reply synchronously on the session socket, so the database must answer
         * LOAD_CLASS with CLASS_BYTES before sending any other frame; another type or a body over
         * 8 MiB yields null.
         */
        private byte[] fetch(String name) throws IOException {
            writeFrame(fd, LOAD_CLASS, request, name.getBytes(StandardCharsets.UTF_8));
            byte[] hdr = new byte[16];
            if (!readFully(fd, hdr, 16)) return null;
            int t = readU16(hdr, 6);
            int len = readU32(hdr, 12);
            if (t != CLASS_BYTES || len < 0 || len > 8 * 1024 * 1024) return null;
            if (len == 0) return new byte[0];
            byte[] body = new byte[len];
            if (!readFully(fd, body, len)) return null;
            return body;
        }
    }

    /** COMPILE: «имя/класса\nисходник». Компилирует через MemCompiler и отвечает числом классов,
     *  затем для каждого — имя, длина и байты. */
    private static boolean handleCompile(int cs, String arg, int rid, File logDir, int peer) throws IOException {
        // The first newline separates the slash-separated class name from the source; nl <= 0
        // covers a missing newline and an empty name.
        int nl = arg.indexOf('\n');
        if (nl <= 0) {
            writeFrame(cs, ERROR, rid, "IllegalArgumentException: исходник".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String klass = arg.substring(0, nl);
        String source = arg.substring(nl + 1);
        String binName = klass.replace('/', '.');
        log(logDir, peer, rid, "compile " + binName);
        try {
            // Reply body: the class count on its own line, then for each class its name line, byte
            // length line and raw bytes, for example "2\n" then two name/length/bytes groups;
            // unlike CALL, compile errors are reported without unwrapping.
            java.util.Map<String, byte[]> res = MemCompiler.compile(binName, source);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write((res.size() + "\n").getBytes(StandardCharsets.UTF_8));
            for (java.util.Map.Entry<String, byte[]> e : res.entrySet()) {
                byte[] bc = e.getValue();
                bo.write((e.getKey() + "\n").getBytes(StandardCharsets.UTF_8));
                bo.write((bc.length + "\n").getBytes(StandardCharsets.UTF_8));
                bo.write(bc);
            }
            writeFrame(cs, COMPILE_OK, rid, bo.toByteArray());
        } catch (Throwable e) {
            writeFrame(cs, ERROR, rid,
                (e.getClass().getName() + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * Header layout: bytes 0–3 RJVA, 4–5 version 1, 6–7 type, 8–11 request id, 12–15 body length,
     * all big-endian; the whole frame goes out in one buffer.
     */
    private static void writeFrame(int cs, int type, int rid, byte[] body) throws IOException {
        byte[] f = new byte[16 + body.length];
        f[0] = 'R'; f[1] = 'J'; f[2] = 'V'; f[3] = 'A';
        putU16(f, 4, 1); putU16(f, 6, type); putU32(f, 8, rid); putU32(f, 12, body.length);
        System.arraycopy(body, 0, f, 16, body.length);
        writeFully(cs, f);
    }

    /** Пишет запись о запросе в daemon-ГГГГ-ММ-ДД.log: строка «dbms_java: запрос»
     *  и строка «Output: [Pid: N, RequestId: M, Detail: ...]». */
    private static void log(File logDir, int pid, int rid, String detail) {
        // One file per local calendar day, opened in append mode on every entry; write failures,
        // including a missing directory, are silently dropped.
        String name = "daemon-" + LocalDate.now() + ".log";
        String entry = "dbms_java: запрос\n"
            + "Output: [Pid: " + pid + ", RequestId: " + rid + ", Detail: " + detail + "]\n";
        try (FileOutputStream out = new FileOutputStream(new File(logDir, name), true)) {
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) { }
    }

    /**
     * Returns false when the read reports end of stream (0) or failure (negative) before n bytes
     * arrive; callers treat that as a closed session.
     */
    private static boolean readFully(int fd, byte[] buf, int n) throws IOException {
        int got = 0;
        while (got < n) {
            int k = Sock.read(fd, buf, got, n - got);
            if (k <= 0) return false;
            got += k;
        }
        return true;
    }

    /**
     * A zero-byte write just loops again; only a negative result throws.
     */
    private static void writeFully(int fd, byte[] buf) throws IOException {
        int pos = 0;
        while (pos < buf.length) {
            int k = Sock.write(fd, buf, pos, buf.length - pos);
            if (k < 0) throw new IOException("write failed");
            pos += k;
        }
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    private static int readU16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    /**
     * Big-endian into a signed int, so a top byte of 0x80 or more gives a negative value.
     */
    private static int readU32(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    /**
     * Writes only the low 16 bits; higher bits of v are dropped.
     */
    private static void putU16(byte[] b, int at, int v) {
        b[at] = (byte) ((v >> 8) & 0xFF); b[at + 1] = (byte) (v & 0xFF);
    }

    private static void putU32(byte[] b, int at, int v) {
        b[at] = (byte) ((v >> 24) & 0xFF); b[at + 1] = (byte) ((v >> 16) & 0xFF);
        b[at + 2] = (byte) ((v >> 8) & 0xFF); b[at + 3] = (byte) (v & 0xFF);
    }

    // Разрешения сеанса, которые читает гейт; задаются кадром POLICY.
    private static final ThreadLocal<java.security.PermissionCollection> grantsHold = new ThreadLocal<>();

    private static void applyPolicy(String arg) {
        java.security.Permissions g = new java.security.Permissions(); // пусто = нет разрешений
        grantsHold.set(g);
        deadlineHold.set(0); // по умолчанию дедлайна нет
        String[] lines = arg.split("\n", -1);
        if (lines.length < 2) return;
        try {
            int dl = Integer.parseInt(lines[0].trim());
            int n = Integer.parseInt(lines[1].trim());
            if (dl < 0) dl = 0;
            deadlineHold.set(dl);
            java.security.Permissions built = new java.security.Permissions();
            int i = 2;
            // The loop also stops when fewer than four lines remain, so a count larger than the
            // data only uses the complete groups.
            for (int k = 0; k < n && i + 3 < lines.length; k++) {
                String op = lines[i++], pclass = lines[i++], pname = lines[i++], pactions = lines[i++];
                if (!"GRANT".equals(op)) continue; // учитываются только GRANT, остальное запрещено по умолчанию
                try {
                    if (pclass.endsWith("java.io.FilePermission")) {
                        // Empty actions default to "read"; permission classes other than these two
                        // are ignored, and a RuntimePermission needs a non-empty name.
                        built.add(new java.io.FilePermission(pname, pactions.isEmpty() ? "read" : pactions));
                    } else if (pclass.endsWith("java.lang.RuntimePermission") && pname.length() > 0) {
                        built.add(new RuntimePermission(pname));
                    }
                } catch (IllegalArgumentException ignored) { }
            }
            // Read-only so the stored collection cannot be extended after it is published to the
            // Gate.
            built.setReadOnly();
            grantsHold.set(built);
        } catch (RuntimeException e) {
            // A non-numeric deadline or count lands here and leaves empty grants and no deadline.
            grantsHold.set(g); // некорректная политика = нет доступа
            deadlineHold.set(0);
        }
    }

    // Гейт на SecurityManager: ограничивает только код классов из каталога БД (их загрузчик на стеке).
    // Файловые операции и exec такому коду доступны лишь по разрешениям сеанса, как и замена менеджера и
    // закрытые члены чужих классов (ими снимаются гейт и разрешения сеанса); прочее пропускается.
    private static final class Gate extends SecurityManager {
        /**
         * Per-thread guard: permission checks triggered while this check runs, such as by
         * getClassLoader, return at once instead of recursing.
         */
        private final ThreadLocal<Boolean> reent = new ThreadLocal<>();

        public void checkPermission(java.security.Permission perm) {
            if (reent.get() == Boolean.TRUE) return; // не рекурсировать из проверки
            reent.set(Boolean.TRUE);
            try {
                // First scan covers the whole stack; without catalog-loaded code on it, nothing is
                // checked.
                if (!catalogOnStack(false)) return; // кода из каталога на стеке нет — доверено
                // && binds tighter than ||: file and exec permissions are checked whenever catalog
                // code is anywhere on the stack, gate permissions only when catalog code comes
                // before any AccessController frame.
                if (perm instanceof java.io.FilePermission || execPerm(perm) || gatePerm(perm) && catalogOnStack(true)) {
                    java.security.PermissionCollection g = grantsHold.get();
                    // No POLICY yet (null grants) denies these permissions outright.
                    if (g == null || !g.implies(perm))
                        throw new java.security.AccessControlException("access denied " + perm);
                }
                // прочие разрешения пропускаем
            } finally {
                reent.set(Boolean.FALSE);
            }
        }

        /**
         * The context argument is not used; the check goes by the current thread's stack.
         */
        public void checkPermission(java.security.Permission perm, Object context) {
            checkPermission(perm);
        }

        // exec-разрешение: RuntimePermission с именем, начинающимся на «exec».
        private static boolean execPerm(java.security.Permission p) {
            // Matches any RuntimePermission whose name starts with "exec", not only the exact name
            // "exec".
            if (p instanceof RuntimePermission && p.getName() != null
                    && p.getName().startsWith("exec")) return true;
            return false;
        }

        // Разрешения, которыми код снял бы сам гейт: замена менеджера и закрытые члены чужих классов.
        private static boolean gatePerm(java.security.Permission p) {
            // Only these two RuntimePermission names count; other reflection-related permissions
            // pass.
            return p instanceof RuntimePermission
                && ("setSecurityManager".equals(p.getName()) || "accessDeclaredMembers".equals(p.getName()));
        }

        // stopAtPrivileged: искать только до привилегированного действия (doPrivileged, например JDK для лямбд
        // и enum), то есть спрашивает ли код из каталога сам.
        private boolean catalogOnStack(boolean stopAtPrivileged) {
            // getClassContext lists the classes on the stack from the innermost frame outward, so
            // with stopAtPrivileged the scan ends at the first AccessController frame.
            Class<?>[] ctx = getClassContext();
            for (int i = 0; i < ctx.length; i++) {
                if (stopAtPrivileged && ctx[i] == java.security.AccessController.class) return false;
                if (ctx[i].getClassLoader() instanceof CatalogLoader) return true;
            }
            return false;
        }
    }
}
