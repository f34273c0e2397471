/*
 * Downloads an XML update list over HTTP on a background thread, parses its file elements into
 * UpgradeInfo entries, and answers version queries from the result. getUpdateInfo(handler) starts
 * networkTask only while the static infoList is null. The task parses the response, which fills
 * infoList, and reports success or an error message to the static handler. isUpgradable,
 * getUpgradableVersion and getUpgradeUrl read infoList afterwards. Calling them before the list is
 * loaded makes the one-argument isUpgradable and the getters return false or null, and makes the
 * two-argument isUpgradable throw.
 */
package com.branolia.modules.services;

import android.util.Xml;

import com.branolia.domain.UpgradeInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UpgradeInfoService {
/**
 * Read once when the class loads; the system property branolia.updateListUrl overrides the
 * built-in address.
 */
static String UpdateListUrl = System.getProperty("branolia.updateListUrl", "http://203.0.113.10/xhw/updatelist.xml");
/**
 * Stored statically; a later call replaces the handler that a running task will notify.
 */
public static void setHandler(networkHandler _handler){
		handler = _handler;
	}
	public static List<UpgradeInfo> getUpdateInfo(InputStream xml) throws Exception{
		UpgradeInfo ui = null;
		XmlPullParser  pullParser = Xml.newPullParser();
		try{
			pullParser.setInput(xml, "UTF-8"); 
			int event = pullParser.getEventType(); 
			while (event != XmlPullParser.END_DOCUMENT)
			{ 
				// Reset on every event; it only matters for a file start tag.
				int nCnt = 0;
				switch (event) 
				{ 
				case XmlPullParser.START_DOCUMENT:
					// Each parse starts a new list, replacing any earlier one.
					infoList = new ArrayList<UpgradeInfo>();
					break; 
				case XmlPullParser.START_TAG: 
					// Opening tags match "file" in any case, while the closing tag below must be
					// exactly "file".
					if ("file".equalsIgnoreCase(pullParser.getName())){
						nCnt = pullParser.getAttributeCount(); 
						// An element with fewer than four attributes is skipped, e.g. one with
						// only name, version and link. Unknown attributes still count toward the
						// four.
						if(nCnt<4)
							break;
						ui = new UpgradeInfo();
						for(int i = 0;i<nCnt;i++){
							String nm = pullParser.getAttributeName(i); 
							String vl = pullParser.getAttributeValue(i);
							if("platform".equalsIgnoreCase(nm)){
								ui.setPlatform(vl);
							}
							else if("name".equalsIgnoreCase(nm)){
								ui.setName(vl);
							}
							else if("version".equalsIgnoreCase(nm)){
								ui.setVersion(vl);
							}
							else if("link".equalsIgnoreCase(nm)){
								ui.setDownloadUrl(vl);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG: 
					// An entry is added only if it passes isValid; resetting ui afterwards stops a
					// later end tag from adding it again.
					if ("file".equals(pullParser.getName()) && ui!=null && ui.isValid()) 
					{ 
						infoList.add(ui);
						ui=null;
					} 
					break; 
				} 
				event = pullParser.next(); 
			} 
		} catch (Exception e) { 
			e.printStackTrace();
			infoList = null; // a list read in part is no list: the next check fetches it again
		} 
		// The same list is also left in the static field, so a null return means the next
		// getUpdateInfo call fetches again.
		return infoList;
	}
	
	public static void getUpdateInfo(networkHandler _handler){
		try{
			// Once a list is loaded, the call does nothing and the handler passed in is never
			// notified.
			if(infoList == null){
				setHandler(_handler);
				new Thread(networkTask).start();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	public static Boolean isUpgradable(String platform,String curver){
		// Returns true if any entry for the platform has a higher version, e.g. current "1.2"
		// against listed "1.3".
		for(UpgradeInfo ui:infoList){
			if(platform.equalsIgnoreCase(ui.getPlatform())){
				if(compareVersion(curver,ui.getVersion())<0){
					return true;	
				}		
			}
		}
		return false;
		
	}
	public static Boolean isUpgradable(String curver) throws Exception{
		try {
			// Wrapping in try turns a missing list or an unparsable version into false.
			return isUpgradable("android",curver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public static String getUpgradableVersion(){
		try {
			// Returns the first android entry in document order, not necessarily the highest
			// version.
			for(UpgradeInfo ui:infoList){
				if("android".equalsIgnoreCase(ui.getPlatform())){
					return ui.getVersion();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}	
	public static String getUpgradeUrl(){
		try {
			// Like getUpgradableVersion, it takes the first android entry, and the catch turns a
			// missing list into null.
			for(UpgradeInfo ui:infoList){
				if("android".equalsIgnoreCase(ui.getPlatform())){
					return ui.getDownloadUrl();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	/**
	 * Compares versions field by field as integers, returning -1, 0 or 1. For example, "1.2.10"
	 * against "1.2.9" gives 1 because 10 > 9. A non-numeric field throws NumberFormatException.
	 */
	public static int compareVersion(String left,String right){
		int r=0;
		// split on literal dots; an empty version has no fields
		String[] leftFields=left.isEmpty() ? new String[0] : left.split("\\.");
		String[] rightFields=right.isEmpty() ? new String[0] : right.split("\\.");
		
		int len1=leftFields.length;
		int len2=rightFields.length;
		for(int i=0;i<len1&&i<len2;i++){
			if(Integer.parseInt(leftFields[i])>Integer.parseInt(rightFields[i])){
				r=1;
				break;
			}
			else if(Integer.parseInt(leftFields[i])<Integer.parseInt(rightFields[i])){
				r=-1;
				break;
			}
		}
		// When the shared prefix is equal, the longer version is higher: "1.2" against "1.2.0"
		// gives -1.
		if(r==0){
			if(len1<=len2){
				r=len1<len2 ? -1 : 0;
			}
			else{
				r=1;
			}
		}
		return r;
	}
	
	/**
	 * Called from the download thread, not the UI thread.
	 */
	public interface networkHandler {  
		public void onUpgradeInfoResult(Boolean result, String message);  
	}  	
	
	static Runnable networkTask = new Runnable() {  
		@Override  
		public void run() {  			   
			try {  
				URL url = new URL(UpdateListUrl);  
		        HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		        // Connecting and reading each give up after five seconds, which ends in the
		        // IOException branch.
		        conn.setConnectTimeout(5000);
		        conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                Boolean result = false;
                String msg = "";
                // Sends the request; a code other than 200 reports false with a message such as
                // "Network error:404".
                int code = conn.getResponseCode();
                if(code==HttpURLConnection.HTTP_OK){
	                InputStream inputStream =conn.getInputStream();
	                // Success means the XML parsed; on a parse failure the message stays empty.
	                result = getUpdateInfo(inputStream) != null;
	                inputStream.close();
                }
                else{
                	msg = "Network error:"+code;
                }
                conn.disconnect();
				if(handler!=null){
					handler.onUpgradeInfoResult(result,msg);  
				}
			} 
			catch (MalformedURLException e) {
				// Each failure path reports false with the exception's message, which may be null.
				e.printStackTrace();
				if(handler!=null){
					handler.onUpgradeInfoResult(false,e.getMessage());  
				}
			}
			catch (ProtocolException e) {
				e.printStackTrace();
				if(handler!=null){
					handler.onUpgradeInfoResult(false,e.getMessage());  
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				if(handler!=null){
					handler.onUpgradeInfoResult(false,e.getMessage());  
				}
			}
			catch (Exception e){
				e.printStackTrace();
				if(handler!=null){
					handler.onUpgradeInfoResult(false,e.getMessage());  
				}
			}
		
			
		}  
	};   
	
	/**
	 * Null means no list has loaded yet or the last parse failed, which enables a new fetch.
	 */
	private static List<UpgradeInfo> infoList = null;
	static networkHandler handler = null;

    private static final String TAG = "UpgradeInfoService";
    
    
}
