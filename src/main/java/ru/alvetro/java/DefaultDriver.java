/*
 * A JDBC driver that registers itself with DriverManager when the class loads and accepts only the
 * URL jdbc:default:connection, with or without a trailing colon. Connections, statements, prepared
 * statements and result sets are all dynamic proxies backed by one handler class, whose kind field
 * records which object a proxy stands for. Queries, updates, commits and rollbacks go to
 * Daemon.exchangeSql as typed UTF-8 payloads. Each payload carries the handler's bound parameters
 * ahead of the SQL text. A query reply is parsed at once into an in-memory grid that the
 * result-set proxy walks with a cursor.
 */
package ru.alvetro.java;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/** Доступен по URL {@code jdbc:default:connection}. */
public final class DefaultDriver implements Driver {

    static {
        try {
            // Registering here means loading the class is enough for DriverManager to find the
            // driver; a failure becomes ExceptionInInitializerError and leaves the class unusable.
            DriverManager.registerDriver(new DefaultDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null rather than throwing follows the Driver contract for a URL that
            // belongs to another driver, so DriverManager moves on to the next one.
            return null;
        }
        // Each call yields a fresh connection proxy with no SQL, and the properties in info are
        // ignored.
        return (Connection) proxy(Connection.class, new SqlHandler("connection", null));
    }

    @Override
    public boolean acceptsURL(final String url) {
        // Only these two exact strings match; any suffix after the colon is rejected.
        return "jdbc:default:connection".equals(url) || "jdbc:default:connection:".equals(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("logger");
    }

    private static Object proxy(final Class<?> iface, final SqlHandler handler) {
        // The proxy implements just the one interface given, so it can be cast only to that JDBC
        // type.
        return Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[] { iface },
                handler);
    }

    /** Обработчик прокси JDBC-объектов; запросы и транзакции уходят демону. */
    private static final class SqlHandler implements InvocationHandler {

        /**
         * Set by the constructor calls in this class to "connection", "statement", "prepared" or
         * "result"; it also prefixes the name in unsupported-method errors.
         */
        private final String kind;
        private final String sql;
        /**
         * Parallel lists: element i holds the type and text of parameter i + 1.
         */
        private final List<String> types;
        private final List<String> values;
        /**
         * Set only for result-set handlers; it stays null otherwise.
         */
        private Grid grid;

        SqlHandler(final String kind, final String sql) {
            this.kind = kind;
            this.sql = sql;
            this.types = new ArrayList<String>();
            this.values = new ArrayList<String>();
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
                throws Throwable {

            // equals, hashCode and toString are answered locally, so proxies behave in collections
            // and logs without reaching the JDBC dispatch below.
            if (method.getDeclaringClass() == Object.class) {
                return objectCall(proxy, method, args);
            }
            final String name = method.getName();

            // Dispatch goes by method name and argument count only; overloads with other counts
            // fall through to the final throw.
            if ("createStatement".equals(name)
                    && (args == null || args.length == 0)) {
                // Each statement gets its own handler, so its bound parameters are not shared with
                // other statements.
                return DefaultDriver.proxy(Statement.class, new SqlHandler("statement", null));
            } else if ("prepareStatement".equals(name)
                    && args != null && args.length == 1) {
                // The SQL text is captured now and reused later by executeQuery and executeUpdate
                // called without arguments.
                return DefaultDriver.proxy(PreparedStatement.class,
                        new SqlHandler("prepared", String.valueOf(args[0])));
            } else if ("commit".equals(name)) {
                roundTrip(Daemon.SQL_COMMIT, "");
                return null;
            } else if ("rollback".equals(name)
                    && (args == null || args.length == 0)) {
                // rollback(Savepoint) has one argument, so it ends in
                // SQLFeatureNotSupportedException.
                roundTrip(Daemon.SQL_ROLLBACK, "");
                return null;
            } else if ("setAutoCommit".equals(name)) {
                return null;
            } else if ("getAutoCommit".equals(name)) {
                // Together with the ignored setAutoCommit, callers always see manual-commit mode
                // and must call commit themselves.
                return Boolean.FALSE;
            } else if ("close".equals(name)) {
                // Only a result-set proxy sends SQL_CLOSE; closing a connection or statement does
                // nothing here, and isClosed still reports false.
                if ("result".equals(kind)) {
                    try {
                        // This calls exchangeSql directly instead of roundTrip, so the reply is
                        // not checked for SQL_ERROR.
                        Daemon.exchangeSql(Daemon.SQL_CLOSE, new byte[0]);
                    } catch (final IOException e) {
                        throw new SQLException(e.getMessage(), e);
                    }
                }
                return null;
            } else if ("isClosed".equals(name)) {
                return Boolean.FALSE;
            } else if ("executeQuery".equals(name)) {
                // With one argument, as in Statement.executeQuery(sql), that text is used; with
                // none, the SQL stored by prepareStatement is used.
                final String text = args != null && args.length == 1
                        ? String.valueOf(args[0]) : this.sql;
                final Daemon.SqlReply reply = roundTrip(Daemon.SQL_EXEC, payload(text));
                // Any reply besides rows, such as SQL_DONE for a data-changing statement, is
                // rejected.
                if (reply.type != Daemon.SQL_ROWS) {
                    throw new SQLException("query");
                }
                final SqlHandler rs = new SqlHandler("result", null);
                // The whole result is parsed here, so reading rows makes no further daemon calls.
                rs.grid = rowsOf(textOf(reply));
                return DefaultDriver.proxy(ResultSet.class, rs);
            } else if ("executeUpdate".equals(name)) {
                final String text = args != null && args.length == 1
                        ? String.valueOf(args[0]) : this.sql;
                final Daemon.SqlReply reply = roundTrip(
                        Daemon.SQL_EXEC, payload(text));
                if (reply.type != Daemon.SQL_DONE) {
                    throw new SQLException("update");
                }
                final String body = textOf(reply);
                final int eol = body.indexOf('\n');
                // Only the first line of the body counts: "3" or "3\nmore" both yield 3, and text
                // that is not a number throws NumberFormatException.
                return Integer.valueOf((eol < 0 ? body : body.substring(0, eol)).trim());
            } else if ("setInt".equals(name)) {
                // Values travel as text; setInt(2, 7) pads slot 0 with a NULL and stores type
                // "int", value "7" in slot 1.
                put(intArg(args[0]), "int", String.valueOf(args[1]));
                return null;
            } else if ("setString".equals(name) && args != null && args.length == 2) {
                if (args[1] == null) {
                    // A null string binds SQL NULL with an empty value line.
                    put(intArg(args[0]), "null", "");
                } else if (String.valueOf(args[1]).indexOf('\n') >= 0) {
                    // A line break would shift the payload lines, so such text goes as the hex of
                    // its UTF-8 bytes.
                    put(intArg(args[0]), "hexstring", Daemon.bytesToHex(
                            String.valueOf(args[1]).getBytes(StandardCharsets.UTF_8)));
                } else {
                    put(intArg(args[0]), "string", String.valueOf(args[1]));
                }
                return null;
            } else if ("next".equals(name)) {
                if (this.grid == null) {
                    return Boolean.FALSE;
                }
                // The cursor starts at -1, so with two rows next returns true, true, then false.
                this.grid.cursor++;
                return this.grid.cursor < this.grid.rows.size();
            } else if ("getString".equals(name) && args != null
                    && args.length == 1 && args[0] instanceof Integer) {
                // JDBC column numbers are 1-based, so getString(1) reads element 0, and a SQL NULL
                // cell comes back as null.
                final int index = ((Integer) args[0]).intValue() - 1;
                return this.grid.rows.get(this.grid.cursor)[index];
            } else if ("isWrapperFor".equals(name)) {
                return Boolean.FALSE;
            }
            // For example, getInt on a result set fails with the message "result.getInt".
            throw new SQLFeatureNotSupportedException(kind + "." + name);
        }

        private Object objectCall(final Object proxy, final Method method, final Object[] args) {
            if ("toString".equals(method.getName())) {
                return "jdbc:default:connection:" + this.kind;
            } else if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            }
            // Proxy routes only hashCode, equals and toString from Object here, so the remaining
            // case is equals, which compares proxies by identity.
            return Boolean.valueOf(proxy == args[0]);
        }

        private void put(final int index, final String type, final String value) {
            // Missing slots are padded with NULL entries so parameters may be set in any order;
            // setting index 3 on empty lists adds three pairs and overwrites the third. An index
            // below 1 makes set throw IndexOutOfBoundsException.
            while (this.types.size() < index) {
                this.types.add("null");
                this.values.add("");
            }
            this.types.set(index - 1, type);
            this.values.set(index - 1, value);
        }

        private static int intArg(final Object value) {
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }
            // A non-Integer index is parsed from its text, which throws NumberFormatException if
            // it is not a number.
            return Integer.parseInt(String.valueOf(value));
        }

        private String payload(final String text) {
            final StringBuilder out = new StringBuilder();
            // The layout is a count line, then a type line and a value line per parameter, then
            // the SQL: one int 5 with "select ?" gives "1\nint\n5\nselect ?". No value line may
            // contain a line break.
            out.append(this.types.size()).append('\n');
            for (int i = 0; i < this.types.size(); i++) {
                out.append(this.types.get(i)).append('\n');
                out.append(this.values.get(i)).append('\n');
            }
            out.append(text);
            return out.toString();
        }

        private static Daemon.SqlReply roundTrip(final int type, final String payload)
                throws SQLException {
            final Daemon.SqlReply reply;
            try {
                reply = Daemon.exchangeSql(type, payload.getBytes(StandardCharsets.UTF_8));
            } catch (final IOException e) {
                throw new SQLException(e.getMessage(), e);
            }
            // An SQL_ERROR reply is always turned into an SQLException whose message is the reply
            // body.
            if (reply.type == Daemon.SQL_ERROR) {
                throw new SQLException(textOf(reply));
            }
            return reply;
        }

        private static String textOf(final Daemon.SqlReply reply) {
            return new String(reply.body, StandardCharsets.UTF_8);
        }

        private static Grid rowsOf(final String body) throws SQLException {
            // The limit -1 keeps trailing empty strings, so empty cells at the end of the body are
            // not dropped.
            final String[] lines = body.split("\n", -1);
            int line = 0;
            if (line >= lines.length) {
                throw new SQLException("rows");
            }
            // The first line is the column count, and that many following lines are skipped
            // unread.
            final int columns = Integer.parseInt(lines[line++]);
            line += columns;
            if (line >= lines.length) {
                throw new SQLException("rows");
            }
            // Next comes the row count, then rows × columns cell lines in row order; lines "2",
            // "a", "b", "1", "=x", "" give one row holding "x" and null.
            final int rows = Integer.parseInt(lines[line++]);
            final Grid out = new Grid();
            for (int r = 0; r < rows; r++) {
                final String[] cells = new String[columns];
                for (int c = 0; c < columns; c++) {
                    // Running out of lines before every cell is read throws SQLException("rows").
                    if (line >= lines.length) {
                        throw new SQLException("rows");
                    }
                    final String cell = lines[line++];
                    // A cell starting with '=' carries a value after the marker, one starting with
                    // '#' the hex of the UTF-8 bytes of a value with a line break. Any other cell
                    // is SQL NULL.
                    cells[c] = cell.startsWith("=") ? cell.substring(1)
                            : cell.startsWith("#")
                            ? new String(Daemon.hexToBytes(cell.substring(1)), StandardCharsets.UTF_8)
                            : null;
                }
                out.rows.add(cells);
            }
            return out;
        }
    }

    /**
     * The rows are held in full, and cursor is the index of the current row, starting before the
     * first.
     */
    private static final class Grid {
        final List<String[]> rows = new ArrayList<String[]>();
        int cursor = -1;
    }
}
