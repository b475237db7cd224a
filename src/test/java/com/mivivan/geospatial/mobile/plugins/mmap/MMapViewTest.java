/*
 * Drives MMapView directly, calling onDrawFrame on the test thread as the GL thread would, and
 * reads Native.INSTANCE to see which composites exist and what state they hold. requestRender is
 * overridden to count frame requests instead of reaching a surface. Composite ids are found by
 * probing createComposite before and after the first frame, since ids come in sequence. Work
 * queued to the GL thread is awaited with a latch before checking its effects.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import com.pelvoTo.mMap.Native;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map view as the GL thread drives it; the engine stand-in tells what reached it.
 */
@RunWith(RobolectricTestRunner.class)
public class MMapViewTest {

    private static final String CONFIG = "{\"composite\":[{\"name\":\"map\"}]}";

    private int frameRequests;
    private MMapView view;

    @Before
    public void createView() {
        // INSTANCE is shared by every test, so it is destroyed before each one.
        Native.INSTANCE.destroy();
        view = newView();
        // Laying out at 200 by 100 gives the size the first frame passes to the engine.
        view.layout(0, 0, 200, 100);
    }

    private MMapView newView() {
        return new MMapView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void requestRender() {
                frameRequests++;
            }
        };
    }

    /** Makes the first frame and gives the id of the composite that it made, or -1 for none. */
    private int firstFrame(MMapView mapView) {
        // With ids in sequence, a frame that makes a composite takes probe + 1; e.g. probe 4,
        // frame makes 5, next is 6, so 5 is returned; if next is 5, no composite was made and -1
        // is returned.
        int probe = Native.INSTANCE.createComposite();
        mapView.onDrawFrame(null);
        int next = Native.INSTANCE.createComposite();
        return next == probe + 1 ? -1 : probe + 1;
    }

    private static JSONObject state(int id) throws Exception {
        return new JSONObject(Native.INSTANCE.execute(id, "{}"));
    }

    /** Waits, at most five seconds, until the GL thread has run what was queued before. */
    private void awaitGlThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so the latch falls only after everything
        // queued earlier has run.
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void firstFrameInitializesLoadsAndSizesLaterFramesRender() throws Exception {
        view.setConfiguration(CONFIG);
        int id = firstFrame(view);
        JSONObject first = state(id);
        assertTrue(first.getBoolean("initialized"));
        assertEquals(200, first.getInt("width"));
        assertEquals(100, first.getInt("height"));
        // The first frame initializes and sizes the composite but draws nothing; only later frames
        // count.
        assertEquals(0, first.getInt("frames"));

        view.onDrawFrame(null);
        view.onDrawFrame(null);
        assertEquals(2, state(id).getInt("frames"));
    }

    @Test
    public void aConfigurationWithoutCompositesOrNotJsonMakesNone() {
        view.setConfiguration("{\"layers\":[]}");
        // A configuration without a "composite" array makes no composite.
        assertEquals(-1, firstFrame(view));

        MMapView other = newView();
        other.setConfiguration("not json");
        // Text that does not parse as JSON is handled the same way, not thrown.
        assertEquals(-1, firstFrame(other));
    }

    @Test
    public void aLaterConfigurationIsLoadedOnTheGlThread() throws Exception {
        view.setConfiguration(CONFIG);
        int old = firstFrame(view);
        // Once the first frame has passed, a new configuration is applied on the GL thread,
        // removing the old composite.
        view.setConfiguration(CONFIG);
        awaitGlThread();
        assertNull(Native.INSTANCE.execute(old, "{}"));
        int probe = Native.INSTANCE.createComposite();
        // The composite made from the new configuration took the id just before the probe.
        assertNotNull(Native.INSTANCE.execute(probe - 1, "{}"));
    }

    @Test
    public void onRenderAsksForAFrameOnlyForItsOwnComposite() {
        view.setConfiguration(CONFIG);
        int id = firstFrame(view);
        // A request for another composite's id is ignored.
        view.onRender(id + 1000);
        assertEquals(0, frameRequests);
        view.onRender(id);
        assertEquals(1, frameRequests);
    }

    @Test
    public void theConfigurationSurvivesSavedInstanceState() {
        view.setConfiguration(CONFIG);
        Parcelable saved = view.onSaveInstanceState();
        MMapView restored = newView();
        restored.onRestoreInstanceState(saved);
        // The restored view makes a composite on its first frame, so the configuration was carried
        // in the saved state.
        assertTrue(firstFrame(restored) > 0);
    }

    @Test
    public void surfaceDestroyedTearsDownAndOnPauseUnregisters() throws Exception {
        view.setConfiguration(CONFIG);
        int id = firstFrame(view);
        view.surfaceDestroyed(view.getHolder());
        awaitGlThread();
        // Tearing down removes the composite, and a composite made afterwards is uninitialized
        // until the next frame.
        assertNull(Native.INSTANCE.execute(id, "{}"));
        int probe = Native.INSTANCE.createComposite();
        assertFalse(state(probe).getBoolean("initialized"));
        view.onDrawFrame(null);
        assertTrue(state(probe).getBoolean("initialized"));

        view.onResume();
        // After onResume the view receives render requests; the frame drawn above made composite
        // probe + 1.
        Native.renderCallback(probe + 1);
        assertEquals(1, frameRequests);
        view.onPause();
        Native.renderCallback(probe + 1);
        // After onPause, the same request no longer reaches the view.
        assertEquals(1, frameRequests);
    }
}
