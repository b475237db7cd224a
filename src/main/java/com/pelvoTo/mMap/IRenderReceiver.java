package com.pelvoTo.mMap;

/**
 * Receives the engine's requests for a frame that Native.renderCallback dispatches.
 */
public interface IRenderReceiver {
    void onRender(int compositeId);
}
