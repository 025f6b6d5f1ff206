package au.com.bralenor.olo.android.app.model;

import android.text.TextUtils;

import au.com.bralenor.olo.android.app.Configuration;

/**
 * Request key information sent with requests.
 */
public class RequestKey {
    /**
     * The Application name, taken from the configuration.
     */
    public String Application;

    /**
     * The Version, taken from the configuration.
     */
    public String Version;

    /**
     * The User's Country; the configured one unless a country code is given.
     */
    public String Country;

    /**
     * The user's Culture, taken from the configured language.
     */
    public String Culture;

    public RequestKey(String countryCode){
        Application = Configuration.APPLICATION;
        Version = Configuration.VERSION;
        Country = Configuration.CURRENT_COUNTRY;
        // A null or empty countryCode keeps the configured country; any other value replaces it
        // without any check.
        if(!TextUtils.isEmpty(countryCode)){
            Country = countryCode;
        }
        Culture = Configuration.LANGUAGE;
    }
}
