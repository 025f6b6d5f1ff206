/*
 * Reverse-geocodes a latitude and longitude passed in the intent and splits the first address
 * returned into unit, street number, street name, suburb, state and post code. These parts are
 * written into the persona of a statically held chat fragment. The fragment must be assigned
 * before the service is started, since every path reads it. When there is no result, all six
 * fields are cleared to empty strings. After geocoder or parsing failures too, the persona is
 * woken if it reports its location as not yet processed, so its waiting work can continue.
 */
package com.privira.wrapper.utility;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.olo.android.app.Configuration;

import com.privira.wrapper.activity.NinaChatFragment;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class VirtualAssistantGeocodeAddressIntentService extends IntentService {

    private static final String TAG = "VirtualAssistantGeocodeAddressIntentService";

    /**
     * Set from outside before the service runs; it is dereferenced on every path, including inside
     * both catch blocks.
     */
    public static NinaChatFragment ninaChatFragment;
    public static ReferenceNinaPersona persona;
    protected ResultReceiver resultReceiver;

    public VirtualAssistantGeocodeAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Read from the same extra key again inside the second try block.
        resultReceiver = intent.getParcelableExtra("com.privira.wrapper.utility.RECEIVER");
        List<Address> addresses = null;

        // Missing extras default to 0.0, so an intent without coordinates is geocoded at 0,0
        // rather than rejected.
        double lat = intent.getDoubleExtra("latitude", 0d);
        double lng = intent.getDoubleExtra("longitude", 0d);

        try {
            // Asks for at most one match, so the loop below logs a single address at most.
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Service Not Available";
            Log.e(TAG, errorMessage, ioException);
            // Wakes the persona early on failure; execution then still falls through to the second
            // block with addresses null, which clears the address fields.
            if (!ninaChatFragment.getPersona().IsLocationProcessed()) {
                ninaChatFragment.getPersona().WakeUpAfterLocationProcessed();
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Invalid Latitude or Longitude used";
            Log.e(TAG, errorMessage + ", " +
                    "Latitude = " + lat +
                    ", Longitude = " + lng, illegalArgumentException);
            if (!ninaChatFragment.getPersona().IsLocationProcessed()) {
                ninaChatFragment.getPersona().WakeUpAfterLocationProcessed();
            }
        }

        try {
            resultReceiver = intent.getParcelableExtra("com.privira.wrapper.utility.RECEIVER");
            // An empty or failed lookup blanks every field rather than leaving values from an
            // earlier run in the persona.
            if (addresses == null || addresses.size() == 0) {
                if (errorMessage.isEmpty()) {
                    Log.e(TAG, "Not Found");
                }
                ninaChatFragment.getPersona().SetGPSAddressUnitNo("");
                ninaChatFragment.getPersona().SetGPSAddressStreetNo("");
                ninaChatFragment.getPersona().SetGPSAddressStreetName("");
                ninaChatFragment.getPersona().SetGPSAddressSuburb("");
                ninaChatFragment.getPersona().SetGPSAddressState("");
                ninaChatFragment.getPersona().SetGPSAddressPostCode("");
            } else {
                for (Address address : addresses) {
                    String addressFragments = "";
                    // The upper bound is inclusive because getMaxAddressLineIndex returns the last
                    // index, not a count.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments = addressFragments + " --- " + address.getAddressLine(i);
                    }
                    Log.e(TAG, addressFragments);
                }
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // An index of -1 means the address has no lines, so nothing is parsed and the
                    // fields keep their earlier values.
                    if (address.getMaxAddressLineIndex() > -1) {
                        String StreetNo = "";
                        String StreetName = "";
                        String Suburb = "";
                        String State = "";
                        String PostCode = "";
                        String unitNo = "";
                        String addressLine = address.getAddressLine(0);
                        // Splits at the first space, so "12 Smith Street" gives "12" and "Smith
                        // Street". A line with no space gives no number and is all street name.
                        StreetNo = addressLine.substring(0, Math.max(addressLine.indexOf(" "), 0));
                        // With no space, indexOf gives -1, so the start is 0 and the whole line
                        // becomes the street name.
                        StreetName = addressLine.substring(addressLine.indexOf(" ") + 1);
                        ninaChatFragment.getPersona().SetGPSAddressUnitNo(unitNo);
                        ninaChatFragment.getPersona().SetGPSAddressStreetNo(StreetNo);
                        ninaChatFragment.getPersona().SetGPSAddressStreetName(StreetName);
                        // Suburb, state and post code are only set when a second address line
                        // exists.
                        if (address.getMaxAddressLineIndex() > 0) {
                            addressLine = address.getAddressLine(1);
                            // The first word becomes the suburb here; for AU the whole suburb is
                            // taken below.
                            Suburb = addressLine.substring(0, addressLine.indexOf(" "));
                            String remainder = addressLine.substring(addressLine.indexOf(" ") + 1);
                            // For any country other than NZ or AU, State stays empty.
                            if (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("NZ")) {
                                State = "NZ"; //change state to NZ
                            } else if (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("AU")) {
                                // For AU, "Surry Hills NSW 2010" gives the suburb "Surry Hills"
                                // (all but the last two words), then the state "NSW", and leaves
                                // "2010".
                                Suburb = addressLine.substring(0, addressLine.lastIndexOf(" ", addressLine.lastIndexOf(" ") - 1));
                                // The extra 1 skips the space after the suburb, so "Surry Hills
                                // NSW 2010" leaves "NSW 2010".
                                remainder = addressLine.substring(Suburb.length() + 1);
                                State = remainder.substring(0, remainder.indexOf(" "));
                                remainder = remainder.substring(remainder.indexOf(" ") + 1);
                            }
                            // For AU the remainder is "2010", which has no space, so the index is
                            // -1 + 1 = 0 and the whole of it is the post code. For a line "A B C"
                            // outside AU, the remainder is "B C" and the post code is "C".
                            PostCode = remainder.substring(remainder.indexOf(" ") + 1);
                            // Falls back to the third line only when a third line exists and the
                            // second line ended in an all-digit token.
                            if (State.equals("NZ") && TextUtils.isDigitsOnly(PostCode) && address.getMaxAddressLineIndex() > 1) {
                                // New Zealand: take suburb and post code from the third address line
                                addressLine = address.getAddressLine(2);
                                Suburb = addressLine.substring(0, addressLine.indexOf(" "));
                                remainder = addressLine.substring(addressLine.indexOf(" ") + 1);
                                PostCode = remainder.substring(remainder.indexOf(" ") + 1);
                            }
                            ninaChatFragment.getPersona().SetGPSAddressSuburb(Suburb);
                            ninaChatFragment.getPersona().SetGPSAddressState(State);
                            ninaChatFragment.getPersona().SetGPSAddressPostCode(PostCode);
                        }
                    }
                }
            }
            // Reached after parsing and after an earlier catch, so the check avoids waking a
            // persona that is already marked as processed.
            if (!ninaChatFragment.getPersona().IsLocationProcessed()) {
                // start DRU assist tasks
                ninaChatFragment.getPersona().WakeUpAfterLocationProcessed();
                Log.d(TAG, "StartDRUAssist SetLocationProcessed");
            }
        } catch (Exception err) {
            if (!ninaChatFragment.getPersona().IsLocationProcessed()) {
                // start DRU assist tasks
                ninaChatFragment.getPersona().WakeUpAfterLocationProcessed();
            }
            Log.e(TAG, "Error Processing Address", err);
        }
    }
}
