// Stand-in for the dialog engine and speech gateway of the speech SDK: a plain local HTTP server
// (JDK com.sun.net.httpserver) that keeps one dialog per session and answers each request from the
// text and NinaVars it gets, through a small rule table. The SDK core stand-in (NinaCore.DialogEngineClient)
// reaches it through the server settings (system properties nina.server.host / nina.server.port,
// read by DruServerConfiguration): /<env>/colo names the colo, /<env>/<colo>/agent/... is its engine.
package standin.nina;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DialogEngineServer {

    /** System properties that point the SDK's dialog engine and speech gateway at this server. */
    public static final String HOST_PROPERTY = "nina.server.host";
    public static final String PORT_PROPERTY = "nina.server.port";

    /** The colo the lookup names; DruServerConfiguration's agent map has an engine URL for it. */
    static final String COLO = "colo1";

    /** Longest input the engine takes; longer input gets the ErrorInputTooLong response code. */
    static final int MAX_INPUT_LENGTH = 200;

    /** One open dialog per session. */
    static final class Dialog {
        final String sessionId;
        final String conversationId = UUID.randomUUID().toString();
        int interaction;
        boolean loggedIn;
        String node = "start";
        final List<String> order = new ArrayList<String>();
        final JSONObject ninaVars = new JSONObject();

        Dialog(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();
    private HttpServer server;

    /** Starts on a free localhost port and points the host and port properties at it. */
    public synchronized DialogEngineServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        routes.put("/metainfo", request -> metaInfo());
        routes.put("/colo", request -> json("colo", COLO));
        routes.put("/dialog", this::dialog);
        routes.put("/vocabulary", this::vocabulary);
        routes.put("/session/close", this::close);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(HOST_PROPERTY, "127.0.0.1");
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The dialog of a session, or null when there is none (open or closed). */
    public Dialog getDialog(String sessionId) {
        return dialogs.get(sessionId);
    }

    private static JSONObject metaInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("companyName", "Stand-in");
        info.put("applicationName", "DialogEngineServer");
        info.put("applicationVersion", "1.0");
        return info;
    }

    private JSONObject vocabulary(JSONObject request) throws JSONException {
        Dialog dialog = dialogFor(request);
        JSONArray list = request.optJSONArray("vocabularies");
        JSONObject ids = new JSONObject();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject vocabulary = list.getJSONObject(i);
            String concept = vocabulary.getString("conceptName");
            ids.put(concept, dialog.sessionId + "/" + concept);
        }
        JSONObject response = json("sessionId", dialog.sessionId);
        response.put("serverIds", ids);
        return response;
    }

    private JSONObject close(JSONObject request) throws JSONException {
        Dialog dialog = dialogs.remove(request.optString("sessionId"));
        return json("closed", dialog != null);
    }

    private Dialog dialogFor(JSONObject request) {
        String sessionId = request.optString("sessionId");
        Dialog dialog = sessionId.isEmpty() ? null : dialogs.get(sessionId);
        if (dialog == null) {
            dialog = new Dialog(UUID.randomUUID().toString());
            dialogs.put(dialog.sessionId, dialog);
        }
        return dialog;
    }

    /** One turn: the text and NinaVars of the request move the dialog on and make the reply. */
    synchronized JSONObject dialog(JSONObject request) throws JSONException {
        Dialog dialog = dialogFor(request);
        dialog.interaction++;
        String text = request.optString("text", "").trim();
        JSONObject meta = request.optJSONObject("meta");
        JSONObject vars = meta == null ? null : meta.optJSONObject("NinaVars");
        if (vars != null) {
            for (java.util.Iterator<String> keys = vars.keys(); keys.hasNext();) {
                String key = keys.next();
                dialog.ninaVars.put(key, vars.get(key));
            }
        }
        if ("##OpenDictationResult".equals(text) && meta != null) {
            text = meta.optString("openDictationResult", "");
        }

        Turn turn = new Turn();
        if (text.length() > MAX_INPUT_LENGTH) {
            turn.responseCode = "ErrorInputTooLong";
            turn.say("That was a bit long for me.");
        } else if ("##open_dialog".equals(text)) {
            dialog.node = "start";
            turn.say("Hi, I can help you order. What would you like?");
            turn.options("Order a pizza", "Track my order", "Show the menu");
        } else if ("##close_dialog".equals(text)) {
            dialog.node = "closed";
            turn.say("Goodbye.");
            turn.dontListen = true;
        } else if ("##ResetDialogState".equals(text)) {
            dialog.node = "start";
            dialog.order.clear();
            turn.say("");
        } else if ("##logged_in".equals(text)) {
            dialog.loggedIn = true;
            turn.say("Welcome back. Your details are loaded. What would you like?");
        } else if ("##Finalize".equals(text)) {
            if (dialog.order.isEmpty()) {
                turn.say("Your order is empty. What would you like?");
            } else {
                dialog.node = "finalized";
                turn.say("Your order of " + String.join(", ", dialog.order) + " is complete.");
                dialog.order.clear();
                turn.dontListen = true;
            }
        } else {
            answer(dialog, text.toLowerCase(java.util.Locale.ROOT), turn);
        }
        return turn.toJson(dialog, request.optString("inputSource", "UNSPECIFIED"));
    }

    /** The rule table for plain input: keywords, the dialog's node and its order decide the reply. */
    private static void answer(Dialog dialog, String text, Turn turn) throws JSONException {
        String size = first(text, "small", "medium", "large");
        if (text.contains("pizza") || text.contains("order a")) {
            dialog.node = "size";
            turn.intent("ORDER_PIZZA", "pizza");
            turn.say("What size would you like?");
            turn.options("Small", "Medium", "Large");
        } else if (size != null && "size".equals(dialog.node)) {
            dialog.order.add(size + " pizza");
            dialog.node = "more";
            turn.intent("SIZE", size);
            turn.say("One " + size + " pizza added. Anything else, or checkout?");
            turn.options("Checkout", "Another pizza");
        } else if (text.contains("checkout") || text.contains("pay")) {
            if (dialog.order.isEmpty()) {
                turn.say("There is nothing in your order yet. Would you like a pizza?");
                turn.options("Order a pizza");
            } else if (!dialog.loggedIn) {
                dialog.node = "login";
                turn.say("Please log in first. ##login");
            } else {
                dialog.node = "handoff";
                turn.intent("CHECKOUT", "checkout");
                turn.say("Taking you to checkout. ##handoff");
            }
        } else if (text.contains("track")) {
            turn.intent("TRACK", "track");
            turn.say("Here is your order tracker.");
            turn.additionalUrl = "/tracker";
        } else if (text.contains("menu")) {
            turn.say("Here is the menu. ##homepage_handoff");
        } else if (text.contains("usual") || text.contains("quick")) {
            turn.say("Getting your usual order. ##quickorder_handoff");
        } else if (text.contains("deliver") || text.contains("address")) {
            dialog.node = "address";
            String address = dialog.ninaVars.optString("deliveryAddress", "");
            turn.say(address.isEmpty() ? "Please type your delivery address." : "Delivering to " + address + ".");
            turn.dontListen = address.isEmpty();
        } else if (text.contains("angry") || text.contains("hate") || text.contains("useless")) {
            turn.intent("UPSET", "upset");
            turn.say("I'm sorry. Let me get that right for you.");
        } else {
            turn.intent("NO_MATCH", "nomatch");
            turn.say("Sorry, I didn't get that. You can order a pizza or track an order.");
            turn.options("Order a pizza", "Track my order");
        }
    }

    private static String first(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) {
                return word;
            }
        }
        return null;
    }

    /** The reply being built for one turn. */
    static final class Turn {
        String prompt = "";
        String responseCode = "Success";
        boolean dontListen;
        String additionalUrl;
        final JSONArray options = new JSONArray();
        final JSONArray nle = new JSONArray();

        void say(String text) {
            prompt = text;
        }

        void options(String... values) {
            for (String value : values) {
                options.put(value);
            }
        }

        void intent(String concept, String value) throws JSONException {
            JSONObject c = new JSONObject().put("name", concept).put("value", value);
            nle.put(new JSONObject().put("concepts", new JSONArray().put(c)));
        }

        JSONObject toJson(Dialog dialog, String inputSource) throws JSONException {
            JSONObject talkAgent = new JSONObject();
            talkAgent.put("@SCI", dialog.sessionId);
            talkAgent.put("@IID", String.valueOf(dialog.interaction));
            talkAgent.put("node", dialog.node);
            talkAgent.put("text", prompt);

            JSONObject additional = new JSONObject();
            additional.put("dontListen", dontListen);
            if (additionalUrl != null) {
                additional.put("additionalUrl", additionalUrl);
            }

            JSONObject reply = new JSONObject();
            reply.put("sessionId", dialog.sessionId);
            reply.put("conversationId", dialog.conversationId);
            reply.put("dialogState", dialog.node);
            reply.put("responseCode", responseCode);
            reply.put("ttsPrompt", prompt);
            reply.put("textPrompt", prompt);
            reply.put("outText", prompt);
            reply.put("timeout", 120);
            reply.put("inputSource", inputSource);
            reply.put("nleResults", nle);
            reply.put("outOptions", options);
            reply.put("additionalData", additional);
            reply.put("nextRecognitionOpenDictation", "address".equals(dialog.node));
            reply.put("TalkAgentResponse", talkAgent.toString());
            return reply;
        }
    }

    private interface Route {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();

    /** A request goes to the route its path ends with; others get 404. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            if (path.endsWith(route.getKey())) {
                try {
                    reply(exchange, 200, route.getValue().answer(read(exchange)));
                } catch (JSONException e) {
                    reply(exchange, 400, json("error", String.valueOf(e.getMessage())));
                }
                return;
            }
        }
        reply(exchange, 404, json("error", "no such path " + path));
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
