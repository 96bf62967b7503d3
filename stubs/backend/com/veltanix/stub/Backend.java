// Backend stand-in (test/start class path only) for the app's servers, which are not to be had: cxjt's service
// (service.example:8090), the llxx remote API (remote.example:40010), its face compare service (:40012, a plain
// stand-in), its contract/FAQ pages (:40015) and the TCP instruction server (:40020), all on 127.0.0.1.
// State lives in memory (Store), seeded from stubs/data/backend-seed.json; every answer is computed from it.
package com.veltanix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 测试与启动用的后端：Backend.start() 启动（每个 JVM 只绑定一次），Backend.reset() 回到种子状态，其余为只读查询。
 */
public final class Backend {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static volatile Store store;
    private static boolean started;

    private Backend() {
    }

    /** 启动全部服务（已启动时什么也不做） */
    public static synchronized void start() {
        if (started) {
            return;
        }
        store = Store.load();
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            serve(local, 8090, pool, new CxjtService());
            serve(local, 40010, pool, new RemoteService(false));
            serve(local, 40012, pool, new FaceCompareService());
            serve(local, 40015, pool, new RemoteService(true));
            InstructionServer.start(local, 40020);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not bind its ports (already bound by another process or Robolectric sandbox?)", e);
        }
        started = true;
        System.out.println("[stub] backend on 127.0.0.1: HTTP 8090, 40010, 40012, 40015; TCP 40020");
    }

    /** 回到种子状态 */
    public static void reset() {
        store = Store.load();
    }

    static Store store() {
        return store;
    }

    // ---- 只读查询（测试用） ----

    /** 最近一次发给该手机号的验证码，没有时为 null */
    public static String lastSmsCode(String phone) {
        return read(s -> s.smsCodes.get(phone));
    }

    /** 该手机号（或身份证号、学员编号）注册的注册号，没有时为 null */
    public static String registerBh(String who) {
        return read(s -> s.learner(who) == null ? null : s.learner(who).registerBh);
    }

    /** 照片核验是否已通过 */
    public static boolean isVerified(String who) {
        return read(s -> s.learner(who) != null && s.learner(who).verified);
    }

    /** 是否已签署协议 */
    public static boolean contractSigned(String who) {
        return read(s -> s.learner(who) != null && "1".equals(s.learner(who).signcontract));
    }

    /** 学员头像（PNG/JPEG 字节），没有时为 null */
    public static byte[] photo(String who) {
        return read(s -> s.learner(who) == null ? null : data(s.files.get(s.learner(who).photo)));
    }

    /** 已存文件的字节，没有时为 null */
    public static byte[] file(String fileBh) {
        return read(s -> data(s.files.get(fileBh)));
    }

    /** 学员的订单：orderBh, curriculumBh, signPic, paid, finished */
    public static List<Map<String, String>> orders(String who) {
        return read(s -> {
            List<Map<String, String>> list = new ArrayList<>();
            Store.Learner l = s.learner(who);
            for (Store.Order o : s.orders) {
                if (l != null && o.registerBh.equals(l.registerBh)) {
                    list.add(row("orderBh", o.orderBh, "curriculumBh", o.curriculumBh, "signPic", o.signPic,
                            "paid", String.valueOf(o.paid), "finished", String.valueOf(o.finished)));
                }
            }
            return list;
        });
    }

    /** 学员所有学时周期里收到的学时片段数（TCP 与 putMinutePeriod，去重） */
    public static int receivedSlices(String who) {
        return read(s -> {
            Store.Learner l = s.learner(who);
            int n = 0;
            for (Store.Period p : s.periods) {
                if (l != null && p.studentId.equals(l.studentId)) {
                    n += p.slices.size();
                }
            }
            return n;
        });
    }

    /** 学员的学时周期（新的在前）：learnBh, startTime, endTime, periodStatus, periodTime, checks */
    public static List<Map<String, String>> periods(String who) {
        return read(s -> {
            List<Map<String, String>> list = new ArrayList<>();
            Store.Learner l = s.learner(who);
            for (int i = s.periods.size() - 1; i >= 0; i--) {
                Store.Period p = s.periods.get(i);
                if (l != null && p.studentId.equals(l.studentId)) {
                    list.add(row("learnBh", p.learnBh, "startTime", p.startTime, "endTime", p.endTime,
                            "periodStatus", p.periodStatus, "periodTime", String.valueOf(p.learnedMinutes()),
                            "checks", String.valueOf(p.checks)));
                }
            }
            return list;
        });
    }

    /** 学员的照片更换申请（新的在前）：status, applyDate, reason */
    public static List<Map<String, String>> applications(String who) {
        return read(s -> {
            List<Map<String, String>> list = new ArrayList<>();
            Store.Learner l = s.learner(who);
            for (int i = s.applications.size() - 1; i >= 0; i--) {
                Store.Application a = s.applications.get(i);
                if (l != null && a.studentId.equals(l.studentId)) {
                    list.add(row("status", a.status, "applyDate", a.applyDate, "reason", a.reason));
                }
            }
            return list;
        });
    }

    /** 学员各题最近一次的作答结果（questionBh -> "1" 对 / "0" 错） */
    public static Map<String, String> answers(String who) {
        return read(s -> {
            Store.Learner l = s.learner(who);
            Map<String, String> a = l == null ? null : s.answers.get(l.studentId);
            return a == null ? new HashMap<>() : new HashMap<>(a);
        });
    }

    /** 收到的问题反馈（每条为提交的字段加 studentId） */
    public static List<Map<String, String>> feedbacks() {
        return read(s -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> f : s.feedbacks) {
                list.add(new LinkedHashMap<>(f));
            }
            return list;
        });
    }

    /** 学员当前有效的令牌，没有时为 null */
    public static String currentToken(String who) {
        return read(s -> {
            Store.Learner l = s.learner(who);
            for (Store.Token t : s.tokens.values()) {
                if (l != null && t.studentId.equals(l.studentId)) {
                    return t.token;
                }
            }
            return null;
        });
    }

    // ---- 改动种子状态（测试用） ----

    /** 设置学员是否已签署协议 */
    public static void setContractSigned(String who, boolean signed) {
        read(s -> s.learner(who).signcontract = signed ? "1" : "0");
    }

    /** 清除学员头像（无头像的学员） */
    public static void clearPhoto(String who) {
        read(s -> s.learner(who).photo = null);
    }

    /** 服务器时钟相对本机的偏差（毫秒），令牌的 systemDate 按此给出 */
    public static void setClockSkew(long ms) {
        read(s -> s.clockSkew = ms);
    }

    /** 设置服务器上的最新版本号 */
    public static void setAppVersion(String version) {
        read(s -> {
            s.appVersion.addProperty("appVersion", version);
            return null;
        });
    }

    /** 设置课程的有效学时（小时） */
    public static void setCourseHours(String curriculumBh, String hours) {
        read(s -> s.curriculum(curriculumBh).effectiveHours = hours);
    }

    private static <T> T read(Function<Store, T> query) {
        if (store == null) {
            reset();
        }
        Store s = store;
        synchronized (s) {
            return query.apply(s);
        }
    }

    private static byte[] data(Store.StoredFile f) {
        return f == null ? null : f.data.clone();
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- HTTP ----

    /** 一个 HTTP 服务：由请求算出应答 */
    interface Service {
        Resp handle(Req req, Store s) throws Exception;
    }

    private static void serve(InetAddress local, int port, ExecutorService pool, Service service) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 0);
        server.createContext("/", exchange -> {
            Resp resp;
            try {
                Req req = new Req(exchange);
                Store s = store;
                synchronized (s) {
                    resp = service.handle(req, s);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resp = Resp.fail("1", "服务器处理异常：" + e);
            }
            send(exchange, resp);
        });
        server.setExecutor(pool);
        server.start();
    }

    private static void send(HttpExchange exchange, Resp resp) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(resp.body);
        }
    }

    /** 请求：方法、路径、查询参数、请求头，以及 JSON 或表单的请求体（表单字段也放进 body） */
    static final class Req {
        final String method, path, host, authorization;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : h;
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (text.startsWith("{") || (type != null && type.contains("json") && !text.isEmpty())) {
                JsonElement e = JsonParser.parseString(text);
                body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } else {
                body = new JsonObject();
                Map<String, String> form = new HashMap<>();
                parseForm(text, form);
                form.forEach(body::addProperty);
            }
        }

        /** 请求体里的文字字段，没有时为 "" */
        String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        int queryInt(String name, int def) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** 应答 */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** {"resultCode","msg","record"} 形式的应答，extra 为同级的其他字段（如 page） */
        static Resp json(String resultCode, String msg, Object record, Map<String, Object> extra) {
            JsonObject o = new JsonObject();
            o.addProperty("resultCode", resultCode);
            o.addProperty("msg", msg);
            o.add("record", GSON.toJsonTree(record));
            if (extra != null) {
                extra.forEach((k, v) -> o.add(k, GSON.toJsonTree(v)));
            }
            return new Resp(200, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Resp ok(Object record) {
            return json("0", "成功", record, null);
        }

        static Resp fail(String resultCode, String msg) {
            return json(resultCode, msg, null, null);
        }

        static Resp status(int status, String msg) {
            return new Resp(status, "text/plain;charset=UTF-8", msg.getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String html) {
            return new Resp(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** 文件：按开头字节判断 PNG / JPEG */
        static Resp file(Store.StoredFile f) {
            if (f == null) {
                return status(404, "not found");
            }
            boolean png = f.data.length > 3 && f.data[0] == (byte) 0x89 && f.data[1] == 'P';
            boolean jpeg = f.data.length > 2 && f.data[0] == (byte) 0xFF && f.data[1] == (byte) 0xD8;
            return new Resp(200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", f.data);
        }
    }

    /** 分页：page = {currentPage,pageSize,totalPage,totalLine}，record 为该页的行 */
    static <T> Resp page(Req req, List<T> all) {
        int pageSize = Math.max(1, req.queryInt("pageSize", 20));
        int currentPage = Math.max(1, req.queryInt("currentPage", 1));
        int totalLine = all.size();
        int totalPage = Math.max(1, (totalLine + pageSize - 1) / pageSize);
        int from = Math.min(totalLine, (currentPage - 1) * pageSize);
        List<T> rows = new ArrayList<>(all.subList(from, Math.min(totalLine, from + pageSize)));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("currentPage", currentPage);
        page.put("pageSize", pageSize);
        page.put("totalPage", totalPage);
        page.put("totalLine", totalLine);
        Map<String, Object> extra = new HashMap<>();
        extra.put("page", page);
        return Resp.json("0", "成功", rows, extra);
    }
}
