/*
 * Cordova plugin that shows a GL map view beneath a transparent web view and relays JavaScript
 * actions to it. execute dispatches on the action name. "showMap" registers a callback receiver
 * and swaps the activity content for a layout holding the map view with the web view on top, and
 * "backButtonPressed" restores the original layout. The remaining actions pass composite ids,
 * queries and input events to the map view. Every action except showMap and setConfig uses
 * mapView, which exists only after showMapRunnable has run on the UI thread; native callbacks come
 * back through onCallback and reach the page as a JavaScript call.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvoTo.mMap.ICallbackReceiver;
import com.pelvoTo.mMap.Native;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMapPlugin extends CordovaPlugin {

    /**
     * Holds the id from the last createComposite action; the other actions take their id from args
     * instead.
     */
    private int compositeID;
    /**
     * Read when showMapRunnable builds the map view, so setConfig must arrive before that runnable
     * runs to take effect.
     */
    private String myVrConfig;
    private ICallbackReceiver receiver;
    /**
     * Set by showMap and cleared by hideMapRunnable.
     */
    private boolean isMapDisplayed = false;
    /**
     * Set on the first callback so that only that callback carries workerInitDone.
     */
    private boolean isMyVRInitialized = false;
    private MMapView mapView;
    /**
     * Updated from the target-zoom field of each callback.
     */
    private float currentScale = 1f;
    private RelativeLayout combinedLayout;
    private ViewGroup originalCordovaLayout;
    private Handler uiHandler;
    private final float zoomValue = 0.03f;
    /**
     * Constructor.
     */
    public MMapPlugin() {

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        // A showMap request while the map is already displayed falls through and returns false.
        if (action.equals("showMap") && !isMapDisplayed) {
            isMapDisplayed = true;
            result = showMap();
        } else if (action.equals("inputEvent")) {
            int compositeID = args.getInt(0);
            int type = args.getInt(1);
            // Positions and value arrive as strings; a non-numeric one throws
            // NumberFormatException out of execute.
            float screenX = Float.parseFloat(args.getString(2));
            float screenY = Float.parseFloat(args.getString(3));
            float x = Float.parseFloat(args.getString(4));
            float y = Float.parseFloat(args.getString(5));
            float value = Float.parseFloat(args.getString(6));
            if(type == Native.ZOOM_EVENT || type == Native.DOUBLE_TAP_EVENT) {
                // these input types are centred on the view
                x = mapView.getWidth() * 0.5f;
                y = mapView.getHeight() * 0.5f;
                // Both positions become the view centre, e.g. 540,960 for a 1080x1920 view.
                screenX = x;
                screenY = y;

            }
            mapView.inputEvent(compositeID, type, screenX, screenY, x, y, value);
            result = true;
        } else if (action.equals("setConfig")) {
            myVrConfig = args.getString(0);
            result = true;
        } else if (action.equals("execute")) {
            int compositeID = args.getInt(0);
            String query = args.getString(1);
            // String.valueOf turns a null result into the text "null", which callbackMessage then
            // reports as success.
            String jSonResult = String.valueOf(mapView.execute(compositeID, query));
            callbackMessage(jSonResult, callbackContext);
            result = true;
        } else if (action.equals("render")) {
            int compositeID = args.getInt(0);
            mapView.render(compositeID);
            result = true;
        } else if (action.equals("initialize")) {
            String config = args.getString(0);
            mapView.initialize(config);
            result = true;
        } else if (action.equals("createComposite")) {
            // The new id is kept in the field as well as returned to JavaScript.
            compositeID = mapView.createComposite();
            callbackMessage(String.valueOf(compositeID), callbackContext);
            result = true;
        } else if (action.equals("destroyComposite")) {
            int compositeID = args.getInt(0);
            mapView.destroyComposite(compositeID);
            result = true;
        } else if (action.equals("backButtonPressed")) {
            // Posted to the handler created on the UI thread by showMapRunnable, so the layout
            // changes run there.
            uiHandler.post(hideMapRunnable);
            result = true;
        }
        return result;
    }

    private boolean showMap() {
        boolean result = false;
        try {

            // The receiver is created and registered once; later showMap calls reuse it.
            if (this.receiver == null) {
                this.receiver = new CallbackReceiver(this);
                Native.INSTANCE.registerCallbackReceiver(receiver);

            }

            // Views must be built on the UI thread; showMap returns true before the runnable has
            // run.
            cordova.getActivity().runOnUiThread(showMapRunnable);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    private Runnable showMapRunnable = new Runnable() {

        @Override
        public void run() {
            if (uiHandler == null)
                uiHandler = new Handler();
            // Kept so hideMapRunnable can put the web view back into this parent.
            originalCordovaLayout = (ViewGroup) webView.getView().getParent();
            mapView = new MMapView(cordova.getActivity(), null);

            RelativeLayout.LayoutParams mapViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mapView.setLayoutParams(mapViewParams);
            mapView.setConfiguration(myVrConfig);
            mapView.setFocusable(false);

            RelativeLayout.LayoutParams webViewParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.getView().setLayoutParams(webViewParams);
            webView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The transparent background lets the map view, added first and so drawn below, show
            // through the page.
            webView.getView().setBackgroundColor(0x0);

            // The web view must leave its parent before it can join the new layout; otherwise
            // addView throws IllegalStateException.
            originalCordovaLayout.removeView(webView.getView());

            combinedLayout = new RelativeLayout(cordova.getActivity());
            combinedLayout.addView(mapView);
            combinedLayout.addView(webView.getView());

            cordova.getActivity().setContentView(combinedLayout);
            webView.getView().requestFocus();
            // Calls the plugin's own onResume so the new map view registers its renderer and
            // callback receiver.
            onResume(true);
        }

    };

    private void callbackMessage(String message, CallbackContext callback) {

        // A null or empty message is reported to JavaScript as an error.
        if (message != null && message.length() > 0) {
            callback.success(message);
        } else {
            callback.error("Expected one non-empty string argument.");
        }
    }

    public void onCallback(int compositeId, JSONObject json) {

        try {
            Log.i("mMap", "onCallback : " + json.toString());
            if (!isMyVRInitialized) {
                json.put("workerInitDone", true);
                isMyVRInitialized = true;
            }
            // The callback JSON is inlined as a literal argument, e.g.
            // __MyVRMapControlPlugin_callback(2,{...});.
            webView.sendJavascript("javascript:__MyVRMapControlPlugin_callback("+compositeId+"," + json.toString()+");");
            // A callback without target-zoom throws here after the script was already sent; the
            // exception is only logged and currentScale keeps its value.
            currentScale = Float.parseFloat(json.getString("target-zoom"));
        } catch (Exception e) {
            Log.d("onCallback", e.toString());
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (mapView != null)
            mapView.onResume();
    }


    final Runnable hideMapRunnable = new Runnable() {

        @Override
        public void run() {
            // A second press, or one after the map is hidden, finds the web view back in place.
            if (!isMapDisplayed)
                return;
            // Removing all views also detaches the web view, which it must be before it can be
            // added back below.
            combinedLayout.removeAllViews();
            mapView.onPause();

            // restore the original Cordova layout: the map's layout leaves the web view's
            // original parent, which takes the web view back
            webView.getView().setBackgroundColor(Color.WHITE);
            originalCordovaLayout.removeView(combinedLayout);
            originalCordovaLayout.addView(webView.getView());

            isMapDisplayed = false;
        }
    };
}
