/*
 * Shows a server-rendered mobile page in a WebView, with back, forward, reload and camera buttons
 * around it. onCreate binds a background service, inflates the layout and builds the page URL from
 * the stored ticket and the screen size. A touch listener records where a gesture starts and ends,
 * then hands off to a Handler that polls the scroll offset every 200 ms. A short upward swipe that
 * does not move the page calls the page's nextPage() script. The camera button and the hardware
 * back key both open TakePhoto and close this activity.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

/**
 * @Description: 嵌入在Android客户端中的Web内容展示页面
 */
public class Web extends Activity implements View.OnClickListener {
	private Button btnBack = null;
	private Button btnForward = null;
	private Button btnRefresh = null;
	private Button btnCamera = null;
	private WebView webView = null;
	public int preScrollY = 0;// 手指从移动屏幕时前一个位置
	public int startScrollY = 0;// 手指开始移动屏幕的位置
	public int downMouseY;// 手指按下时的坐标
	public int upMouseY;// 手指抬起时的坐标
	public int moveY;// 判定图片翻页的距离

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unbindService in onDestroy; BIND_AUTO_CREATE starts the service if it is not
		// already running.
		bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), serviceConnection, Context.BIND_AUTO_CREATE);
		
		setContentView(R.layout.web);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		this.findViewById(R.id.body).startAnimation(anim);
		initView();
	}

	private void initView() {
		this.btnBack = (Button)this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);
		this.btnForward = (Button)this.findViewById(R.id.btnForward);
		this.btnForward.setOnClickListener(this);
		this.btnRefresh = (Button)this.findViewById(R.id.btnRefresh);
		this.btnRefresh.setOnClickListener(this);
		this.btnCamera = (Button)this.findViewById(R.id.btnCamera);
		this.btnCamera.setOnClickListener(this);
		
		this.webView = (WebView)this.findViewById(R.id.webView);
		this.initWebView(this.webView);
		
		// Returning false leaves the event unconsumed, so the WebView still scrolls and handles
		// taps itself.
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)  
			    {  
			    	upMouseY = (int)event.getY();
					// Positive when the finger moved up the screen, e.g. down at 500 and up at 440
					// gives 60.
					moveY = downMouseY - upMouseY;

			    	// The delay lets a fling keep scrolling before the first position check.
			    	myhandler.sendEmptyMessageDelayed(0, 200);
			    }
			    else if(event.getAction() == MotionEvent.ACTION_DOWN)  
			    { 
			    	// Both scroll marks start at the current offset so the handler can tell
			    	// whether the gesture moved the page at all.
			    	preScrollY = webView.getScrollY();
			    	startScrollY = preScrollY;
			    	downMouseY = (int)event.getY();  
			    }
				return false;
			}
		});
		
		DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The query carries the ticket's auth code as session_id, the Base64-encoded user name as
		// mobile, and the display size in pixels, e.g. width=720&height=1280.
		String url = "http://"+ Utility.getHttpServerHost(this).replace(":810", "") +"/index.php?" +
				 "ctrl=MobileClient"
				+ "&session_id=" + Utility.ticket.AuthCode
				+ "&mobile=" + Utility.base64Encode(Utility.ticket.UserName)
				+ "&width=" + dm.widthPixels
				+ "&height=" + dm.heightPixels
				+ "&type=android";
		
		this.webView.loadUrl(url);
		Utility.println(url);
	}
	
	private void initWebView(WebView webView) {
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportMultipleWindows(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Loading every link in this same view keeps navigation here, so the back and forward
		// buttons can walk its history.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btnCamera:
				Intent intent = new Intent(this, TakePhoto.class);
				this.startActivity(intent);
				this.finish();
				break;
			case R.id.btnBack:				
				if (this.webView.canGoBack())
					this.webView.goBack();
				else
					Utility.showToast(this, R.string.web_islast, Toast.LENGTH_SHORT);
				break;
			case R.id.btnForward:				
				if (this.webView.canGoForward())
					this.webView.goForward();
				else
					Utility.showToast(this, R.string.web_istop, Toast.LENGTH_SHORT);
				break;
			case R.id.btnRefresh:	
				this.webView.reload();
				break;
		}
	}
	
	/**
	 * Runs on the UI thread. If the offset equals the previous check, scrolling has stopped; then,
	 * if the swipe went more than 20 px upward and the page never left startScrollY, the view was
	 * already at its end and nextPage() runs. Otherwise it re-posts itself every 200 ms until
	 * scrolling settles. Example: start 900, checks read 1100 then 1100, so scrolling has stopped
	 * but no page turn happens because 1100 differs from 900.
	 */
	Handler myhandler = new Handler() {
        public void handleMessage(Message msg) {   
            //每隔200毫秒检查一次滚动位置，位置不再变化代表屏幕已停止滚动
            int y = webView.getScrollY();
            if (y == preScrollY) {
                if(moveY > 20 && preScrollY == startScrollY) {
                	webView.loadUrl("javascript:nextPage()");
                	Log.i("tyh", "bottom:y=" + y + ",Y=" + webView.getScrollY());
                }
            }  
            else {  
            	myhandler.sendEmptyMessageDelayed(0, 200);  
            	Log.i("tyh", "scorll:y=" + y + ",Y=" + webView.getScrollY());
            }  
            // Updating the mark after each check lets the next check compare against the latest
            // position.
            preScrollY = y;  
        };  
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back leaves for the camera screen instead of stepping back through web history;
				// the event is still passed on to super.
				Intent intent = new Intent(this, TakePhoto.class);
				this.startActivity(intent);
				this.finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private IDaemonService daemonService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			daemonService = (IDaemonService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}
    };

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);

		super.onDestroy();
	}
}
