// Stand-in for the lesson server: a replacement written for this project, serving what the app's
// request classes ask for (api/requests/*Service.kt). Answers are computed from the request and
// the small data file lessons.json next to this class.
package lessonserver;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lesson server on 127.0.0.1. Every request must be signed like AuthorizationHeader.kt does;
 * a bad or missing signature, or a time more than 300 s off this server's clock, gives 401
 * "AUTH_TIME". Ids are stable per (day, subject, speaker): base = ((epochDay*10 + subject)*10 +
 * speaker)*10 (+5 for a day's Israel variant); audio article = base+1, video = base+2, media = base+3.
 */
public final class LessonServer {

    /** One POST to /api/content/multimedia/log; logId is the id the server answered with. */
    public record MediaLog(long queryArticleId, boolean authenticate, long logPk, long articleId,
                           long mediaId, String what, long position, long percent, long logId) {}

    /** One POST to /api/utils/deviceregistration. */
    public record Registration(String deviceToken, String language) {}

    record Paragraph(String hebrew, String english) {}
    record Subject(int subject, String title, String hebrewTitle, String unit, int units, int israelShift,
                   int perDay, String description, String publisher, List<String> speakers,
                   List<Paragraph> paragraphs, boolean mixed) {}
    record Link(String text, String url, String image) {}
    record Data(List<Subject> subjects, List<Link> dedications, List<Link> ads) {}
    /** One subject on one day: the section number, its subtitle and whether it is the Israel variant. */
    record Lesson(Subject s, int section, String subtitle, boolean israel, long epochDay) {}

    private static final int MAX_SKEW_SECONDS = 300, SAMPLE_RATE = 8000, WAV_SECONDS = 64;
    private static final Pattern AUTH = Pattern.compile("Signature\\s+time=(-?\\d+),\\s*signature=([0-9a-fA-F]{64})");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final long clockOffsetMillis;
    private final Data data;
    private final List<MediaLog> logs = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final AtomicLong nextLogId = new AtomicLong(1000);
    private HttpServer server;
    private ExecutorService executor;

    public LessonServer() { this(0); }

    /** clockOffsetMillis is added to the real time to give this server's clock. */
    public LessonServer(long clockOffsetMillis) {
        this.clockOffsetMillis = clockOffsetMillis;
        try (InputStream in = LessonServer.class.getResourceAsStream("/lessonserver/lessons.json")) {
            if (in == null) throw new IllegalStateException("/lessonserver/lessons.json is not on the class path");
            this.data = JSON.readValue(in, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() { return start(0); }

    public synchronized int start(int port) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "lessonserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public List<MediaLog> mediaLogs() { return List.copyOf(logs); }

    public List<Registration> registrations() { return List.copyOf(registrations); }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = switch (path) {
                case "/api/v2/calendar/dailystudy/range", "/api/content/dailystudytexts", "/api/utils/file" -> "GET";
                case "/api/content/multimedia/log", "/api/utils/deviceregistration" -> "POST";
                default -> null;
            };
            if (method == null) { text(ex, 404, "Not found: " + path); return; }
            if (!method.equals(ex.getRequestMethod())) { text(ex, 405, "Use " + method); return; }
            if (!authorized(ex)) { text(ex, 401, "AUTH_TIME"); return; }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/v2/calendar/dailystudy/range" -> range(ex, q);
                case "/api/content/dailystudytexts" -> texts(ex, q);
                case "/api/utils/file" -> file(ex, q);
                case "/api/content/multimedia/log" -> log(ex, q, params(body(ex)));
                default -> register(ex, params(body(ex)));
            }
        } catch (IllegalArgumentException e) {
            text(ex, 400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            text(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private long nowMillis() { return Instant.now().toEpochMilli() + clockOffsetMillis; }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = header == null ? null : AUTH.matcher(header.trim());
        if (m == null || !m.matches()) return false;
        long time;
        try { time = Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return false; }
        if (Math.abs(time - Math.floorDiv(nowMillis(), 1000)) > MAX_SKEW_SECONDS) return false;
        String raw = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String signed = time + ":" + raw + (query != null ? "?" + query : "");
        return sha256Hex(signed).equalsIgnoreCase(m.group(2));
    }

    // ---- endpoints ----

    private void range(HttpExchange ex, Map<String, String> q) throws IOException {
        LocalDate date = date(q.get("date"));
        int back = count(q.get("back"), "back"), forward = count(q.get("forward"), "forward");
        boolean israel = Boolean.parseBoolean(q.get("israel"));
        String host = host(ex);
        List<Object> days = new ArrayList<>();
        for (LocalDate d = date.minusDays(back); !d.isAfter(date.plusDays(forward)); d = d.plusDays(1)) {
            String iso = isoDate(d);
            HebrewDate h = HebrewDate.of(d);
            List<Object> items = new ArrayList<>();
            for (Subject s : data.subjects()) {
                Lesson l = lesson(s, d, israel);
                List<Object> media = new ArrayList<>();
                for (int i = 0; i < s.speakers().size(); i++) {
                    long base = ((l.epochDay() * 10 + s.subject()) * 10 + i) * 10 + (l.israel() ? 5 : 0);
                    String url = host + "/api/utils/file?id=" + (base + 3);
                    Map<String, Object> m = obj("title", s.title() + " – " + l.subtitle(), "author", s.speakers().get(i),
                            "primary-media-article-id", base + 1, "audio-article-id", base + 1);
                    if (i == 0) m.put("video-article-id", base + 2);
                    m.putAll(obj("streaming-url", url, "audio-streaming-url", url,
                            "media-references", List.of(obj("bitrate", 64, "media-id", base + 3))));
                    media.add(m);
                }
                items.add(obj("date", iso, "subject", s.subject(), "title", s.title(),
                        "short-hebrew-title", s.hebrewTitle(), "subtitle", l.subtitle(), "description", s.description(),
                        "text-url", host + "/api/content/dailystudytexts?subjects=" + s.subject() + "&lang=eng&date="
                                + d + "&israel=" + israel, "media", media));
            }
            Link dedication = pick(data.dedications(), d), ad = pick(data.ads(), d);
            String hebrew = h.day() + " " + h.monthName() + " " + h.year();
            days.add(obj("date", iso,
                    "jewishDate", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "/" + h.day() + " "
                            + h.monthName() + "/" + h.year(),
                    "items", items,
                    "dedication", obj("text", "Today's study (" + hebrew + ") is dedicated " + dedication.text() + ".",
                            "url", dedication.url()),
                    "ad", obj("text", ad.text(), "image", ad.image(), "url", ad.url()),
                    "is-israel-different", israelDifferent(d)));
        }
        json(ex, days);
    }

    private void texts(HttpExchange ex, Map<String, String> q) throws IOException {
        LocalDate date = date(q.get("date"));
        boolean israel = Boolean.parseBoolean(q.get("israel"));
        List<Integer> wanted = new ArrayList<>();
        for (String part : q.getOrDefault("subjects", "").split(",")) {
            if (part.isBlank()) continue;
            try { wanted.add(Integer.parseInt(part.trim())); } catch (NumberFormatException e) {
                throw new IllegalArgumentException("subjects must be numbers separated by commas");
            }
        }
        List<Object> lessons = new ArrayList<>();
        for (Subject s : data.subjects()) {
            if (!wanted.isEmpty() && !wanted.contains(s.subject())) continue;
            Lesson l = lesson(s, date, israel);
            List<Object> text = new ArrayList<>();
            for (int k = 0; k < s.perDay(); k++) {
                Paragraph p = s.paragraphs().get((l.section() - 1 + k) % s.paragraphs().size());
                text.add(obj("Title", l.subtitle() + ":" + (k + 1), "Hebrew", p.hebrew(),
                        "Mixed", s.mixed() ? "<div class=\"co_body article-body cf\"><span lang=\"he\">" + p.hebrew()
                                + "</span><br/><span class=\"co_verse\">" + p.english() + "</span></div>" : null,
                        "Native", p.english(), "HebrewPublisher", s.publisher(),
                        "MixedPublisher", s.mixed() ? s.publisher() : null, "NativePublisher", s.publisher()));
            }
            lessons.add(obj("Date", isoDate(date), "Subject", s.subject(), "Subtitle", l.subtitle(),
                    "Title", s.title(), "Text", text));
        }
        json(ex, lessons);
    }

    private void file(HttpExchange ex, Map<String, String> q) throws IOException {
        long id;
        try { id = Long.parseLong(q.getOrDefault("id", "")); } catch (NumberFormatException e) { id = 0; }
        if (id <= 0) { text(ex, 404, "No such file: id=" + q.getOrDefault("id", "")); return; }
        byte[] wav = wav(220 + Math.floorMod(id, 40) * 15);
        int len = wav.length, from = 0, to = len - 1, code = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long a, b = len - 1;
            if (m.group(1).isEmpty()) a = len - Math.min(Long.parseLong(m.group(2)), len); // "bytes=-N": the last N
            else {
                a = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) b = Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            if (a >= len || a > b) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                text(ex, 416, "Range not satisfiable");
                return;
            }
            from = (int) a; to = (int) b; code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(code, to - from + 1);
        ex.getResponseBody().write(wav, from, to - from + 1);
    }

    private void log(HttpExchange ex, Map<String, String> q, Map<String, String> form) throws IOException {
        long logPk = number(form, "logpk");
        long logId = logPk == 0 ? nextLogId.getAndIncrement() : logPk;
        logs.add(new MediaLog(number(q, "articleId"), Boolean.parseBoolean(q.get("authenticate")), logPk,
                number(form, "articleid"), number(form, "mediaid"), form.getOrDefault("what", ""),
                number(form, "position"), number(form, "percent"), logId));
        text(ex, 200, Long.toString(logId));
    }

    private void register(HttpExchange ex, Map<String, String> form) throws IOException {
        String token = form.get("device_token");
        if (token == null || token.isBlank()) { text(ex, 400, "device_token is required"); return; }
        registrations.add(new Registration(token, form.get("language")));
        json(ex, obj("status", "ok", "data", "registered"));
    }

    // ---- the day's data ----

    /** Every 7th day (by day number) reads differently in Israel. */
    static boolean israelDifferent(LocalDate d) { return Math.floorMod(d.toEpochDay(), 7) == 0; }

    private static Lesson lesson(Subject s, LocalDate d, boolean israel) {
        boolean variant = israel && israelDifferent(d) && s.israelShift() != 0;
        int section = (int) Math.floorMod(d.toEpochDay() + (variant ? s.israelShift() : 0), (long) s.units()) + 1;
        return new Lesson(s, section, s.unit() + " " + section, variant, d.toEpochDay());
    }

    private static Link pick(List<Link> links, LocalDate d) {
        return links.get((int) Math.floorMod(d.toEpochDay(), (long) links.size()));
    }

    /** The day at 00:00 UTC in the ISO form Jackson's default java.util.Date deserialiser reads. */
    private static String isoDate(LocalDate d) { return d + "T00:00:00.000+00:00"; }

    /** A 16-bit mono PCM WAV file holding a sine tone of the given pitch. */
    private static byte[] wav(double hz) {
        int samples = SAMPLE_RATE * WAV_SECONDS, fade = SAMPLE_RATE / 50;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (0.3 * 32767 * envelope * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    // ---- helpers ----

    private LocalDate date(String s) {
        if (s == null || s.isBlank()) return LocalDate.ofInstant(Instant.ofEpochMilli(nowMillis()), ZoneOffset.UTC);
        try { return LocalDate.parse(s); } catch (RuntimeException e) {
            throw new IllegalArgumentException("date must be yyyy-MM-dd");
        }
    }

    private static int count(String s, String name) {
        if (s == null || s.isBlank()) return 0;
        try {
            int n = Integer.parseInt(s);
            if (n >= 0 && n <= 400) return n;
        } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException(name + " must be a number from 0 to 400");
    }

    private static long number(Map<String, String> m, String name) {
        String s = m.get(name);
        if (s == null || s.isBlank()) return 0;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a number");
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null && !h.isBlank() ? "http://" + h : baseUrl();
    }

    private static String sha256Hex(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    private static void text(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
