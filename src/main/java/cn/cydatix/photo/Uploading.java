/*
 * Shows DaemonService's upload queue as a list with per-item progress, and lets the user cancel a
 * waiting or running upload or restart a failed one. onCreate binds the service; once it connects,
 * bindData builds the adapter from getUploadQueue and registers myHandler for upload-change
 * messages. myHandler either updates one row's progress bar and text in place, found by view tags
 * that getView sets, or reloads the whole queue. onDestroy removes the listener and unbinds the
 * service.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cydatix.photo.entity.Upload;

import java.util.ArrayList;

public class Uploading extends Activity implements View.OnClickListener {
	// 界面控件
	private Button btnCamera = null;
	private UploadAdapter adapter = null;
	private TextView labPageTitle = null;
	private TextView labIsEmpty = null;
	private ListView list;
	private IDaemonService daemonService ;
	private DaemonService myService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动后台服务
	this.bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), serviceConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.uploading);

		initView();
		
		// Opening this screen from the upload notification clears all of the app's notifications.
		if(getIntent().getBooleanExtra("FromNotification", false)){
			// 是从通知栏过来
			NotificationManager ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			ntfManager.cancelAll();
			
		}
	}

	private void initView() {
		labPageTitle = (TextView) findViewById(R.id.labPageTitle);
		// The "..." stands in for the item count until the service connects and bindData writes
		// the real number.
		labPageTitle.setText(Utility.format(this.getString(R.string.uploading_title), "..."));

		labIsEmpty = (TextView) findViewById(R.id.labIsEmpty);
		
		list = (ListView) findViewById(R.id.ListView01);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * daemonService must already be connected; this is called only from onServiceConnected.
	 */
	private void bindData() {
		adapter = new UploadAdapter(daemonService.getUploadQueue());
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		labPageTitle.setText(Utility.format(this.getString(R.string.uploading_title), adapter.getCount()));

		if (adapter.getCount() <= 0)
			labIsEmpty.setVisibility(View.VISIBLE);
		else
			labIsEmpty.setVisibility(View.GONE);

		// The listener is added after the first bind, so later queue changes come in through
		// myHandler.
		daemonService.addUploadChangeListener(myHandler);
	}

	private class ViewHolder {
		public TextView labTitle;
		public TextView labIntro;
		public ImageView imgPhoto;
		public ProgressBar progressBar;
		public Button btnCancel;
		public Button btnReload;
	}

	/**
	 * Builds one row per Upload, and its own onClick sends the cancel and reload button presses to
	 * the service by FileId.
	 */
	protected class UploadAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;

		private ArrayList<Upload> list;

		public UploadAdapter(ArrayList<Upload> list) {
			inflater = Uploading.this.getLayoutInflater();
			this.list = list;
		}

		@Override
		public int getCount() {
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int pos) {
			return (pos < list.size()) ? list.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public void reload(ArrayList<Upload> list) {
			this.list = list;
		}

		public void addItem(Upload item) {
			list.add(item);
		}

		public void removeItem(int pos) {
			list.remove(pos);
		}

		public ArrayList<Upload> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int pos, View child, ViewGroup parent) {
			// Rows are inflated once and reused, but each call looks up its child views again,
			// since no holder is kept.
			Upload item = list.get(pos);

			if (child == null) {
				// 使用自定义的upload_listitem布局
				child = inflater.inflate(R.layout.upload_listitem, null);
			}

			TextView labTitle = (TextView) child.findViewById(R.id.labTitle);
			TextView labIntro = (TextView) child.findViewById(R.id.labIntro);
			ImageView imgPhoto = (ImageView) child.findViewById(R.id.imgPhoto);
			ProgressBar progressBar = (ProgressBar) child.findViewById(R.id.ProgressBar01);
			Button btnCancel = (Button) child.findViewById(R.id.btnCancel);
			Button btnReload = (Button) child.findViewById(R.id.btnReload);

			labTitle.setText(item.getTitle());
			labIntro.setTextColor(getResources().getColor(R.color.font_grayblack));
			// The "txt_" and "bar_" tags with the FileId let myHandler find this row's views
			// without rebuilding the list.
			labIntro.setTag("txt_" + item.FileId);

			btnCancel.setVisibility(View.GONE);
			btnReload.setVisibility(View.GONE);
			// Both buttons are hidden first; waiting and uploading items show Cancel, failed items
			// show Reload in red, and any other status shows a blank line with no buttons.
			switch (item.Status) {
			case Upload.STATUS_WAIT: // 等待上传
				labIntro.setText(R.string.uploading_wait);
				btnCancel.setVisibility(View.VISIBLE);
				break;
			case Upload.STATUS_UPLOADING: // 上传中
				labIntro.setText(Utility.format(Uploading.this.getString(R.string.uploading_upload),
						Utility.formatFileSize(item.Completed), Utility.formatFileSize(item.Length)));
				btnCancel.setVisibility(View.VISIBLE);
				break;
			case Upload.STATUS_ERROR: // 上传出错
				labIntro.setText(R.string.uploading_error);
				labIntro.setTextColor(getResources().getColor(R.color.font_red));
				btnReload.setVisibility(View.VISIBLE);
				break;
			default:
				labIntro.setText("");
				break;
			}

			progressBar.setTag("bar_" + item.FileId);
			// The maximum is the length plus ten percent, truncated; for Length 1000 it is 1100,
			// so Completed 1000 fills the bar to about 91 percent.
			progressBar.setMax(item.Length + (int) (item.Length * 0.1));
			progressBar.setProgress(item.Completed);

			// The thumbnail is cached on the Upload item, so each photo is scaled to 100x100 only
			// once.
			if (item.Thumb == null) {
				item.Thumb = Utility.zoomBitmap(item.FilePath, 100, 100);
				Utility.println("item.Thumb:" + item.Thumb.getWidth() + "x" + item.Thumb.getHeight());
			}

			imgPhoto.setImageBitmap(item.Thumb);

			btnCancel.setOnClickListener(this);
			btnCancel.setTag(item.FileId);

			btnReload.setOnClickListener(this);
			btnReload.setTag(item.FileId);

			return child;
		}

		@Override
		public void onClick(View v) {
			// The button's tag holds the FileId that getView set for the row.
			switch (v.getId()) {
			case R.id.btnCancel:
				daemonService.cancelUpload(v.getTag().toString());
				break;
			case R.id.btnReload:
				daemonService.restartUpload((String) v.getTag());
				break;
			}
		}
	}
	
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A status-change message with positive progress updates only that row's bar and text
			// in place; every other message reloads the whole queue.
			int completed = msg.getData().getInt("Completed");
			// 上传中且有进度时只刷新对应条目的进度
			if (msg.arg1 == DaemonService.ON_UPLOAD_STATUS_CHANGED && completed > 0) {
				String fileId = msg.getData().getString("FileId");
				if (fileId != null) {
					// Rows that are scrolled off screen are not found and are skipped; their
					// progress appears when getView redraws them from item.Completed.
					View v = list.findViewWithTag("bar_" + fileId);
					if (v != null) {
						ProgressBar progressBar = (ProgressBar) v;
						progressBar.setProgress(completed);

						TextView labIntro = (TextView) list.findViewWithTag("txt_" + fileId);
						labIntro.setText(Utility.format(Uploading.this.getString(R.string.uploading_upload), Utility
								.formatFileSize(completed), Utility.formatFileSize(msg.getData().getInt("Total"))));
					}
				}
			}
			else {
				// Refetching the queue from the service picks up items that were added, removed or
				// changed in status.
				adapter.reload(daemonService.getUploadQueue());
				adapter.notifyDataSetChanged();

				labPageTitle.setText(Utility.format(Uploading.this.getString(R.string.uploading_title), adapter
						.getCount()));

				if (adapter.getCount() <= 0)
					labIsEmpty.setVisibility(View.VISIBLE);
				else
					labIsEmpty.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * bindData runs only after this callback, so the adapter and the listener depend on the
	 * service connection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			daemonService = (IDaemonService)service;
			bindData();
		}

		public void onServiceDisconnected(ComponentName className) {
			daemonService = null;
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always returns to TakePhoto and finishes this screen, whatever screen opened
			// it.
			Intent allIntent = new Intent(Uploading.this, TakePhoto.class);
			Uploading.this.startActivity(allIntent);
			Uploading.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		
		// 在onStop之后调用
		// The listener is registered only once the service has connected.
		if (daemonService != null)
			daemonService.removeUploadChangeListener(myHandler);
		// 解除绑定后台服务
		unbindService(serviceConnection);
		
		super.onDestroy();
	}

}
