/*
 * Bridges a web page's script calls to the native assistant. Its @JavascriptInterface methods
 * write values onto the persona held by the chat fragment, broadcast local intents to start or
 * hide the assistant, and send item clicks and dialog closes to the dialog engine along with a
 * snapshot of persona variables. Separately, native code binds a service that checks whether
 * location services are enabled; if they are, it binds and starts the location service, and if
 * not, it broadcasts "action_location_processed". SetNinaChatFragment must be called before any
 * bridge method that reads the persona, and setNinaVarsListener must be called before
 * androidSetNinaVars. androidItemClickedHandler saves the store number in shared preferences, and
 * androidSetNinaVars falls back to that saved number when its lastStoreId is empty.
 */
package com.privira.wrapper.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.activity.NinaChatFragment;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.persona.DruAssistFacialExpressions;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instantiate this class and add it as a bridge to a webview.
 * When Dru wants to send messages to the UI,
 * it will call methods exposed by this class; VirtualAssistantJavascriptInterface
 * makes the methods available to Dru.
 */
public class VirtualAssistantJavascriptInterface {

    private static final String TAG = VirtualAssistantJavascriptInterface.class.getSimpleName();

    /**
     * Compared with the jump value passed to androidItemClickedHandler; on a match, the clicked ID
     * is saved as the device's store number.
     */
    private static final String VTZ_JUMP_SELECT_STORE = "6dad6020-d21d-4043-b1b3-760234e8d73e";

    private Context mContext;

    /**
     * Source of the persona and the web bridge; null until SetNinaChatFragment is called, and
     * every persona-reading bridge method dereferences it.
     */
    private NinaChatFragment mNinaChatFragment;

    /**
     * Set only by mLocationServiceConnection.onServiceConnected and cleared on disconnect, so
     * requestLocationUpdates works only while that binding is live.
     */
    private VirtualAssistantLocationService mVirtualAssistantLocationService;

    private LocationAvailableService mLocationAvailableService;

    /**
     * Holds the last vars object that androidSetNinaVars parsed; a parse failure leaves the
     * previous object in place.
     */
    private JSONObject oloNinaVars = new JSONObject();

    /**
     * Starts null and is called without a check at the end of androidSetNinaVars, so it must be
     * set before the page sends its vars.
     */
    private NinaVarsListener listener;

    public VirtualAssistantJavascriptInterface(Context context) {
        mContext = context;
        listener = null;
    }

