/*
 * Replacement for the app's remote database server (remote database mode), which cannot be had: the
 * endpoints and JSON that the app's remote blocks call through com.drake.net (stubs/com/drake/net),
 * on the JDK alone. Run: java stubs/server/Server.java <port> [dataFile]
 *
 * It listens on 127.0.0.1:<port>, keeps what is written in memory and, when a data file is given,
 * in that JSON file (read at start, written after each change), and answers from what it holds.
 * Groups are shared; everything else belongs to the group named by the request's Group-Id header
 * (the app's GlobalStore.groupId). The bearer token is not checked: sign-in is not rebuilt.
 * "version" (the latest app version offered) is read from the data file, "0.0" without one.
 * An endpoint is one route(...) line in routes().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Server {
    static final List<String> TABLES =
        List.of("groups", "goods", "tags", "tickets", "ticketGoods", "discountTicketGoods", "discounts");

    /** Each table (a list of rows), "next" (the next id of each table) and "version". */
    static Map<String, Object> state = new LinkedHashMap<>();
    static Path file;

    static void routes() {
        route("GET", "version", r -> state.get("version"));

        route("GET", "groups", r -> table("groups"));
        route("POST", "groups", r -> {
            Object name = r.body().get("name");
            if (!(name instanceof String)) throw new HttpError(400, "a group needs a name");
            return first("groups", g -> g.get("name").equals(name))
                .orElseGet(() -> insert("groups", row("name", name)));
        });

        route("GET", "tags", r -> rows("tags", r.group()));

        route("GET", "goods", r -> rows("goods", r.group()).stream().map(Server::goodOut).toList());
        route("POST", "goods", r -> goodOut(insert("goods", goodIn(r, row()))));
        route("PUT", "goods/{id}", r -> goodOut(goodIn(r, r.row("goods"))));
        route("DELETE", "goods/{id}", r -> goodOut(remove("goods", r.row("goods"))));

        route("DELETE", "ticketGoods/{id}", r -> lineOut(remove("ticketGoods", r.row("ticketGoods"))));

        route("GET", "tickets", r -> rows("tickets", r.group()).stream().map(Server::ticketOut).toList());
        route("GET", "tickets/{id}", r -> ticketOut(r.row("tickets")));
        route("POST", "tickets", r -> {
            Map<String, Object> b = r.body();
            Map<String, Object> t = insert("tickets", copy(b, row("groupId", r.group()),
                "total", "createTime", "remark", "customId", "uuid", "reductionPrice"));
            for (Object line : list(b.get("ticketGoods")))
                insert("ticketGoods", copy(obj(line), row("groupId", t.get("groupId"), "ticketId", t.get("id")),
                    "number", "goodId", "remark"));
            for (Object line : list(b.get("discountTicketGoods")))
                insert("discountTicketGoods", copy(obj(line), row("groupId", t.get("groupId"), "ticketId", t.get("id")),
                    "number", "goodId", "discountId", "remark"));
            return ticketOut(t);
        });

        route("PUT", "tickets/{id}", r -> {
            Map<String, Object> ticket = r.row("tickets");
            for (String k : List.of("remark", "total")) if (r.body().containsKey(k)) ticket.put(k, r.body().get(k));
            return ticketOut(ticket);
        });
        /* The ticket and its gift lines; the app deletes its goods lines through ticketGoods/{id}. */
        route("DELETE", "tickets/{id}", r -> {
            Map<String, Object> ticket = r.row("tickets");
            Map<String, Object> out = ticketOut(ticket);
            table("discountTicketGoods").removeIf(l -> num(l.get("ticketId")) == num(ticket.get("id")));
            remove("tickets", ticket);
            return out;
        });
        route("POST", "ticketGoods", r -> {
            Map<String, Object> ticket = byId("tickets", r.body().get("ticketId"))
                .filter(t -> num(t.get("groupId")) == r.group()).orElseThrow(() -> new HttpError(404, "no such ticket"));
            return lineOut(insert("ticketGoods", copy(r.body(), row("groupId", ticket.get("groupId")),
                "ticketId", "number", "goodId", "remark")));
        });

        route("GET", "discounts", r -> rows("discounts", r.group()).stream().map(Server::discountOut).toList());
        route("POST", "discounts", r -> discountOut(insert("discounts", discountIn(r, row("uuid", uuid())))));
        route("PUT", "discounts/{id}", r -> discountOut(discountIn(r, r.row("discounts"))));
        route("DELETE", "discounts/{id}", r -> discountOut(remove("discounts", r.row("discounts"))));
    }

    // ---- goods, tickets, discounts: stored rows in, answers out ----

    /** A GoodDto onto a good row; its tags (names) are added to the group's tags. */
    static Map<String, Object> goodIn(Req r, Map<String, Object> good) {
        Map<String, Object> b = r.body();
        long group = r.group();
        copy(b, good, "name", "price", "stock", "remark", "img");
        good.put("groupId", group);
        if (b.get("setIds") != null || !good.containsKey("setIds")) good.put("setIds", b.get("setIds"));
        Object uuid = b.get("uuid") != null ? b.get("uuid") : good.get("uuid");
        good.put("uuid", uuid != null ? uuid : uuid());
        List<Object> tags = list(b.get("tags"));
        for (Object name : tags)
            if (first("tags", t -> num(t.get("groupId")) == group && t.get("name").equals(name)).isEmpty())
                insert("tags", row("groupId", group, "name", name, "uuid", uuid()));
        good.put("tags", tags);
        return good;
    }

    /** A good with its tags as {name, uuid} and the ticket and gift lines that took it. */
    static Map<String, Object> goodOut(Map<String, Object> good) {
        Map<String, Object> plain = plainGood(good);
        List<Object> lines = new ArrayList<>();
        for (String t : List.of("ticketGoods", "discountTicketGoods"))
            for (Map<String, Object> line : rowsWhere(t, l -> num(l.get("goodId")) == num(good.get("id"))))
                lines.add(lineOut(line, plain));
        Map<String, Object> out = new LinkedHashMap<>(plain);
        out.put("ticketGoods", lines);
        return out;
    }

    static Map<String, Object> plainGood(Map<String, Object> good) {
        Map<String, Object> out = new LinkedHashMap<>(good);
        out.put("tags", list(good.get("tags")).stream()
            .map(name -> first("tags", t -> num(t.get("groupId")) == num(good.get("groupId")) && t.get("name").equals(name))
                .map(t -> row("name", name, "uuid", t.get("uuid"))).orElse(row("name", name)))
            .toList());
        return out;
    }

    static Map<String, Object> lineOut(Map<String, Object> line) {
        return lineOut(line, byId("goods", line.get("goodId")).map(Server::plainGood).orElse(null));
    }

    static Map<String, Object> lineOut(Map<String, Object> line, Map<String, Object> good) {
        Map<String, Object> out = new LinkedHashMap<>(line);
        out.put("good", good);
        return out;
    }

    /** A ticket with its lines and gift lines; lines whose good is gone are left out. */
    static Map<String, Object> ticketOut(Map<String, Object> ticket) {
        Map<String, Object> out = new LinkedHashMap<>(ticket);
        for (String t : List.of("ticketGoods", "discountTicketGoods"))
            out.put(t, rowsWhere(t, l -> num(l.get("ticketId")) == num(ticket.get("id"))).stream()
                .map(Server::lineOut).filter(l -> l.get("good") != null).toList());
        return out;
    }

    /** A DiscountDto onto a discount row; fields it leaves out take the DiscountDto defaults. */
    static Map<String, Object> discountIn(Req r, Map<String, Object> discount) {
        Map<String, Object> b = r.body();
        copy(b, discount, "name", "type", "conditionPrice", "goodId", "goodNum", "reductionPrice", "remark");
        discount.put("groupId", r.group());
        discount.put("isActive", b.getOrDefault("isActive", true));
        discount.put("repeatCalculation", b.getOrDefault("repeatCalculation", false));
        return discount;
    }

    static Map<String, Object> discountOut(Map<String, Object> discount) {
        Map<String, Object> out = new LinkedHashMap<>(discount);
        out.put("good", discount.get("goodId") == null ? null
            : byId("goods", discount.get("goodId")).map(Server::plainGood).orElse(null));
        return out;
    }

    // ---- the store ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) state.get(name);
    }

    static List<Map<String, Object>> rowsWhere(String table, Predicate<Map<String, Object>> test) {
        return table(table).stream().filter(test).toList();
    }

    static List<Map<String, Object>> rows(String table, long group) {
        return rowsWhere(table, r -> num(r.get("groupId")) == group);
    }

    static java.util.Optional<Map<String, Object>> first(String table, Predicate<Map<String, Object>> test) {
        return table(table).stream().filter(test).findFirst();
    }

    static java.util.Optional<Map<String, Object>> byId(String table, Object id) {
        return first(table, r -> num(r.get("id")) == num(id));
    }

    /** Gives the row the table's next id and stores it. */
    static Map<String, Object> insert(String table, Map<String, Object> row) {
        Map<String, Object> next = obj(state.get("next"));
        long id = next.containsKey(table) ? num(next.get(table)) : 1;
        next.put(table, id + 1);
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", id);
        stored.putAll(row);
        table(table).add(stored);
        return stored;
    }

    static Map<String, Object> remove(String table, Map<String, Object> row) {
        table(table).remove(row);
        return row;
    }

    static void save() throws IOException {
        if (file != null) Files.writeString(file, write(state));
    }

    // ---- requests ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, String[] parts, Handler handler) {
        /** The path's {name} parts, or null when the request is not this route's. */
        Map<String, String> match(String m, String[] path) {
            if (!method.equals(m) || parts.length != path.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                else if (!parts[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    static final List<Route> ROUTES = new ArrayList<>();

    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path.split("/"), handler));
    }

    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Req {
        final HttpExchange exchange;
        final Map<String, String> params;
        final Object body;

        Req(HttpExchange exchange, Map<String, String> params, Object body) {
            this.exchange = exchange;
            this.params = params;
            this.body = body;
        }

        Map<String, Object> body() {
            if (!(body instanceof Map)) throw new HttpError(400, "a JSON object body is needed");
            return obj(body);
        }

        /** The id of the group named by the Group-Id header; it must exist. */
        long group() {
            String header = exchange.getRequestHeaders().getFirst("Group-Id");
            if (header == null) throw new HttpError(400, "no Group-Id header");
            long id = Long.parseLong(header.trim());
            if (byId("groups", id).isEmpty()) throw new HttpError(404, "no group " + id);
            return id;
        }

        /** The row of [table] whose id is the path's {id}, in the request's group. */
        Map<String, Object> row(String table) {
            long group = group();
            String id = params.get("id");
            return first(table, r -> String.valueOf(r.get("id")).equals(id) && num(r.get("groupId")) == group)
                .orElseThrow(() -> new HttpError(404, table + "/" + id + " not found"));
        }
    }

    static synchronized void serve(HttpExchange x) throws IOException {
        int code = 200;
        String text;
        try {
            String method = x.getRequestMethod();
            String[] path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object body = raw.isBlank() ? null : new Json(raw).parse();
            Object result = null;
            boolean found = false;
            for (Route route : ROUTES) {
                Map<String, String> params = route.match(method, path);
                if (params == null) continue;
                result = route.handler().handle(new Req(x, params, body));
                found = true;
                break;
            }
            if (!found) throw new HttpError(404, "no route " + method + " " + x.getRequestURI().getPath());
            if (!method.equals("GET")) save();
            text = write(result);
        } catch (HttpError e) {
            code = e.code;
            text = write(e.getMessage());
        } catch (Exception e) {
            code = e instanceof IllegalArgumentException ? 400 : 500;
            text = write(String.valueOf(e));
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/Server.java <port> [dataFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            file = Path.of(args[1]);
            if (Files.exists(file)) state = obj(new Json(Files.readString(file)).parse());
        }
        for (String t : TABLES) state.putIfAbsent(t, new ArrayList<>());
        state.putIfAbsent("next", new LinkedHashMap<>());
        state.putIfAbsent("version", "0.0");
        routes();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::serve);
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    // ---- small helpers ----

    static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    /** Copies [keys] of [from] (null when absent) into [to], and returns [to]. */
    static Map<String, Object> copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String k : keys) to.put(k, from.get(k));
        return to;
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static long num(Object o) {
        if (!(o instanceof Number n)) throw new IllegalArgumentException("a number is needed, not " + o);
        return n.longValue();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("a JSON object is needed, not " + o);
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : new ArrayList<>((Collection<Object>) o);
    }

    // ---- JSON: objects are LinkedHashMaps, arrays ArrayLists, whole numbers Longs ----

    static String write(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return quote(s);
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> quote((String) e.getKey()) + ":" + write(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(Server::write).collect(Collectors.joining(",", "[", "]"));
        return v.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static class Json {
        final String s;
        int i = 0;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            space();
            if (i != s.length()) throw error();
            return v;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        Object value() {
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    space();
                    String k = string();
                    if (!eat(':')) throw error();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw error();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error();
                return l;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null"))
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            i++;
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
            if (i >= s.length()) throw error();
            i++;
            return b.toString();
        }
    }
}
