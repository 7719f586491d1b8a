/*
 * A stand-in for the deals shop's backend: the www.deals.example API (accounts, tokens, the XML
 * deals feed, deal details, orders, vouchers) and the www.shop.example images. It runs inside the
 * JVM of the tests and of the start: HTTPS on 127.0.0.1:443 with stubs/backend.jks and plain HTTP
 * on 127.0.0.1:80, reached through -Djdk.net.hosts.file=stubs/hosts. Its state lives in memory;
 * the catalogue comes from stubs/catalogue.txt. It takes no payment: only a test, through
 * markPaid, can mark an order paid. Paths are relative to the project root.
 */
package shop;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class BackendStub {

    static final String KEYSTORE = "stubs/backend.jks", PASSWORD = "changeit", CATALOGUE = "stubs/catalogue.txt";
    static final String ACCOUNT_EUR = "SK31 1200 0000 1987 4263 7541", ACCOUNT_CZK = "2400123456/2010";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    record Merchant(String name, String address, String email, String telephone) {}

    static final class Deal {
        long id; String title, shortTitle, description = "", highlight = "", terms = "", currency, coords;
        List<String> categories; BigDecimal eur, eurOriginal, czk, czkOriginal;
        int customers, maxCustomers, priority; Merchant merchant;
        LocalDateTime start, end, voucherStart, voucherEnd;
    }

    static final class Order {
        long id; String owner, name, email, message, status = "Unpaid"; Deal deal; int count;
        LocalDateTime created; List<String> numbers = new ArrayList<>();
    }

    record Account(String name, String password) {}

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, String json) { return new Reply(status, "application/json; charset=utf-8", ascii(json)); }
        static Reply json(String json) { return json(200, json); }
        static Reply html(String html) { return new Reply(200, "text/html; charset=utf-8", ascii(html)); }
        static Reply xml(String xml) { return new Reply(200, "text/xml; charset=utf-8", ascii(xml)); }
    }

    static final Reply UNAUTHORIZED = Reply.json(401, "{\"error\":\"unauthorized\"}");
    static final Reply NOT_FOUND = Reply.json(404, "{\"error\":\"not found\"}");
    static final Reply OK = Reply.json("{}");

    // state, guarded by the class lock
    static boolean started;
    static LocalDateTime base;
    static byte[] png;
    static final Map<Long, Deal> deals = new LinkedHashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();   // e-mail (lower case) -> account
    static final Map<String, String> tokens = new HashMap<>();      // token -> e-mail
    static final Map<String, String> codes = new HashMap<>();       // e-mail -> unused verification code
    static final Map<String, String> lastCodes = new HashMap<>();   // e-mail -> last code made
    static final Map<Long, Order> orders = new LinkedHashMap<>();
    static final Set<String> voucherNumbers = new HashSet<>();
    static long nextOrderId = 1001;

    private BackendStub() {}

    /** Starts the servers once (HTTPS :443, HTTP :80 on 127.0.0.1) and loads the catalogue. */
    public static synchronized void start() {
        if (started) return;
        try {
            base = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            loadCatalogue(Path.of(CATALOGUE));
            png = placeholderPng();
            KeyStore keyStore = KeyStore.getInstance(new File(KEYSTORE), PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http;
            try { http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0); } catch (IOException e) { https.stop(0); throw e; }
            for (HttpServer server : List.of(https, http)) {
                server.createContext("/", BackendStub::handle);
                server.setExecutor(Executors.newCachedThreadPool(BackendStub::daemon));
            }
            // HttpServer's dispatcher threads take the daemon flag of the thread that starts them
            Thread starter = daemon(() -> { https.start(); http.start(); });
            starter.start();
            starter.join();
            started = true;
        } catch (IOException e) {
            throw new UncheckedIOException("backend stand-in cannot start (ports 443/80 free? run from the project root?)", e);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in cannot start", e);
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    }

    /** Test hook: the order is paid, set Delivered with one unique voucher number per voucher. */
    public static synchronized void markPaid(long orderId) {
        Order order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        deliver(order);
    }

    /** Test hook: the last verification code made for this e-mail, or null. */
    public static synchronized String verificationCode(String email) {
        return lastCodes.get(key(email));
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Reply reply;
            if (path.endsWith(".png") && ex.getRequestMethod().equals("GET")) {
                reply = new Reply(200, "image/png", png);
            } else if (path.endsWith("/term.php")) {
                reply = Reply.html(page("Conditions", "<p>The shop's conditions of sale and use of vouchers.</p>"));
            } else if (path.startsWith("/api/")) {
                Map<String, String> p = new HashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                decodeInto(p, query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                decodeInto(p, ex.getRequestBody().readAllBytes(), formCharset(ex));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                reply = route(path.substring(5), p, auth == null ? "" : auth.trim());
            } else {
                reply = NOT_FOUND;
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static synchronized Reply route(String name, Map<String, String> p, String token) {
        return switch (name) {
            case "login" -> login(p);
            case "facebook" -> facebook(p);
            case "update-token" -> updateToken(p, token);
            case "logout" -> { tokens.remove(token); yield OK; }
            case "registration" -> registration(p);
            case "forgotten-password" -> forgottenPassword(p);
            case "verification" -> verification(p);
            case "new-password" -> newPassword(p, token);
            case "feed" -> Reply.xml(feed());
            case "details" -> withDeal(p, d -> obj("details", raw(details(d))));
            case "old" -> withDeal(p, BackendStub::old);
            case "merchant" -> withDeal(p, d -> obj("name", d.merchant.name(), "address", d.merchant.address(),
                    "email", d.merchant.email(), "telephone", d.merchant.telephone()));
            case "order" -> order(p, token);
            case "cardpay" -> cardpay(p, token);
            case "thanks" -> Reply.html(page("Thank you", "<p>Thank you for your order.</p>"));
            case "vouchers" -> vouchers(p, token);
            default -> NOT_FOUND;
        };
    }

    // ---- accounts ----

    static Reply login(Map<String, String> p) {
        Account a = accounts.get(key(p.get("email")));
        if (a == null || a.password() == null || !a.password().equals(p.get("password"))) return UNAUTHORIZED;
        return Reply.json(obj("auth_token", newToken(p.get("email")), "name", a.name()));
    }

    static Reply facebook(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        if (!isEmail(email)) return UNAUTHORIZED;
        Account a = accounts.computeIfAbsent(key(email), k -> new Account(p.getOrDefault("name", ""), null));
        return Reply.json(obj("auth_token", newToken(email), "name", a.name()));
    }

    static Reply updateToken(Map<String, String> p, String token) {
        String email = owner(token, p.get("email"));
        if (email == null) return UNAUTHORIZED;
        tokens.remove(token);
        return Reply.json(obj("auth_token", newToken(email)));
    }

    static Reply registration(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (accounts.containsKey(key(email))) return Reply.json("{\"error_code\":[1]}");
        if (!isEmail(email)) return Reply.json("{\"error_code\":[2]}");
        accounts.put(key(email), new Account(p.getOrDefault("name", ""), p.getOrDefault("password", "")));
        return Reply.json(obj("auth_token", newToken(email)));
    }

    static Reply forgottenPassword(Map<String, String> p) {
        String email = key(p.get("email"));
        if (!accounts.containsKey(email)) return UNAUTHORIZED;
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(email, code);
        lastCodes.put(email, code);
        System.out.println("verification code for " + p.get("email").trim() + ": " + code);
        return OK;
    }

    static Reply verification(Map<String, String> p) {
        String email = key(p.get("email")), code = p.getOrDefault("verification_code", "").trim();
        if (code.isEmpty() || !code.equals(codes.get(email))) return UNAUTHORIZED;
        codes.remove(email);
        return Reply.json(obj("auth_token", newToken(email)));
    }

    static Reply newPassword(Map<String, String> p, String token) {
        String email = owner(token, p.get("email"));
        String password = p.getOrDefault("password", "");
        if (email == null || password.isEmpty()) return UNAUTHORIZED;
        accounts.put(email, new Account(accounts.get(email).name(), password));
        return OK;
    }

    static String newToken(String email) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, key(email));
        return token;
    }

    /** The account (key) of a valid token, when it is the given e-mail's (if one is given). */
    static String owner(String token, String email) {
        String owner = tokens.get(token);
        if (owner == null || !accounts.containsKey(owner)) return null;
        return email == null || key(email).equals(owner) ? owner : null;
    }

    static String key(String email) { return email == null ? "" : email.trim().toLowerCase(); }

    static boolean isEmail(String s) { return s.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"); }

    // ---- deals ----

    static String feed() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deals>\n");
        LocalDateTime now = LocalDateTime.now();
        for (Deal d : deals.values()) {
            if (!d.end.isAfter(now)) continue;
            boolean eur = d.currency.equals("EUR");
            BigDecimal fin = eur ? d.eur : d.czk, orig = eur ? d.eurOriginal : d.czkOriginal;
            x.append("<deal>\n");
            el(x, "id", d.id); el(x, "title", d.title); el(x, "short_title", d.shortTitle);
            el(x, "description", d.description); el(x, "image", "http://www.shop.example/" + image(d));
            el(x, "final_price", fin); el(x, "original_price", orig);
            el(x, "discount", BigDecimal.valueOf(100).subtract(fin.multiply(BigDecimal.valueOf(100)).divide(orig, 0, RoundingMode.HALF_UP)));
            el(x, "currency", d.currency); el(x, "customers", d.customers); el(x, "max_customers", d.maxCustomers);
            el(x, "deal_end", TIME.format(d.end)); el(x, "voucher_start", TIME.format(d.voucherStart));
            el(x, "voucher_end", TIME.format(d.voucherEnd));
            x.append("<categories>");
            for (String c : d.categories) el(x, "category", c);
            x.append("</categories>\n");
            if (d.coords != null) el(x, "coords", d.coords);
            el(x, "priority", d.priority);
            x.append("</deal>\n");
        }
        return x.append("</deals>\n").toString();
    }

    static Reply withDeal(Map<String, String> p, Function<Deal, String> json) {
        Deal d = deal(p.get("deal_id"));
        return d == null ? NOT_FOUND : Reply.json(json.apply(d));
    }

    static Deal deal(String id) {
        try { return deals.get(Long.parseLong(id == null ? "" : id.trim())); } catch (NumberFormatException e) { return null; }
    }

    static String image(Deal d) { return "images/" + d.id + ".png"; }

    /** The "details" object: highlight, terms and the merchant's contact, then any more pairs. */
    static String details(Deal d, Object... more) {
        Merchant m = d.merchant;
        Object[] pairs = {"highlight", d.highlight, "terms", d.terms, "address", m.address(), "name", m.name(),
                "email", m.email(), "telephone", m.telephone()};
        Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return obj(all);
    }

    static String old(Deal d) {
        String details = details(d, "deal_name", d.title, "deal_short_desc", d.description, "image", image(d),
                "final_price", money(d.eur), "original_price", money(d.eurOriginal),
                "final_price_CZ", money(d.czk), "original_price_CZ", money(d.czkOriginal),
                "voucher_start", TIME.format(d.voucherStart), "voucher_end", TIME.format(d.voucherEnd),
                "deal_end", TIME.format(d.end));
        return obj("details", raw(details), "coords", d.coords);
    }

    // ---- orders and vouchers ----

    static Reply order(Map<String, String> p, String token) {
        String owner = owner(token, null);
        if (owner == null) return UNAUTHORIZED;
        int count;
        try { count = Integer.parseInt(p.getOrDefault("count", "").trim()); } catch (NumberFormatException e) { count = 0; }
        if (count < 1) return Reply.json(400, "{\"error\":\"count\"}");
        Deal d = deal(p.get("deal_id"));
        LocalDateTime now = LocalDateTime.now();
        int error = d == null ? 1 : now.isBefore(d.start) ? 2 : !now.isBefore(d.end) ? 3
                : d.customers >= d.maxCustomers ? 4 : count > d.maxCustomers - d.customers ? 5 : 0;
        if (error != 0) return Reply.json("{\"error_code\":" + error + "}");
        String recipient = p.getOrDefault("email_prij", "").trim();
        Order o = addOrder(nextOrderId++, owner, d, count, p.getOrDefault("name", ""),
                recipient.isEmpty() ? owner : recipient, p.getOrDefault("message", ""), now);
        d.customers += count;
        return Reply.json(obj("vs", String.valueOf(o.id), "priceEUR", money(total(o, d.eur)), "priceCZK", money(total(o, d.czk)),
                "account_EUR", ACCOUNT_EUR, "account_CZK", ACCOUNT_CZK));
    }

    static Order addOrder(long id, String owner, Deal d, int count, String name, String email, String message, LocalDateTime created) {
        Order o = new Order();
        o.id = id; o.owner = owner; o.deal = d; o.count = count; o.name = name; o.email = email; o.message = message;
        o.created = created.truncatedTo(ChronoUnit.SECONDS);
        orders.put(id, o);
        return o;
    }

    static Reply cardpay(Map<String, String> p, String token) {
        String owner = owner(token, null);
        Order o;
        try { o = orders.get(Long.parseLong(p.getOrDefault("vs", "").trim())); } catch (NumberFormatException e) { o = null; }
        if (owner == null || o == null || !o.owner.equals(owner)) return UNAUTHORIZED;
        if (o.status.equals("Unpaid")) o.status = "Pending";
        String link = "https://www.deals.example/api/thanks?view=thankMobile&vs=" + o.id;
        return Reply.html(page("Card payment", "<h1>Order " + o.id + "</h1>\n<p>" + xml(o.deal.title) + ", " + o.count
                + " x</p>\n<p>Amount: " + money(total(o, o.deal.eur)) + " EUR</p>\n<p>This test shop takes no card payment.</p>\n"
                + "<p><a id=\"finish\" href=\"" + xml(link) + "\">Finish and show my vouchers</a></p>"));
    }

    static Reply vouchers(Map<String, String> p, String token) {
        String owner = owner(token, p.get("email"));
        if (owner == null) return UNAUTHORIZED;
        List<String> results = new ArrayList<>();   // newest order first
        for (Order o : orders.values()) {
            if (!o.owner.equals(owner)) continue;
            Deal d = o.deal;
            Merchant m = d.merchant;
            results.add(0, obj("id", d.id, "description", d.title, "quantity", o.count,
                    "total_price", money(total(o, d.eur)), "total_price_CZ", money(total(o, d.czk)),
                    "order_id", o.id, "created_at", TIME.format(o.created),
                    "delivery_detail", obj("name", o.name, "email", o.email, "msg", o.message),
                    "start_at", TIME.format(d.voucherStart), "start_end", TIME.format(d.voucherEnd),
                    "address", m.address(), "coords", d.coords, "invty_name", String.join(", ", o.numbers),
                    "controlhash", controlHash(o), "status", o.status,
                    "name", m.name(), "email", m.email(), "telephone", m.telephone()));
        }
        return Reply.json(obj("ucty", raw(obj("SK", ACCOUNT_EUR, "CZ", ACCOUNT_CZK)), "results", raw("[" + String.join(",", results) + "]")));
    }

    static void deliver(Order o) {
        if (o.status.equals("Delivered")) return;
        o.status = "Delivered";
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (o.numbers.size() < o.count) {
            char[] c = new char[8];
            for (int i = 0; i < c.length; i++) c[i] = alphabet.charAt(RANDOM.nextInt(alphabet.length()));
            String number = new String(c);
            if (voucherNumbers.add(number)) o.numbers.add(number);
        }
    }

    static BigDecimal total(Order o, BigDecimal price) { return price.multiply(BigDecimal.valueOf(o.count)); }

    static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static String controlHash(Order o) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((o.id + "|" + o.owner + "|" + TIME.format(o.created)).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h, 0, 16);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- catalogue ----

    static void loadCatalogue(Path file) throws IOException {
        Map<String, Merchant> merchants = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "merchant" -> merchants.put(f[1], new Merchant(f[2], f[3], f[4], f[5]));
                case "deal" -> {
                    Deal d = new Deal();
                    d.id = Long.parseLong(f[1]); d.title = f[2]; d.shortTitle = f[3];
                    d.categories = Arrays.asList(f[4].split("\\s*,\\s*")); d.currency = f[5];
                    d.eur = new BigDecimal(f[6]); d.eurOriginal = new BigDecimal(f[7]);
                    d.czk = new BigDecimal(f[8]); d.czkOriginal = new BigDecimal(f[9]);
                    d.customers = Integer.parseInt(f[10]); d.maxCustomers = Integer.parseInt(f[11]);
                    d.start = time(f[12]); d.end = time(f[13]); d.voucherStart = time(f[14]); d.voucherEnd = time(f[15]);
                    d.coords = f[16].equals("-") ? null : f[16]; d.priority = Integer.parseInt(f[17]);
                    d.merchant = merchants.get(f[18]);
                    if (d.merchant == null) throw new IllegalArgumentException("unknown merchant: " + line);
                    deals.put(d.id, d);
                }
                case "desc" -> deals.get(Long.parseLong(f[1])).description = f[2];
                case "highlight" -> deals.get(Long.parseLong(f[1])).highlight = f[2];
                case "terms" -> deals.get(Long.parseLong(f[1])).terms = f[2];
                case "account" -> accounts.put(key(f[1]), new Account(f[2], f[3]));
                case "order" -> {
                    Order o = addOrder(Long.parseLong(f[1]), key(f[2]), deals.get(Long.parseLong(f[3])), Integer.parseInt(f[4]),
                            accounts.get(key(f[2])).name(), f[2], "", time(f[6]));
                    if (f[5].equals("Delivered")) deliver(o); else o.status = f[5];
                }
                default -> throw new IllegalArgumentException("unknown catalogue line: " + line);
            }
        }
    }

    /** "+3d", "-2d", "+5h30m", "0": a time relative to the server's start. */
    static LocalDateTime time(String s) {
        Matcher m = Pattern.compile("(\\d+)([dhm])").matcher(s);
        long minutes = 0;
        while (m.find()) minutes += Long.parseLong(m.group(1)) * switch (m.group(2)) { case "d" -> 1440; case "h" -> 60; default -> 1; };
        return base.plusMinutes(s.trim().startsWith("-") ? -minutes : minutes);
    }

    // ---- formats ----

    static byte[] placeholderPng() throws IOException {
        int w = 496, h = 334;
        int[] orange = new int[w * h];
        Arrays.fill(orange, 0xF28C28);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, orange, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    record Raw(String json) {}

    static Raw raw(String json) { return new Raw(json); }

    /** A JSON object from key/value pairs: strings quoted, numbers as they are, Raw inserted; null values left out. */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            if (b.length() > 1) b.append(',');
            b.append(quote((String) kv[i])).append(':');
            b.append(v instanceof Raw r ? r.json() : v instanceof Number ? v.toString() : quote(v.toString()));
        }
        return b.append('}').toString();
    }

    /** A JSON string; everything outside printable ASCII is written as \\uXXXX. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** XML text; everything outside printable ASCII is written as a character reference. */
    static String xml(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c > 0x7e || c == '"') b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    static void el(StringBuilder x, String name, Object text) {
        x.append('<').append(name).append('>').append(xml(String.valueOf(text))).append("</").append(name).append(">\n");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** The charset named in the form's Content-Type, or null. */
    static Charset formCharset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
        try { return m.find() ? Charset.forName(m.group(1)) : null; } catch (RuntimeException e) { return null; }
    }

    /** URL-encoded pairs into the map. */
    static void decodeInto(Map<String, String> p, byte[] raw, Charset charset) {
        for (String pair : new String(raw, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(text(eq < 0 ? pair : pair.substring(0, eq), charset), text(eq < 0 ? "" : pair.substring(eq + 1), charset));
        }
    }

    /**
     * One URL-encoded value (its bytes as ISO-8859-1 chars) as text in the charset; with none given, UTF-8 when the
     * bytes are valid UTF-8, else ISO-8859-1 (what HttpClient's UrlEncodedFormEntity sends by default, without a charset).
     */
    static String text(String encoded, Charset charset) {
        byte[] b = URLDecoder.decode(encoded, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        if (charset != null) return new String(b, charset);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }
}
