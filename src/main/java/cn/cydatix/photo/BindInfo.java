/*
 * Shows whether the user is bound to one site, which arrives in the launching Intent, and lets the
 * user bind it, unbind it or go to settings. Binding either hands off to a basic login screen, or
 * asks the server for an OAuth address on a worker thread. That address reaches the UI thread
 * through oauthHandler, which opens a web screen whose answer arrives in onActivityResult.
 * Unbinding likewise posts a server request from a worker thread to upbindHandler. Changes are
 * copied into the shared DaemonService.websites list, and the File, POI and Info extras travel
 * along whenever another screen is started.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.WebSite;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.io.File;

/**
 * 绑定信息
 */
public class BindInfo extends Activity implements View.OnClickListener {
	/**
	 * Request code for the web authorization screen; onActivityResult matches on it to recognise
	 * that screen's reply.
	 */
	private static final int REQUEST_CODE_OAUTH = 0x65;
	/**
	 * Set only while the service connection is up and cleared on disconnect; binding completes
	 * asynchronously, so it can still be null for a while after onCreate.
	 */
	private IDaemonService daemonService;	
	
    private TextView labPageTitle = null;										// 标题
    private Button btnSetting = null;     										// 设置
    private Button btnBind = null;        										// 绑定
    private Button btnUnbind = null;												// 解绑
    private LinearLayout pnlBinded = null;
    private TextView labUserName = null;										// 用户名
    private ImageView imgIcon = null;												// 网站Logo
    
    /**
     * Site being shown, read from the WebSite extra; every other method assumes it is non-null,
     * which getParameters ensures before initView and bindData run.
     */
    private WebSite website = null;
    
