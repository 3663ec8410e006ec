// Stand-in backend, HTTP plumbing: one request (query, url-encoded or multipart form, uploaded
// files, the caller's token), a path router, and JSON answers in the app's envelope
// (api_code / api_msg / code / msg). Built on the JDK's com.sun.net.httpserver.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Http implements HttpHandler {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One uploaded file of a multipart form. */
    public static final class Upload {
        public final String filename;
        public final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** One request: method, path (double slashes folded), all parameters, uploads, path groups. */
    public static final class Req {
        public final HttpExchange ex;
        public final String path;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, Upload> files = new LinkedHashMap<>();
        public String[] groups = new String[0];

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            parseQuery(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String g(int i) {
            return groups[i];
        }

        /** Last value of a parameter, or "" when absent. */
        public String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }

        public List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? new ArrayList<String>() : v;
        }

        public int num(String name, int def) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Candidate session tokens: every "token" parameter and the "token" header. */
        public List<String> tokens() {
            List<String> t = new ArrayList<>(all("token"));
            String h = ex.getRequestHeaders().getFirst("token");
            if (h != null) {
                t.add(h);
            }
            return t;
        }

        /** "http://host:port/" as the caller reached this server, for the URLs it hands out. */
        public String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "localhost:" + ex.getLocalAddress().getPort();
            }
            return "http://" + host + "/";
        }

        private void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        private void parseQuery(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                add(dec(k), dec(v));
            }
        }

        private void parseMultipart(byte[] body, String type) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) {
                return;
            }
            byte[] sep = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the boundary
                int next = indexOf(body, sep, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2); // CRLF before the boundary
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (n.find()) {
                    if (f.find()) {
                        files.put(n.group(1), new Upload(f.group(1), data));
                    } else {
                        add(n.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }
    }

    /** Thrown by a handler to answer with a refusal envelope. */
    public static final class Refuse extends Exception {
        final JsonObject body;

        public Refuse(String code, String msg) {
            super(msg);
            body = fail(code, msg);
        }
    }

    /** A handler answers a request with a JSON object (the envelope is added) or writes itself. */
    public interface Route {
        Object handle(Req r) throws Exception;
    }

    /** Raw answer: already-complete bytes with a content type. */
    public static final class Raw {
        final String type;
        final byte[] data;
        final int status;

        public Raw(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        public static Raw html(String html) {
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Raw text(String type, String s) {
            return new Raw(200, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final List<Pattern> patterns = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    /** Registers a route; the pattern is a regex over the folded path (groups become r.g(i)). */
    public void on(String regex, Route route) {
        patterns.add(Pattern.compile(regex));
        routes.add(route);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object out;
        String path = "";
        try {
            Req r = new Req(ex);
            path = r.path;
            out = null;
            for (int i = 0; i < patterns.size(); i++) {
                Matcher m = patterns.get(i).matcher(r.path);
                if (m.matches()) {
                    r.groups = new String[m.groupCount() + 1];
                    for (int g = 0; g <= m.groupCount(); g++) {
                        r.groups[g] = m.group(g);
                    }
                    out = routes.get(i).handle(r);
                    break;
                }
                if (i == patterns.size() - 1) {
                    out = new Raw(404, "text/plain", ("no such page: " + r.path).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Refuse e) {
            out = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            out = fail("500", "服务器错误");
        }
        Raw raw;
        if (out instanceof Raw) {
            raw = (Raw) out;
        } else {
            JsonElement json = out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out);
            raw = Raw.text("application/json; charset=utf-8", GSON.toJson(json));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + raw.status
                + (raw.type.startsWith("application/json") && raw.data.length < 300 ? " " + new String(raw.data, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.data.length == 0 ? -1 : raw.data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.data);
        }
    }

    /** Success envelope; add fields to the returned object. */
    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("api_code", "200");
        o.addProperty("api_msg", "成功");
        o.addProperty("code", "200");
        o.addProperty("msg", "成功");
        return o;
    }

    public static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    /** Refusal envelope with the app's own code and a message it shows as a toast. */
    public static JsonObject fail(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("api_code", code);
        o.addProperty("api_msg", msg);
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            bo.write(b, 0, n);
        }
        return bo.toByteArray();
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
