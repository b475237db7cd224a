package com.pelvoTo.mMap;

import org.json.JSONObject;

/**
 * Receives the engine's callbacks that Native.callBack dispatches.
 */
public interface ICallbackReceiver {
    void onCallback(int compositeId, JSONObject json);
}