    private boolean oauthing = false;		// 正在OAuth认证

	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daemonService = (IDaemonService)service;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy releases this
        // binding.
        bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), 
        		serviceConnection, Context.BIND_AUTO_CREATE);
        
        setContentView(R.layout.auth_info);
        
        // When the extra is missing, no views are looked up and the dialog closes the screen, so
        // nothing below runs against null views.
        if (getParameters()) {
        	initView();
        	bindData();
        }
    }
    
    /**
     * Returns false and shows a dialog whose OK button finishes the activity when the Intent
     * carries no WebSite extra; returns true otherwise.
     */
    private boolean getParameters() {
    	boolean result = true;
        Intent intent = this.getIntent();
        website = intent.getParcelableExtra("WebSite");
        
        if (website == null) {
        	new AlertDialog.Builder(this)  
            	.setTitle(getString(R.string.alert_title))                      
            	.setMessage(getString(R.string.alert_ParameterErr))				// 操作数据类型错误
            	.setNeutralButton(getString(R.string.btn_ok),                   
	                new DialogInterface.OnClickListener() {                
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {	            
	                        finish();
	                    }                                   
	            }).create().show();
        	result = false;
        }
        
    	return result;
    }
    
    /**
     * 渲染控件
     */
    private void initView() {
        labPageTitle = (TextView)this.findViewById(R.id.labPageTitle);
        btnSetting = (Button)this.findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(this);
        btnBind = (Button)this.findViewById(R.id.btnBind);
        btnBind.setOnClickListener(this);
        btnUnbind = (Button)this.findViewById(R.id.btnUnbind);
        btnUnbind.setOnClickListener(this);
        
        pnlBinded = (LinearLayout)this.findViewById(R.id.pnlBinded);
        pnlBinded.setOnClickListener(this);
        labUserName = (TextView)this.findViewById(R.id.labUserName);
        imgIcon = (ImageView)this.findViewById(R.id.imgIcon);
    }
    
    /**
     * 渲染数据
     */
    private void bindData() {
    	// 标题
    	String title = getString(R.string.setting_bind_title);
    	// Fills the site name into the localized title template.
    	title = Utility.format(title, website.Name); 
    	labPageTitle.setText(title);
    	
    	// Hides all three parts first so that only one state is visible: a bound site shows the
    	// user-name panel and unbind button, an unbound one only the bind button.
    	btnBind.setVisibility(View.GONE);
		btnUnbind.setVisibility(View.GONE);
		pnlBinded.setVisibility(View.GONE);
     	if (website.Binded) {
    		pnlBinded.setVisibility(View.VISIBLE);
    		btnUnbind.setVisibility(View.VISIBLE);
    		// An empty user name falls back to a placeholder text instead of a blank label.
    		if (website.UserName.length() > 0) {
    			labUserName.setText(website.UserName);
    		}
    		else {
    			labUserName.setText(R.string.setting_bind_username_empty); 
    		}
		}
		else {
			btnBind.setVisibility(View.VISIBLE);
		}
    	
        // icon
        File iconFile = new File(Utility.ALBUM_DIRECTORY + "facade_" + website.Id + ".png");
        if (iconFile.exists()) {
        	imgIcon.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
        }
        else {
        	imgIcon.setImageResource(R.drawable.icon_web_none);
        }

        // 站点1不能解绑
 		if (website.Id.equals("1")) {
 			btnUnbind.setVisibility(View.GONE);
 		}
    }
     
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btnBind:
        	// Basic sites go to a login screen that replaces this one; other sites use the
        	// server-side OAuth flow, and this screen stays open to receive its result.
        	if (website.AuthMode == WebSite.AUTH_MODE_BASIC) { 	// 基本方式
    			Intent intent = new Intent(BindInfo.this, AuthBasic.class);
        		intent.putExtra("WebSite", website);
        		
        		// 传递过来的参数继续传
        		Intent currentIntent = getIntent();
        		// Keeps a pending share (file, location and info) alive across the login screen.
        		intent.putExtra("File", currentIntent.getStringExtra("File"));						// 分享文件
        		intent.putExtra("POI", currentIntent.getStringExtra("POI"));
        		intent.putExtra("Info", currentIntent.getStringExtra("Info"));        		 
        		BindInfo.this.startActivity(intent);
        		finish();
        	}
        	else {
        		// 申请
        		requestOAuth();
        		
        	}
            break;
        case R.id.btnSetting:
            // Opens settings only when this screen came from the context-menu path or a share file
            // is pending; in every case this screen then finishes.
            if (getIntent().getBooleanExtra("FromCMenuToSetting", false)) {
                Intent intent = new Intent(BindInfo.this, Setting.class);
                intent.putExtra("FromBind", true);
                BindInfo.this.startActivity(intent);
            } else if (getIntent().getStringExtra("File") != null) {
                Intent intent = new Intent(BindInfo.this, Setting.class);
                Intent currentIntent = getIntent();
                intent.putExtra("File", currentIntent.getStringExtra("File"));                      // 分享文件
                intent.putExtra("POI", currentIntent.getStringExtra("POI"));
                intent.putExtra("Info", currentIntent.getStringExtra("Info"));
                BindInfo.this.startActivity(intent);
            }
            finish();
            break;
        case R.id.btnUnbind:
        		// 解绑确认
			new AlertDialog.Builder(BindInfo.this)  
	    	.setTitle(R.string.alert_title)                      
	    	.setMessage(R.string.setting_unbind_confirm)
	    	.setPositiveButton(R.string.btn_ok,                   
	            new DialogInterface.OnClickListener() {                
	                @Override
	                public void onClick(DialogInterface dialog, int which) {	            
	                    // Only the confirm button sends the unbind request; cancel just dismisses
	                    // the dialog.
	                    unbind();
	                }                                   
	    	}).setNeutralButton(R.string.btn_cancel,                   
		        new DialogInterface.OnClickListener() {                
		            @Override
		            public void onClick(DialogInterface dialog, int which) {	            
		            	// 取消				
		            }                                   
		  	}).create().show();
        	break;
        }
    }

    
    /**
     * OAuth申请
     */
    private void requestOAuth() {
		// 构造请求参数
		Utility.showWaitDialog(this, R.string.alert_loading, true);		
		// Sends the mobile user name and site id, plus uid when the ticket has one, to the OAuth
		// binding service.
		RequestPacket request = new RequestPacket();
		request.servicePath = "/AndMob/BindSiteOAuth";
		request.addArgument("Mobile", Utility.ticket.UserName, true);
		request.addArgument("SiteId", website.Id);
		if (Utility.ticket.uid != null) {
			request.addArgument("uid", Utility.ticket.uid);
		}
		
		// The network call runs off the UI thread; OAuthRequest reports back through oauthHandler,
		// which also closes the wait dialog.
		new Thread(new OAuthRequest(request)).start();    	
    }
    
    /**
     * 解绑
     */
    private void unbind() {
        // 构造请求参数
      Utility.showWaitDialog(this, R.string.alert_loading, true);       
      // Same arguments as requestOAuth, but sent to the unbinding service.
      RequestPacket request = new RequestPacket();
      request.servicePath = "/AndMob/UnBindSite";
      request.addArgument("Mobile", Utility.ticket.UserName, true);
      request.addArgument("SiteId", website.Id);
      if (Utility.ticket.uid != null) {
          request.addArgument("uid", Utility.ticket.uid);
      }
        
      // UnbindRequest reports to upbindHandler, which dismisses the wait dialog whether the
      // request succeeded or failed.
      new Thread(new UnbindRequest(request)).start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // goback may start the previous screen and finishes this one before the default key
            // handling runs.
            goback();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 返回
     */
    private void goback() {
        // Picks the return target in priority order: the share screen, then settings reached from
        // the context menu, then settings when a share file is pending.
        Intent intent = null;
        Intent currentIntent = getIntent();
        if (getIntent().getBooleanExtra("FromShare", false)){
            intent = new Intent(BindInfo.this,SharePhoto.class);
        } else if (getIntent().getBooleanExtra("FromCMenuToSetting", false)) {
            intent = new Intent(BindInfo.this, Setting.class);
            intent.putExtra("FromBind", true);
        } else if (getIntent().getStringExtra("File") != null) {
            intent = new Intent(this, Setting.class);
        }
        
        // 没有返回目标时直接关闭
        if (intent != null) {
            intent.putExtra("File", currentIntent.getStringExtra("File")); 
            intent.putExtra("POI", currentIntent.getStringExtra("POI"));
            intent.putExtra("Info", currentIntent.getStringExtra("Info"));
            this.startActivity(intent);
        }
        finish();
    }
    
	@Override
	protected void onDestroy() {		
		// Pairs with bindService in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("requestCode:" + requestCode + ", result:" + resultCode);
		switch (requestCode) {
		case REQUEST_CODE_OAUTH:
			// 通过授权请求
			if (resultCode == Activity.RESULT_OK) {
				// The web screen reports success in a Result flag and the bound user name in
				// UserName.
				boolean result = data.getBooleanExtra("Result", false);
				if (result) {
					// 绑定成功
					website.Binded = true;
					website.UserName = data.getStringExtra("UserName");
					// 默认分享确认
		        	new AlertDialog.Builder(BindInfo.this)  
		            	.setTitle(R.string.alert_title)                      
		            	.setMessage(Utility.format(getString(R.string.setting_bind_success), website.Name, website.UserName))
		            	.setPositiveButton(R.string.btn_yes,                   
			                new DialogInterface.OnClickListener() {                
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {	            
			                    	// 设置为默认分享
			                    	website.DefaultShare = true;
			                    	
			                    	refresh();
			                    }                                   
			            }).setNeutralButton(R.string.btn_no,                   
			                new DialogInterface.OnClickListener() {                
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {	            
			                    	// 不设置为默认分享
			                    	website.DefaultShare = false;
			                    	
			                    	refresh();
			                    }                                   
			            }).create().show();
				}
				else {
					// 绑定失败
		        	new AlertDialog.Builder(BindInfo.this)  
		            	.setTitle(R.string.alert_title)                      
		            	.setMessage(R.string.setting_bind_error)
		            	.setPositiveButton(R.string.btn_ok,                   
			                new DialogInterface.OnClickListener() {                
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {	            
			                    	
			                    }                                   
			            }).create().show();					
				}
			}
			else {
				// 用户取消了授权
				Utility.showToast(this, R.string.setting_bind_cancel, Toast.LENGTH_SHORT);				
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Copies this site's bind state, user name and default-share flag into each entry of the
     * shared list with the same id. It then redraws the buttons with the same rules as bindData,
     * but without the empty-name placeholder or the icon.
     */
    private void refresh() {
    	// 刷新站点信息
    	for (WebSite ws : DaemonService.websites) {
			if (ws.Id.equals(website.Id)) {
				ws.Binded = website.Binded;
				ws.UserName = website.UserName;
				ws.DefaultShare = website.DefaultShare;
			}
		}
    	
    	btnBind.setVisibility(View.GONE);
		btnUnbind.setVisibility(View.GONE);
		pnlBinded.setVisibility(View.GONE);
		if (website.Binded) {
			pnlBinded.setVisibility(View.VISIBLE);
			btnUnbind.setVisibility(View.VISIBLE);
			labUserName.setText(website.UserName);
		}
		else {
			btnBind.setVisibility(View.VISIBLE);
		}
		// 站点1不能解绑
		if (website.Id.equals("1")) {
			btnUnbind.setVisibility(View.GONE);
		}
    }
    
    /**
     * oauth绑定认证
     */
    class OAuthRequest implements Runnable {    	
    	private RequestPacket request = null;

    	public OAuthRequest(RequestPacket request) {
    		this.request = request;
    	}

		@Override
		public void run() {
			// 发送OAuth申请请求
			TransServer server = new TransServer(Utility.getHttpServerHost(BindInfo.this));
			// The callbacks only build a Message and send it to oauthHandler, so all view work
			// happens on the thread that created the handler.
			server.request(request, new ResponseHandler() {
				
				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {				
					Message msg = new Message();
					// A non-blank body is taken as the authorization URL and flagged with arg2 =
					// 200; a blank one puts the error text resource in arg1.
					if (response.trim().length() > 0) {
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Result", response);
						msg.setData(data);
					}
					else {
						// 申请认证失败
						msg.arg1 = R.string.setting_bind_error_1;												
					}
					oauthHandler.sendMessage(msg);
				}
				
				@Override
				public void onError(Object source, RequestPacket request, Exception exception) {
					System.out.println("onError");
					Message msg = new Message();
					// Exact class match: only a ServerException itself, not a subclass, counts as
					// a server error, and every other exception is reported as a network error.
					if (exception.getClass().equals(ServerException.class)) {
						// 服务器错误
						msg.arg1 = R.string.alert_ServerErr;
					}
					else {
						// 网络错误
						msg.arg1 = R.string.alert_NetWorkErr;
					}
					
					oauthHandler.sendMessage(msg);
				}
			});			
		}    	
    }
    	
    // 认证申请成功后启动认证窗口
    private Handler oauthHandler = new Handler() {
		public void handleMessage(Message msg) {
			// arg2 of 200 marks success with the URL in the Result string; otherwise arg1 holds
			// the string resource shown as a toast.
			if (msg.arg2 == 200) {
				// 获取认证地址
				String oauthUrl = msg.getData().getString("Result");
				
	    		Intent intent = new Intent(BindInfo.this, AuthWeb.class);
	    		intent.putExtra("Url", oauthUrl);	    		
	    		// The reply comes back to onActivityResult under REQUEST_CODE_OAUTH.
	    		startActivityForResult(intent, REQUEST_CODE_OAUTH);

			}
			else {
            	// 显示错误消息
				Utility.showToast(BindInfo.this, msg.arg1, Toast.LENGTH_SHORT);			
			}
			
	        // 取消等待框
			Utility.cancelWaitDialog();
		}
	};
	        	
    class UnbindRequest implements Runnable {        
        private RequestPacket request = null;

        public UnbindRequest(RequestPacket request) {
            this.request = request;
        }

        @Override
        public void run() {
            // 发送解绑请求
            TransServer server = new TransServer(Utility.getHttpServerHost(BindInfo.this));
            server.request(request, new ResponseHandler() {
                
                @Override
                public void onReceive(Object source, RequestPacket request,
                        String response) {              
                    Message msg = new Message();
                    // The body is trimmed before comparing, so "0" with surrounding whitespace
                    // also counts as success; any other body is treated as a failure.
                    if (response.trim().equals("0")) {
                        // 解绑成功
                        msg.arg2 = 200;
                    }
                    else {
                        // 解绑失败
                        msg.arg1 = R.string.setting_unbind_error;                                            
                    }
                    upbindHandler.sendMessage(msg);
                }
                
                @Override
                public void onError(Object source, RequestPacket request, Exception exception) {
                    System.out.println("onError");
                    Message msg = new Message();
                    // Same rule as the OAuth request: only an exact ServerException is shown as a
                    // server error.
                    if (exception.getClass().equals(ServerException.class)) {
                        // 服务器错误
                        msg.arg1 = R.string.alert_ServerErr;
                    }
                    else {
                        // 网络错误
                        msg.arg1 = R.string.alert_NetWorkErr;
                    }
                    
                    upbindHandler.sendMessage(msg);
                }
            });         
        }        
    }
    
    // 解绑结果处理
    private Handler upbindHandler = new Handler() {
        public void handleMessage(Message msg) {
            // On success the local copy and each shared entry with this id are marked unbound
            // before goback leaves the screen.
            if (msg.arg2 == 200) {
                // 更新站点状态后返回
                website.Binded = false;
                for (WebSite ws : DaemonService.websites) {
                    if (ws.Id.equals(website.Id)) {
                        ws.Binded = false;
                    }
                }
                goback();
            }
            else {
                // 显示错误消息
                Utility.showToast(BindInfo.this, msg.arg1, Toast.LENGTH_SHORT);          
            }
            
            // 取消等待框
            Utility.cancelWaitDialog();
        }
    };
}
