/*
 * In-app browser that opens a fixed home page and offers back, forward, home and return controls
 * along with a progress bar. Every load goes through loadClickUrl, which sends START_LOAD from a
 * background thread and then calls loadUrl on the UI thread. Link taps are routed there as well.
 * Progress from the chrome client is forwarded to mHandler, which updates the bar and, on
 * FINISH_LOAD, refreshes the back and forward icons. mHandler is assigned after the first load
 * starts, so every sender checks it for null.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.R;

public class WebViewActivity extends AbsActivity {
	/**
	 * Bundle key carrying the 0–100 progress value in a handler message.
	 */
	public static final String LOADING_PROGRESS = "loadingProgress";

	/**
	 * Message codes. Progress messages built with new Message() have a what of 0, so they also
	 * match START_LOAD.
	 */
	public static final int START_LOAD = 0;
	public static final int FINISH_LOAD = 1;
	
	protected static final String TAG = "WebViewActivity";
	
	private ProgressBar mProgressBar;
	private Handler mHandler;
	private ImageView mGoBack;
	private ImageView mGoForward;
	private TextView mReturnApp;
	private ImageView mReturnHome;
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_view);
        
		init();
		loadClickUrl(this, mWebView, "http://m.99fang.com");
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					// Because progress messages land here too, each one resets the bar to 0 and
					// shows it before the bundle value below is applied. For example, progress 40
					// gives 0, then 40.
					case START_LOAD:
						mProgressBar.setProgress(0);
						mProgressBar.setVisibility(View.VISIBLE);
						break;
					case FINISH_LOAD:
						refreshGoButtonStatus();
						mProgressBar.setVisibility(View.GONE);
	                    break;
					}
				}
				
				// START_LOAD and FINISH_LOAD messages carry an empty bundle, so their progress
				// reads as 0 and neither branch below runs.
				Bundle data = msg.getData();
				int loadingProgress = data.getInt(LOADING_PROGRESS);
				if (loadingProgress > 0 && 100 > loadingProgress) {
					mProgressBar.setProgress(loadingProgress);
				} else if (100 == loadingProgress) {
					mProgressBar.setVisibility(View.GONE);
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private void init() {
		mGoBack = (ImageView)findViewById(R.id.go_previous);
		mGoForward = (ImageView)findViewById(R.id.go_next);
		mReturnApp = (TextView)findViewById(R.id.webview_back);
		mReturnHome = (ImageView)findViewById(R.id.return_home);
		mProgressBar = (ProgressBar)findViewById(R.id.web_view_progressbar);
		mWebView = (WebView)findViewById(R.id.web_view);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		//滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadClickUrl(WebViewActivity.this, view, url);
            	// Returning true stops the WebView from loading the link itself; loadClickUrl
            	// loads it instead.
            	return true;
            }
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// At 100, FINISH_LOAD is queued before the progress message. The icons therefore
				// refresh first, and the bar is then shown and hidden by the progress message.
				if (progress == 100) {
					if (null != mHandler) {
						mHandler.sendEmptyMessage(FINISH_LOAD);
					}
				}
				Message m = new Message();
				Bundle b = new Bundle();
				b.putInt(LOADING_PROGRESS, progress);
				m.setData(b);
				if (null != mHandler) {
					mHandler.sendMessage(m);
				}
				super.onProgressChanged(view, progress);
			}
		});
		
		mWebView.getSettings().setBuiltInZoomControls(true);
		
		initImageButtonEvent();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// The back key walks page history first and only finishes the activity when there is no
		// earlier page. Other keys get default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
	    } else {
	        ret = super.onKeyDown(keyCode, event);
	    }
		
		return ret;
	}
	
	/**
	 * The context must be a WebViewActivity because it is cast to reach runOnUiThread. loadUrl
	 * runs on the UI thread, and any exception it throws is swallowed.
	 */
	private void loadClickUrl(final Context context, final WebView view, final String url) {
		new Thread() {
		      public void run() {
		    	  	if (null != mHandler)
		    	  		mHandler.sendEmptyMessage(START_LOAD);
		    	  	
		    	  	((WebViewActivity) context).runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
	                    	try {
								view.loadUrl(url);
							} catch (Exception e) {
							}
		                }
					});
		      }
		}.start();
	}
	
	private void initImageButtonEvent() {
		// Sets the icons to match the history as it stands now, before any navigation.
		refreshGoButtonStatus();

		mGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		
		mGoForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		});
		
		mReturnApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mReturnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the same home page that onCreate opens.
				loadClickUrl(WebViewActivity.this, mWebView, "http://m.99fang.com");
			}
		});
	}

	/**
	 * Picks enabled or disabled arrow images from the current back and forward history.
	 */
	private void refreshGoButtonStatus() {
		if (mWebView.canGoBack()) {
			mGoBack.setImageResource(R.drawable.arrow_left_icon);
		} else {
			mGoBack.setImageResource(R.drawable.arrow_left_icon_disablled);
		}
		if (mWebView.canGoForward()) {
			mGoForward.setImageResource(R.drawable.arrow_right_icon);
		} else {
			mGoForward.setImageResource(R.drawable.arrow_right_icon_disabled);
		}
	}
}
