package com.alnoro.WLibApp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.json.JSONObject;

public class WLibActivity extends CordovaActivity{
	

    /**
     * Shared object returned by getInstance; each initInstance call replaces it with a new
     * instance.
     */
    static private WLibActivity instance ;
    
    /**
     * Captured by initInstance and never cleared; appPreferences is what getPreferences reads.
     */
    private static CordovaActivity appActivity;
    private static CordovaWebView appView;
    private static CordovaPreferences appPreferences;
    
    public static WLibActivity getInstance(){
    	return instance;
    }
    
    public static void initInstance(CordovaActivity activity, CordovaWebView webView, CordovaPreferences preferences )
    {
	    instance = new WLibActivity();
	    appActivity = activity;
	    appView = webView;
	    appPreferences = preferences;
    }
    
    public void setUserAgent(WebSettings s)
    {
    	   // The marker goes in front of the WebView's current user agent, so the default string
    	   // is kept; calling this twice adds the marker twice.
    	   s.setUserAgentString("|cordova defined by examplevendor WLibApp|" + s.getUserAgentString()); 
    }

    @SuppressWarnings("deprecation")
	public void setWebViewClient(final CordovaInterface cordova, CordovaWebView appView, final Intent intent)
    {
        // API levels 11 through 17 get the IceCream client and all others the plain
        // CordovaWebViewClient; both anonymous subclasses override the same two callbacks with the
        // same bodies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&      Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
	        appView.setWebViewClient( new IceCreamCordovaWebViewClient(cordova, appView)
	        		{   
	                 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	                @Override   
	                 public WebResourceResponse shouldInterceptRequest(WebView view, String url) {   
	                    // Bundled assets take priority; only a null result falls through to
	                    // Cordova's own request handling.
	                    WebResourceResponse res = WLibInterceptRequest(cordova, view, url);
	                    if ( res == null)
	                    {
	                    	res = super.shouldInterceptRequest(view, url);
	                    }
	                    return res;   
	                }
	                @Override
	                public void onPageFinished(WebView view, String url) {
	                    super.onPageFinished(view, url);
	                    // Read from the intent captured at install time, so the value persists
	                    // between page loads.
	                    String jsonStr = intent.getStringExtra("jsonObj");
	                    if (jsonStr != null && !jsonStr.equals("")) {
	                    	// The match is a case-insensitive substring test. On index or login
	                    	// pages the extra is kept and delivered again on the next load, while
	                    	// any other page clears it to "", which the check above then skips.
	                    	if (url.toLowerCase().indexOf("/index.htm") >= 0 || url.toLowerCase().indexOf("/login.htm") >= 0){
	                    	} else {
	                    		intent.putExtra("jsonObj", "");
	                    	}
		                    // JSONObject.quote turns the payload into a JavaScript string literal, and
		                    // "%" becomes "%25" because the WebView percent-decodes javascript: URLs,
		                    // so quotes inside it, plain or encoded, cannot end the call.
		                    view.loadUrl("javascript:notificationCallback("+ JSONObject.quote(jsonStr).replace("%", "%25") +");");
	                    }
	                }
	        		} 
	        );
        } else {
	        // Same behaviour as the branch above, for API levels outside 11 to 17.
	        appView.setWebViewClient( new CordovaWebViewClient(cordova, appView)      		{   
	                 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	                @Override   
	                 public WebResourceResponse shouldInterceptRequest(WebView view, String url) {   
	                    WebResourceResponse res = WLibInterceptRequest(cordova, view, url);
	                    if ( res == null)
	                    {
	                    	res = super.shouldInterceptRequest(view, url);
	                    }
	                    return res;   
	                }
	                @Override
	                public void onPageFinished(WebView view, String url) {
	                    super.onPageFinished(view, url);
	                    String jsonStr = intent.getStringExtra("jsonObj");
	                    if (jsonStr != null && !jsonStr.equals("")) {
	                    	if (url.toLowerCase().indexOf("/index.htm") >= 0 || url.toLowerCase().indexOf("/login.htm") >= 0){
	                    	} else {
	                    		intent.putExtra("jsonObj", "");
	                    	}
		                    view.loadUrl("javascript:notificationCallback("+ JSONObject.quote(jsonStr).replace("%", "%25") +");");
	                    }
	                }
	        		} 
	        );
        }
    }

    protected static final String INJECTION_APP_TOKEN = "app://";
    protected static final String INJECTION_RES_TOKEN = "res://";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private  WebResourceResponse WLibInterceptRequest(CordovaInterface cordova, WebView view, String url) {   
        if(url != null) {
             if ( url.startsWith(INJECTION_RES_TOKEN))
             {
            	 url = url.replace(INJECTION_RES_TOKEN, INJECTION_APP_TOKEN + "www/");
             }
            if (url.startsWith(INJECTION_APP_TOKEN)) {
                String assetUrl = url.substring(url.indexOf(INJECTION_APP_TOKEN) + INJECTION_APP_TOKEN.length(), url.length());
                // An asset that cannot be opened makes this method return null, so the request
                // falls through to the default handling.
                try {
                        String type = getMimeType(assetUrl);
                        // Every type is declared with "UTF8" encoding, and the open asset stream
                        // is passed to the WebView to read.
                        return new WebResourceResponse(type, "UTF8", view.getContext().getAssets().open(assetUrl));
                    } catch (IOException e) {

                    }
            }  
        }  
        return null;   
    }
    
    public void showToast(WebView view, String sText)
    {
		Toast toast = Toast.makeText(view.getContext(), sText, Toast.LENGTH_SHORT);
		// The toast is centered horizontally at the bottom, raised by a y-offset of 20.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 20);
		toast.show();
    }

    public String getPreferences(String name, String defaultValue)
    {
         return  appPreferences.getString(name, defaultValue);   
    }
    
    public String getMimeType(String filePath) {
         // "js" and "3ga" are mapped explicitly, everything else goes through MimeTypeMap
         int index = filePath.lastIndexOf('.');
         // With no dot, the whole path is treated as the extension; because the search covers the
         // entire path, a dot in a directory name also counts.
         String ext = filePath;
         
         if (index != -1) {
             ext = ext.substring(index + 1);
         }
         ext = ext.toLowerCase(Locale.getDefault());
         // For example, "www/js/App.JS" gives "js" and so text/javascript; MimeTypeMap returns
         // null for an unknown extension, and that null is what the caller receives.
         return ext.equals("js")?"text/javascript":
                 ext.equals("3ga")?"audio/3gpp":
                 MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
    
}
