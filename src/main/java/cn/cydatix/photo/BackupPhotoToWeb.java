/*
 * Shows the photos named by the launching intent, lets the user confirm a batch upload, and hands
 * the accepted batch to a bound background service. The intent carries either plain file paths
 * (plus parcelable image info for returning to the selection screen) or media URIs, and files that
 * no longer exist are dropped before the list and count are shown. On confirmation each file
 * becomes an Upload record, and one multi-file request built from all records is sent on a worker
 * thread. The reply is parsed there, per-file fields are copied back onto the records by index,
 * and a Message to the UI-thread handler either passes the batch to the service or shows an error
 * toast.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.Upload;
import cn.cydatix.photo.sqlite.MediaStoreUtil;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BackupPhotoToWeb extends Activity implements View.OnClickListener {
	/**
	 * Set and cleared only by the connection callbacks below, so it stays null until binding
	 * completes.
	 */
	private IDaemonService daemonService;
	private ArrayList<ImageInfo> images;
	private TextView tView = null;
	private int photoCount = 0;
	private Uri photoUri = null;
	private ArrayList<String> photoUriList = null;
	/**
	 * Kept in the same order as photoUriList, because reply entries are matched to records by
	 * index.
	 */
	private ArrayList<Upload> mUploadRequest = null;
	/**
	 * Holds the last record built; constructRequest reads its descriptive fields once for the
	 * whole batch.
	 */
	private Upload upload = null;
	private String photoFile = null;
	/**
	 * True when the intent carried plain file paths; it selects path handling over media lookup
	 * and picks the screen that back actions return to.
	 */
	private boolean bFromMutleSelect = false;
	private ListView listView = null;
	private Button btnBackButton = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			daemonService = (IDaemonService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * worker thread are handled on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An arg2 of 200 is set when at least one reply entry had code "0"; any other value
			// means arg1 holds a string resource id for the error.
			if (msg.arg2 == 200) {
				boolean bTaskOver = daemonService.addMutleUpload(mUploadRequest);
				Utility.showToast(BackupPhotoToWeb.this,
						R.string.share_photo_upload_background, Toast.LENGTH_LONG);

				// The empty statement keeps an externally launched screen open after the service
				// accepts the batch; otherwise acceptance returns to the camera screen, and
				// refusal stays here.
				if ((getIntent().getBooleanExtra("FromExternal", false) && bTaskOver));
				else {
					if (bTaskOver) {
						Intent intent = new Intent(BackupPhotoToWeb.this,
								TakePhoto.class);
						startActivity(intent);
						finish();
					}
				}
			} else {
				Utility.showToast(BackupPhotoToWeb.this,
						getString(msg.arg1), Toast.LENGTH_SHORT);
			}

			// Runs for both outcomes and closes the dialog opened by sureUpload.
			Utility.cancelWaitDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backupframe);
		bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"),
				serviceConnection, Service.BIND_AUTO_CREATE);

		mUploadRequest = new ArrayList<Upload>();
		photoUriList = new ArrayList<String>();
		tView = (TextView) findViewById(R.id.showinfobackup);
		listView = (ListView)findViewById(R.id.MutleList);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams)listView.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// The list takes half the screen height, for example 400 px on an 800 px tall display.
		linearParams.height=dm.heightPixels/2;
        listView.setLayoutParams(linearParams); 
		btnBackButton = (Button)findViewById(R.id.btnbackTotakephoto);
		
		// The count title is set only when at least one file remains; the list adapter is still
		// set and is empty in that case.
		if (getParameters()) {
			tView.setTextSize(24);
			tView.setText("您将备份总共 " + photoCount + " 张照片到移动相册服务器:");
		}
		listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1,
                getData()));
		
		btnBackButton.setOnClickListener(this);
	}

	/**
	 * Returns true only when at least one listed file still exists, and leaves photoCount equal to
	 * the pruned list size.
	 */
	private boolean getParameters() {
		Intent from = getIntent();

		if (from.getStringArrayListExtra("photoLocalURL") != null) {
			bFromMutleSelect = true;
			photoUriList = from.getStringArrayListExtra("photoLocalURL");
			Bundle temp = from.getExtras();
			// Only kept to be passed back to the selection screen by the back actions.
			images = temp.getParcelableArrayList("images");
			if (photoUriList != null) {
				photoCount = photoUriList.size();
				// drop files that no longer exist
				for (int i = photoCount - 1; i >= 0; i--) {
					photoFile = photoUriList.get(i);
					File jpegFile = new File(photoFile);

					if (!jpegFile.exists()) {
						Utility.showToast(
								BackupPhotoToWeb.this,
								Utility.format(
										getString(R.string.upload_photo_error_notfound),
										photoFile), Toast.LENGTH_LONG);
						photoUriList.remove(i);
					}
				}

				photoCount = photoUriList.size();
				if (photoCount > 0 && photoUriList != null) {
					return true;
				}
			}
		} else {
			photoUriList = from.getStringArrayListExtra("photoUri");
			if (photoUriList != null) {
				photoCount = photoUriList.size();
				// drop files that no longer exist
				for (int i = photoCount - 1; i >= 0; i--) {
					Object object = photoUriList.get(i);
					photoUri = (Uri) object;
					photoFile = MediaStoreUtil.getImagePath(BackupPhotoToWeb.this,
							photoUri);
					File jpegFile = new File(photoFile);

					if(!jpegFile.exists())
					{
						Utility.showToast(BackupPhotoToWeb.this,
								Utility.format(getString(R.string.upload_photo_error_notfound), photoFile),
								Toast.LENGTH_LONG);
						photoUriList.remove(i);
					}
				}

				photoCount = photoUriList.size();
				if (photoCount > 0 && photoUriList != null) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Builds display names in list order from the text after the last slash, so
	 * "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path with no slash stays whole, since lastIndexOf
	 * gives -1 and the substring starts at 0.
	 */
	private List<String> getData() {

		List<String> data = new ArrayList<String>();

		for (int i = 0; i < photoCount; i++) {
			if (bFromMutleSelect) {
				photoFile = photoUriList.get(i);
			} else {
				Object object = photoUriList.get(i);
				photoUri = (Uri) object;
				photoFile = MediaStoreUtil.getImagePath(BackupPhotoToWeb.this,
						photoUri);
			}
			photoFile = photoFile.substring(photoFile.lastIndexOf("/") + 1,
					photoFile.length());
			data.add(photoFile);
		}
		return data;
	}
	public void sureUpload(View v) {

		// A press after an error reply starts the list afresh.
		mUploadRequest.clear();
		try {
			if (bFromMutleSelect) {
				for (int i = 0; i < photoUriList.size(); i++) {
					photoFile = photoUriList.get(i);
					Log.i("android", "i=" + i + ", uri=" + photoFile);
					backupPhotoToWeb(photoFile);
				}
				constructRequest();
			} else {
				for (int i = 0; i < photoUriList.size(); i++) {
					Object object = photoUriList.get(i);
					photoUri = (Uri) object;
					photoFile = MediaStoreUtil.getImagePath(BackupPhotoToWeb.this,
							photoUri);
					Log.i("android", "i=" + i + ", uri=" + photoFile);
					backupPhotoToWeb(photoFile);
				}
				constructRequest();
			}

		} catch (Exception e) {
			// no request was sent, so no reply would close the wait dialog
			Log.e("android", "error: " + e.getMessage());
			return;
		}
		
		// Shown only after the worker thread is started; the handler cancels it when the reply or
		// error arrives.
		Utility.showWaitDialog(this, R.string.uploading_request_NetDiskSpace, false);
	}
	
	

	@Override
	public void onClick(View V) {
		switch (V.getId()) {
		case R.id.btnbackTotakephoto:
			if (bFromMutleSelect) {
				Intent intent = new Intent(this, imageMutleSelect.class);

				intent.putParcelableArrayListExtra("images", images);
				startActivity(intent);
				finish();
			} else {
				Utility.preExit(this,daemonService);
			}
			break;
		default:
			break;
		}
		// Runs for every click, including the default case.
		finish();
	}

	private void goHome() {
		Intent intent = new Intent(this, TakePhoto.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handled the same way as the back button, and super still receives the same key
	    // afterwards.
	    switch(keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	        	if (bFromMutleSelect) {
					Intent intent = new Intent(this, imageMutleSelect.class);
					intent.putParcelableArrayListExtra("images", images);
					startActivity(intent);
					finish();
				} else {
					Utility.preExit(this,daemonService);
				}
	            break;
	    }
	    return   super.onKeyDown(keyCode, event);
	}
	/**
	 * Builds one record: name and length come from the photoStr file, while FilePath is taken from
	 * the photoFile field, which both callers set to the same path just before calling.
	 */
	public void backupPhotoToWeb(String photoStr) {
		File jpegFile = new File(photoStr);
		Log.i("android", "this is backupPhotoToWeb----------");
		upload = new Upload();
		upload.ServerUrl = Utility.getHttpServerHost(this);
		upload.FilePath =photoFile;
	    upload.Name = Utility.encode(jpegFile.getName());
		// File.length() returns a long, so the cast keeps only the low 32 bits.
		upload.Length = (int) jpegFile.length();
		upload.Description="";
		upload.GPS = "";
		upload.Address = "";
		upload.FileExif="";
		upload.ShareWeb="";
		mUploadRequest.add(upload);
	}
	/**
	 * With records a.jpg of 1024 bytes and b.jpg of 2048 bytes, FileName becomes "a.jpg,b.jpg" and
	 * FileSize "1024,2048"; commas go only between entries, so a single file carries none.
	 */
	private void constructRequest() {
		RequestPacket request = new RequestPacket();
		String Names="";
		String Lengths="";
		String Createtimes="";
		request.servicePath = "/AndMob/MultiPhotoUpload";
		for(int i=0;i<mUploadRequest.size();i++)
		{
			Names+=mUploadRequest.get(i).Name;
			Lengths+=mUploadRequest.get(i).Length;
			// Each entry gets the time the request is built, in yyyyMMddHHmmss form, not the
			// file's own time.
			Createtimes+=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			if(i<mUploadRequest.size()-1)			
			{
				Names+=",";
				Lengths+=",";
				Createtimes+=",";
			}
		}
		request.addArgument("Mobile", Utility.ticket.UserName, true);
		request.addArgument("source", "5");
		request.addArgument("FileName", Names);
		request.addArgument("FileSize", Lengths);
		request.addArgument("FileCreateTime", Createtimes);
		// These single-valued arguments come from the last record; every record sets them to empty
		// strings in backupPhotoToWeb.
		request.addArgument("FileExif", upload.FileExif, true);
		request.addArgument("FileGPS", upload.GPS, true);
		request.addArgument("Description", upload.Description, true);
		request.addArgument("FileLocation", upload.Address, true);
		// The uid argument is added only when the ticket carries one.
		if (Utility.ticket.uid != null) {
			request.addArgument("uid", Utility.ticket.uid);
		}
		// The network call runs off the UI thread, and its outcome returns only through myHandler.
		new Thread(new SendRequest(request)).start();
	}
	/**
	 * Performs one request on the worker thread and turns the outcome into a Message for
	 * myHandler.
	 */
	public class SendRequest implements Runnable {

		private RequestPacket request;

		public SendRequest(RequestPacket request) {
			this.request = request;
		}

		@Override
		public void run() {

			TransServer server = new TransServer(
					Utility.getHttpServerHost(BackupPhotoToWeb.this));
			Log.e("uploadPhotoFile", " request service 1===========1==== ");
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					Log.e("uploadPhotoFile",
							" request service 1==========error==== ");
					System.out.println("onError");
					Message msg = new Message();
					// The exact class is compared, so a subclass of ServerException counts as a
					// network error.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}

					// arg2 stays 0 here, so the handler shows the arg1 text.
					myHandler.sendMessage(msg);

				}

				@SuppressWarnings("unchecked")
				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {

					Message msg = new Message();

					try {

						JSONParser parser = new JSONParser();
						// Each expected key holds one comma-separated entry per file; a missing
						// key makes get return null, toString then throws, and the catch below
						// reports an action error.
						JSONObject result = (JSONObject) parser.parse(response);
						String errcode = result.get("code").toString();
						String uploadcode = result.get("uploadCode").toString();
						String urlstr = result.get("url").toString();
						String taskID = result.get("taskID").toString();
						String FileId = result.get("netDiskID").toString();
						String[] errcodeArray;
						String[] uploadcodeArray;
						String[] urlstrArray;
						String[] taskIDArray;
						String[] FileIdArray;
						Log.e("BackPhotoToWeb",
								"OnReceive    errcode:" + errcode
										+ "==uploadcode:" + uploadcode
										+ "==urlarray:" + urlstr + "==taskID:"
										+ taskID + "==FileId:" + FileId);

						Log.e("uploadPhotoFile",
								" request service 1==========success==== ");

						// one comma-separated entry per uploaded file
						errcodeArray = errcode.split(",");
						uploadcodeArray = uploadcode.split(",");
						urlstrArray = urlstr.split(",");
						taskIDArray = taskID.split(",");
						FileIdArray = FileId.split(",");
						Log.e("uploadPhotoFile", "file size:========="
								+ errcodeArray.length);
						// Entries are used only when all five lists have the same length; if they
						// differ no field is copied, arg2 stays 0 and the reply is an action error.
						if (errcodeArray.length == uploadcodeArray.length
								&& urlstrArray.length == taskIDArray.length
								&& FileIdArray.length == errcodeArray.length) {
							// For codes "0,5", entry 0 has its fields copied and arg2 becomes 200,
							// while entry 1 sets arg1 from the ErrorCode map; because arg2 is 200,
							// the handler takes the success branch and passes the whole list to
							// the service.
							for (int i = 0; i < errcodeArray.length; i++) {
								if (errcodeArray[i].equals("0")) {
									msg.arg2 = 200;
									mUploadRequest.get(i).UploadCode = uploadcodeArray[i];
									mUploadRequest.get(i).UploadUrl = urlstrArray[i];
									Log.e("uploadPhotoFile", "uploadUrl " + i
											+ "===" + urlstrArray[i]);
									mUploadRequest.get(i).TaskID = taskIDArray[i];
									mUploadRequest.get(i).FileId = FileIdArray[i];
									Log.e("uploadPhotoFile", "FileId " + i
											+ "===" + FileIdArray[i]);
								} else {
									msg.arg1 = ErrorCode.preUploadCode
											.get(errcodeArray[i]);
								}
							}
						} else {
							msg.arg1 = R.string.alert_ActionErr;
						}
					} catch (Exception e) {
						msg.arg1 = R.string.alert_ActionErr;
						e.printStackTrace();
					}

					// Sent on both paths, so the wait dialog is always closed once a reply is
					// received.
					myHandler.sendMessage(msg);
				}
			});

		}

	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

}
