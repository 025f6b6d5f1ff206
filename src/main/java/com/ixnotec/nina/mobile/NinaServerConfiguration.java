package com.ixnotec.nina.mobile;

/**
 * The servers and application identity the controller connects with. The app implements it;
 * NinaMobileController.initialize checks every value.
 */
public interface NinaServerConfiguration {

    /** Id and key the speech gateway knows the application by; required. */
    String getGatewayId();

    String getGatewayKey();

    /** Host name or address of the speech gateway; required. */
    String getGatewayAddress();

    /** Port of the speech gateway, 0 to 65535. */
    int getGatewayPort();

    /**
     * When true, connect() takes company name, application name and version from the dialog
     * engine's meta-info and fails if it lacks them; the three values below may then be empty.
     */
    boolean getDialogEngineMetaInfoRequiredWhenConnecting();

    String getCompanyName();

    String getApplicationName();

    String getApplicationVersion();

    /** The dialog application on the server; required. */
    String getServerApplicationName();

    /** BCP-47 language tag of the prompts, e.g. "en-AU"; required. */
    String getTtsDefaultLocale();

    /** Voice name for prompts, or null for the default voice. */
    String getTtsDefaultVoice();

    /** null when no certificate is pinned; never the empty string. */
    String getSslPinningCertificateCommonName();

    String getSslPinningCertificateDataBase64();

    /** Required. */
    DynamicVocabulary.ImportFormat getDynamicVocabularyImportFormat();
}