    /**
     * Starts the location chain: binding with BIND_AUTO_CREATE creates the availability service if
     * needed, and the rest happens in mLocationAvailableServiceConnection once it connects.
     */
    public void RunLocationAvailableService() {
        Log.d(TAG, "Execute VA Location Available");
        Intent locationAvailableIntent = new Intent(this.mContext, LocationAvailableService.class);
        mContext.bindService(locationAvailableIntent, mLocationAvailableServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the same connection object that was bound, so callers can pass it to unbindService;
     * a different instance would not match the binding.
     */
    public ServiceConnection GetLocationAvailableServiceConnection() {
        return mLocationAvailableServiceConnection;
    }

    public ServiceConnection GetLocationServiceConnection() {
        return mLocationServiceConnection;
    }

    /**
     * Created as a field initializer, so it exists before the constructor body runs and before
     * RunLocationAvailableService can bind with it.
     */
    private ServiceConnection mLocationAvailableServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            Log.w(TAG, "On Service Connected");
            LocationAvailableService.LocalBinder binder = (LocationAvailableService.LocalBinder) iBinder;
            mLocationAvailableService = binder.getService(mContext);

            // The answer arrives through a callback. Only a positive answer moves on to the
            // location service; a negative one broadcasts "action_location_processed" straight
            // away, so receivers waiting on location can continue without it.
            mLocationAvailableService.fetchLocationServicesEnabled(new LocationAvailableService.LocationServicesAvailableHandler() {
                @Override
                public void handle(boolean available) {
                    Log.d(TAG, available ? "Enabled" : "Disabled");
                    if (available) {
                        Intent intent = new Intent(mContext, VirtualAssistantLocationService.class);
                        mContext.bindService(intent, mLocationServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        Intent intent = new Intent("action_location_processed");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropped on disconnect so a stale reference to a dead service is not kept.
            mLocationAvailableService = null;
        }
    };

    // Location Service
    private ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "ServiceConnection::OnServiceConnected");
            VirtualAssistantLocationService.LocalBinder binder = (VirtualAssistantLocationService.LocalBinder) service;
            // Keeps the bound instance so requestLocationUpdates can call it directly.
            mVirtualAssistantLocationService = binder.getService(mContext);

            // Calling startService after binding makes the service a started one as well, so it
            // can keep running after this connection is unbound.
            Intent intent = new Intent(mContext, VirtualAssistantLocationService.class);
            mContext.startService(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect; any requestLocationUpdates call after this point has no
            // service to call.
            mVirtualAssistantLocationService = null;
        }
    };

    /**
     * Sends only the "action_hide_dru" broadcast; whichever local receiver is registered for that
     * action does the hiding.
     */
    @JavascriptInterface
    public void androidNativeHidePersona() {
        Intent intent = new Intent("action_hide_dru");
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    /**
     * Starts the assistant in normal mode ("QuickOrder" set to "no") only when microphone
     * permission is already granted; otherwise it asks for permission and sends nothing.
     */
    @JavascriptInterface
    public void androidStartDRU() {
        // Check if RECORD_AUDIO has previously been granted
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The mContext cast requires this object to have been built with an Activity context.
            // The user's answer goes to that Activity's onRequestPermissionsResult under request
            // code 201, and this method does not broadcast on that path.
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 201);
        } else {
            Intent intent = new Intent("action_start_dru");
            intent.putExtra("QuickOrder", "no");
            LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
        }
    }


    /**
     * Same broadcast as androidStartDRU but with "QuickOrder" set to "yes" and no permission
     * check.
     */
    @JavascriptInterface
    public void androidRestartQuickOrder() {
        Log.d(TAG, "androidRestartQuickOrder -------- ");
        Intent intent = new Intent("action_start_dru");
        intent.putExtra("QuickOrder", "yes");
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    /**
     * Sends the clicked item's name to the dialog engine as typed input, with the jump and ID in
     * the payload plus the full persona variables.
     */
    @JavascriptInterface
    public void androidItemClickedHandler(String stringID, String stringName, String stringJump) {
        // IDs containing a hyphen are ignored. For example, "12-3" returns here and "123" carries
        // on.
        if (stringID.contains("-"))
            return;
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        try {
            JSONObject js = new JSONObject();

            JSONObject ninaVars = new JSONObject();

            // The store IDs and delivery address are added only when they are non-null and
            // non-empty, so the engine sees them as absent rather than blank.
            if (persona.GetLastStoreId() != null && !persona.GetLastStoreId().equals(""))
                ninaVars.put("lastStoreId", persona.GetLastStoreId());

            if (persona.GetSelectedStoreId() != null && !persona.GetSelectedStoreId().equals(""))
                ninaVars.put("selectedStoreId", persona.GetSelectedStoreId());

            if (persona.GetDeliveryAddress() != null && !persona.GetDeliveryAddress().equals(""))
                ninaVars.put("selectedDeliveryAddress", persona.GetDeliveryAddress());

            // Compares each part against "" by calling equals on the literal, so a null part
            // counts as present. If all five parts are "", the deliveryAddress key is left out. If
            // the unit number is "" and the postcode is "2000", an object with all five keys is
            // added.
            if (!"".equals(persona.GetDeliveryAddressUnitNo()) ||
                    !"".equals(persona.GetDeliveryAddressStreetNo()) ||
                    !"".equals(persona.GetDeliveryAddressStreetName()) ||
                    !"".equals(persona.GetDeliveryAddressSuburb()) ||
                    !"".equals(persona.GetDeliveryAddressPostCode())) {
                JSONObject deliveryAddress = new JSONObject();

                deliveryAddress.put("unitNo", persona.GetDeliveryAddressUnitNo());
                deliveryAddress.put("streetNo", persona.GetDeliveryAddressStreetNo());
                deliveryAddress.put("streetName", persona.GetDeliveryAddressStreetName());
                deliveryAddress.put("suburb", persona.GetDeliveryAddressSuburb());
                deliveryAddress.put("postCode", persona.GetDeliveryAddressPostCode());

                ninaVars.put("deliveryAddress", deliveryAddress);
            }

            // Same rule as the delivery block above, applied to the GPS-derived address parts,
            // under the gpsAddress key.
            if (!"".equals(persona.GetGPSAddressUnitNo()) ||
                    !"".equals(persona.GetGPSAddressStreetNo()) ||
                    !"".equals(persona.GetGPSAddressStreetName()) ||
                    !"".equals(persona.GetGPSAddressSuburb()) ||
                    !"".equals(persona.GetGPSAddressPostCode())) {
                JSONObject gpsAddress = new JSONObject();

                gpsAddress.put("unitNo", persona.GetGPSAddressUnitNo());
                gpsAddress.put("streetNo", persona.GetGPSAddressStreetNo());
                gpsAddress.put("streetName", persona.GetGPSAddressStreetName());
                gpsAddress.put("suburb", persona.GetGPSAddressSuburb());
                gpsAddress.put("postCode", persona.GetGPSAddressPostCode());

                ninaVars.put("gpsAddress", gpsAddress);
            }

            // From here on, each value is put without any emptiness check, so the engine gets
            // whatever the persona currently holds.
            ninaVars.put("quickOrderId", persona.GetQuickOrderId());

            ninaVars.put("countryCode", persona.GetCountryCode());

            ninaVars.put("loggedIn", persona.GetLoggedIn());

            // The "state" key is taken from the GPS address state, not from any delivery field.
            ninaVars.put("state", persona.GetGPSAddressState());

            ninaVars.put("orderTime", persona.GetOrderTime());

            ninaVars.put("locationType", persona.GetLocationType());

            ninaVars.put("locationCode", persona.GetLocationCode());

            ninaVars.put("isDelivery", persona.GetIsDelivery());

            ninaVars.put("isDesktop", persona.GetIsDesktop());

            ninaVars.put("language", persona.GetLanguage());

            ninaVars.put("serviceMethod", persona.GetServiceMethod());

            ninaVars.put("serviceUrl", persona.GetServiceUrl());

            ninaVars.put("customerToken", persona.GetCustomerToken());

            ninaVars.put("preprod", persona.GetPreProd());

            ninaVars.put("followUpQuestion", persona.GetFollowUpQuestion());

            js.put("NinaVars", ninaVars);

            // The jump value and clicked ID go at the top level of the payload, next to NinaVars,
            // not inside it.
            js.put("vtz-jump", stringJump);
            js.put("vtz-concept-storeid", stringID);

            // This saved store number is what androidSetNinaVars falls back to when the page sends
            // an empty lastStoreId.
            if (stringJump.equals(VTZ_JUMP_SELECT_STORE))
                SharedPrefUtil.saveStringToSharedPref(this.mContext, SharedPrefUtil.STORE_NO, stringID);

            // Any JSONException from the puts above skips this send and is only logged, so the
            // click has no effect.
            persona.sendTextToDialogEngine(stringName, InputSource.TYPED, js);
        } catch (JSONException err) {
            Log.d(TAG, "JSONException: " + err.getMessage());
        }

    }

    /**
     * Resets the assistant icon to its idle face, then sends a close command to the dialog engine
     * with the same NinaVars block that item clicks use, but without jump or store-ID keys.
     */
    @JavascriptInterface
    public void androidCloseDialogOnClick() {

        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        // The idle face is set before the try block, so it changes even if building the payload
        // fails.
        persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
        try {
            JSONObject js = new JSONObject();

            JSONObject ninaVars = new JSONObject();

            if (persona.GetLastStoreId() != null && !persona.GetLastStoreId().equals(""))
                ninaVars.put("lastStoreId", persona.GetLastStoreId());

            if (persona.GetSelectedStoreId() != null && !persona.GetSelectedStoreId().equals(""))
                ninaVars.put("selectedStoreId", persona.GetSelectedStoreId());

            if (persona.GetDeliveryAddress() != null && !persona.GetDeliveryAddress().equals(""))
                ninaVars.put("selectedDeliveryAddress", persona.GetDeliveryAddress());

            if (!"".equals(persona.GetDeliveryAddressUnitNo()) ||
                    !"".equals(persona.GetDeliveryAddressStreetNo()) ||
                    !"".equals(persona.GetDeliveryAddressStreetName()) ||
                    !"".equals(persona.GetDeliveryAddressSuburb()) ||
                    !"".equals(persona.GetDeliveryAddressPostCode())) {
                JSONObject deliveryAddress = new JSONObject();

                deliveryAddress.put("unitNo", persona.GetDeliveryAddressUnitNo());
                deliveryAddress.put("streetNo", persona.GetDeliveryAddressStreetNo());
                deliveryAddress.put("streetName", persona.GetDeliveryAddressStreetName());
                deliveryAddress.put("suburb", persona.GetDeliveryAddressSuburb());
                deliveryAddress.put("postCode", persona.GetDeliveryAddressPostCode());

                ninaVars.put("deliveryAddress", deliveryAddress);
            }

            if (!"".equals(persona.GetGPSAddressUnitNo()) ||
                    !"".equals(persona.GetGPSAddressStreetNo()) ||
                    !"".equals(persona.GetGPSAddressStreetName()) ||
                    !"".equals(persona.GetGPSAddressSuburb()) ||
                    !"".equals(persona.GetGPSAddressPostCode())) {
                JSONObject gpsAddress = new JSONObject();

                gpsAddress.put("unitNo", persona.GetGPSAddressUnitNo());
                gpsAddress.put("streetNo", persona.GetGPSAddressStreetNo());
                gpsAddress.put("streetName", persona.GetGPSAddressStreetName());
                gpsAddress.put("suburb", persona.GetGPSAddressSuburb());
                gpsAddress.put("postCode", persona.GetGPSAddressPostCode());

                ninaVars.put("gpsAddress", gpsAddress);
            }

            ninaVars.put("quickOrderId", persona.GetQuickOrderId());

            ninaVars.put("countryCode", persona.GetCountryCode());

            ninaVars.put("loggedIn", persona.GetLoggedIn());

            ninaVars.put("state", persona.GetGPSAddressState());

            ninaVars.put("orderTime", persona.GetOrderTime());

            ninaVars.put("locationType", persona.GetLocationType());

            ninaVars.put("locationCode", persona.GetLocationCode());

            ninaVars.put("isDelivery", persona.GetIsDelivery());

            ninaVars.put("isDesktop", persona.GetIsDesktop());

            ninaVars.put("language", persona.GetLanguage());

            ninaVars.put("serviceMethod", persona.GetServiceMethod());

            ninaVars.put("serviceUrl", persona.GetServiceUrl());

            ninaVars.put("customerToken", persona.GetCustomerToken());

            ninaVars.put("preprod", persona.GetPreProd());

            ninaVars.put("followUpQuestion", persona.GetFollowUpQuestion());

            js.put("NinaVars", ninaVars);

            // The close is sent as the text "##close_dialog" with an UNSPECIFIED input source
            // rather than TYPED.
            persona.sendTextToDialogEngine("##close_dialog", InputSource.UNSPECIFIED, js);

            Log.d(TAG, "androidCloseDialogOnClick handler");
        } catch (JSONException err) {
            Log.d(TAG, "JSONException: " + err.getMessage());
        }
    }

    /**
     * Parses a JSON string and copies five delivery-address parts plus the quick-order ID onto the
     * persona; these are the parts that the address blocks in the NinaVars payload read.
     */
    @JavascriptInterface
    public void androidSetCustomerDetails(String values) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();

        try {
            JSONObject customerInfo = new JSONObject(values);
            // isNull is true for both a missing key and JSON null, so either case stores "". If
            // parsing fails, or a later read fails, setters that already ran stay applied.
            persona.SetDeliveryAddressUnitNo(customerInfo.isNull("UnitNo") ? "" : customerInfo.getString("UnitNo"));
            persona.SetDeliveryAddressStreetNo(customerInfo.isNull("StreetNo") ? "" : customerInfo.getString("StreetNo"));
            persona.SetDeliveryAddressStreetName(customerInfo.isNull("StreetName") ? "" : customerInfo.getString("StreetName"));
            persona.SetDeliveryAddressSuburb(customerInfo.isNull("Suburb") ? "" : customerInfo.getString("Suburb"));
            persona.SetDeliveryAddressPostCode(customerInfo.isNull("PostCode") ? "" : customerInfo.getString("PostCode"));
            persona.SetQuickOrderId(customerInfo.isNull("QuickOrderId") ? "" : customerInfo.getString("QuickOrderId"));
        } catch (Exception ex) {
            Log.d(TAG, "androidSetCustomerDetails exception: " + ex.getMessage());
        }
    }

    /**
     * Stores the raw string; it reaches the engine as "isDelivery" in the next item-click or close
     * payload.
     */
    @JavascriptInterface
    public void androidSetIsDelivery(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetIsDelivery(string);
    }

    /**
     * Stores the raw string, which is sent as "isDesktop" in later payloads.
     */
    @JavascriptInterface
    public void androidIsDesktop(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetIsDesktop(string);
    }

    @JavascriptInterface
    public void androidSetLanguage(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetLanguage(string);
    }

    @JavascriptInterface
    public void androidSetLocationCode(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetLocationCode(string);
    }

    @JavascriptInterface
    public void androidSetLocationType(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetLocationType(string);
    }

    /**
     * Stores the flag and, when it signals a login, asks the web page for customer details at the
     * base of the saved home URL.
     */
    @JavascriptInterface
    public void androidSetLoggedIn(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetLoggedIn(string);

        // Matched with contains, so any string that includes "true" triggers the lookup.
        if (string.contains("true")) {
            String serviceUrl = SharedPrefUtil.getOLOHomeUrlFromSharedPref(mContext);
            // Cuts the URL at its last slash. For example, "a/b/home" becomes "a/b".
            String baseUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("/"));
            GetCustomerDetails(baseUrl);
        }
    }

    /**
     * androidSetNinaVars also overwrites this value whenever its JSON carries an orderTime key.
     */
    @JavascriptInterface
    public void androidSetOrderTime(String string) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();
        persona.SetOrderTime(string);
    }

