/*
 * Lets the user pick a sharing site from a list of sites the server returns and move on to
 * BindInfo for it, while each bound site's checkbox stores whether it is shared by default.
 * onCreate binds DaemonService, and its connection callback calls bindData, which either shows the
 * list cached in DaemonService.websites or fetches it on a background thread through
 * GetWebsiteRequest. Results come back as Messages to getWebsiteHandler: arg2 200 carries the
 * parsed list, 201 means one icon finished downloading, and anything else shows the arg1 string as
 * a toast. The back key and a row click both finish this screen after starting the next one.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.WebSite;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Setting extends Activity implements View.OnClickListener, IProcessNetChanged {
	// 界面控件
	private Button btnCamera = null;
	private Button btnOK = null;
	private WebAdapter adapter = null;
	private TextView labPageTitle = null;
	private ListView list;
	private IDaemonService daemonService;
	// 携带的参数
	private Intent from = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 启动后台服务
		this.bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), serviceConnection,
				Context.BIND_AUTO_CREATE);

		// Registering here lets processNetChanged re-run bindData; the flag is cleared now and set
		// again only when a site list arrives (arg2 200 in getWebsiteHandler).
		Utility.currentProcessNet = this;
		Utility.isProcessedNetChanged = false;
		setContentView(R.layout.setting);

		// 取启动参数
		from = this.getIntent();
		// 初始化界面
		initView();

		System.out.println("this is the Setting onCreate!");
	}

	private void initView() {
		list = (ListView) findViewById(R.id.ListView01);
		// A row click forwards the chosen WebSite and the launching intent's "File" extra to
		// BindInfo, then finishes this screen, so Back from BindInfo does not return here.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
				WebSite item = (WebSite) adapter.getItem(index);
				Intent allIntent = new Intent(Setting.this, BindInfo.class);
				// Both launch sources set the same extra, so BindInfo sees the same flag for
				// either one.
				if (from.getBooleanExtra("FromCMenu", false)) {
					// 是从CMenu页过来
					allIntent.putExtra("FromCMenuToSetting", true);
				}
				else if (from.getBooleanExtra("FromBind", false)) {
					// 是从Bind页过来
					allIntent.putExtra("FromCMenuToSetting", true);
				}
				allIntent.putExtra("File", getIntent().getStringExtra("File"));
				allIntent.putExtra("WebSite", item);
				Setting.this.startActivity(allIntent);
				Setting.this.finish();
			}
		});
	}

	/**
	 * Runs once the service connects and again on each network change; the stored list is reused
	 * unless it is null, empty or DaemonService.bLogout is set.
	 */
	private void bindData() {
		if (DaemonService.websites == null || DaemonService.websites.size() <= 0 || DaemonService.bLogout) {
			if (DaemonService.websites != null) {
				DaemonService.websites.clear();
			}
			// Nulling the shared list before the request means onResume will not bind the old
			// entries while the fetch is running.
			DaemonService.websites = null;
			DaemonService.bLogout = false;
			Utility.showWaitDialog(this, R.string.alert_loading, true);
			// 向服务器请求网站列表
			RequestPacket packet = new RequestPacket();
			packet.servicePath = "/AndMob/ShareSite";
			packet.addArgument("Mobile", Utility.ticket.UserName, true);
			// The request runs off the UI thread; its result reaches the screen only through
			// getWebsiteHandler.
			Thread thread = new Thread(new GetWebsiteRequest(packet));
			thread.start();
		}
		else {
			// The adapter keeps a reference to the shared list, not a copy, so changes to
			// DaemonService.websites show up on the next redraw.
			adapter = new WebAdapter(DaemonService.websites);
			list.setAdapter(adapter);
		}
	}

	/**
	 * Rows reuse their views through a ViewHolder stored as the row tag; checkbox changes are
	 * written straight to the WebSite and to Utility's stored default-share setting.
	 */
	protected class WebAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private LayoutInflater inflater;

		private ArrayList<WebSite> list;

		public WebAdapter(ArrayList<WebSite> list) {
			inflater = Setting.this.getLayoutInflater();
			this.list = list;
		}

		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int pos) {
			// Positions past the end yield null rather than throwing.
			return (pos < list.size()) ? list.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public void reload(ArrayList<WebSite> list) {
			this.list = list;
		}

		public void addItem(WebSite item) {
			list.add(item);
		}

		public void removeItem(int pos) {
			list.remove(pos);
		}

		public ArrayList<WebSite> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		private class ViewHolder {
			public ImageView imgPhoto;
			public TextView labTitle;
			public CheckBox chkEnable;
			public LinearLayout pnlNoBind;
		}

		@Override
		public View getView(int pos, View child, ViewGroup parent) {
			ViewHolder holder;

			WebSite item = list.get(pos);

			if (child == null) {
				// 使用自定义的list_item布局
				child = inflater.inflate(R.layout.setting_listitem, null);
				holder = new ViewHolder();

				holder.imgPhoto = (ImageView) child.findViewById(R.id.imgPhoto);
				holder.labTitle = (TextView) child.findViewById(R.id.labTitle);
				holder.pnlNoBind = (LinearLayout) child.findViewById(R.id.pnlNoBind);
				holder.chkEnable = (CheckBox) child.findViewById(R.id.chkEnable);

				child.setTag(holder);
			}
			else {
				holder = (ViewHolder) child.getTag();
			}

			// Icons are read from the final ".png" name that downloadIcon produces after renaming;
			// until that file exists the placeholder drawable is shown.
			File iconFile = new File(Utility.ALBUM_DIRECTORY + "icon/icon_" + item.Id + ".png");
			if (iconFile.exists()) {
				holder.imgPhoto.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
			}
			else {
				holder.imgPhoto.setImageResource(R.drawable.icon_web_none);
			}
			holder.labTitle.setText(item.Name);
			// The listener and the tag are set before setChecked, so if the checked state changes
			// here, onCheckedChanged runs for this row's item; an unbound site is then stored as
			// not shared by default.
			holder.chkEnable.setOnCheckedChangeListener(this);
			holder.chkEnable.setTag(item);

			// Both are hidden first because a recycled row may still show the other state.
			holder.pnlNoBind.setVisibility(View.GONE);
			holder.chkEnable.setVisibility(View.GONE);
			if (item.Binded) {
				holder.chkEnable.setVisibility(View.VISIBLE);
				holder.chkEnable.setChecked(item.DefaultShare);
			}
			else {
				holder.pnlNoBind.setVisibility(View.VISIBLE);
				holder.chkEnable.setChecked(false);
			}

			return child;
		}

		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
			// The WebSite comes from the checkbox tag set in getView, so the change applies to the
			// item the row shows now.
			WebSite item = (WebSite) checkbox.getTag();
			item.isChecked = isChecked;
			item.DefaultShare = isChecked;

			Utility.setDefaultShare(Setting.this, item.Id, isChecked);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Picks the screen to return to from the launch extras, checked in this order: FromCamera,
	 * FromUploading, then FromCMenu or FromBind; with none of them set, it goes to SharePhoto.
	 */
	private void goBack() {
		// 取启动参数
		Intent from = this.getIntent();
		if (from.getBooleanExtra("FromCamera", false)) {
			Intent allIntent = new Intent(Setting.this, TakePhoto.class);
			Setting.this.startActivity(allIntent);
		}
		else if (from.getBooleanExtra("FromUploading", false)) {
			Intent allIntent = new Intent(Setting.this, Uploading.class);
			Setting.this.startActivity(allIntent);
		}
		else if (from.getBooleanExtra("FromCMenu", false) || from.getBooleanExtra("FromBind", false)) {
			Intent allIntent = new Intent(Setting.this, CMenu.class);
			Setting.this.startActivity(allIntent);
		}
		else {
			// The photo's file, POI text and description are passed back so SharePhoto can show
			// the same photo again.
			Intent allIntent = new Intent(Setting.this, SharePhoto.class);
			allIntent.putExtra("File", from.getStringExtra("File"));// 照片数据
			allIntent.putExtra("POI", from.getStringExtra("POI"));// POI描述信息
			allIntent.putExtra("Info", from.getStringExtra("Info"));// 照片描述信息
			Setting.this.startActivity(allIntent);
		}

		Setting.this.finish();
	}

	@Override
	protected void onResume() {
		// Rebinds only when the shared list has entries; an empty or null list leaves the current
		// adapter in place.
		if (DaemonService.websites != null && DaemonService.websites.size() > 0) {
			adapter = new WebAdapter(DaemonService.websites);
			list.setAdapter(adapter);
		}

		// 在onCreate之后调用
		System.out.println("this is the Setting onResume!");

		super.onResume();
		return;
	}

	@Override
	protected void onRestart() {
		// 在onStop之后调用

		System.out.println("this is the Setting onRestart!");

		super.onRestart();
		return;
	}

	@Override
	protected void onDestroy() {
		// 在onStop之后调用

		System.out.println("this is the Setting onDestroy!");

		// 解除绑定后台服务
		unbindService(serviceConnection);
		// Clears the registration only if no newer Setting has taken it over, so a later instance
		// keeps its net-change callbacks.
		if (Utility.currentProcessNet == this)
			Utility.currentProcessNet = null;

		super.onDestroy();
		return;
	}

	/**
	 * Sends the site-list request on a worker thread and turns the reply or error into a Message
	 * for getWebsiteHandler.
	 */
	class GetWebsiteRequest implements Runnable {
		private RequestPacket request = null;

		public GetWebsiteRequest(RequestPacket request) {
			this.request = request;
		}

		@Override
		public void run() {
			TransServer trans = new TransServer(Utility.getHttpServerHost(Setting.this));
			trans.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request, Exception ex) {
					System.out.println("onError");
					Message msg = new Message();
					// Only the exact ServerException class picks the server-error text; any other
					// exception, subclasses included, counts as a network error.
					if (ex.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;

					getWebsiteHandler.sendMessage(msg);
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String result) {
					JSONParser parser = new JSONParser();
					Message msg = new Message();
					try {
						JSONObject json = (JSONObject) parser.parse(result);
						// A "code" of "0" after trimming means success; any other code gives the
						// site-list error message.
						String errcode = json.get("code").toString();
						if (errcode.trim().equals("0")) {
							ArrayList<WebSite> websiteList = new ArrayList<WebSite>();
							JSONArray dataList = (JSONArray) json.get("dataList");
							
							Utility.println("dataList:"+dataList.size());
							for (int i = 0; i < dataList.size(); i++) {
								JSONObject item = (JSONObject) dataList.get(i);

								WebSite entity = new WebSite();
								entity.Id = (String) item.get("id");
								entity.Name = (String) item.get("site_name");
								// 没有state字段时视为已绑定
								if (item.get("state") != null) {
									// A "state" of "1" means bound, any other value means unbound,
									// and a missing state counts as bound.
									entity.Binded = item.get("state").toString().equals("1");
								}
								else {
									entity.Binded = true;
								}
								entity.DefaultShare = Utility.getDefaultShare(Setting.this, entity.Id);
								entity.Icon = (String) item.get("logo_url");
								// Any missing field, failed cast or non-numeric "mode" throws, and
								// the catch below turns the whole reply into the site-list error,
								// so no partial list is shown.
								entity.AuthMode = Integer.parseInt(item.get("mode").toString());
								entity.UserName = Base64.decode(item.get("username").toString(), "UTF-8");

								websiteList.add(entity);
							}
							// 200 is the success marker that getWebsiteHandler checks; the list
							// travels in the Bundle under "Result".
							msg.arg2 = 200;
							Bundle data = new Bundle();
							data.putParcelableArrayList("Result", websiteList);
							msg.setData(data);
						}
						else {
							msg.arg1 = R.string.share_photo_error_website;
						}
					} catch (Exception e) {
						msg.arg1 = R.string.share_photo_error_website;
						e.printStackTrace();
					}

					getWebsiteHandler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * bindData needs the service connection, so the list is first loaded from onServiceConnected
	 * rather than from onCreate.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			daemonService = (IDaemonService) service;
			bindData();
		}

		public void onServiceDisconnected(ComponentName className) {
			daemonService = null;
		}
	};

	/**
	 * The Handler is created along with the Activity and so runs on its thread, which makes it the
	 * only place that touches the list view.
	 */
	private Handler getWebsiteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg2 == 200) {
				Utility.isProcessedNetChanged = true;
				// The answer is bound as it is, so an empty list shows empty and is not refetched.
				DaemonService.websites = msg.getData().getParcelableArrayList("Result");
				adapter = new WebAdapter(DaemonService.websites);
				list.setAdapter(adapter);
				// Starts one icon download per site; each download calls this handler back with
				// 201 when it finishes.
				for (WebSite site : DaemonService.websites) {
					try {
						downloadIcon(site.Id, site.Icon);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Utility.cancelWaitDialog();
			}
			else if (msg.arg2 == 201) {
				// Redraws the rows so that getView picks up a newly renamed icon file.
				adapter.notifyDataSetChanged();
			}
			else {
				// Error messages have arg2 left at 0 and arg1 set to a string resource id.
				Utility.cancelWaitDialog();
				Utility.showToast(Setting.this, msg.arg1, Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * Downloads a site icon to "icon_<id>.png_tmp" and renames it to "icon_<id>.png" once it is
	 * complete, then posts 201 to redraw the list.
	 */
	private void downloadIcon(String id, String url) throws IOException {

		File f = new File(Utility.ALBUM_DIRECTORY);
		if (f.mkdir()) {
			System.out.println("create dir:" + Utility.ALBUM_DIRECTORY);
		}

		String dirpath = Utility.ALBUM_DIRECTORY + "icon/";
		File dir = new File(dirpath);
		if (dir.mkdir()) {
			System.out.println("create dir:" + dirpath);
		}

		String filepath = dirpath + "icon_" + id + ".png_tmp";
		
		final File file = new File(filepath);
		// A non-empty temp file stops a second download; an empty one is removed and fetched
		// again.
		if (file.exists()) {
			long filelength = file.length();
			if (filelength > 0) {
				return;
			}
			else {
				file.delete();
			}
		}

		file.createNewFile();
		final FileOutputStream outStream = new FileOutputStream(file);

		TransServer trans = new TransServer();
		// Each arriving slice is written to the open stream; the stream is closed on either the
		// error or the receive callback.
		trans.Download(url, new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request, Exception ex) {
				try {
					outStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				file.delete();
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String result) {
				try {
					outStream.close();

					/* 重命名 */
					String filename = file.getAbsolutePath();
					// For example ".../icon/icon_42.png_tmp" becomes ".../icon/icon_42.png", the
					// name getView looks for.
					filename = filename.replace("_tmp", "");
					file.renameTo(new File(filename));
					Utility.println(file.getName() + " is downloaded, rename to " + filename);

				} catch (IOException e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.arg2 = 201;
				getWebsiteHandler.sendMessage(msg);
			}

			@Override
			public void onArriveSlice(Object source, int totalSize, int arriveSize, int process, byte[] buffer,
					int readLen) {
				try {
					// With no stream, the download is stopped and nothing is written.
					if (outStream != null) {
						outStream.write(buffer, 0, readLen);
					}
					else
						Stop();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write ends the download as failed, so the partial file is not renamed.
					Stop();
					onError(source, null, e);
				}
			}
		});
	}

	@Override
	public void processNetChanged() {
		// A network change reloads the list, which refetches it only if the cache is empty or a
		// logout flag is set.
		bindData();
	}

}
