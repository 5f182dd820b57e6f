/*
 * Shows a web authorization page from the "Url" extra in a WebView and waits for the page to
 * report the outcome through a JavaScript alert. Links the page opens stay inside the WebView. The
 * first alert of any kind ends the activity: its text sets the Result flag and the UserName
 * returned to the caller with RESULT_OK. The close button finishes without setting a result.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthWeb extends Activity implements View.OnClickListener {

	private IDaemonService daemonService;

	/* 页面栏目 */
	private Button btnSetting = null; /*关闭*/	
	
	/* 页面组件 */
	private WebView webView = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daemonService = (IDaemonService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}
	};
	
	/* 创建 */ 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_web);
		/* 初始化界面 */
		initView();
	}	
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		/*关闭*/
		this.btnSetting = (Button) findViewById(R.id.btnSetting);
		this.btnSetting.setOnClickListener(this);

		/*授权页面*/
		this.webView = (WebView) this.findViewById(R.id.webView);
		initWebView(this.webView);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 打开授权页
		String authUrl = getIntent().getStringExtra("Url");
		Utility.println("authurl:" + authUrl);
		// The URL is loaded exactly as the intent gave it.
		webView.loadUrl(authUrl);
	}

	private void initWebView(WebView webView) {
		// Default Value = SCROLLBARS_INSIDE_OVERLAY
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();

		// Do not allow file access;
		webSettings.setAllowFileAccess(false);

		// Enable JavaScript support
		webSettings.setJavaScriptEnabled(true);

		// Do not use built-in zoom controls
		webSettings.setBuiltInZoomControls(false);

		// Do not support multiple windows
		webSettings.setSupportMultipleWindows(false);

		webView.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL into the same view keeps every followed link
			// inside this WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Confirming at once releases the page's alert call without showing a dialog.
				result.confirm();
				Utility.println("alert(\"" + message + "\")");
				
				boolean authSuccess = false;
				String nickname="";
				// Only the page's finish('name') alert reports a binding; any other alert is a failure.
				if (message.length() > 0 && !message.equals("finish()")) {
					// find() matches anywhere in the text, so the alert "finish('Tom%20Lee')"
					// gives the group "Tom%20Lee", which decodes to "Tom Lee" with Result true; an
					// empty alert or "finish()" leaves Result false and the name empty.
					Pattern nameRegExp = Pattern
							.compile("finish\\('([^']*)'\\)");
					Matcher matcher = nameRegExp.matcher(message);
					if (matcher.find()) {
						authSuccess = true;
						nickname = URLDecoder.decode(matcher.group(1));
					}
				}
				Utility.println("oauth nickname:" + nickname);

								
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("Result", authSuccess);
				b.putString("UserName", nickname);				
				
				intent.putExtras(b);
				// RESULT_OK is also sent on failure, so the caller has to read the Result boolean
				// to learn the outcome.
				setResult(RESULT_OK, intent);				
								
				AuthWeb.this.finish();
				return true;
			}
		});
	}
	
	
	/**
	 * 按钮事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSetting:			
			// Finishing here without setResult leaves the caller with Android's default cancelled
			// result.
			finish();
			break;
		default:
			break;
		}
	}
	
}
