/*
 * Logs the JSON of each callback this receiver is given once it is registered, then forwards the
 * composite id and JSON to the plugin's onCallback.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import android.util.Log;

import com.pelvoTo.mMap.ICallbackReceiver;

import org.json.JSONObject;

final class CallbackReceiver implements ICallbackReceiver {
		
	MMapPlugin plugin;
	
	public CallbackReceiver(MMapPlugin myVrMapControlPlugin)
	{
		plugin = myVrMapControlPlugin;
	}
		
	 @Override
	 public void onCallback(int compositeId, JSONObject json) {
		 Log.i("myVrPlugin","onCallback : "+json.toString());
		 plugin.onCallback(compositeId, json);
		   
		 }
}
