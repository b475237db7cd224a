/*
 * Calls Native's static entry points as the engine does (callback dispatch, render requests, style
 * lookup, assets) and its INSTANCE methods as the library's users do. Receivers registered on
 * INSTANCE are called in registration order, and every receiver is unregistered before its test
 * ends, so none stays in the shared instance. Style ids are chosen from OSM tags given as JSON
 * text, and each id maps to its own style JSON. Composite ids come from INSTANCE and are checked
 * before and after they are destroyed.
 */
package com.pelvoTo.mMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The engine binding as the engine and the library's users call it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void callbacksAndRendersReachRegisteredReceiversOnly() {
        List<String> got = new ArrayList<>();
        ICallbackReceiver first = (id, json) -> got.add("first " + id + " " + json.optInt("event"));
        ICallbackReceiver second = (id, json) -> got.add("second " + id);
        IRenderReceiver renderer = id -> got.add("render " + id);
        Native.INSTANCE.registerCallbackReceiver(first);
        Native.INSTANCE.registerCallbackReceiver(second);
        Native.INSTANCE.registerRenderer(renderer);

        Native.callBack(7, "{\"event\":4}");
        // Text that does not parse reaches no receiver; the expected list has no entry for it.
        Native.callBack(7, "not json");
        Native.renderCallback(7);
        Native.INSTANCE.unregisterCallbackReceiver(first);
        // Only the second callback receiver stays, so id 8 reaches it alone and its render request
        // is dropped.
        Native.INSTANCE.unregisterRenderer(renderer);
        Native.callBack(8, "{}");
        Native.renderCallback(8);
        Native.INSTANCE.unregisterCallbackReceiver(second);

        // Registration order is dispatch order: first before second for the same callback.
        assertEquals(List.of("first 7 4", "second 7", "render 7", "second 8"), got);
    }

    @Test
    public void styleIdsFollowTheOsmMetadata() {
        // Each pair is OSM tags and the expected id: a leisure tag wins over natural; a building
        // with height gives 9, with levels 8, bare 7; other tags give 1 and text that does not
        // parse gives -1.
        String[][] cases = {
                {"{\"highway\":\"motorway\"}", "3"}, {"{\"highway\":\"secondary_link\"}", "4"},
                {"{\"highway\":\"tertiary\"}", "5"}, {"{\"highway\":\"footway\"}", "6"},
                {"{\"highway\":\"residential\"}", "2"}, {"{\"leisure\":\"park\"}", "10"},
                {"{\"natural\":\"water\"}", "11"}, {"{\"natural\":\"wood\"}", "12"},
                {"{\"natural\":\"rock\",\"leisure\":\"park\"}", "10"},
                {"{\"building\":\"yes\",\"height\":\"12\"}", "9"},
                {"{\"building\":\"yes\",\"building:levels\":\"4\"}", "8"},
                {"{\"building\":\"yes\"}", "7"}, {"{\"name\":\"x\"}", "1"}, {"not json", "-1"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], Integer.parseInt(c[1]), Native.getStyleID(0, 0, "id", c[0]));
        }
    }

    @Test
    public void eachStyleIdHasItsOwnStyle() throws Exception {
        Set<String> styles = new HashSet<>();
        for (int id = 1; id <= 12; id++) {
            styles.add(Native.getStyle(id));
        }
        // Twelve ids give twelve different style strings.
        assertEquals(12, styles.size());
        assertEquals("building:levels", new JSONObject(Native.getStyle(8)).getString("extrude-key"));
        // An unknown id gives an empty JSON object, not null.
        assertEquals("{}", Native.getStyle(-1));
    }

    @Test
    public void assetsComeThroughTheAssetManager() {
        Native.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        // The asset bytes come from the app's assets and decode to the page's HTML.
        assertTrue(new String(Native.getAsset("www/index.html")).contains("<html>"));
        assertNull(Native.getAsset("www/missing.html"));
        Native.setAssetManager(null);
        // With no asset manager set, every lookup gives null.
        assertNull(Native.getAsset("www/index.html"));
    }

    @Test
    public void poiGroupBitmapReachesALiveComposite() {
        Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        int id = Native.INSTANCE.createComposite();
        assertTrue(Native.INSTANCE.setPOIGroupBitmap(id, 1, "poi", bitmap));
        Native.INSTANCE.destroyComposite(id);
        // A destroyed composite refuses the bitmap and the call returns false.
        assertFalse(Native.INSTANCE.setPOIGroupBitmap(id, 1, "poi", bitmap));
    }
}
