/*
 * Builds a layer query by wrapping one command name and its options as
 * {"executeOnLayer":{"query":{command: options}}}. Options are held either as an object, which the
 * addOption overloads fill key by key, or as an array supplied whole. When the array is set it
 * takes the place of the object in the output. toString and toJSON build the same structure, one
 * as text and one as an object, and both log and swallow errors, returning an empty string or
 * null.
 */
package com.mivivan.geospatial.mobile.plugins.mmap;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerCommand {
	
	  public static final String GET_POSITION = "getPosition";
	  public static final String GET_POSITION_FOR_SCREENCOORDINATE ="getPositionForScreenCoordinate";
	  public static final String ADD_OBJECT = "addObject"; 
	  public static final String REMOVE_OBJECT = "removeObject"; 
	  public static final String ADD_POINTS = "addPoints";
	  public static final String CLEAR_POINTS = "clearPoints";
	  public static final String GET_OBJECT_POINTS = "getObjectPoints";
	  public static final String ADD_ICONS = "addIcons"; 
	  public static final String SET_POSITION = "setPosition";
	  public static final String GET_ROTATION = "getRotation";
	  public static final String SET_ROTATION = "setRotation";
	  public static final String SET_DISPLAY_BOUNDINGBOX = "setDisplayBoundingBox";
	  public static final String GET_DISPLAY_BOUNDINGBOX = "getDisplayBoundingBox";
	  public static final String GET_ICON_SCREEN_COORDINATE = "getIconScreenCoordinate";
	  public static final String ADD_ICON_GROUP = "addIconGroup";
	  public static final String ADD_ICON_GROUPS = "addIconGroups";
	  public static final String SET_MAP_TYPE = "setMapType";
	  public static final String SET_ANIMATION = "setAnimation";
	  public static final String SET_OBJECT_PARAMETERS = "setObjectParameters";
	  public static final String REMOVE_ICONS = "removeIcons";
	  public static final String START_ROTATE_AROUND = "startRotateAround";
	  
	  
	 	  
	  /**
	   * The command name becomes the single key inside "query".
	   */
	  private String mCommand;
	  private JSONObject mOptions  = null;
	  /**
	   * Set only by the array constructor; when non-null it is emitted instead of mOptions.
	   */
	  private JSONArray mOptionsArray = null;
	  
	  
	  // Constructor
	  public LayerCommand(String command) {
		  mCommand = command;

		  // Initial options
		  try{			 
			  mOptions = new JSONObject();
		  }
		  catch(Exception e)
		  {
			  Log.e("mMap",e.getMessage());
		      e.printStackTrace();
		  }
		  
		  
		}

	  //constructor
	  public LayerCommand(String command, String options){
	  
		  mCommand = command;
        
		 try{			 
			  // If options is not valid JSON the error is logged and mOptions stays null; put with
			  // a null value adds no key, so the output is then {"executeOnLayer":{"query":{}}}.
			  mOptions = new JSONObject(options);
		  }
		  catch(Exception e)
		  {
			  Log.e("mMap",e.getMessage());
		      e.printStackTrace();
		  }
	
	  }

	  public LayerCommand(String command, JSONArray options){
	  
		  mCommand = command;		 
		  // mOptions stays null here, so only the array is emitted.
		  mOptionsArray = options;
	
	   }
	  
	  public LayerCommand(String command, JSONObject options){
		  
		  mCommand = command;		 
		  // The caller's object is kept by reference, so later addOption calls also change that
		  // object.
		  mOptions = options;
	
	   }

	  
	  
	  @Override
	  public String toString(){
	  
		String ret = "";  
		  
		try{
			// Example: command "getPosition" with option id=3 gives
			// {"executeOnLayer":{"query":{"getPosition":{"id":3}}}}.
			JSONObject obj = new JSONObject().put("executeOnLayer", new JSONObject().put("query", (mOptionsArray==null)?
					new JSONObject().put(mCommand, mOptions):
					new JSONObject().put(mCommand, mOptionsArray ) )
					);
	    
		    
			ret = obj.toString();		
			
		}
		catch(Exception e)
		{			
			Log.e("mMap",e.getMessage());			
		    e.printStackTrace();
		}
	    
	    
	    // On a JSON error ret is still the empty string.
	    return ret;
	  }

	  public JSONObject toJSON()
	  {
		  
		  JSONObject obj = null;
		  try{
			  
			  // Same structure as toString, but a failure returns null rather than an empty
			  // string.
			  obj = new JSONObject().put("executeOnLayer", new JSONObject().put("query", (mOptionsArray==null)?
						new JSONObject().put(mCommand, mOptions):
						new JSONObject().put(mCommand, mOptionsArray) )
						);
			  
		  }
		  catch(Exception e)
			{			
				Log.e("mMap",e.getMessage());			
			    e.printStackTrace();
			}
		  
		  return obj;
	  }
	  
	  /**
	   * Each overload puts one key into the options object and replaces any earlier value for that
	   * key; a JSONException from put, such as a NaN or infinite value in the float or double
	   * overloads, is only printed.
	   */
	  public void addOption(String option, String val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, int val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, long val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, float val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, double val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, boolean val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

	  public void addOption(String option, JSONObject val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }
	  
	  public void addOption(String option, JSONArray val) {
	    try {
	      mOptions.put(option, val);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	  }

}
