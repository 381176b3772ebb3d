// Stand-in of the app's REST server: the shared core. Routes by method and path (the host is not looked at), the
// token of the accessToken header, the reply envelope (HTTP 200 JSON with resultStatus, resultData, errorMessage and
// errorCode) and JSON helpers. Each area's routes are in its own class (RoutesA, ...), registered below.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

final class Rest {
    static final ObjectMapper M = new ObjectMapper();
    static final boolean TOKEN = true, OPEN = false;
    static final String ERROR_CODE = "000500";

    interface Handler {
        Object handle(Call c);                                    // resultData: a String, a JsonNode, null, or an Html page
    }

    /** Thrown by a handler: the reply has resultStatus false and this errorMessage. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** A page served as text/html instead of the envelope. */
    static final class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    private static final class Route {
        final boolean token;
        final Handler handler;

        Route(boolean token, Handler handler) {
            this.token = token;
            this.handler = handler;
        }
    }

    private static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        RoutesA.register();
        RoutesB.register();
        RoutesD.register();
        RoutesC.register();
        RoutesE.register();
    }

    static void route(String method, String path, boolean token, Handler handler) {
        ROUTES.put(method + " " + path, new Route(token, handler));
    }

    static final class Call {
        final State state;
        final State.Teacher teacher;                              // the token's teacher, or null
        final String token;
        final Map<String, List<String>> query;
        final JsonNode body;

        Call(State state, State.Teacher teacher, String token, Map<String, List<String>> query, JsonNode body) {
            this.state = state;
            this.teacher = teacher;
            this.token = token;
            this.query = query;
            this.body = body;
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        int queryInt(String name) {
            String v = query(name);
            return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
        }

        String text(String field) {
            JsonNode n = body.path(field);
            return n.isMissingNode() || n.isNull() ? null : n.asText();
        }

        int number(String field) {
            return body.path(field).asInt();
        }

        boolean flag(String field) {
            return body.path(field).asBoolean();
        }
    }

    static Response serve(State state, IHTTPSession s, byte[] body) {
        String name = s.getMethod().name() + " " + s.getUri();
        Route route = ROUTES.get(name);
        if (route == null) return envelope(false, null, "接口不存在：" + name, ERROR_CODE);
        String token = s.getHeaders().get("accesstoken");
        State.Teacher teacher = state.teacherByToken(token);
        if (route.token && teacher == null) return envelope(false, null, "登录已失效，请重新登录", ERROR_CODE);
        try {
            JsonNode json = body.length == 0 ? M.missingNode() : M.readTree(body);
            Object data = route.handler.handle(new Call(state, teacher, token, s.getParameters(), json));
            if (data instanceof Html) return text("text/html; charset=utf-8", ((Html) data).text);
            return envelope(true, data, "", "");
        } catch (Fail f) {
            return envelope(false, null, f.getMessage(), ERROR_CODE);
        } catch (IOException e) {
            return envelope(false, null, "请求格式错误", ERROR_CODE);
        }
    }

    private static Response envelope(boolean ok, Object data, String message, String code) {
        ObjectNode n = obj();
        n.put("resultStatus", ok);
        n.set("resultData", M.valueToTree(data));
        n.put("errorMessage", message);
        n.put("errorCode", code);
        return text("application/json; charset=utf-8", n.toString());
    }

    private static Response text(String mime, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(bytes), bytes.length);
    }

    static ObjectNode obj() {
        return M.createObjectNode();
    }

    static ArrayNode arr() {
        return M.createArrayNode();
    }

    /** Page pageNo (from 1) of pageSize items. */
    static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.min(all.size(), Math.max(0, (pageNo - 1) * pageSize));
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
