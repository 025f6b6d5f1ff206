/*
 * Settings the speech controller reads to reach its servers and identify the application. The
 * environment and recognition engine are static, so each setter affects every instance, and
 * getServerUrl rebuilds the base URL on every call: a setEnvironment made after construction
 * changes every later URL. The colo lookup URL and the agent map both extend that base URL. The
 * gateway address and port read the same two system properties, while the identity and locale
 * getters read string resources on each call through the Resources given to the constructor.
 */
package dom.nuance.com.au.dru;

import android.content.res.Resources;

import au.com.bralenor.olo.android.app.R;

import com.ixnotec.nina.mobile.DynamicVocabulary;
import com.ixnotec.nina.mobile.NinaServerConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The assistant's server configuration for the speech controller. The application identity comes
 * from the resources; the servers are on the host and port named by the system properties
 * "nina.server.host" (default 127.0.0.1) and "nina.server.port" (default 8780), under a path per
 * environment.
 */
public class DruServerConfiguration implements NinaServerConfiguration {

    /**
     * NR is the only value, so it is also the default held in recognitionEngine.
     */
    public static enum RECOGNITION_ENGINE {
        NR
    }

    /**
     * Shared by all instances and lowercased into the URL path, so "PROD" becomes "/prod". A null
     * set here makes getServerUrl throw NullPointerException at toLowerCase.
     */
    private static String environment = "PROD";
    private static RECOGNITION_ENGINE recognitionEngine = RECOGNITION_ENGINE.NR;

    private final Resources resources;

    public DruServerConfiguration(Resources resources) {
        this.resources = resources;
    }

    /**
     * Static, so the new value applies to every instance from the next URL built onward.
     */
    public static void setEnvironment(String environment) {
        DruServerConfiguration.environment = environment;
    }

    public static void setRecognitionEngine(RECOGNITION_ENGINE recognitionEngine) {
        DruServerConfiguration.recognitionEngine = recognitionEngine;
    }

    private static String getServerUrl() {
        return "http://" + System.getProperty("nina.server.host", "127.0.0.1") + ":"
                + System.getProperty("nina.server.port", "8780") + "/" + environment.toLowerCase();
    }

    /**
     * The URL that names the colo serving this device.
     */
    public String getMultiColoLookupUrlString() {
        return getServerUrl() + "/colo";
    }

    /**
     * Colo name to the dialog engine URL of that colo.
     */
    public Map<String, String> getMultiColoAgentMap() {
        Map<String, String> agents = new HashMap<String, String>();
        agents.put("colo1", getServerUrl() + "/colo1/agent");
        agents.put("colo2", getServerUrl() + "/colo2/agent");
        return agents;
    }

    @Override
    public String getGatewayId() {
        return resources.getString(R.string.dru_gateway_id);
    }

    @Override
    public String getGatewayKey() {
        return resources.getString(R.string.dru_gateway_key);
    }

    @Override
    public String getGatewayAddress() {
        return System.getProperty("nina.server.host", "127.0.0.1");
    }

    @Override
    public int getGatewayPort() {
        // Integer.parseInt throws NumberFormatException if "nina.server.port" is set to something
        // that is not a whole number.
        return Integer.parseInt(System.getProperty("nina.server.port", "8780"));
    }

    @Override
    public boolean getDialogEngineMetaInfoRequiredWhenConnecting() {
        return false;
    }

    @Override
    public String getCompanyName() {
        return resources.getString(R.string.dru_company_name);
    }

    @Override
    public String getApplicationName() {
        return resources.getString(R.string.dru_application_name);
    }

    @Override
    public String getApplicationVersion() {
        return resources.getString(R.string.dru_application_version);
    }

    @Override
    public String getServerApplicationName() {
        return resources.getString(R.string.dru_server_application_name);
    }

    @Override
    public String getTtsDefaultLocale() {
        return resources.getString(R.string.dru_tts_locale);
    }

    @Override
    public String getTtsDefaultVoice() {
        return null;
    }

    @Override
    public String getSslPinningCertificateCommonName() {
        return null;
    }

    @Override
    public String getSslPinningCertificateDataBase64() {
        return null;
    }

    @Override
    public DynamicVocabulary.ImportFormat getDynamicVocabularyImportFormat() {
        return DynamicVocabulary.ImportFormat.JSON;
    }
}
