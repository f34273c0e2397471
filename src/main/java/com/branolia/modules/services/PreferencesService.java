/*
 * Stores and reads string settings in a private SharedPreferences file, exposed to React Native as
 * a native module and to plain Java code through static helpers. The instance methods and the
 * helpers that take no file name all use the file "branolia", so a value written by one path is
 * visible to the others. getPreferences reads a fixed set of fourteen keys with defaults, and
 * getReactPreferences copies that map into a bridge map to resolve a JavaScript promise. Every
 * write ends with commit(), which stores the change before returning.
 */
package com.branolia.modules.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PreferencesService extends ReactContextBaseJavaModule{

    /**
     * Returned by getName; the JavaScript side finds this module under this name.
     */
    private static final String ModuleName = "PreferencesService";
    /**
     * Holds the ReactApplicationContext given to the constructor, used to open the preference
     * file.
     */
    private Context context;//application context
	private static final String PreferenceKeys[] = {"LOGIN_STATUS","LOGIN_SRC","TENCENT_OPEN_ID","SINA_UID","ACCESS_TOKEN","EXPIRES","LONELY_USER_NAME","LONELY_NICK_NAME","LONELY_TOKEN","CLOUD_STORAGE_URL","BUCKET_NAME","BCS_ACCESS_KEY","BCS_SECRET_KEY","COMPETE_URL"};
    
    public PreferencesService(ReactApplicationContext reactContext){
    	super(reactContext);
    	context=reactContext;
    }
	@Override
	public String getName() {
		return ModuleName;
	}    
    
	/*
	 * Save preferences information in dicitionary key-value pair
	 * This method will write all the given preference information
	 */
	public void savePreferences(Map<String,String> paramMap){
    	// Opens "branolia" in MODE_PRIVATE, the same file the three-argument static helpers
    	// default to.
    	SharedPreferences pref = context.getSharedPreferences("branolia", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// Each entry becomes one putString on the same editor; a null value makes
		// SharedPreferences drop that key.
		Set<?>set = paramMap.entrySet();
		Iterator<?> it = set.iterator();
		while(it.hasNext()){
			Map.Entry paramEntry = (Map.Entry)it.next();
			String pkey = (String)paramEntry.getKey();
			String pvalue = (String)paramEntry.getValue();
			editor.putString(pkey, pvalue);
		}
		// One commit after the loop applies every entry of the map in a single write.
		editor.commit();    	
	}
	/*
	 * Save preferences information in key-value pairs
	 * This method will only save one prefernece item
	 */	
	@ReactMethod
	public void savePreference(String key,String value){
    	// Exposed to JavaScript; stores one key per call in the same "branolia" file.
    	SharedPreferences pref = context.getSharedPreferences("branolia", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();		
		editor.putString( key, value);
		editor.commit();    	
	}
	/*
	 * Get all the preference information
	 */	
	public Map<String,String> getPreferences(){
		// A new map is built on each call; keys missing from the file get defaults, "off_line" for
		// LOGIN_STATUS and "none" for the rest. Other keys stored in the file are not returned.
		Map<String,String>paramMap = new HashMap<String,String>();
    	SharedPreferences pref = context.getSharedPreferences("branolia", Context.MODE_PRIVATE);
		paramMap.put("LOGIN_STATUS", pref.getString("LOGIN_STATUS", "off_line"));
		paramMap.put("LOGIN_SRC", pref.getString("LOGIN_SRC", "none"));
		paramMap.put("TENCENT_OPEN_ID", pref.getString("TENCENT_OPEN_ID", "none"));
		paramMap.put("ACCESS_TOKEN", pref.getString("ACCESS_TOKEN", "none"));
		paramMap.put("SINA_UID", pref.getString("SINA_UID", "none"));		
		paramMap.put("EXPIRES", pref.getString("EXPIRES", "none"));
		paramMap.put("LONELY_USER_NAME", pref.getString("LONELY_USER_NAME", "none"));		
		paramMap.put("LONELY_NICK_NAME", pref.getString("LONELY_NICK_NAME", "none"));
		paramMap.put("LONELY_TOKEN", pref.getString("LONELY_TOKEN", "none"));
		paramMap.put("CLOUD_STORAGE_URL", pref.getString("CLOUD_STORAGE_URL", "none"));
		paramMap.put("BUCKET_NAME", pref.getString("BUCKET_NAME", "none"));
		paramMap.put("BCS_ACCESS_KEY", pref.getString("BCS_ACCESS_KEY", "none"));
		paramMap.put("BCS_SECRET_KEY", pref.getString("BCS_SECRET_KEY", "none"));
		paramMap.put("COMPETE_URL", pref.getString("COMPETE_URL", "none"));
		return paramMap;					
	}

	/**
   	 * Get all reactNative preferences, returns in ReactNativeMap.
   	 *
   	 */
	
	@ReactMethod
	public void getReactPreferences(Promise promise){
		// The read happens outside the try, so only the conversion below is covered by the reject
		// path.
		Map<String,String>paramMap = getPreferences();
		
		try{
			// Each Java entry is copied into a WritableMap, which the promise can pass to
			// JavaScript as an object with fourteen string fields.
			WritableMap map= Arguments.createMap();
			Set<?> set = paramMap.entrySet();
			Iterator<?> it =  set.iterator();
			while(it.hasNext()){
				Map.Entry paramEntry = (Map.Entry)it.next();
				String pkey = (String)paramEntry.getKey();
				String pvalue = (String)paramEntry.getValue();
				map.putString(pkey, pvalue);
			}
			promise.resolve(map);
		}
		catch(IllegalViewOperationException e){
			// Only IllegalViewOperationException leads to a rejection; any other exception leaves
			// the try without settling the promise.
			promise.reject(e);
		}
	}
	/*
	 * This static method is used to set the value in preferences
	 * without introducing service instance
	 */
	public static void setPreference(Context context, String field,String key,String value){
    	// The field argument picks the preference file by name, so other files besides "branolia"
    	// can be written.
    	SharedPreferences pref = context.getSharedPreferences(field, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();	
	}
	public static void setPreference(Context context,String key,String value){
		// Uses the same file as the instance methods.
		setPreference(context,"branolia",key,value);
	}
	/*
	 * This static method is used to get the value in preferences
	 * without introducing service instance
	 */	
	public static String getPreference(Context context, String field,String key,String defaultValue){
    	// Returns defaultValue when the key is absent from the chosen file.
    	SharedPreferences pref = context.getSharedPreferences(field, Context.MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}
	public static String getPreference(Context context, String key,String defaultValue){
		return getPreference(context,"branolia",key,defaultValue);
	}

}
