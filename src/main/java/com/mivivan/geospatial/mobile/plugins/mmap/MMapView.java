/*
 * GL surface view that drives the native map renderer on its rendering thread, drawing only when a
 * frame is requested. The first drawn frame initializes the native side with a cache path, loads
 * the stored configuration into one composite and sizes it to the view; later frames render that
 * composite. The native side asks for frames through onRender, which requests one only for this
 * view's composite. mInitializedLock guards mInitialized between setConfiguration and
 * surfaceDestroyed on the UI side and onDrawFrame on the GL thread, while onResume and onPause
 * register and unregister the view with the native side.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelvoTo.mMap.ICallbackReceiver;
import com.pelvoTo.mMap.IRenderReceiver;
import com.pelvoTo.mMap.Native;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMapView extends GLSurfaceView implements Renderer, IRenderReceiver,
        ICallbackReceiver {

    /**
     * -1 means no composite; loadConfiguration and the queued teardown in surfaceDestroyed reset
     * it to this value.
     */
    private int mCompositeId = -1;
	/**
	 * JSON text whose "composite" array becomes the composite's first query; it is kept across
	 * saved instance state.
	 */
	private String mConfiguration = null;
    private boolean mInitialized = false;
    private final Object mInitializedLock = new Object();
    private String mCacheDir;

    public MMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {

            // Setup gl context
            setFocusableInTouchMode(true);
            // Android requires the client version to be set before setRenderer; this requests an
            // OpenGL ES 2 context.
            setEGLContextClientVersion(2);
            setRenderer(this);
            this.setRenderMode(RENDERMODE_WHEN_DIRTY);
            // The context is not kept across pauses; after surfaceDestroyed clears mInitialized,
            // the next frame sets up the native side again.
            this.setPreserveEGLContextOnPause(false);
            
            mCacheDir = Utils.getCachePath(context);

            // Setup asset manager
            Native.setAssetManager(this.getContext().getAssets());
        }
    }

    /* Send input from the JS UI layer to the Native mMap object */
    public void inputEvent(final int compositeId, final int type, final float screenX,
                           final float screenY, final float x, final float y, final float value) {
        // call OpenGL function in rendering thread
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                Native.INSTANCE.inputEvent(compositeId, type, screenX, screenY, x, y, value);
            }
        });
    }

    /**
     * Unlike inputEvent, this and the following pass-through calls run on the caller's thread.
     */
    public String execute(int id, String jsonObject) {
        return Native.INSTANCE.execute(id, jsonObject);
    }

    public void render(int id) {
        Native.INSTANCE.render(id);
    }

    public void initialize(String configurationAsJSON) {
        Native.INSTANCE.initializeJSON(configurationAsJSON);
    }

    public int createComposite() {

        int compositeId = Native.INSTANCE.createComposite();
        Log.i("mMap", "compositeId" + compositeId);
        return compositeId;
    }

    public boolean destroyComposite(int compositeId) {
        return Native.INSTANCE.destroyComposite(compositeId);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized(mInitializedLock) {
			if (mInitialized) {
				Native.INSTANCE.render(mCompositeId);
			} else {
	            // First frame after creation or surface loss: initialize with the cache path, no
	            // continuous rendering and GL ES 2 as minimum, then build the composite.
	            JSONObject configuration = new JSONObject();
	        	try {
		    		configuration.put("cachePath", mCacheDir);
		    		configuration.put("continuousRendering", false);
		    		configuration.put("minGLVersion", 2);
	        	} catch (JSONException e) {}
	        	
				Native.INSTANCE.initializeJSON(configuration.toString());
				mInitialized = true;
								
				this.loadConfiguration(mConfiguration);
				// Sizing uses the view's own size, e.g. size(ALL, 0, 0, 1080, 1920) for a
				// 1080x1920 view.
				Native.INSTANCE.size(Native.ALL, 0, 0, this.getWidth(), this.getHeight());
			}
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        synchronized(mInitializedLock) {
	    	// Cleared under the lock so that the next drawn frame initializes again.
	    	mInitialized = false;
        }

    	// Teardown runs on the GL thread: the composite is destroyed first, then the native
    	// instance, and then the id is forgotten.
    	this.queueEvent(new Runnable() {
			@Override
			public void run() {
				Native.INSTANCE.destroyComposite(mCompositeId);
				Native.INSTANCE.destroy();

                mCompositeId = -1;
			}
		});

        super.surfaceDestroyed(holder);
        Log.e("mMap", "surface has been destroyed");

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Native.INSTANCE.size(Native.ALL, 0, 0, this.getWidth(), this.getHeight());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	
    	// The first frame loads the configuration again; loadConfiguration destroys any composite
    	// it already made before creating a new one.
    	if (mConfiguration != null) {
    		this.loadConfiguration(mConfiguration);
    	}
    }


    /* Register the drawing callback after the GL thread starts */
    @Override
    public void onResume() {
        super.onResume();
        Native.INSTANCE.registerRenderer(this);
        Native.INSTANCE.registerCallbackReceiver(this);
    }

    /* Keep the configuration in the saved instance state */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("configuration", mConfiguration);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	// The cast relies on the state having come from onSaveInstanceState above, which always
    	// returns a Bundle.
    	Bundle bundle = (Bundle)state;
    	
        mConfiguration = bundle.getString("configuration");
        
        super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the two registrations made in onResume, in reverse order.
        Native.INSTANCE.unregisterCallbackReceiver(this);
        Native.INSTANCE.unregisterRenderer(this);

        Native.INSTANCE.destroyComposite(Native.ALL);
    }

    @Override
    public void onRender(int compositeId) {
        // Render requests for other composites are ignored.
        if (compositeId == mCompositeId)
            requestRender();
    }

    @Override
    public void onCallback(final int compositeId, final JSONObject jsonObject) {
        Log.d("MMapView - callback", jsonObject.toString());
    }
    
    public void setConfiguration(String configuration) {
    	synchronized(mInitializedLock) {
    		mConfiguration = configuration;

    		// Before initialization the first frame picks up the stored text; after it, the load
    		// is queued to the GL thread.
    		if (mInitialized) {
		    	this.queueEvent(new Runnable() {
					@Override
					public void run() {
						loadConfiguration(configuration);
					}
				});
    		}
    	}
    }
    
    public void loadConfiguration(final String configAsJSON) {
		JSONObject configuration;
		
    	try {
    		// Invalid JSON is logged and the current composite is left as it is.
    		configuration = new JSONObject(configAsJSON);
		} catch (Exception error) {
			Log.e("mMapSDK - loadConfiguration", error.toString());
			return;
		}

		/* Initialization */
        if (mCompositeId != -1) {
            Native.INSTANCE.destroyComposite(mCompositeId);
        }
        
        mCompositeId = -1;
        
        // Keys are scanned until a composite exists, so only the first "composite" key that yields
        // an id counts; e.g. {"composite":[q]} creates a composite and executes "[q]" on it. A
        // value that is not an array throws into the catch, which ends the scan.
        JSONArray names = configuration.names();
        for (int i=0; i < names.length() && mCompositeId == -1; i++) {
        	try {
        		String key = names.getString(i);

        		if (key.compareTo("composite") == 0) {
        			JSONArray elem = configuration.getJSONArray(key);

			        mCompositeId = Native.INSTANCE.createComposite();
			        if (mCompositeId != -1) {
			            Native.INSTANCE.execute(mCompositeId, elem.toString());
			        }
        		}
        	} catch (Exception error) {
        		Log.e("mMapSDK - loadConfiguration", error.toString());
        		break;
        	}
        }
    }

	public void setInitialized(boolean initialized) {
		mInitialized = initialized;
	}
}
