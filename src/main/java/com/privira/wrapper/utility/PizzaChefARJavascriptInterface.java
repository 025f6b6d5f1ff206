/*
 * Bridges a web page and a native pizza builder screen. The page checks compatibility through
 * Version. NewPizzaChef and ExistingPizzaChef then write the pizza detail, default pizza and
 * client id into files in the app's cache directory and ask the HomeScreen to open the builder.
 * When the host passes an activity result to onActivityResult, the page is either sent back with
 * goBack() or given the submitted detail through SubmitPizzaChefList. Every call shares the
 * context, which must be a HomeScreen for the launch to happen, and the WebView, which receives
 * all JavaScript.
 */
package com.privira.wrapper.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privira.wrapper.activity.HomeScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class PizzaChefARJavascriptInterface {
    private static final String TAG = PizzaChefARJavascriptInterface.class.getSimpleName();

    /**
     * Result codes matched in onActivityResult; both submit codes take the same path.
     */
    public static final int RESULT_CODE_CLOSE_PIZZA_CHEF_AR = 0;
    public static final int RESULT_CODE_ERROR_PIZZA_CHEF_AR = 1;
    public static final int AR_REQUEST_CODE = 1100;
    public static final int RESULT_CODE_OPEN_PIZZA_CHEF_AR = 1101;
    public static final int RESULT_CODE_SUBMIT_NEW_PIZZA_CHEF_AR = 1102;
    public static final int RESULT_CODE_SUBMIT_EDITED_PIZZA_CHEF_AR = 1103;
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String ENDPOINT = "ENDPOINT";
    public static final String DEFAULT_PIZZA = "DEFAULT_PIZZA";
    public static final String PRODUCT_DETAIL = "PRODUCT_DETAIL";
    public static final String PIZZACHEF_DETAILS = "PIZZACHEF_DETAILS";
    /**
     * File names resolved under the app's cache directory by saveDataToFile and readDataFile.
     */
    public static final String DEFAULT_PIZZA_DETAILS_DIRECTORY = "DEFAULT_PIZZA.txt";
    public static final String RETURN_PRODUCT_DETAIL_DIRECTORY = "RETURN_PRODUCT_DETAIL.txt";
    public static final String PRODUCT_DETAIL_DIRECTORY = "PRODUCT_DETAIL.txt";
    public static final String ENDPOINT_DIRECTORY = "ENDPOINT.txt";
    public static final String CLIENT_ID_DIRECTORY = "CLIENT_ID.txt";
    public static final String PRODUCT_CONFIGURATION = "PRODUCT_CONFIGURATION";
    /**
     * Compared by exact string match in Version, so "1.2" passes but "1.20" does not.
     */
    public static final String VERSION = "1.2";

    private Context mContext;
    private WebView mWebView;
    private String ClientId;

    public PizzaChefARJavascriptInterface(Context inContext, WebView inWebView) {
        mContext = inContext;
        mWebView = inWebView;
    }

    @JavascriptInterface
    public boolean IsPizzaChefAREnabled(String deviceName) {
        // Returns true for any device name; the argument is not read.
        return true;
    }

    @JavascriptInterface
    public boolean Version(String inVersion) {
        //Checking version
        if(VERSION.equals(inVersion)){
            // Only an exact match returns true; any other value also queues the update dialog.
            return true;
        }else{
            // the page calls on the bridge thread: the dialog is shown on the UI thread
            mWebView.post(new Runnable() {
                public void run() {
                    UpdateAlert();
                }
            });
            return false;
        }
    }

    /**
     * Pressing OK dismisses the dialog and sends the page back through ClosePizzaChefAR.
     */
    public void UpdateAlert() {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Please Update your Android App");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ClosePizzaChefAR();
            }
        });
        alertDialog.show();
    }

    private boolean CheckCameraPermission(){
        boolean result = false;
        Camera camera = null;
        try{
            camera = Camera.open();
        }catch (RuntimeException e){
            result = true;
        }catch (Throwable e){
            throw e;
        }finally {
            if (camera != null){
                camera.release();
            }
        }
        return  result;
    }

    private boolean CheckDeviceMeetsRequirements(){
        String AppDeviceName = getDeviceName();
        AppDeviceName = "TODO";
        if (isDeviceCompatible(AppDeviceName)) {
            return true;
        }
        return false;
    }

    /**
     * Joins maker and model with a hyphen; for example, MANUFACTURER "abc" and MODEL "d1" give
     * "abc-d1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + "-" + model;
    }

    /**
     * Matches when the given name is a substring of an entry, so "phone" matches "phone1".
     */
    private boolean isDeviceCompatible(String deviceName) {
        String[] CompatibleDevices = new String[]{"phone1", "phone1"};
        for (String CompatibleDeviceName : CompatibleDevices) {
            if (CompatibleDeviceName.contains(deviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure is caught and the launch is skipped without telling the page. This covers detail
     * that is not a JSON object, a file write error, or a context that is not a HomeScreen.
     */
    @JavascriptInterface
    public void NewPizzaChef(String inPizzaDetail, String inDefaultPizza, String inGa_clientId){
        try{
            // Re-serializing the parsed object stores the detail in Gson's compact form rather
            // than the page's raw text.
            JsonObject serializePizzaDetail = new JsonParser().parse(inPizzaDetail).getAsJsonObject();

            saveDataToFile(PRODUCT_DETAIL_DIRECTORY, serializePizzaDetail.toString());
            saveDataToFile(DEFAULT_PIZZA_DETAILS_DIRECTORY, inDefaultPizza);
            saveDataToFile(CLIENT_ID_DIRECTORY, inGa_clientId);

            Logging("NewPizzaChef", "serializePizzaDetail :" + serializePizzaDetail.toString());
            Logging("NewPizzaChef", "defaultPizza :" + inDefaultPizza);
            Logging("NewPizzaChef", "GA_clientId :" + inGa_clientId);

            HomeScreen homeScreen = (HomeScreen)mContext;
            homeScreen.startPizzaChefAR();
        }catch(Exception e){
            Logging("NewPizzaChef", "Exception: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void ExistingPizzaChef(String inPizzaDetail, String inDefaultPizza, String inOrderItemId, String inGa_clientId){
        try {
            // Same flow as NewPizzaChef, except that OrderItemId is added to the detail and
            // replaces any existing property of that name.
            JsonObject serializePizzaDetail = new JsonParser().parse(inPizzaDetail).getAsJsonObject();
            serializePizzaDetail.addProperty("OrderItemId", inOrderItemId);

            saveDataToFile(PRODUCT_DETAIL_DIRECTORY, serializePizzaDetail.toString());
            saveDataToFile(DEFAULT_PIZZA_DETAILS_DIRECTORY, inDefaultPizza);
            saveDataToFile(CLIENT_ID_DIRECTORY, inGa_clientId);

            Logging("ExistingPizzaChef", "serializePizzaDetail :" + serializePizzaDetail.toString());
            Logging("ExistingPizzaChef", "defaultPizza :" + inDefaultPizza);
            Logging("ExistingPizzaChef", "GA_clientId :" + inGa_clientId);

            HomeScreen homeScreen = (HomeScreen)mContext;
            homeScreen.startPizzaChefAR();
        }catch(Exception e){
            Logging("ExistingPizzaChef", "Exception: " + e.getMessage());
        }
    }

    /**
     * Memory-maps the whole file and decodes it with the platform default charset. It returns null
     * when the file does not exist or an IOException occurs.
     */
    public String readDataFile(String inDirectory) {
        Logging("readDataFile", "filename: " + inDirectory);

        try {
            FileChannel fc = null;
            File cacheDir =  mContext.getCacheDir();
            MappedByteBuffer byteBuffer = null;
            File file = new File(cacheDir,inDirectory);

            if (!file.exists()) {
                Logging("readDataFile","no file found");
                return null;
            } else {
                FileInputStream inputStream = new FileInputStream(file);
                fc = inputStream.getChannel();
                byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                inputStream.close();

                // The mapping stays readable after the stream is closed, so decoding after close()
                // still works.
                return Charset.defaultCharset().decode(byteBuffer).toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null json writes nothing and returns false. Otherwise it returns true only when the write
     * succeeds. An existing file that cannot be written throws an IOException through abort before
     * anything changes.
     */
    public boolean saveDataToFile(String inDirectory, String json) throws IOException{
        Logging("writeDataFile","json: " + json);
        if (json != null) {
            boolean result = false;
            File cacheDir =  mContext.getCacheDir();
            File file = new File(cacheDir,inDirectory);

            if (file.exists()) {
                if (!file.canWrite()) abort("destination file is unwriteable: " + file);
                Logging("writeDataFile", "Overwrite existing file " + file.getName());
                // The old file is deleted and recreated before writing; the FileWriter also opens
                // with append false, so no earlier content remains.
                file.delete();
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file, false);

            try {
                fileWriter.write(json);
                Logging("writeDataFile","Successfully Copied JSON Object to File...");
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {
                // Flushes and closes even after a failed write; an IOException thrown here
                // propagates to the caller.
                fileWriter.flush();
                fileWriter.close();
            }
            return result;
        }

        Logging("writeDataFile","Does not exist");
        return false;
    }

    private static void abort(String reason) throws IOException{
        throw new IOException("FileCopy: " + reason);
    }

    /**
     * Clears all NativeBridge listeners first, whatever the result code. Close and error both send
     * the page back. Either submit code forwards the PRODUCT_DETAIL extra, or an empty string when
     * the intent or extra is missing. Any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging("onActivityResult", "requestCode: " + requestCode + " resultCode: " + resultCode);
        NativeBridge.RemoveAllListeners();
        String pizzaDetails = "";

        switch (resultCode){
            case RESULT_CODE_CLOSE_PIZZA_CHEF_AR: //Close was triggered
                Logging("onActivityResult", "resultCode: " + resultCode + ", ClosePizzaChefAR");
                ClosePizzaChefAR();
                break;
            case RESULT_CODE_ERROR_PIZZA_CHEF_AR://Error was triggered
                Logging("onActivityResult", "resultCode: " + resultCode + ", ErrorPizzaChefAR");
                ErrorPizzaChefAR();
                break;
            case RESULT_CODE_SUBMIT_EDITED_PIZZA_CHEF_AR: //Submit was triggered
            case RESULT_CODE_SUBMIT_NEW_PIZZA_CHEF_AR:
                if(data != null && data.hasExtra(PizzaChefARJavascriptInterface.PRODUCT_DETAIL)){
                    pizzaDetails = data.getStringExtra(PizzaChefARJavascriptInterface.PRODUCT_DETAIL);
                    Logging("onActivityResult", "resultCode: " + resultCode + ", saving pizzaDetails: " + pizzaDetails);
                }
                AddNewPizzaChefToBasket(pizzaDetails);
                break;
            default:
                break;
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. For example, it's becomes it\'s. A null detail concatenates as the text null,
     * giving JSON.parse('null').
     */
    public void AddNewPizzaChefToBasket(String inPizzaDetail) {
        // Escape for use inside a single-quoted JavaScript string literal
        String escapedPizzaDetail = (inPizzaDetail == null) ? null
                : inPizzaDetail.replace("\\", "\\\\").replace("'", "\\'");
        mWebView.loadUrl("javascript:SubmitPizzaChefList(JSON.parse('" + escapedPizzaDetail + "'));");
    }

    /**
     * Reads the asset in a single read sized by available(), decodes it as UTF-8 and re-parses it,
     * so the result is the compact serialization of the top-level JSON object. It returns null on
     * IOException.
     */
    public String loadJSONFromAsset(String inDirectory) {
        String json = null;
        try {

            InputStream is = mContext.getAssets().open(inDirectory);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

            JsonElement jElement = new JsonParser().parse(json);
            json = jElement.getAsJsonObject().toString();

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The close and error paths both send the page back with the same goBack() call.
     */
    public void ClosePizzaChefAR() {
        Logging("ClosePizzaChefAR", "Closing PizzaChefAR");
        mWebView.loadUrl("javascript:goBack();");
    }

    public void ErrorPizzaChefAR() {
        Logging("ErrorPizzaChefAR", "Error PizzaChefAR");
        mWebView.loadUrl("javascript:goBack();");
    }

    /**
     * Shows a dialog titled Error whose single button has no listener, so the button only closes
     * the dialog.
     */
    private void AlertMessage(String inAlertMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(inAlertMessage);
        alertDialogBuilder.setPositiveButton("ok", null);
        alertDialogBuilder.show();
    }

    private void Logging(String inMethodName, String inMessage){
    }

    private void ShowToastMessage(String inToastMessage){
    }
}
