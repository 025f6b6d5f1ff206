// Stand-in for the absent speech SDK core (NinaCore): the dialog engine's HTTP client. It finds the
// engine from the DialogEngineConfiguration (direct URL, or the multi-colo lookup URL and agent map)
// and posts each turn as JSON; written from its callers.
package NinaCore;

import com.ixnotec.nina.mobile.DialogEngineConfiguration;
import com.ixnotec.nina.mobile.DialogEngineResponse;
import com.ixnotec.nina.mobile.DynamicVocabulary;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.InterpretationError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogEngineClient {

    /** The client the controller configured last; the event dispatcher sends vocabularies through it. */
    static volatile DialogEngineClient current;

    private static final int TIMEOUT_MS = 15000;

    public static class MetaInfo {
        private final String companyName;
        private final String applicationName;
        private final String applicationVersion;

        MetaInfo(JSONObject json) {
            companyName = json.optString("companyName", null);
            applicationName = json.optString("applicationName", null);
            applicationVersion = json.optString("applicationVersion", null);
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public String getApplicationVersion() {
            return applicationVersion;
        }

        @Override
        public String toString() {
            return "MetaInfo[" + companyName + ", " + applicationName + ", " + applicationVersion + "]";
        }
    }

    private DialogEngineConfiguration configuration;
    private String agentUrl;
    private volatile String sessionId = "";
    private volatile String conversationId = "";

    public synchronized void configure(DialogEngineConfiguration configuration) {
        this.configuration = configuration;
        this.agentUrl = null;
        current = this;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /** The engine is asked for its meta-info whenever there is an engine configured. */
    public synchronized boolean isMetaInfoRequestEnabled() {
        return configuration != null;
    }

    /** The engine's URL: the direct URL, or the agent of the colo the lookup URL names. */
    synchronized String getAgentUrl() throws IOException, JSONException {
        if (agentUrl == null) {
            if (configuration.getConnectionMode() == DialogEngineConfiguration.ConnectionMode.MULTI_COLO) {
                String colo = new JSONObject(exchange(configuration.getMultiColoLookupUrl(), null)).getString("colo");
                agentUrl = configuration.getMultiColoAgentMap().get(colo);
                if (agentUrl == null) {
                    throw new IOException("no agent for colo " + colo);
                }
            } else {
                agentUrl = configuration.getUrl();
            }
        }
        return agentUrl;
    }

    public void requestMetaInfo(RequestDeferred<MetaInfo, ConnectError, Object> deferred) {
        try {
            deferred.resolve(new MetaInfo(new JSONObject(exchange(getAgentUrl() + "/metainfo", null))));
        } catch (IOException | JSONException | RuntimeException e) {
            deferred.reject(new ConnectError(deferred.getRequestId(), ConnectError.Reason.EXCEPTION, e,
                    "meta-info request failed: " + e.getMessage()));
        }
    }

    /** Sends one turn and resolves with the engine's response; keeps the session and dialog state it returns. */
    public void sendDialogRequest(RequestDeferred<DialogEngineResponse, InterpretationError, Object> deferred,
                                  String text, String tag, InputSource inputSource, JSONObject meta, String dialogState) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionId", sessionId);
            request.put("conversationId", conversationId);
            request.put("text", text);
            request.put("tag", tag);
            request.put("inputSource", String.valueOf(inputSource));
            request.put("dialogState", dialogState);
            request.put("meta", meta);
            NinaMobileController controller = NinaMobileController.getInstance();
            if (controller.getDeviceInfo() != null) {
                request.put("deviceId", controller.getDeviceInfo().getDeviceId());
            }
            JSONObject reply = new JSONObject(exchange(getAgentUrl() + "/dialog", request));
            sessionId = reply.optString("sessionId", sessionId);
            conversationId = reply.optString("conversationId", conversationId);
            controller.getEventDispatcher().setDialogState(reply.optString("dialogState", null));
            deferred.resolve(new DialogEngineResponse(reply, inputSource));
        } catch (IOException | JSONException | RuntimeException e) {
            deferred.reject(new InterpretationError(deferred.getRequestId(), InterpretationError.Reason.EXCEPTION, e,
                    "dialog request failed: " + e.getMessage()));
        }
    }

    /** Uploads vocabularies; returns the engine's id per concept name. */
    JSONObject sendVocabularies(DynamicVocabulary[] vocabularies) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (DynamicVocabulary vocabulary : vocabularies) {
            list.put(vocabulary.toJSON());
        }
        JSONObject request = new JSONObject();
        request.put("sessionId", sessionId);
        request.put("vocabularies", list);
        JSONObject reply = new JSONObject(exchange(getAgentUrl() + "/vocabulary", request));
        sessionId = reply.optString("sessionId", sessionId);
        return reply.getJSONObject("serverIds");
    }

    /** GET when body is null, else POST of the JSON body; returns the response text. */
    private static String exchange(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
