/*
 * Hosts the Cordova web view, sets up its client and user agent through the WLibActivity
 * singleton, then loads the launch URL. A newer intent's jsonObj extra is copied onto the stored
 * intent, and onResume hands it to the page's notificationCallback when the view shows another
 * URL.
 */
package com.alnoro.hangguo;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.WLibApp.WLibActivity;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class hangguo extends CordovaActivity {
	String jsonObj;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       super.init();
		// Follows init() so that appView already exists.
		WLibActivity.initInstance(this, appView, this.preferences);
		WLibActivity.getInstance().setWebViewClient(this,appView, getIntent());
		WLibActivity.getInstance().setUserAgent(appView.getSettings());
        loadUrl(launchUrl);
    }
    @Override
    protected void onNewIntent (Intent intent){
    	super.onNewIntent(intent);
    	// A missing extra stores null, which onResume skips.
    	getIntent().putExtra("jsonObj", intent.getStringExtra("jsonObj"));
    }
 
  @Override
  protected void onResume() {
      super.onResume();
 	 if(!launchUrl .equals(appView.getUrl())){	 
   	      this.jsonObj=getIntent().getStringExtra("jsonObj");
   	      // hand a pending notification payload to the page once, then clear it
   	     if(this.jsonObj!=null&&this.jsonObj.equals("")==false){
   	    	 // quote() builds a JavaScript string literal, and % becomes %25 so that URL decoding
   	    	 // leaves the payload unchanged.
   	    	 appView.loadUrl("javascript:notificationCallback("+JSONObject.quote(jsonObj).replace("%", "%25")+");");
   	    	 getIntent().putExtra("jsonObj","");
   	    	
   	     }
 	 }
    }
}
