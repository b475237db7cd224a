/*
 * Checks, under Robolectric, how LayerCommand turns an action and its options into query text, and
 * how Utils reads a stream, fetches a URL and picks a cache directory. Each test builds its input
 * directly and compares text. The envelope helper builds the expected outer JSON, so each
 * assertion spells out only the inner query. The network test starts a JDK HttpServer on a
 * loopback port and stops it in a finally block, so it needs no outside host.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * LayerCommand's query envelope and Utils' streams, network and cache path.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Wraps a query's JSON text in the executeOnLayer object; envelope("{}") gives
     * {"executeOnLayer":{"query":{}}}.
     */
    private static String envelope(String query) {
        return "{\"executeOnLayer\":{\"query\":" + query + "}}";
    }

    @Test
    public void layerCommandWrapsEachKindOfOptions() throws Exception {
        assertEquals(envelope("{\"getPosition\":{}}"), new LayerCommand(LayerCommand.GET_POSITION).toString());
        // A string option is parsed as JSON and placed under the action name.
        assertEquals(envelope("{\"setPosition\":{\"lat\":1}}"), new LayerCommand(LayerCommand.SET_POSITION, "{\"lat\":1}").toString());
        assertEquals(envelope("{\"addPoints\":[1,2]}"), new LayerCommand(LayerCommand.ADD_POINTS, new JSONArray("[1,2]")).toString());
        LayerCommand fromObject = new LayerCommand(LayerCommand.SET_ROTATION, new JSONObject("{\"yaw\":2}"));
        // A JSONObject option is checked through toJSON(), whose text must match the same envelope
        // as toString() gives elsewhere.
        assertEquals(envelope("{\"setRotation\":{\"yaw\":2}}"), fromObject.toJSON().toString());
        // Text that does not parse leaves the query empty: even the action name is dropped.
        assertEquals(envelope("{}"), new LayerCommand(LayerCommand.REMOVE_OBJECT, "not json").toString());
    }

    @Test
    public void layerCommandTakesEveryOptionType() {
        LayerCommand command = new LayerCommand(LayerCommand.ADD_OBJECT);
        command.addOption("s", "a");
        command.addOption("i", 1);
        command.addOption("l", 2L);
        command.addOption("f", 0.5f);
        command.addOption("d", 1.25);
        command.addOption("b", true);
        command.addOption("o", new JSONObject());
        command.addOption("a", new JSONArray());
        // The expected text has the options in the order they were added and has no "nan" key, so
        // a NaN float is left out.
        command.addOption("nan", Float.NaN);
        assertEquals(envelope("{\"addObject\":{\"s\":\"a\",\"i\":1,\"l\":2,\"f\":0.5,\"d\":1.25,\"b\":true,\"o\":{},\"a\":[]}}"),
                command.toString());
    }

    @Test
    public void streamsJoinTheirLines() {
        // The line breaks are dropped, not kept: "a\nb\n" becomes "ab".
        assertEquals("ab", Utils.convertStreamToString(new ByteArrayInputStream("a\nb\n".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void loadFromNetworkReadsTheBodyOrGivesEmpty() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = "{\"composite\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("{\"composite\":[]}", Utils.loadFromNetwork(base + "/config"));
            // An unregistered path gets the server's 404, and loadFromNetwork answers with ""
            // rather than throwing.
            assertEquals("", Utils.loadFromNetwork(base + "/missing"));
        } finally {
            // Stopped in finally so that a failed assertion still ends the server.
            server.stop(0);
        }
    }

    @Test
    public void cachePathIsUnderTheCacheDirectoryWithoutExternalStorage() {
        // With external storage unmounted, the path falls back to the app's internal cache
        // directory plus "/myvr/", trailing slash included.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "/myvr/",
                Utils.getCachePath(RuntimeEnvironment.getApplication()));
    }
}
