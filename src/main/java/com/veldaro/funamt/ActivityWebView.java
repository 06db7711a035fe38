/*
 * Shows the page named by the LINK extra in a WebView with JavaScript on and a progress strip. It
 * closes itself after a toast when navigation lands on one of three known share-success addresses.
 * Without LINK it finishes at once.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pompeiicity.funamt.R;

public class ActivityWebView extends Activity {
	
	private WebView webView;
	private Button btnDone;
	private LinearLayout progressBar;

	public static String LINK = "LINK";
	public static String PARAMS = "PARAMS";

	String link="",params="";
	boolean share_counted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Bundle extras = getIntent().getExtras();
		// Without LINK the screen finishes before any view field is bound, so the clients below
		// never run.
		if(extras!=null && extras.containsKey(LINK)){
			link = extras.getString(LINK);
			// getString returns null when PARAMS is absent.
			params = extras.getString(PARAMS);
			webView= (WebView)findViewById(R.id.web_view);
			btnDone= (Button)findViewById(R.id.done);
			progressBar = (LinearLayout)findViewById(R.id.progressBar);
			btnDone.setOnClickListener(doneClick);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(webViewClient);
			webView.loadUrl(link);
		}else{
			finish();
		}
	}

	View.OnClickListener doneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();	
		}
	};

	WebChromeClient chromeClient= new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The strip is visible for any progress below 100; at 40 it shows, and at 100 it
			// hides.
			if(newProgress==100){
				progressBar.setVisibility(View.GONE);
			}else{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	};

	WebViewClient webViewClient = new WebViewClient() {
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors hide the strip too, so it does not stay up on a page that never reaches 100.
			progressBar.setVisibility(View.GONE);
		}
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			Log.v("finish url", url);
			// Two of the checks match by prefix because the address ends in an id, and the middle
			// one must match exactly. Each hit shows a toast, closes the screen and sets
			// share_counted once.
			if(url.startsWith("https://m.facebook.com/story.php?story_fbid=")){
				Toast.makeText(ActivityWebView.this, getString(R.string.successfully_shared_to_facebook), Toast.LENGTH_LONG).show();
				finish();
				if(!share_counted){
					share_counted = true;
				}
			}
			else if(url.equals("https://plus.google.com/app/basic/stream")){
				Toast.makeText(ActivityWebView.this, getString(R.string.successfully_shared_to_google_plus), Toast.LENGTH_LONG).show();
				finish();
				if(!share_counted){
					share_counted = true;
				}	
			}
			else if(url.startsWith("https://twitter.com/intent/tweet/complete?latest_status_id=")){
				Toast.makeText(ActivityWebView.this, getString(R.string.successfully_shared_to_twitter), Toast.LENGTH_LONG).show();
				finish();
				if(!share_counted){
					share_counted = true;
				}
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this same WebView, so redirects after a share also reach
			// onPageFinished.
			view.loadUrl(url);
			return true;
		}
	};
}
