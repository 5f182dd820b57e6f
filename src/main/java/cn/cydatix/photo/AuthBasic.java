/*
 * Lets the user bind an account on the website passed in the "WebSite" extra: it shows the site
 * name and a cached icon, requires a user name and password, then sends them with the current
 * mobile user to the server on a worker thread. The response callbacks post a Message to
 * bindHandler, where arg2 equal to 200 marks success and otherwise arg1 holds a string resource to
 * toast. On success the passed WebSite and every matching entry in DaemonService.websites are
 * marked bound before BindInfo opens. The daemon service is bound in onCreate and unbound in
 * onDestroy.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.WebSite;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.io.File;

public class AuthBasic extends Activity implements View.OnClickListener {

	/* 页面栏目 */
	private Button btnSetting = null; /* 返回 */
	private TextView labPageTitle = null; /* 页面title */
	private Button btnBind = null; /* 绑定 */

	/* 页面组件 */
	private ImageView imgIcon;
	private EditText txtUserName;
	private EditText txtPassword;

	/**
	 * Filled only from the "WebSite" parcelable extra; the view setup and data binding run only
	 * when it is non-null, and later code relies on that.
	 */
	private WebSite website = null;

	/* 创建 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Binding comes before the parameter check, so onDestroy's unbindService always has a
		// matching bind, even when the activity finishes early over a missing extra.
		bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"),
				serviceConnection, BIND_AUTO_CREATE);

		setContentView(R.layout.auth_basic);
		// When the extra is missing, the views are never wired; the alert's only button finishes
		// the activity.
		if (getParameters()) {
			initView();
			bindData();
		}
	}

	/**
	 * 获取传递参数
	 */
	private boolean getParameters() {
		this.website = getIntent().getParcelableExtra("WebSite");
		if (this.website == null) {
			new AlertDialog.Builder(AuthBasic.this)
					.setTitle(getString(R.string.alert_title))
					.setMessage(getString(R.string.alert_ParameterErr))
					.setNeutralButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AuthBasic.this.finish();
								}
							}).create().show();
			return false;
		}
		return true;
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		this.labPageTitle = (TextView) findViewById(R.id.labPageTitle);

		/* 返回 */
		this.btnSetting = (Button) findViewById(R.id.btnSetting);
		this.btnSetting.setOnClickListener(this);

		/* 绑定 */
		this.btnBind = (Button) findViewById(R.id.btnBind);
		this.btnBind.setOnClickListener(this);

		/* 表单组件 */
		this.txtUserName = (EditText) findViewById(R.id.txtUserName);
		this.txtPassword = (EditText) findViewById(R.id.txtPassword);
		this.imgIcon = (ImageView) findViewById(R.id.imgIcon);
	}

	/**
	 * 绑定数据
	 */
	private void bindData() {
		this.labPageTitle.setText(Utility.format(
				getString(R.string.setting_bind_title), this.website.Name));

		// The icon is looked up in the album directory as facade_<Id>.png, so site Id 7 reads
		// facade_7.png; with no such file, a default drawable is shown.
		File imgFile = new File(Utility.ALBUM_DIRECTORY + "facade_"
				+ this.website.Id + ".png");
		if (imgFile.exists()) {
			Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			this.imgIcon.setImageBitmap(bm);
		} else {
			this.imgIcon.setImageResource(R.drawable.icon_web_none);
		}
	}

	/**
	 * 验证表单
	 */
	private boolean checkForm() {
		// Checking stops at the first empty field, user name before password, so only one field
		// shows an error at a time.
		if (this.txtUserName.getText().length() <= 0) {
			this.txtUserName.setError(getString(R.string.login_username_empty));
			return false;
		}
		if (this.txtPassword.getText().length() <= 0) {
			this.txtPassword.setError(getString(R.string.login_password_empty));
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBind:
			if (checkForm())
				bind();
			break;
		case R.id.btnSetting:
			// A "File" extra makes the back button reopen Setting with the File, POI and Info
			// extras and FromBind set; without it, the activity just finishes.
			if (this.getIntent().getStringExtra("File") != null) {
				Intent intent = new Intent(this, Setting.class);
				Intent cIntent = this.getIntent();
				intent.putExtra("FromBind", true);
				intent.putExtra("File", cIntent.getStringExtra("File"));
				intent.putExtra("POI", cIntent.getStringExtra("POI"));
				intent.putExtra("Info", cIntent.getStringExtra("Info"));
				startActivity(intent);
			}
			this.finish();
			break;
		}
	}

	private void bind() {
		// This wait dialog is cancelled by bindHandler on both success and failure.
		Utility.showWaitDialog(this, R.string.alert_loading, true);

		RequestPacket request = new RequestPacket();
		request.servicePath = "/AndMob/BindSite";
		request.addArgument("Mobile", Utility.ticket.UserName, true);
		request.addArgument("SiteId", this.website.Id);
		request.addArgument("Username", this.txtUserName.getText().toString(),
				true);
		request.addArgument("Password", this.txtPassword.getText().toString(),
				true);
		// 有uid时一并提交
		if (Utility.ticket.uid != null) {
			request.addArgument("uid", Utility.ticket.uid);
		}

		// The request runs off the UI thread, and its results come back only through bindHandler.
		Thread thread = new Thread(new BindRequest(request));
		thread.start();
	}

	class BindRequest implements Runnable {
		private RequestPacket request;

		public BindRequest(RequestPacket request) {
			this.request = request;
		}

		public void run() {
			TransServer transServer = new TransServer(
					Utility.getHttpServerHost(AuthBasic.this));
			transServer.request(request, new ResponseHandler() {

				@Override
				public void onError(Object sender, RequestPacket request,
						Exception ex) {
					System.out.println("onError");
					Message msg = new Message();
					// Only an exception whose class is exactly ServerException gives the server
					// error text; any other exception, subclasses included, gives the network
					// error text.
					if (ex.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
					bindHandler.sendMessage(msg);
				}

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String data) {
					Message msg = new Message();
					// A reply of "0" means success, marked by arg2 = 200; any other reply is
					// looked up in ErrorCode.bindCode to get the string resource put in arg1.
					if (data.equals("0")) {
						msg.arg2 = 200;
					} else {
						msg.arg1 = ErrorCode.bindCode.get(data);
					}
					bindHandler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * 按键Backkey事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes to BindInfo for the same site and consumes the key instead of using the
		// default back behaviour.
		case KeyEvent.KEYCODE_BACK:
			// 返回
			Intent intent = new Intent(this, BindInfo.class);
			intent.putExtra("WebSite", this.website);
			startActivity(intent);

			this.finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	private IDaemonService daemonService;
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

	private Handler bindHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Sites are matched by Id, so every cached entry with the same Id gets the bound flag
			// and the typed user name, not just the passed object.
			if (msg.arg2 == 200) {
				website.Binded = true;
				website.UserName = txtUserName.getText().toString();
				for (WebSite site : DaemonService.websites) {
					if (site.Id.equals(website.Id)) {
						site.Binded = true;
						site.UserName = txtUserName.getText().toString();
					}
				}
				Utility.showToast(AuthBasic.this,
						R.string.setting_bind_error_0, Toast.LENGTH_SHORT);

				Intent intent = new Intent(AuthBasic.this, BindInfo.class);
				intent.putExtra("WebSite", website);
				startActivity(intent);

				AuthBasic.this.finish();
			} else {
				Utility.showToast(AuthBasic.this, msg.arg1, Toast.LENGTH_LONG);
			}

			// The wait dialog is cancelled in both branches, even after the activity has been told
			// to finish on success.
			Utility.cancelWaitDialog();
		}
	};
}
