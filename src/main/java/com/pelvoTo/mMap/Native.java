/*
 * Connects Java code to a native map library loaded under the name "mMap". Instance methods marked
 * native drive composites (create, size, input, update, render, execute). Static methods such as
 * callBack, getStyleID, getStyle, getAsset and renderCallback take only ints and strings, and
 * callBack's log message names JNI as its caller. The single INSTANCE holds two lists of weakly
 * referenced listeners: callBack parses a JSON string for each live callback receiver, and
 * renderCallback notifies each live renderer. getStyleID turns OSM tag metadata into a numeric
 * style id, and getStyle turns that id into a JSON style description. getAsset can only read files
 * after setAssetManager has been called.
 */
package com.pelvoTo.mMap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Native {
    /**
     * Held weakly, so the manager can be garbage collected while this class still refers to it;
     * after that getAsset returns null, just as if no manager had ever been set.
     */
    private static WeakReference<AssetManager> assetManager;
    /**
     * These constants form two separate id sets. Style ids run from OSM_DEFAULT to NATURAL_WOOD (1
     * to 12); getStyleID returns them and getStyle switches on them. Event types run from
     * SINGLE_TAP_EVENT to CONTACT_EVENT (1 to 8) and belong to inputEvent's eventType. The two
     * sets reuse values: 7 is both BUILDING_DEFAULT and NO_CONTACT_EVENT, and 8 is both
     * BUILDING_LEVELS and CONTACT_EVENT. A number only has meaning once you know which set it
     * comes from.
     */
    public static final int BUILDING_DEFAULT = 7;
    public static final int BUILDING_HEIGHT = 9;
    public static final int BUILDING_LEVELS = 8;
    public static final int CONTACT_EVENT = 8;
    public static final int DOUBLE_TAP_EVENT = 2;
    public static final int HIGHWAY_DEFAULT = 2;
    public static final int HIGHWAY_FOOTWAY = 6;
    public static final int HIGHWAY_PRIMARY = 3;
    public static final int HIGHWAY_SECONDARY = 4;
    public static final int HIGHWAY_TERTIARY = 5;
    public static final int LEISURE_PARK = 10;
    public static final int MOVE_EVENT = 3;
    public static final int NATURAL_WATER = 11;
    public static final int NATURAL_WOOD = 12;
    public static final int NO_CONTACT_EVENT = 7;
    public static final int OSM_DEFAULT = 1;
    public static final int ROTATE_EVENT = 5;
    public static final int SINGLE_TAP_EVENT = 1;
    public static final int TILT_EVENT = 6;
    public static final int ZOOM_EVENT = 4;
    /**
     * Registering a listener does not keep it alive. Once a listener is collected, its cleared
     * WeakReference stays in the list and the dispatch loops skip it.
     */
    public List<WeakReference<ICallbackReceiver>> receivers;
    public List<WeakReference<IRenderReceiver>> renderers;
    /**
     * The static dispatchers callBack and renderCallback read only INSTANCE's lists. A receiver
     * registered on any other Native built with the public constructor is never notified.
     */
    public static final Native INSTANCE = new Native();
    public static int ALL = -1;

    /**
     * Must be called before getAsset can return data. The caller keeps ownership and must hold its
     * own strong reference to the manager, or it may be collected.
     */
    public static void setAssetManager(AssetManager manager) {
        assetManager = new WeakReference<>(manager);
    }

    /**
     * All of these are implemented in the native library. If loadLibrary failed in the static
     * initializer, the failure was only logged, so calling any of them throws
     * UnsatisfiedLinkError.
     */
    public native int createComposite();

    public native void destroy();

    public native boolean destroyComposite(int compositeId);

    public native String execute(int compositeId, String command);

    public native int getVersion();

    public native void initialize(String config, boolean flag);

    public native void initializeJSON(String json);

    /**
     * The *_EVENT constants declared above are the values this class defines for eventType.
     */
    public native void inputEvent(int compositeId, int eventType, float screenX, float screenY, float x, float y, float value);

    public native void memoryWarning();

    public native void render(int compositeId);

    public native void size(int compositeId, int x, int y, int width, int height);

    public native void update();

    public Native() {
        // ArrayList is not thread-safe, which is why every method below that reads or changes
        // these lists synchronizes on the list object itself.
        this.receivers = new ArrayList<>();
        this.renderers = new ArrayList<>();
    }

    /**
     * Duplicates are not checked. A receiver registered twice gets every callback twice, and one
     * unregister call removes only one of its entries.
     */
    public void registerCallbackReceiver(ICallbackReceiver receiver) {
        synchronized (this.receivers) {
            this.receivers.add(new WeakReference<>(receiver));
        }
    }

    /**
     * Compares by identity against each referent and removes only the first match. The loop breaks
     * right after remove(Object), because advancing the iterator after the list has changed would
     * throw ConcurrentModificationException. If the receiver is not found, nothing happens.
     */
    public void unregisterCallbackReceiver(ICallbackReceiver receiver) {
        synchronized (this.receivers) {
            Iterator<WeakReference<ICallbackReceiver>> it = INSTANCE.receivers.iterator();
            while (it.hasNext()) {
                WeakReference<ICallbackReceiver> hook = it.next();
                if (hook.get() == receiver) {
                    this.receivers.remove(hook);
                    break;
                }
            }
        }
    }

    public void registerRenderer(IRenderReceiver receiver) {
        synchronized (this.renderers) {
            this.renderers.add(new WeakReference<>(receiver));
        }
    }

    /**
     * Same identity matching and removal rule as unregisterCallbackReceiver, applied to the
     * renderer list.
     */
    public void unregisterRenderer(IRenderReceiver renderer) {
        synchronized (this.renderers) {
            Iterator<WeakReference<IRenderReceiver>> it = INSTANCE.renderers.iterator();
            while (it.hasNext()) {
                WeakReference<IRenderReceiver> rend = it.next();
                if (rend.get() == renderer) {
                    this.renderers.remove(rend);
                    break;
                }
            }
        }
    }

    /**
     * Parses params again for each live receiver, so each one gets its own JSONObject. If params
     * is not a valid JSON object, the error is logged once per live receiver and no receiver is
     * called. The receivers lock is held for the whole dispatch. A receiver that registers or
     * unregisters from inside onCallback on the same thread changes the list mid-iteration, and
     * the next it.next() then throws ConcurrentModificationException.
     */
    public static void callBack(int compositeId, String params) {
        synchronized (INSTANCE.receivers) {
            Iterator<WeakReference<ICallbackReceiver>> it = INSTANCE.receivers.iterator();
            while (it.hasNext()) {
                WeakReference<ICallbackReceiver> hook = it.next();
                ICallbackReceiver cbrec = hook.get();
                if (cbrec != null) {
                    try {
                        cbrec.onCallback(compositeId, new JSONObject(params));
                    } catch (JSONException e) {
                        Log.e("mMap3D", "Got an execption while executing a callback from JNI : " + e.getMessage());
                    }
                }
            }
        }
    }

    // Maps OSM feature metadata to one of the style ids served by getStyle
    public static int getStyleID(int object_id, int object_type, String identifier, String metadata) {
        JSONObject jsonobj;
        try {
            // If metadata is not a JSON object, the method returns -1. getStyle has no case for
            // -1, so getStyle(-1) returns the empty object "{}".
            jsonobj = new JSONObject(metadata);
        } catch (JSONException e) {
            Log.e("mMap", e.toString());
            return -1;
        }
        // Keys are checked in JSONObject's iteration order, and the first key that settles a style
        // wins. A key that settles nothing is passed over and the loop moves on: for example
        // "natural" with value "scrub", or "leisure" with any value other than "park". If no key
        // matches, the result is OSM_DEFAULT (1).
        Iterator<String> iter = jsonobj.keys();
        while (iter.hasNext()) {
            String key_entry = iter.next();
            try {
                // toString makes numeric and boolean tag values comparable as text, so a value of
                // 1 is compared as "1".
                String value_entry = jsonobj.get(key_entry).toString();
                if (key_entry.equals("highway")) {
                    // Traced examples: "motorway", "trunk", "primary" or "primary_link" give
                    // HIGHWAY_PRIMARY (3); "secondary_link" gives HIGHWAY_SECONDARY (4);
                    // "tertiary_link" gives 5; "footway" gives 6; any other value, such as
                    // "residential", gives HIGHWAY_DEFAULT (2).
                    if (!value_entry.equals("motorway") && !value_entry.equals("trunk") && !value_entry.equals("primary") && !value_entry.equals("primary_link")) {
                        if (!value_entry.equals("secondary") && !value_entry.equals("secondary_link")) {
                            if (!value_entry.equals("tertiary") && !value_entry.equals("tertiary_link")) {
                                if (value_entry.equals("footway")) {
                                    return HIGHWAY_FOOTWAY;
                                }
                                return HIGHWAY_DEFAULT;
                            }
                            return HIGHWAY_TERTIARY;
                        }
                        return HIGHWAY_SECONDARY;
                    }
                    return HIGHWAY_PRIMARY;
                } else if (key_entry.equals("leisure") && value_entry.equals("park")) {
                    return LEISURE_PARK;
                } else {
                    if (key_entry.equals("natural")) {
                        if (value_entry.equals("water")) {
                            return NATURAL_WATER;
                        }
                        if (value_entry.equals("wood")) {
                            return NATURAL_WOOD;
                        }
                    } else if (key_entry.equals("building")) {
                        // Any value of "building", even "no", counts as a building. A second full
                        // pass over the keys looks for a height source, and within each key
                        // "height" is tested before "building:levels". So whichever of the two
                        // comes first in iteration order wins. Example:
                        // {"building":"yes","building:levels":"4"} gives BUILDING_LEVELS (8), and
                        // {"building":"yes"} alone gives BUILDING_DEFAULT (7).
                        Iterator<String> iter2 = jsonobj.keys();
                        while (iter2.hasNext()) {
                            String key_entry2 = iter2.next();
                            if (key_entry2.equals("height")) {
                                return BUILDING_HEIGHT;
                            }
                            if (key_entry2.equals("building:levels")) {
                                return BUILDING_LEVELS;
                            }
                        }
                        return BUILDING_DEFAULT;
                    }
                }
            } catch (JSONException e2) {
                Log.e("mMap", e2.toString());
                return -1;
            }
        }
        return OSM_DEFAULT;
    }

    /**
     * Builds a new JSON object for the id and returns it as a string. Each colour is an array of
     * four numbers in the range 0 to 1, and the last number is always 1. An id with no case, such
     * as -1 from getStyleID, returns "{}". The empty string is returned only if a put throws
     * JSONException.
     */
    public static String getStyle(int style_id) {
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject();
            switch (style_id) {
                case OSM_DEFAULT:
                    // Only this default style also sets text and mesh settings (font,
                    // bitmap-scale, text-point-size, mesh-size). No other case sets them.
                    jsonobj.put("inner-size", 1);
                    JSONArray in_clr = new JSONArray();
                    in_clr.put(0.5d);
                    in_clr.put(0.5d);
                    in_clr.put(0.5d);
                    in_clr.put(1);
                    jsonobj.put("inner-color", in_clr);
                    jsonobj.put("outer-size", 0);
                    JSONArray out_clr = new JSONArray();
                    out_clr.put(0);
                    out_clr.put(0);
                    out_clr.put(0);
                    out_clr.put(1);
                    jsonobj.put("outer-color", out_clr);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    jsonobj.put("font", "http://demo-data.example/mMap/2015.06/resources/fonts/VERDANAZ.TTF");
                    jsonobj.put("bitmap-scale", 1);
                    jsonobj.put("text-point-size", 22);
                    jsonobj.put("mesh-size", 20);
                    break;
                case HIGHWAY_DEFAULT:
                    jsonobj.put("inner-size", 4);
                    JSONArray in_clr2 = new JSONArray();
                    in_clr2.put(0.35d);
                    in_clr2.put(0.35d);
                    in_clr2.put(0.35d);
                    in_clr2.put(1);
                    jsonobj.put("inner-color", in_clr2);
                    jsonobj.put("outer-size", 6);
                    JSONArray out_clr2 = new JSONArray();
                    out_clr2.put(0);
                    out_clr2.put(0);
                    out_clr2.put(0);
                    out_clr2.put(1);
                    jsonobj.put("outer-color", out_clr2);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                case HIGHWAY_PRIMARY:
                    // Primary roads get the widest inner line (10). Secondary roads use 7 and
                    // tertiary roads 5, each with its own darker outer colour.
                    jsonobj.put("inner-size", 10);
                    JSONArray in_clr3 = new JSONArray();
                    in_clr3.put(0.8d);
                    in_clr3.put(0.4d);
                    in_clr3.put(0.1d);
                    in_clr3.put(1);
                    jsonobj.put("inner-color", in_clr3);
                    jsonobj.put("outer-size", 6);
                    JSONArray out_clr3 = new JSONArray();
                    out_clr3.put(0.4d);
                    out_clr3.put(0.2d);
                    out_clr3.put(0.05d);
                    out_clr3.put(1);
                    jsonobj.put("outer-color", out_clr3);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                case HIGHWAY_SECONDARY:
                    jsonobj.put("inner-size", 7);
                    JSONArray in_clr4 = new JSONArray();
                    in_clr4.put(0.7d);
                    in_clr4.put(0.5d);
                    in_clr4.put(0.15d);
                    in_clr4.put(1);
                    jsonobj.put("inner-color", in_clr4);
                    jsonobj.put("outer-size", 9);
                    JSONArray out_clr4 = new JSONArray();
                    out_clr4.put(0.35d);
                    out_clr4.put(0.25d);
                    out_clr4.put(0.075d);
                    out_clr4.put(1);
                    jsonobj.put("outer-color", out_clr4);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                case HIGHWAY_TERTIARY:
                    jsonobj.put("inner-size", 5);
                    JSONArray in_clr5 = new JSONArray();
                    in_clr5.put(0.7d);
                    in_clr5.put(0.7d);
                    in_clr5.put(0.1d);
                    in_clr5.put(1);
                    jsonobj.put("inner-color", in_clr5);
                    jsonobj.put("outer-size", 7);
                    JSONArray out_clr5 = new JSONArray();
                    out_clr5.put(0.35d);
                    out_clr5.put(0.25d);
                    out_clr5.put(0.05d);
                    out_clr5.put(1);
                    jsonobj.put("outer-color", out_clr5);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                case HIGHWAY_FOOTWAY:
                    jsonobj.put("inner-size", 1.5d);
                    JSONArray in_clr6 = new JSONArray();
                    in_clr6.put(0.7d);
                    in_clr6.put(0.45d);
                    in_clr6.put(0.45d);
                    in_clr6.put(1);
                    jsonobj.put("inner-color", in_clr6);
                    jsonobj.put("outer-size", 2.5d);
                    JSONArray out_clr6 = new JSONArray();
                    out_clr6.put(0.35d);
                    out_clr6.put(0.225d);
                    out_clr6.put(0.225d);
                    out_clr6.put(1);
                    jsonobj.put("outer-color", out_clr6);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                // All three building styles have zero inner-size and outer-size and a
                // height-offset of 3; most other styles use 2, and water uses 2.2. This one
                // extrudes by a fixed extrude-height of 8, because getStyleID only picks it when
                // the metadata has neither "height" nor "building:levels".
                case BUILDING_DEFAULT:
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr7 = new JSONArray();
                    in_clr7.put(0.65d);
                    in_clr7.put(0.65d);
                    in_clr7.put(0.65d);
                    in_clr7.put(1);
                    jsonobj.put("inner-color", in_clr7);
                    jsonobj.put("outer-size", 0);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 3);
                    jsonobj.put("extrude-height", 8);
                    break;
                case BUILDING_LEVELS:
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr8 = new JSONArray();
                    in_clr8.put(0.65d);
                    in_clr8.put(0.65d);
                    in_clr8.put(0.65d);
                    in_clr8.put(1);
                    jsonobj.put("inner-color", in_clr8);
                    jsonobj.put("outer-size", 0);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 3);
                    // The extrude-key names the same tag whose presence made getStyleID return
                    // BUILDING_LEVELS, so that tag is present whenever this id came from
                    // getStyleID.
                    jsonobj.put("extrude-key", "building:levels");
                    jsonobj.put("extrude-scale", 3.3d);
                    break;
                case BUILDING_HEIGHT:
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr9 = new JSONArray();
                    in_clr9.put(0.65d);
                    in_clr9.put(0.65d);
                    in_clr9.put(0.65d);
                    in_clr9.put(1);
                    jsonobj.put("inner-color", in_clr9);
                    jsonobj.put("outer-size", 0);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 3);
                    // Same idea as BUILDING_LEVELS, but it reads the "height" tag and uses an
                    // extrude-scale of 1 instead of 3.3.
                    jsonobj.put("extrude-key", "height");
                    jsonobj.put("extrude-scale", 1);
                    break;
                case LEISURE_PARK:
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr10 = new JSONArray();
                    in_clr10.put(0.3d);
                    in_clr10.put(0.85d);
                    in_clr10.put(0.3d);
                    in_clr10.put(1);
                    jsonobj.put("inner-color", in_clr10);
                    jsonobj.put("outer-size", 2.5d);
                    JSONArray out_clr10 = new JSONArray();
                    out_clr10.put(0.1d);
                    out_clr10.put(0.5d);
                    out_clr10.put(0.1d);
                    out_clr10.put(1);
                    jsonobj.put("outer-color", out_clr10);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
                case NATURAL_WATER:
                    // Water uses a height-offset of 2.2, slightly above the 2 used by parks, woods
                    // and roads.
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr11 = new JSONArray();
                    in_clr11.put(0.0d);
                    in_clr11.put(0.3d);
                    in_clr11.put(0.7d);
                    in_clr11.put(1);
                    jsonobj.put("inner-color", in_clr11);
                    jsonobj.put("outer-size", 2.5d);
                    JSONArray out_clr11 = new JSONArray();
                    out_clr11.put(0.0d);
                    out_clr11.put(0.0d);
                    out_clr11.put(0.3d);
                    out_clr11.put(1);
                    jsonobj.put("outer-color", out_clr11);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2.2d);
                    break;
                case NATURAL_WOOD:
                    jsonobj.put("inner-size", 0);
                    JSONArray in_clr12 = new JSONArray();
                    in_clr12.put(0.0d);
                    in_clr12.put(0.6d);
                    in_clr12.put(0.0d);
                    in_clr12.put(1);
                    jsonobj.put("inner-color", in_clr12);
                    jsonobj.put("outer-size", 2.5d);
                    JSONArray out_clr12 = new JSONArray();
                    out_clr12.put(0.0d);
                    out_clr12.put(0.3d);
                    out_clr12.put(0.0d);
                    out_clr12.put(1);
                    jsonobj.put("outer-color", out_clr12);
                    jsonobj.put("snap-to-ground", true);
                    jsonobj.put("height-offset", 2);
                    break;
            }
            return jsonobj.toString();
        } catch (JSONException e) {
            Log.e("mMap", e.toString());
            return "";
        }
    }

    public void dummy() {
    }

    /**
     * Loads the whole asset into memory. It returns null if no manager was set, if the manager has
     * been collected, or if opening or reading throws IOException, which is swallowed. An empty
     * asset gives a zero-length array, not null.
     */
    public static byte[] getAsset(String name) {
        byte[] content = null;
        if (assetManager != null) {
            AssetManager manager = assetManager.get();
            if (manager != null) {
                // try-with-resources closes the stream on both success and failure, so a failed
                // read does not leak the open asset.
                try (InputStream in = manager.open(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    while (true) {
                        // With a non-zero length, InputStream.read returns at least one byte or -1
                        // at end of stream, so this loop always makes progress until it ends.
                        int len = in.read(buffer, 0, buffer.length);
                        if (len == -1) {
                            break;
                        }
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    content = out.toByteArray();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Calls each live renderer synchronously while holding the renderers lock. There is no catch
     * here, so a RuntimeException from onRender escapes and the renderers after it are not
     * notified for this compositeId.
     */
    public static void renderCallback(int compositeId) {
        synchronized (INSTANCE.renderers) {
            Iterator<WeakReference<IRenderReceiver>> it = INSTANCE.renderers.iterator();
            while (it.hasNext()) {
                WeakReference<IRenderReceiver> rend = it.next();
                IRenderReceiver renderer = rend.get();
                if (renderer != null) {
                    renderer.onRender(compositeId);
                }
            }
        }
    }

    private native boolean setPOIGroupBitmapImpl(int compositeId, int layerId, String groupName, int[] pixels, int width, int height, int channels);

    /**
     * channels is 4 for bitmaps with alpha and 3 otherwise. In both cases pixels holds one int per
     * pixel with the alpha byte kept, so only the channels argument tells the two cases apart.
     */
    public boolean setPOIGroupBitmap(int compositeId, int layerId, String groupName, Bitmap bitmap) {
        int components = 3;
        if (bitmap.hasAlpha()) {
            components = 4;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // With offset 0 and stride equal to width, getPixels fills the array row by row, which is
        // why index (row * width) + col addresses the pixel at (col, row).
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Swap the red and blue channels (ARGB -> ABGR) for the native side
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (row * width) + col;
                // >> is an arithmetic shift, so the & 255 mask is needed: without it an opaque
                // pixel's alpha would become -1 instead of 255. Example: opaque red 0xFFFF0000
                // ends up as 0xFF0000FF.
                int a = (pixels[i] >> 24) & 255;
                int r = (pixels[i] >> 16) & 255;
                int g = (pixels[i] >> 8) & 255;
                int b = pixels[i] & 255;
                pixels[i] = (a << 24) | (b << 16) | (g << 8) | r;
            }
        }
        return setPOIGroupBitmapImpl(compositeId, layerId, groupName, pixels, width, height, components);
    }

    static {
        try {
            // Runs once, when the class is initialized. A failure is only logged, so the class
            // still loads and the pure-Java methods such as getStyle keep working, while any
            // native method throws UnsatisfiedLinkError.
            System.loadLibrary("mMap");
        } catch (UnsatisfiedLinkError e) {
            Log.e("mMap", e.toString());
        }
    }
}
