// Stands in for the app's backend, which can't be had here: an HTTP server on the JDK's
// com.sun.net.httpserver serving the requests the app sends (E1-E15 and C1-C4 of the notes), with
// its state seeded from seed.json and held in memory (ServerState). Tests and the start command
// start it in-process.
package com.ixlatra.o2o.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    /** Host, port and service version of src/main/res/values/config.xml (o2o_server_base_url, o2o_service_version). */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final int VERSION = 1;

    /** A stored lesson, as tests read it. Times are epoch milliseconds. */
    public static final class Lesson {
        public final int id, teacherId, studentId, arrangementId, gradeId, courseId, districtId, price;
        public final long startTime, endTime;
        public final String type;

        Lesson(int id, int teacherId, int studentId, int arrangementId, long startTime, long endTime,
                int gradeId, int courseId, int districtId, int price, String type) {
            this.id = id;
            this.teacherId = teacherId;
            this.studentId = studentId;
            this.arrangementId = arrangementId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.gradeId = gradeId;
            this.courseId = courseId;
            this.districtId = districtId;
            this.price = price;
            this.type = type;
        }
    }

    private static StubServer sRunning;

    private final HttpServer mServer;
    private final ServerState mState = new ServerState();
    private volatile boolean mOffline;

    private StubServer() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + HOST + ":" + PORT, e);
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Listens on HOST:PORT with a fresh state from seed.json, stopping the one started before. */
    public static synchronized StubServer start() {
        if (sRunning != null) {
            sRunning.stop();
        }
        sRunning = new StubServer();
        return sRunning;
    }

    public void stop() {
        synchronized (StubServer.class) {
            mServer.stop(0);
            if (sRunning == this) {
                sRunning = null;
            }
        }
    }

    /** While offline every request gets HTTP 503 with no body, which Volley reports as an error. */
    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    // ---- for tests: sign in without the UI, drive and read the state ----

    /** Opens a session as the app's sign-in would; null for a wrong pair. */
    public synchronized String login(String phone, String password) {
        return mState.openSession(phone, password);
    }

    public synchronized String messageKey(int taId) {
        return mState.taById(taId).messageKey;
    }

    public synchronized int taStatusId(int taId) {
        return mState.taById(taId).statusId;
    }

    public synchronized String arrangementStatus(int arrangementId) {
        return arrangement(arrangementId).status;
    }

    public synchronized String arrangementFailReason(int arrangementId) {
        return arrangement(arrangementId).failReason;
    }

    /** Sets an arrangement's status, e.g. "picking_failed" or "cancel" before pushing that message. */
    public synchronized void setArrangementStatus(int arrangementId, String status) {
        arrangement(arrangementId).status = status;
    }

    /** The parent chose this TA: status choosing_success, and the teacher the TA proposed becomes final. */
    public synchronized void choose(int arrangementId, int taId) {
        ServerState.Arrangement a = arrangement(arrangementId);
        a.status = "choosing_success";
        a.finalTaId = taId;
        Integer teacherId = a.picks.get(taId);
        if (teacherId != null && teacherId != 0) {
            a.finalTeacherId = teacherId;
        } else if (!a.candidateTeacherIds.isEmpty()) {
            a.finalTeacherId = a.candidateTeacherIds.get(0);
        }
    }

    /** The teacher the TA proposed when picking, or null when the TA has not picked it. */
    public synchronized Integer pickedTeacherId(int arrangementId, int taId) {
        return arrangement(arrangementId).picks.get(taId);
    }

    public synchronized boolean isRejectedBy(int arrangementId, int taId) {
        return arrangement(arrangementId).rejectedBy.contains(taId);
    }

    /** Lessons of the arrangement (0: every stored lesson), in the order they were stored. */
    public synchronized List<Lesson> lessons(int arrangementId) {
        List<Lesson> found = new ArrayList<Lesson>();
        for (Lesson lesson : mState.lessons) {
            if (arrangementId == 0 || lesson.arrangementId == arrangementId) {
                found.add(lesson);
            }
        }
        return found;
    }

    public synchronized int appealStatusId(int appealId) {
        return mState.appeals.get(appealId).statusId;
    }

    public synchronized String appealResult(int appealId) {
        return mState.appeals.get(appealId).result;
    }

    private ServerState.Arrangement arrangement(int id) {
        ServerState.Arrangement a = mState.arrangements.get(id);
        if (a == null) {
            throw new IllegalArgumentException("no arrangement " + id);
        }
        return a;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Connection", "close");
        if (mOffline) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        JSONObject answer;
        synchronized (this) {
            answer = route(mState, method, path, params, exchange.getRequestHeaders().getFirst("X-O2O-Session"));
        }
        int code = 200;
        if (answer == null) {
            code = 404;
            answer = ServerState.fail("未知请求");
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Requests the app sends, as method and path with each id replaced by "*". */
    private static final List<String> ROUTES = Arrays.asList(
            "POST user/login", "GET user/profile", "POST user/logout", "GET lesson",
            "GET ta/info", "GET arrangement", "GET arrangement/*/pick", "POST arrangement/*/pick/*",
            "POST arrangement/*/reject", "POST ta/status", "POST arrangement/*/status/fail",
            "GET info/teachingLocation", "POST lesson/arrangement/*", "GET lesson/time",
            "GET student/*/course", "GET students", "GET lesson/appeals", "POST lesson/appeal/*");

    /** The answer to one request, or null when the app sends no such request. */
    private static JSONObject route(ServerState state, String method, String path, Map<String, String> params,
            String session) {
        String prefix = "/" + VERSION + "/";
        if (!path.startsWith(prefix)) {
            return null;
        }
        String[] s = path.substring(prefix.length()).split("/");
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < s.length; i++) {
            key.append(i > 0 ? "/" : "").append(s[i].matches("-?\\d{1,9}") ? "*" : s[i]);
        }
        String route = key.toString();
        if (!ROUTES.contains(route)) {
            return null;
        }
        if (route.equals("POST user/login")) {
            return state.login(params);
        }
        if (route.equals("GET info/teachingLocation")) {
            // The catalogue is the same for everyone: MainActivity fetches it before sign-in too.
            return state.teachingLocations();
        }
        ServerState.Ta ta = state.taOfSession(session);
        if (ta == null) {
            JSONObject answer = ServerState.fail("请先登录");
            if (route.equals("GET lesson/time")) {
                // TimeOptionActivity reads data.results without looking at status.
                answer.getJSONObject("data").put("results", new JSONArray());
            }
            return answer;
        }
        switch (route) {
            case "GET user/profile":
                return state.profile(ta);
            case "POST user/logout":
                return state.logout(session);
            case "GET ta/info":
                return state.taInfo(ta);
            case "POST ta/status":
                return state.setTaStatus(ta, params);
            case "GET arrangement":
                return state.listArrangements(ta, params);
            case "GET arrangement/*/pick":
                return state.pickingDetail(ta, id(s[1]));
            case "POST arrangement/*/pick/*":
                return state.pick(ta, id(s[1]), id(s[3]));
            case "POST arrangement/*/reject":
                return state.reject(ta, id(s[1]));
            case "POST arrangement/*/status/fail":
                return state.failArrangement(ta, id(s[1]), params);
            case "POST lesson/arrangement/*":
                return state.createLesson(ta, id(s[2]), params);
            case "GET lesson/time":
                return state.freeTime(params);
            case "GET lesson":
                return state.listLessons(params);
            case "GET student/*/course":
                return state.studentCourses(ta, id(s[1]));
            case "GET students":
                return state.myStudents(ta);
            case "GET lesson/appeals":
                return state.listAppeals(ta);
            default: // "POST lesson/appeal/*"
                return state.decideAppeal(ta, id(s[2]), params);
        }
    }

    private static int id(String segment) {
        return Integer.parseInt(segment);
    }

    /** k1=v1&k2=v2, each value URL-decoded once (UTF-8); a value that does not decode is kept as sent. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // kept as sent
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            if (!key.isEmpty()) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
