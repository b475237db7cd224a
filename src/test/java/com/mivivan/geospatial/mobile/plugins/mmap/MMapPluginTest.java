/*
 * Runs the whole app under Robolectric and plays the web page's side of Cordova's bridge against
 * MMapPlugin. startApp builds and sets up MainActivity, finds its SystemWebView and opens the
 * bridge through Page. Most tests first call showMap, which sends the configuration, shows the map
 * and idles the main looper so the map view sits beneath the web view. Answers come back as
 * Cordova's encoded messages and are checked by status letter and payload. Engine callbacks are
 * produced on the GL thread, so Page.awaitCallback polls the bridge until one arrives.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.cyrerix.geospatialportal.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The app as a user runs it: MainActivity in Cordova, the page played through Cordova's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MMapPluginTest {

    /**
     * One composite named "map"; the first frame after showMap makes exactly one composite from
     * it.
     */
    private static final String CONFIG = "{\"composite\":[{\"name\":\"map\"}]}";

    private SystemWebView webView;
    private Page page;

    @Before
    public void startApp() {
        // setup() drives the activity through create, start and resume, so the launch page has
        // been loaded and the bridge exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (SystemWebView) activity.findViewById(100);
        // Opened once per test after the app has started, so the bridge secret belongs to this web
        // view.
        page = new Page(webView);
    }

    /**
     * The configuration is sent before showMap. Idling the main looper applies the view changes
     * posted to the UI thread, after which the map is child 0 of the web view's new parent.
     */
    private MMapView showMap() throws Exception {
        page.exec("setConfig", CONFIG);
        page.exec("showMap");
        shadowOf(Looper.getMainLooper()).idle();
        return (MMapView) ((ViewGroup) webView.getParent()).getChildAt(0);
    }

    /**
     * The answer's payload is the new composite's id as decimal text.
     */
    private int createComposite() throws Exception {
        return Integer.parseInt(Page.payload(page.exec("createComposite")));
    }

    @Test
    public void appStartsAndShowsTheMapUnderTheWebView() throws Exception {
        // The plugin registered under "MMapPlugin" must be MMapPlugin, and the page loaded must be
        // the launch page.
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("MMapPlugin") instanceof MMapPlugin);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        MMapView map = showMap();
        // The map and the web view now share a parent: the map at index 0, behind; the web view at
        // index 1, on top, with background colour 0 (transparent) so the map shows through.
        ViewGroup combined = (ViewGroup) webView.getParent();
        assertEquals(2, combined.getChildCount());
        assertSame(webView, combined.getChildAt(1));
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        assertTrue(map.getWidth() > 0);

        String answer = page.exec("createComposite");
        assertTrue(answer.startsWith("S"));
        assertTrue(Integer.parseInt(Page.payload(answer)) > 0);
    }

    @Test
    public void firstFrameMakesTheConfiguredCompositeAndASecondShowMapIsRefused() throws Exception {
        MMapView map = showMap();
        // probe is the last id handed out before the first frame; the frame's composite then gets
        // probe + 1, since ids come in sequence.
        int probe = createComposite();
        // Called on the test thread to make the first frame, which builds the configured composite
        // at the map view's size.
        map.onDrawFrame(null);
        JSONObject state = new JSONObject(Page.payload(page.exec("execute", probe + 1, "{}")));
        assertTrue(state.getBoolean("initialized"));
        assertEquals(map.getWidth(), state.getInt("width"));

        // After a map is shown, a second showMap is answered as an invalid action.
        assertEquals("Invalid action", Page.payload(page.exec("showMap")));
    }

    @Test
    public void createCompositeGivesANewIdEachCall() throws Exception {
        showMap();
        assertNotEquals(createComposite(), createComposite());
    }

    @Test
    public void executeAnswersWithTheEnginesStateOrNullForAMissingComposite() throws Exception {
        showMap();
        int id = createComposite();
        // The engine echoes the composite id and the exact command text it received.
        String query = new LayerCommand(LayerCommand.GET_POSITION).toString();
        JSONObject state = new JSONObject(Page.payload(page.exec("execute", id, query)));
        assertEquals(id, state.getInt("id"));
        assertEquals(query, state.getString("command"));

        // An id with no composite still gives a success status, with "null" as the payload.
        String missing = page.exec("execute", id + 1000, query);
        assertTrue(missing.startsWith("S"));
        assertEquals("null", Page.payload(missing));
    }

    @Test
    public void inputEventReachesTheEngineOnTheGlThreadAndCallsBackThePage() throws Exception {
        MMapView map = showMap();
        int id = createComposite();
        // The arguments are the composite id, an event type, four coordinates as strings and one
        // number; the engine answers by calling the page back.
        page.exec("inputEvent", id, 4, "10", "20", "30", "40", "2.5");
        // The event is handled on the GL thread, so its callback is not in exec's answer and has
        // to be polled for.
        String first = page.awaitCallback();
        // The callback names the composite it belongs to as its first argument.
        assertTrue(first.contains("__MyVRMapControlPlugin_callback(" + id + ","));
        JSONObject zoom = Page.callbackJson(first);
        assertTrue(zoom.getBoolean("workerInitDone"));
        assertEquals(2.5, zoom.getDouble("target-zoom"), 1e-6);
        // For type 4, x and screenY are at the centre of the view, half its width and height, not
        // at the coordinates sent.
        assertEquals(map.getWidth() * 0.5, zoom.getDouble("x"), 1e-3);
        assertEquals(map.getHeight() * 0.5, zoom.getDouble("screenY"), 1e-3);

        page.exec("inputEvent", id, 2, "10", "20", "30", "40", "0");
        // Type 2 also reports the centre as screenX.
        assertEquals(map.getWidth() * 0.5, Page.callbackJson(page.awaitCallback()).getDouble("screenX"), 1e-3);

        page.exec("inputEvent", id, 3, "10", "20", "30", "40", "0");
        JSONObject move = Page.callbackJson(page.awaitCallback());
        // Type 3 reports the first coordinate as screenX and the fourth as y, and has no
        // workerInitDone key.
        assertEquals(10, move.getDouble("screenX"), 1e-6);
        assertEquals(40, move.getDouble("y"), 1e-6);
        assertTrue(!move.has("workerInitDone"));
    }

    @Test
    public void inputEventWithACoordinateThatIsNotANumberIsAnError() throws Exception {
        showMap();
        // "ten" cannot be read as a number, so the answer has the failure status F.
        assertTrue(page.exec("inputEvent", createComposite(), 3, "ten", "20", "30", "40", "0").startsWith("F"));
    }

    @Test
    public void renderInitializeAndDestroyCompositeReachTheEngine() throws Exception {
        showMap();
        int id = createComposite();
        // initialize needs no composite id; its options carry the cache path.
        page.exec("initialize", "{\"cachePath\":\"/tmp\"}");
        page.exec("render", id);
        JSONObject state = new JSONObject(Page.payload(page.exec("execute", id, "{}")));
        // One render call draws exactly one frame on the composite.
        assertEquals(1, state.getInt("frames"));
        assertTrue(state.getBoolean("initialized"));

        page.exec("destroyComposite", id);
        // After destroyComposite, execute finds nothing and answers "null".
        assertEquals("null", Page.payload(page.exec("execute", id, "{}")));
    }

    @Test
    public void backButtonTakesTheMapAwayAndPutsTheWebViewBack() throws Exception {
        // The web view's parent before any map is shown; the back presses must return the web view
        // to it.
        ViewGroup content = (ViewGroup) webView.getParent();
        showMap();
        page.exec("backButtonPressed");
        page.exec("backButtonPressed");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(content, webView.getParent());
        // After two back presses and an idle, the web view is again the only child.
        assertEquals(1, content.getChildCount());

        showMap();
        // A map can be shown again after it has been taken away.
        assertTrue(((ViewGroup) webView.getParent()).getChildAt(0) instanceof MMapView);
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        assertEquals("Invalid action", Page.payload(page.exec("fly")));
    }

    /** Plays the page as cordova.js does: opens the bridge, sends exec and reads what comes back. */
    static final class Page {
        /**
         * Cordova's exposed JavaScript interface, the object the page calls exec and
         * retrieveJsMessages on.
         */
        private final ExposedJsApi bridge;
        /**
         * Returned by the gap_init prompt; every later bridge call must pass it.
         */
        private final int secret;
        private int calls;
        /** Every message the page has received and not yet read as a callback. */
        private String inbox = "";

        Page(SystemWebView webView) {
            // The result's receiver does nothing; only the string result set by Cordova is read.
            JsPromptResult result = new JsPromptResult(r -> { });
            // Sends the same gap_init prompt that cordova.js uses to open the bridge.
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "0", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        }

        /** Sends an action; gives the message the page gets back for it (status, id, payload), or "". */
        String exec(String action, Object... args) throws Exception {
            // A counter makes every callback id unique: MMapPlugin1, MMapPlugin2, and so on.
            String callbackId = "MMapPlugin" + (++calls);
            // The arguments are sent as one JSON array, in the order given.
            String arguments = new JSONArray(Arrays.asList(args)).toString();
            String encoded = bridge.exec(secret, "MMapPlugin", action, callbackId, arguments);
            System.out.println("page -> MMapPlugin." + action + " " + arguments);
            System.out.println("page <- " + encoded);
            // Everything received is kept, so a callback that arrives with an answer can still be
            // found by awaitCallback.
            inbox += encoded == null ? "" : encoded;
            // Drops the first field, the length Cordova puts before each message, so the answer
            // begins with its status letter.
            return encoded == null || encoded.isEmpty() ? "" : encoded.substring(encoded.indexOf(' ') + 1);
        }

        /** Waits, at most five seconds, for the engine's callback to reach the page. */
        String awaitCallback() throws Exception {
            // Polls every 10 ms until a callback appears or five seconds pass, then hands over and
            // clears the whole inbox either way.
            long deadline = System.currentTimeMillis() + 5000;
            while (!inbox.contains("__MyVRMapControlPlugin_callback") && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                String more = bridge.retrieveJsMessages(secret, false);
                if (more != null && !more.isEmpty()) {
                    System.out.println("page <- " + more);
                    inbox += more;
                }
            }
            String messages = inbox;
            inbox = "";
            return messages;
        }

        static String payload(String message) {
            // Skips the status and callback-id fields and the one-character type tag after the
            // second space: "S01 MMapPlugin3 s42" gives "42".
            return message.substring(message.indexOf(' ', message.indexOf(' ') + 1) + 2);
        }

        static JSONObject callbackJson(String messages) throws Exception {
            // Takes the JSON between the first comma after the callback name and the last ')':
            // "__MyVRMapControlPlugin_callback(5,{\"x\":1})" gives {"x":1}.
            String call = messages.substring(messages.indexOf("__MyVRMapControlPlugin_callback"));
            return new JSONObject(call.substring(call.indexOf(',') + 1, call.lastIndexOf(')')));
        }
    }
}
