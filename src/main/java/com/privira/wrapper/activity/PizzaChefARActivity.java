/*
 * Reads three cache files, wraps each one in a JSON envelope with a contentType and a content
 * field, and hands them to NativeBridge. It then starts UnityPlayerExtendedActivity for a result.
 * Replies arrive through onMessage, the UnityMessageListener callback, and UnityNativeSendMessage
 * turns each one into this activity's result: a product configuration goes back to the caller as
 * an extra, while an error or a cancel finishes with RESULT_CANCELED. UnityNativeSendMessage2 is a
 * buffering variant: it stores messages in unityResponseMessage until a closing type arrives, then
 * makeDecisionSimple replays them.
 */
package com.privira.wrapper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privira.wrapper.utility.NativeBridge;
import com.privira.wrapper.utility.PizzaChefARJavascriptInterface;
import com.privira.wrapper.utility.UnityMessageListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class PizzaChefARActivity extends Activity implements UnityMessageListener{
    private void Logging(String methodname, String msg){}

    private void ShowToastMessage(String message) {}

    // Override functions
    @Override
    protected void onCreate(Bundle bundle) {
        // The buffer is created before this activity is registered with NativeBridge below, so it
        // exists before UnityNativeSendMessage2 can add to it.
        unityResponseMessage = new ArrayList<>();

        Logging("onCreate","");
        super.onCreate(bundle);
        Intent intent = new Intent(this ,UnityPlayerExtendedActivity.class);

        // readDataFile returns null for a missing or unreadable file, and Gson's addProperty then
        // stores a JSON null as the content.
        String productDetail = readDataFile("PRODUCT_DETAIL.txt");
        String defaultPizza = readDataFile("DEFAULT_PIZZA.txt");
        String clientId = readDataFile("CLIENT_ID.txt");

        JsonObject jsonObjectToSend = new JsonObject();
        jsonObjectToSend.addProperty("contentType", "PIZZACHEF_DETAILS");
        jsonObjectToSend.addProperty("content", productDetail);
        String finalProductDetails = jsonObjectToSend.toString();
        Logging("OnCreate","finalProductDetails: "+finalProductDetails);

        JsonObject jsonObjectToSend2 = new JsonObject();
        jsonObjectToSend2.addProperty("contentType", "DEFAULT_PIZZA");
        jsonObjectToSend2.addProperty("content", defaultPizza);
        String finalDefaultPizza = jsonObjectToSend2.toString();
        Logging("OnCreate","finalDefaultPizza: "+finalDefaultPizza);

        JsonObject jsonObjectToSend3 = new JsonObject();
        jsonObjectToSend3.addProperty("contentType", "CLIENT_ID");
        // The content is itself JSON text stored as a string value, so it is escaped: a client id
        // of abc gives "content":"{\"ClientId\":\"abc\"}".
        jsonObjectToSend3.addProperty("content", "{\"ClientId\":\""+clientId+"\"}");
        String finalClientId = jsonObjectToSend3.toString();
        Logging("OnCreate","finalClientId: "+finalClientId);

        // Registers this activity for replies before any message is sent and before the Unity
        // activity starts.
        NativeBridge.AddListener(this);

        // All three envelopes are sent before startActivityForResult, in the order default pizza,
        // product details, client id.
        NativeBridge.SentToUnity(finalDefaultPizza);
        NativeBridge.SentToUnity(finalProductDetails);
        NativeBridge.SentToUnity(finalClientId);

        // onActivityResult compares against this request code to tell this launch apart from
        // others.
        startActivityForResult(intent,AR_REQUEST_CODE);
    }

    /**
     * Reads a bundled asset whole, parses it as a JSON object and returns it re-serialized in
     * compact form. An IOException gives null. Text that is not a JSON object makes the parser or
     * getAsJsonObject throw, and that is not caught here.
     */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            InputStream is = getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(json).getAsJsonObject();

            return object.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMessage(String message) {
        Logging("onMessage",message);
        // Every reply goes through the single-message path; UnityNativeSendMessage2 is not called
        // from here.
        UnityNativeSendMessage(message);
    }

    // value will be Json String with contentType and content elements in it.
    public void UnityNativeSendMessage(String message) {
        Logging("UnityNativeSendMessage","message: "+message);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(message).getAsJsonObject();
        // Both fields must be present and content must be a JSON primitive, or get and getAsString
        // throw, so nested data travels as an escaped string.
        String contentType = object.get("contentType").getAsString();
        String content = object.get("content").getAsString();
        // Matching uses contains and is tried in this order, so a type such as
        // PRODUCT_CONFIGURATION_ERROR takes the first branch. Any other type is ignored and the
        // activity stays open.
        if(contentType.contains("PRODUCT_CONFIGURATION") ){
            AddNewPizzaChefToBasket(content);
        } else if(contentType.contains("ERROR")){
            ErrorPizzaChefAR();
        } else if(contentType.contains("CANCELED")){
            ClosePizzaChefAR();
        }
    }

    public void UnityNativeSendMessage2(String message) {
        // Collect messages until a final one arrives
        Logging("UnityNativeSendMessage2","message: "+message);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(message).getAsJsonObject();
        String contentType = object.get("contentType").getAsString();
        String content = object.get("content").getAsString();
        // Exact equality is used here, unlike the contains checks in UnityNativeSendMessage. The
        // closing message itself is not buffered; every other type is.
        if(contentType.equals("CHECKOUT") || contentType.equals("CANCEL") || contentType.equals("ERROR")){
          makeDecisionSimple();
        } else {
            Logging("UnityNativeSendMessage2","unityResponseMessage.add contentType: "+contentType);
            unityResponseMessage.add(message);
        }
    }


    /**
     * Re-parses each buffered message in arrival order and passes each PRODUCT_CONFIGURATION
     * content to AddNewPizzaChefToBasket. It then always calls ClosePizzaChefAR, even when the
     * buffer is empty.
     */
    public void makeDecisionSimple() {
        for (String message : unityResponseMessage) {
            Logging("makeDecisionSimple","message: "+message);
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(message).getAsJsonObject();
            String contentType = object.get("contentType").getAsString();
            String content = object.get("content").getAsString();
            if(contentType.contains("PRODUCT_CONFIGURATION") ){
                AddNewPizzaChefToBasket(content);
            }
        }
        ClosePizzaChefAR();
    }

    /**
     * Looks only in the app cache directory. A missing file or an IOException gives null; an empty
     * file gives an empty string.
     */
    public String readDataFile(String filename) {
        Logging("readDataFile","filename: "+filename);
        try {
            File file = getCacheDir();
            file = new File(file, filename);
            if (!file.exists()) {
                Logging("readDataFile","no file found");
                return null;
            } else {
                // Record file input stream
                FileInputStream fis = new FileInputStream(file);

                FileChannel fc = fis.getChannel();

                // Get file contents into a mapped buffer
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                // Decode byte data
                Charset charset = Charset.defaultCharset();

                String record = charset.decode(bb).toString();
                fis.close();
                return record;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logging("onNewIntent","");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logging("onStop","");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging("onResume","");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logging("onStart","");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logging("onRestart","");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging("onPause","");
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        Logging("onSaveInstanceState","");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logging("onRestoreInstanceState","");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        Logging("onKeyDown","");
        return super.onKeyDown(keyCode, msg);
    }
    @Override
    protected void onDestroy() {
        Logging("onDestroy","");
        super.onDestroy();
    }
    /**
     * Only logs: neither branch sets a result or finishes, so the request code check changes
     * nothing but the log line.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShowToastMessage("onActivityResult requestCode: "+requestCode+" resultCode: "+resultCode);
        Logging("onActivityResult","requestCode: "+requestCode+" resultCode: "+resultCode);
        if (requestCode != AR_REQUEST_CODE) {
            Logging("onActivityResult","requestCode: "+requestCode+" requestCode != AR_REQUEST_CODE");
            return;
        }
        Logging("onActivityResult","Result :"+requestCode);
    }
    // Local functions
    private void AddNewPizzaChefToBasket(String productConfiguration) {
        // Returns the configuration to the caller under the PRODUCT_DETAIL extra with the submit
        // result code, then finishes. The intent names HomeScreen but only carries data here,
        // because setResult starts nothing.
        Logging("AddNewPizzaChefToBasket",productConfiguration);
        Intent returnIntent = new Intent(this, HomeScreen.class);
        returnIntent.putExtra("PRODUCT_DETAIL", productConfiguration);
        setResult(PizzaChefARJavascriptInterface.RESULT_CODE_SUBMIT_NEW_PIZZA_CHEF_AR, returnIntent);
        finish();
    }
    /**
     * ClosePizzaChefAR and ErrorPizzaChefAR give the caller the same RESULT_CANCELED with no data;
     * only the toast text differs.
     */
    private void ClosePizzaChefAR(){
        ShowToastMessage("Close pizzaChef");
        setResult(RESULT_CANCELED);
        finish();
    }
    private void ErrorPizzaChefAR(){
        ShowToastMessage("Error with pizzaChef");
        setResult(RESULT_CANCELED);
        finish();
    }
    /**
     * UnityNativeSendMessage2 fills this buffer with raw JSON strings and makeDecisionSimple
     * replays it; nothing in this class clears it.
     */
    public ArrayList<String> unityResponseMessage;
    // Static vars
    public static final String LOG_TAG = "PizzaChefARActivity";
    public static final String PRODUCT_DETAILS = "productDetails";
    private static final String TAG = PizzaChefARActivity.class.getSimpleName();
    public static final int AR_REQUEST_CODE = 1300;
}
