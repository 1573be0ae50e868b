/*
 * Part of the server stand-in (see StandInServer): the app's own statuses server, https://statuses.example.
 * Not the real server: it keeps the statuses sent to sendstatus.cgi in memory, gives them back through
 * showstatus.cgi, lists one database per language through update.cgi and serves it as /bases/<base>.zip, a zip
 * holding one SQLite file (table statuses) built with sqlite-jdbc from the statuses it holds.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sent statuses go into one shared list guarded by its own lock and are numbered from 1 in arrival
 * order. The three cgi paths always answer HTTP 200 XML, with errors such as "Unknown table" given
 * in the result text rather than as a status code. Only /bases/ downloads and unknown paths can
 * give 404. update offers one base per language, named after the count held at that moment, so
 * base en_3 is the first three English statuses. A base name already zipped is not rebuilt, and a
 * count above what is held gets a 404.
 */
final class StatusesSite implements StandInServer.Site {
    private static final String BASES_URL = "https://statuses.example/bases/";
    /** Table names by language, as the app's SendStatus names them; every other language uses "statuses". */
    private static final Map<String, String> TABLES = new HashMap<>(Map.of("en", "statuses_eng", "es", "statuses_es",
            "de", "statuses_de", "fr", "statuses_fr", "it", "statuses_it", "pt", "statuses_pt", "ru", "statuses"));

    /** One sent status. */
    private static final class Status {
        final int code;
        final String table;
        final int category;
        final String text;
        final String addtime;

        Status(int code, String table, int category, String text, String addtime) {
            this.code = code;
            this.table = table;
            this.category = category;
            this.text = text;
            this.addtime = addtime;
        }
    }

    private final List<Status> statuses = new ArrayList<>();
    /** Built zips by base name: a base is never built twice, so every download of it gets the same bytes. */
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private StatusesSite() {
    }

    static void register() {
        StandInServer.site(new StatusesSite(), "statuses.example");
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        switch (request.path) {
            case "/cgi-bin/apps/sendstatus.cgi":
                sendStatus(request);
                break;
            case "/cgi-bin/apps/showstatus.cgi":
                showStatus(request);
                break;
            case "/cgi-bin/apps/update.cgi":
                update(request);
                break;
            default:
                if (request.path.startsWith("/bases/") && request.path.endsWith(".zip")) base(request);
                else notFound(request);
        }
    }

    /** table, cat, status → stores the status. */
    private void sendStatus(StandInServer.Request request) throws IOException {
        String table = request.param("table");
        String text = request.param("status");
        int category;
        try {
            category = Integer.parseInt(request.param("cat"));
        } catch (NumberFormatException e) {
            xml(request, "sendstatus", "Wrong category", null);
            return;
        }
        if (!TABLES.containsValue(table)) {
            xml(request, "sendstatus", "Unknown table", null);
        } else if (text == null || text.trim().isEmpty()) {
            xml(request, "sendstatus", "Empty status", null);
        } else {
            synchronized (statuses) {
                statuses.add(new Status(statuses.size() + 1, table, category, text,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            }
            xml(request, "sendstatus", "OK", null);
        }
    }

    /** table (a language code), category → that table's statuses of that category. */
    private void showStatus(StandInServer.Request request) throws IOException {
        String table = TABLES.getOrDefault(request.param("table"), "statuses");
        int category;
        try {
            category = Integer.parseInt(request.param("category"));
        } catch (NumberFormatException e) {
            xml(request, "statuses", "Wrong category", null);
            return;
        }
        StringBuilder items = new StringBuilder();
        for (Status status : held(table)) {
            if (status.category != category) continue;
            items.append("<item><code>").append(status.code).append("</code><category>").append(status.category)
                    .append("</category><status>").append(escape(status.text)).append("</status><addtime>")
                    .append(status.addtime).append("</addtime></item>\n");
        }
        xml(request, "statuses", "OK", items);
    }

    /** lang → the language's database: base "<lang>_<n>" is its first n statuses, n = all it holds now. */
    private void update(StandInServer.Request request) throws IOException {
        String lang = request.param("lang");
        String table = TABLES.get(lang);
        if (table == null) {
            xml(request, "bases", "No databases for the language " + lang, null);
            return;
        }
        List<Status> held = held(table);
        StringBuilder items = new StringBuilder();
        if (!held.isEmpty()) {
            items.append("<item><base>").append(lang).append('_').append(held.size())
                    .append("</base><basename>User statuses (").append(lang).append(")</basename><lang>")
                    .append(lang).append("</lang><addtime>").append(held.get(held.size() - 1).addtime)
                    .append("</addtime><num>").append(held.size()).append("</num><path>").append(BASES_URL)
                    .append("</path></item>\n");
        }
        xml(request, "bases", "OK", items);
    }

    /** GET /bases/<lang>_<n>.zip → a zip holding the SQLite file statuses_<lang>. */
    private void base(StandInServer.Request request) throws IOException {
        String base = request.path.substring("/bases/".length(), request.path.length() - ".zip".length());
        int split = base.lastIndexOf('_');
        String lang = split < 0 ? null : base.substring(0, split);
        String table = TABLES.get(lang);
        List<Status> held = table == null ? new ArrayList<>() : held(table);
        int count;
        try {
            count = Integer.parseInt(base.substring(split + 1));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > held.size()) {
            notFound(request);
            return;
        }
        byte[] zip = zips.get(base);
        if (zip == null) {
            zip = buildZip("statuses_" + lang, held.subList(0, count));
            zips.put(base, zip);
        }
        request.reply(200, "application/zip", zip);
    }

    private List<Status> held(String table) {
        List<Status> held = new ArrayList<>();
        synchronized (statuses) {
            for (Status status : statuses) {
                if (status.table.equals(table)) held.add(status);
            }
        }
        return held;
    }

    private static byte[] buildZip(String name, List<Status> rows) throws IOException {
        File db = File.createTempFile(name, ".db");
        db.delete();
        try {
            // Loaded by name so that the driver registers itself from this class's class loader too.
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE statuses(code INTEGER PRIMARY KEY, category INTEGER NOT NULL, "
                            + "statustext TEXT NOT NULL)");
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO statuses(code, category, statustext) VALUES(?, ?, ?)")) {
                    for (Status row : rows) {
                        insert.setInt(1, row.code);
                        insert.setInt(2, row.category);
                        insert.setString(3, row.text);
                        insert.executeUpdate();
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(db.toPath()));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (ClassNotFoundException | SQLException e) {
            throw new IOException("cannot build the database " + name, e);
        } finally {
            db.delete();
        }
    }

    /** <root><answer><result>…</result></answer>items</root>, the form the app's XML parser reads. */
    private static void xml(StandInServer.Request request, String root, String result, CharSequence items)
            throws IOException {
        request.reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root
                + "><answer><result>" + escape(result) + "</result></answer>\n" + (items == null ? "" : items)
                + "</" + root + ">\n");
    }

    private static void notFound(StandInServer.Request request) throws IOException {
        request.reply(404, "text/html", "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1>"
                + "</body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