    /**
     * Parses the page's variables, copies the recognised ones onto the persona, then notifies the
     * listener. Most keys are optional and checked with contains on the raw text, while
     * serviceUrl, customerToken and preprod are read unconditionally.
     */
    @JavascriptInterface
    public void androidSetNinaVars(final String ninaVarsJson) {
        ReferenceNinaPersona persona = mNinaChatFragment.getPersona();

        try {
            oloNinaVars = new JSONObject(ninaVarsJson);

            // The greeting keys take priority; "welcome" is used for both text and speech only
            // when neither greeting key appears.
            if (ninaVarsJson.contains("greetingPromptText") || ninaVarsJson.contains("greetingPromptSpeech")) {
                String greetingPromptText;
                String greetingPromptSpeech;

                if (ninaVarsJson.contains("greetingPromptText")) {
                    greetingPromptText = oloNinaVars.getString("greetingPromptText");
                    // getString returns "null" for a JSON null, so both a null and an empty
                    // greeting fall back to the built-in default. The text default and the speech
                    // default differ only in a comma.
                    greetingPromptText = greetingPromptText.equals("null") || greetingPromptText.equals("") ? "Hi I'm DRU. Let's get cooking. Do you want pickup or delivery?" : greetingPromptText;
                    persona.SetGreetingPromptText(greetingPromptText);
                }

                if (ninaVarsJson.contains("greetingPromptSpeech")) {
                    greetingPromptSpeech = oloNinaVars.getString("greetingPromptSpeech");
                    greetingPromptSpeech = greetingPromptSpeech.equals("null") || greetingPromptSpeech.equals("") ? "Hi, I'm DRU. Let's get cooking. Do you want pickup or delivery?" : greetingPromptSpeech;
                    persona.SetGreetingPromptSpeech(greetingPromptSpeech);
                }
            } else if (ninaVarsJson.contains("welcome")) {
                String greetingPromptText = oloNinaVars.getString("welcome");
                String greetingPromptSpeech = oloNinaVars.getString("welcome");

                greetingPromptText = greetingPromptText.equals("null") || greetingPromptText.equals("") ? "Hi I'm DRU. Let's get cooking. Do you want pickup or delivery?" : greetingPromptText;
                greetingPromptSpeech = greetingPromptSpeech.equals("null") || greetingPromptSpeech.equals("") ? "Hi, I'm DRU. Let's get cooking. Do you want pickup or delivery?" : greetingPromptSpeech;

                persona.SetGreetingPromptText(greetingPromptText);
                persona.SetGreetingPromptSpeech(greetingPromptSpeech);
            }

            if (ninaVarsJson.contains("lastStoreId")) {
                String lastStoreId = oloNinaVars.getString("lastStoreId");
                // For example, a null lastStoreId with a saved store number of "123" becomes
                // "123", and with nothing saved it becomes "".
                if (lastStoreId.equals("null") || lastStoreId.equals("")) {
                    // Fall back to the store number saved on the device
                    String storeNo = SharedPrefUtil.getStringFromSharedPref(mContext, SharedPrefUtil.STORE_NO);
                    lastStoreId = storeNo == null ? "" : storeNo;
                }
                persona.SetLastStoreId(lastStoreId);
            }

            if (ninaVarsJson.contains("selectedStoreId")) {
                String selectedStoreId = oloNinaVars.getString("selectedStoreId");
                // A "0" from the page means no store is selected and is stored as "". Other
                // values, including "null", are stored as they are.
                selectedStoreId = selectedStoreId.equals("0") ? "" : selectedStoreId;
                persona.SetSelectedStoreId(selectedStoreId);
            }

            if (ninaVarsJson.contains("serviceMethod")) {
                String serviceMethod = oloNinaVars.getString("serviceMethod");
                serviceMethod = serviceMethod.equals("null") ? "" : serviceMethod;
                persona.SetServiceMethod(serviceMethod);
            }

            if (ninaVarsJson.contains("deliveryAddress")) {
                String deliveryAddress = oloNinaVars.getString("deliveryAddress");
                deliveryAddress = deliveryAddress.equals("null") ? "" : deliveryAddress;
                persona.SetDeliveryAddress(deliveryAddress);
            }

            if (ninaVarsJson.contains("orderTime")) {
                String orderTime = oloNinaVars.getString("orderTime");
                orderTime = orderTime.equals("null") ? "" : orderTime;
                persona.SetOrderTime(orderTime);
            }

            // These three have no presence check. A missing key throws JSONException, which skips
            // followUpQuestion, but setters that already ran stay applied.
            persona.SetServiceUrl(oloNinaVars.getString("serviceUrl"));

            persona.SetCustomerToken(oloNinaVars.getString("customerToken"));

            persona.SetPreProd(oloNinaVars.getString("preprod"));

            if (ninaVarsJson.contains("followUpQuestion")) {
                String followUpQuestion = oloNinaVars.getString("followUpQuestion");
                followUpQuestion = followUpQuestion.equals("null") ? "" : followUpQuestion;
                persona.SetFollowUpQuestion(followUpQuestion);
            }

            // The listener is called on both success and JSON failure, so whatever waits on the
            // vars goes on either way.
            listener.onNinaVarsLoaded();
        } catch (JSONException e) {
            Log.d(TAG, "EXCEPTION IN androidSetNinaVars: " + e.getMessage());
            listener.onNinaVarsLoaded();
        }
    }

    public void setNinaVarsListener(NinaVarsListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the page-side handler "androidGetCustomerDetails" with the base URL through the
     * fragment's bridge; the page receives the call and the result is not returned here.
     */
    private void GetCustomerDetails(String serviceUrl) {
        mNinaChatFragment.getBridge().callHandler("androidGetCustomerDetails", serviceUrl);
    }

    /**
     * Must be called before the page invokes any persona-reading bridge method.
     */
    public void SetNinaChatFragment(NinaChatFragment ninaChatFragment) {
        mNinaChatFragment = ninaChatFragment;
    }

    /**
     * Only valid after mLocationServiceConnection has connected, that is, after
     * RunLocationAvailableService found location services enabled.
     */
    public void requestLocationUpdates() {

        mVirtualAssistantLocationService.requestLocationUpdates();
    }

    /**
     * Lets the owner learn when androidSetNinaVars has finished, whether parsing succeeded or
     * failed.
     */
    public interface NinaVarsListener {
        void onNinaVarsLoaded();
    }

}
