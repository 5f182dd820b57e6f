/*
 * Shows one photo for sharing with a caption and a place, lists the share sites, and hands a
 * prepared upload to the bound daemon service. onCreate binds the service, resolves the photo path
 * from the intent, decodes a preview in the background and fetches the site list unless the static
 * DaemonService.websites cache already holds one. Pressing OK builds an Upload with EXIF, an
 * optional GPS fix and the checked sites. It then asks the server for an upload slot on a worker
 * thread. Worker threads post their results to the handlers, which update the screen on the main
 * thread. The success handler calls addUpload on the service, so the connection started in
 * onCreate must have arrived by then.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.Upload;
import cn.cydatix.photo.entity.WebSite;
import cn.cydatix.photo.sqlite.MediaStoreUtil;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import valmefen.android.camera.CameraUtil;

/**
 * Registers itself as Utility.currentProcessNet in onCreate, so processNetChanged can re-fetch the
 * site list while this screen is alive.
 */
public class SharePhoto extends Activity implements View.OnClickListener,
		IProcessNetChanged {
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int RESULT_SELECT_PHOTO = 102;
	/**
	 * Request code for the place picker opened from txtWhere or pnlWhere; a non-empty result
	 * replaces the place text.
	 */
	private static final int RESULT_SELECT_POI = 103;

	private LinearLayout pnlWhere = null;
	private ImageView imgPhoto = null;
	private Button btnCancel = null, btnOK = null, btnSetting = null;
	private EditText txtInfo = null, txtWhere = null;
	private ListView list;
	private WebAdapter adapter = null;
	/**
	 * Local path of the photo, from the "File" extra or resolved from photoUri; onClick checks it
	 * for null and for an existing file before uploading.
	 */
	private String photoFile = null;
	/**
	 * Image list carried through to the multi-select and filter screens when the user goes back.
	 */
	private ArrayList<ImageInfo> images;
	private Uri photoUri = null;
	/**
	 * Built when OK is pressed and read later by locationHandler and myHandler, which fill in GPS
	 * and server fields on it.
	 */
	private Upload upload = null;
	/**
	 * Created only for a photo from TakePhoto when the service has no location yet;
	 * locationHandler reads its fix.
	 */
	private GPSLocation gpsLocation;
	/**
	 * Bitmap decoded by loadPhoto; this activity recycles it in onDestroy.
	 */
	private Bitmap previewPhoto = null;
	/**
	 * Decodes the preview off the main thread; an AsyncTask instance runs once, and bindData
	 * executes it.
	 */
	private AsyncTask<Object, Integer, Bitmap> loadPhoto = new AsyncTask<Object, Integer, Bitmap>() {

		@Override
		protected Bitmap doInBackground(Object... params) {
			// params[0] is photoFile; when it is null the task returns null and onPostExecute
			// shows the read-error dialog.
			if (params[0] != null) {
				try {
					// Full-size decode first; a large image can throw OutOfMemoryError, which
					// switches to the smaller fallback below. decodeFile returns null for an
					// unreadable file, which also ends in the error dialog.
					previewPhoto = BitmapFactory.decodeFile(params[0]
							.toString());
					Utility.println("previewPhoto by decodeFile:"
							+ params[0].toString());
				} catch (OutOfMemoryError ex) {
					if (previewPhoto != null)
						previewPhoto.recycle();
					// The display's pixel size bounds the fallback decode, so the preview never
					// needs more than one screen's worth of pixels.
					int dWidth = getWindowManager().getDefaultDisplay()
							.getWidth();
					int dHeight = getWindowManager().getDefaultDisplay()
							.getHeight();
					// Fallback preview path: with a 480x800 display, "/sdcard/a.jpg" becomes
					// "/sdcard/a_480x800.jpg" (and "a.png" "a_480x800.png"). If that file exists it
					// is decoded. Otherwise the original is scaled to the display size.
					File file = new File(params[0].toString().replaceFirst("(\\.[^./]*)?$",
							"_" + dWidth + "x" + dHeight + "$1"));
					if (file.exists())
						previewPhoto = BitmapFactory.decodeFile(file
								.getAbsolutePath());
					else
						previewPhoto = Utility.zoomBitmap(params[0].toString(),
								dWidth, dHeight);
					Utility.println("BitmapFactory.decodeFile OutOfMemoryError, use small image:"+file.getAbsolutePath());
				}
			}
			// Returns the field itself, so the bitmap shown is the one onDestroy recycles.
			return previewPhoto;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result means neither decode produced a bitmap; the dialog's button sends the
			// user back to TakePhoto.
			if (result != null) {
				imgPhoto.setImageBitmap(result);
			} else {
				new AlertDialog.Builder(SharePhoto.this)
						.setTitle(getString(R.string.alert_title))
						.setMessage(getString(R.string.share_photo_ioerror))
						.setNeutralButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										Intent intent = new Intent(
												SharePhoto.this, TakePhoto.class);
										startActivity(intent);
										SharePhoto.this.finish();
									}
								}).create().show();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BIND_AUTO_CREATE starts the service if needed; serviceConnection then stores the binder
		// and asks for a location before any upload.
		bindService(new Intent(
				"com.renleno.mobilegallery.android.DaemonService"), serviceConnection,
				Context.BIND_AUTO_CREATE);
		Utility.currentProcessNet = this;
		setContentView(R.layout.share_photo);

		// When the intent gives no usable photo, the alert is already showing and the view setup
		// and data loading are skipped.
		if (getParameters()) {
			initView();
			bindData();
		}
	}

	private boolean getParameters() {
		boolean ret = true;
		Intent intent = getIntent();
		photoFile = intent.getStringExtra("File");
		photoUri = intent.getParcelableExtra("FileUri");
		images = intent.getParcelableArrayListExtra("images");
		// Neither extra present: the dialog finishes the activity, and false keeps onCreate from
		// building the screen.
		if (photoFile == null && photoUri == null) {
			new AlertDialog.Builder(SharePhoto.this)
					.setTitle(getString(R.string.alert_title))
					.setMessage(getString(R.string.alert_ParameterErr))
					.setNeutralButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									SharePhoto.this.finish();
								}
							}).create().show();
			ret = false;
		} else {
			Utility.println("photoUri:"+photoUri);
			if (photoUri != null) {
				if (photoUri.getHost() == null
						|| "".equals(photoUri.getHost())) {
					photoFile = photoUri.getPath();
					boolean picFlag = false;
					Log.e("FilterPhoto","PhotoFile:"+photoFile);
					if(photoFile.endsWith(".jpeg")){
						Log.e("FilterPhoto","PhotoUri is contain .jpeg!");
						picFlag = true;
					}
					if(photoFile.endsWith(".jpg")){
						Log.e("FilterPhoto","PhotoUri is contain .jpg!");
						picFlag = true;
					}
					if(photoFile.endsWith(".png")){
						Log.e("FilterPhoto","PhotoUri is contain .png!");
						picFlag = true;
					}
					// The dialog cannot be dismissed without its button, which returns to
					// TakePhoto; returning false stops onCreate as above.
					if(!picFlag){
						Log.e("FilterPhoto","PhotoFile is not bitmap file !");
						new AlertDialog.Builder(this)
								.setTitle(getString(R.string.alert_title))
								.setMessage(
										getString(R.string.alert_file_pattern))
								.setCancelable(false)
								.setPositiveButton(
										getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												Intent intent = new Intent(
														SharePhoto.this,
														TakePhoto.class);
												startActivity(intent);
												SharePhoto.this.finish();
											}
										}).create().show();
						return false;
					}
				} else {
                    Log.e("FilterPhoto","MediaStore Util");
					// Content-style URIs are resolved to a file path through the media store.
					photoFile = MediaStoreUtil.getImagePath(this, photoUri);
				}
				Utility.println("photoFile:"+photoFile);
			}
		}
		return ret;
	}

	private void initView() {
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Utility.bFilter is static and is set here; nothing in this class clears it, so later
		// SharePhoto screens also take the filter route on cancel and back, even without the
		// "FromFilter" extra.
		if(getIntent().getBooleanExtra("FromFilter", false) || Utility.bFilter) {
			btnCancel.setBackgroundResource(R.drawable.btn_photobar_back);
			Utility.bFilter = true;
		}else {
			btnCancel.setBackgroundResource(R.drawable.btn_photobar_cancel);
		}
		btnCancel.setOnClickListener(this);

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		txtInfo = (EditText) findViewById(R.id.txtInfo);
		txtWhere = (EditText) findViewById(R.id.txtWhere);
		pnlWhere = (LinearLayout) findViewById(R.id.pnlWhere);
		pnlWhere.setOnClickListener(this);
		txtWhere.setOnClickListener(this);

		list = (ListView) findViewById(R.id.ListView01);
		// Only bound sites react to a row tap; toggling the checkbox fires the adapter's
		// onCheckedChanged, which stores the choice.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View row, int position,
					long arg3) {
				WebSite website = (WebSite) adapter.getItem(position);
				if (website.Binded) {
					CheckBox chkEnable = (CheckBox) row
							.findViewById(R.id.chkEnable);
					chkEnable.setChecked(!chkEnable.isChecked());
				}
			}
		});
	}

	private void bindData() {
		// Caption and place can arrive pre-filled from the caller's "Info" and "POI" extras.
		if (getIntent().getStringExtra("Info") != null) {
			txtInfo.setText(getIntent().getStringExtra("Info"));
		}
		if (getIntent().getStringExtra("POI") != null) {
			txtWhere.setText(getIntent().getStringExtra("POI"));
		}

		loadPhoto.execute(photoFile);

		// The website list is cached in a static field on DaemonService. It is only fetched from
		// the server while that cache is empty, or null after Setting's fetch failed.
		if (DaemonService.websites == null || DaemonService.websites.size() <= 0) {
			// The request carries the user's mobile name and, when known, the uid; it runs on a
			// new thread and reports through getWebsiteHandler.
			RequestPacket request = new RequestPacket();

			request.servicePath = "/AndMob/ShareSite";
			request.addArgument("Mobile", Utility.ticket.UserName, true);
			if (Utility.ticket.uid != null)
				request.addArgument("uid", Utility.ticket.uid);

			new Thread(new GetWebsiteRequest(request)).start();
		} else {
			// A cached list is shown at once, with no network call.
			bindList();
		}

	}

	private void bindList() {
		// The adapter keeps the cached list itself, not a copy, so checkbox changes alter the
		// WebSite objects in DaemonService.websites that later screens read.
		adapter = new WebAdapter(DaemonService.websites);
		list.setAdapter(adapter);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		// Cancel goes back to where the user came from, checked in order: filter screen,
		// multi-select, external caller (just finish), otherwise TakePhoto.
		case R.id.btnCancel:
			if(getIntent().getBooleanExtra("FromFilter", false) || Utility.bFilter ){
				Intent mIntent=new Intent(this, FilterPhoto.class);
				mIntent.putExtra("FilePath", photoFile);
				if (getIntent().getBooleanExtra("FromMutleSelect", false)){
					mIntent.putParcelableArrayListExtra("images", images);
				}
				startActivity(mIntent);
				finish();
			}else if (getIntent().getBooleanExtra("FromMutleSelect", false)) {
				Intent intent = new Intent(this,imageMutleSelect.class);
				intent.putParcelableArrayListExtra("images", images);
				startActivity(intent);
				finish();
			} else if (getIntent().getBooleanExtra("FromExternal", false)) {
				this.finish();
			} else {
				Intent intent = new Intent(this, TakePhoto.class);
				startActivity(intent);
				this.finish();
			}
			break;
		case R.id.btnOK:
			// The caption check runs first. A missing path or a file deleted since the screen
			// opened ends with a toast and no upload.
			if (checkData()) {
				if (photoFile == null) {
					Utility.showToast(this, R.string.share_photo_error_notfound, Toast.LENGTH_LONG);
					return;
				}
				String shareIds = getShareWetsites();

				File file = new File(photoFile);
				if (!file.exists()) {
					Utility.showToast(this, R.string.share_photo_error_notfound, Toast.LENGTH_LONG);
					return;
				}
				Utility.showWaitDialog(this,
						R.string.share_photo_upload_wait, false);
				upload = new Upload();
				upload.ServerUrl = Utility.getHttpServerHost(this);
				upload.FilePath = photoFile;
				upload.Name = file.getName();
				// The size comes from the file on disk when OK is pressed and is sent as FileSize.
				upload.Length = (int) file.length();
				upload.Description = txtInfo.getText().toString();
				upload.Address = txtWhere.getText().toString();
				upload.FileExif = getExif(photoFile);
				upload.ShareWeb = shareIds;

				boolean islocationing = false;
				// Only photos from TakePhoto get GPS, as "longitude,latitude", longitude first.
				// With no cached fix a GPSLocation lookup starts, and the request is sent from
				// locationHandler instead of here.
				if (getIntent().getBooleanExtra("FromTakePhoto", false)) {
					if (DaemonService.location != null) {
						upload.GPS = Utility.format("{0},{1}",
								DaemonService.location.getLongitude(),
								DaemonService.location.getLatitude());

						Log.e("SharePhoto", "GPS:" + upload.GPS);

					} else {
						islocationing = true;
						gpsLocation = new GPSLocation(this, locationHandler);
						gpsLocation.getLocation();

					}
				} else {
					// Any other source sends no GPS and also clears the shared location held by
					// DaemonService.
					DaemonService.location = null;
				}
				if (!islocationing) {

					// FileCreateTime is the current time, not the file's, written as 14 digits in
					// the form yyyyMMddHHmmss. locationHandler builds the same request, so both
					// places must change together.
					RequestPacket request = new RequestPacket();

					request.servicePath = "/AndMob/MobileUploadUrl";
					request.addArgument("Mobile", Utility.ticket.UserName, true);
					request.addArgument("source", "5");
					request.addArgument("FileName", upload.Name, true);
					request.addArgument("FileSize", upload.Length);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date = new Date();
					request.addArgument("FileCreateTime", sdf.format(date));
					request.addArgument("FileExif", upload.FileExif, true);
					request.addArgument("FileGPS", upload.GPS, true);
					request.addArgument("Description", upload.Description, true);
					request.addArgument("FileLocation", upload.Address, true);
					if (Utility.ticket.uid != null)
						request.addArgument("uid", Utility.ticket.uid);

					new Thread(new SendRequest(request)).start();
				}
			}
			break;
		case R.id.txtWhere:
		case R.id.pnlWhere:
			// The picker's reply arrives in onActivityResult under RESULT_SELECT_POI.
			Intent intent = new Intent(this, IAmWhere.class);
			startActivityForResult(intent, RESULT_SELECT_POI);
			break;
		default:
			break;
		}
	}

	/**
	 * Reached only after onClick started a GPS lookup. what == 1 is treated as a finished lookup
	 * and copies the fix when one exists. Any other message still sends the upload, with
	 * upload.GPS left as it was.
	 */
	Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (gpsLocation.location != null) {
					upload.GPS = Utility.format("{0},{1}",
							gpsLocation.location.getLongitude(),
							gpsLocation.location.getLatitude());
				}
				Log.e("GPS", upload.GPS);
			}

			RequestPacket request = new RequestPacket();

			request.servicePath = "/AndMob/MobileUploadUrl";
			request.addArgument("Mobile", Utility.ticket.UserName, true);
			request.addArgument("source", "5");
			request.addArgument("FileName", upload.Name, true);
			request.addArgument("FileSize", upload.Length);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			request.addArgument("FileCreateTime", sdf.format(new Date()));
			request.addArgument("FileExif", upload.FileExif, true);
			request.addArgument("FileGPS", upload.GPS, true);
			request.addArgument("Description", upload.Description, true);
			request.addArgument("FileLocation", upload.Address, true);
			if (Utility.ticket.uid != null)
				request.addArgument("uid", Utility.ticket.uid);
			new Thread(new SendRequest(request)).start();

			super.handleMessage(msg);
		}
	};

	/**
	 * An "Exif" extra is returned unchanged. Otherwise a JSON object is built from
	 * CameraUtil.getExif, with values escaped and keys written as they come, and null values
	 * skipped. For example, {ISO=100, Flash=null} gives {"ISO":"100"}. A null path, an SDK below
	 * ECLAIR_0_1 or an empty map gives "{}".
	 */
	public String getExif(String filepath) {
		if (getIntent().getStringExtra("Exif") != null) {
			Utility.println("exif:" + getIntent().getStringExtra("Exif"));
			return getIntent().getStringExtra("Exif");
		} else {
			StringBuilder str = new StringBuilder("{");
			if (filepath != null && Utility.sdkLevel >= Build.VERSION_CODES.ECLAIR_0_1) {
				Map<String, String> map = CameraUtil.getExif(filepath);
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (value != null) {
						// A length above 1 means a pair follows the opening brace, so a comma is
						// needed.
						if (str.length() > 1)
							str.append(",");
						str.append("\"" + key + "\":\"" + JSONValue.escape(value) + "\"");
					}
				}
			}
			str.append("}");
			Utility.println("exif:" + str.toString());
			return str.toString();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder is cast to IDaemonService, so the service must hand out that local interface;
		// a location request is made as soon as it connects.
		public void onServiceConnected(ComponentName name, IBinder service) {
			daemonService = (IDaemonService) service;
			daemonService.requestLocation();
		}

		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect the field is null until the service connects again.
			daemonService = null;
		}
	};
	private IDaemonService daemonService;

	/**
	 * Runs the upload-slot request on a worker thread and posts one Message to myHandler. arg2 ==
	 * 200 marks success and carries uploadCode, url, taskID and FileId (read from netDiskID) in a
	 * Bundle. Otherwise arg1 holds a string resource id for the toast.
	 */
	public class SendRequest implements Runnable {
		private RequestPacket request = null;

		public SendRequest(RequestPacket request) {
			this.request = request;
		}

		@Override
		public void run() {
			TransServer server = new TransServer(
					Utility.getHttpServerHost(SharePhoto.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					System.out.println("onError");
					Message msg = new Message();
					// Only the exact ServerException class counts as a server error; any other
					// exception, including a subclass, is reported as a network error.
					if (ex.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else
						msg.arg1 = R.string.alert_NetWorkErr;
					myHandler.sendMessage(msg);
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String result) {
					Message msg = new Message();
					try {
						JSONParser parser = new JSONParser();
						JSONObject results = (JSONObject) parser.parse(result);
						String errcode = results.get("code")
								.toString();
						// Code "0" is success. If a success reply lacks one of the four fields,
						// toString on null throws inside the try and the user sees
						// alert_ActionErr.
						if (errcode.equals("0")) {
							msg.arg2 = 200;
							Bundle data = new Bundle();
							data.putString("uploadCode", results.get("uploadCode").toString());
							data.putString("url", results.get("url").toString());
							data.putString("taskID", results.get("taskID").toString());
							data.putString("FileId", results.get("netDiskID").toString());
							msg.setData(data);

						} else {
							// Any other code is looked up in ErrorCode.preUploadCode to choose the
							// message.
							msg.arg1 = ErrorCode.preUploadCode
									.get(errcode);
						}
					} catch (Exception ex) {
						msg.arg1 = R.string.alert_ActionErr;
						ex.printStackTrace();
					}
					myHandler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * Created with the activity on the main thread, so it can touch views. On success it fills in
	 * the server fields and hands the upload to the service for the transfer. It then leaves the
	 * screen as the success path of onClick's cancel routing does. The wait dialog is closed on
	 * both outcomes.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg2 == 200) {
				upload.FileId = msg.getData().getString("FileId");
				upload.TaskID = msg.getData().getString("taskID");
				upload.UploadCode = msg.getData().getString("uploadCode");
				upload.UploadUrl = msg.getData().getString("url");
				daemonService.addUpload(upload);
				Utility.showToast(SharePhoto.this,
						R.string.share_photo_upload_background, Toast.LENGTH_LONG);

				if (getIntent().getBooleanExtra("FromExternal", false)) {
					SharePhoto.this.finish();
				} else {
					Intent intent = new Intent(SharePhoto.this, TakePhoto.class);
					startActivity(intent);
					SharePhoto.this.finish();
				}

			} else {
				Utility.showToast(SharePhoto.this, getString(msg.arg1),
						Toast.LENGTH_SHORT);
			}
			Utility.cancelWaitDialog();
		}
	};

	/**
	 * Parses the "dataList" array into WebSite objects. A "state" of "1" means bound, another
	 * value means unbound, and no state means bound. The default-share flag comes from the local
	 * setting for that site id, "mode" is parsed as an int, and "username" is Base64-decoded as
	 * UTF-8. One bad entry, such as a missing mode, throws and discards the whole list with
	 * share_photo_error_website.
	 */
	class GetWebsiteRequest implements Runnable {
		private RequestPacket request = null;

		public GetWebsiteRequest(RequestPacket request) {
			this.request = request;
		}

		public void run() {
			TransServer server = new TransServer(
					Utility.getHttpServerHost(SharePhoto.this));
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					System.out.println("onError");
					Message msg = new Message();
					if (ex.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else
						msg.arg1 = R.string.alert_NetWorkErr;
					getWebsiteHandler.sendMessage(msg);
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String result) {
					Message msg = new Message();
					try {
						JSONParser parser = new JSONParser();
						JSONObject results = (JSONObject) parser.parse(result);
						if (results.get("code").toString().equals("0")) {
							ArrayList<WebSite> websites = new ArrayList<WebSite>();
							JSONArray items = (JSONArray) results
									.get("dataList");
							Utility.println("dataList:" + items.size());
							for (int i = 0; i < items.size(); i++) {
								JSONObject item = (JSONObject) items.get(i);
								WebSite web = new WebSite();
								web.Id = (String) item.get("id");
								web.Name = (String) item.get("site_name");
								if (item.get("state") != null) {
									web.Binded = (item.get("state")).toString()
											.equals("1");
								} else {
									web.Binded = true;
								}
								web.DefaultShare = Utility.getDefaultShare(
										SharePhoto.this, web.Id);
								web.Icon = (String) item.get("logo_url");

								web.AuthMode = Integer.parseInt(item.get(
										"mode").toString());
								web.UserName = Base64.decode(item.get(
										"username").toString(), "UTF-8");

								websites.add(web);
							}
							msg.arg2 = 200;
							Bundle data = new Bundle();
							data.putParcelableArrayList("Result", websites);
							msg.setData(data);
						} else {
							msg.arg1 = R.string.share_photo_error_website;
						}
					} catch (Exception ex) {
						msg.arg1 = R.string.share_photo_error_website;
						ex.printStackTrace();
					}

					getWebsiteHandler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * Handles three kinds of message. arg2 200 is a new site list: it replaces the static cache,
	 * rebinds, and starts one icon download per site. arg2 201 is a finished icon, and the rows
	 * are redrawn so the file shows. Any other value shows the error id in arg1.
	 */
	private Handler getWebsiteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg2 == 200) {
				// Setting this flag records that the list was refreshed after a successful fetch.
				Utility.isProcessedNetChanged = true;
				DaemonService.websites = msg.getData()
						.getParcelableArrayList("Result");
				bindList();
				for (WebSite web : DaemonService.websites) {
					try {
						// An IOException while creating one icon file is printed, and the loop
						// goes on to the next site.
						downloadIcon(web.Id, web.Icon);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (msg.arg2 == 201) {
				adapter.notifyDataSetChanged();
			} else {
				Utility.showToast(SharePhoto.this, msg.arg1,
						Toast.LENGTH_SHORT);
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("requestCode:" + requestCode);
		switch (requestCode) {
		case RESULT_SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Utility.println("data.getData:" + data.getData());
				imgPhoto.setImageBitmap(MediaStoreUtil.getBitmap(this, data
						.getData()));
			}
			break;
		case RESULT_SELECT_POI:
			if (resultCode == RESULT_OK) {
				// Only a non-empty place replaces the current text, so an empty reply keeps what
				// was there.
				String where = data.getStringExtra("Where");
				if (where.length() > 0)
					txtWhere.setText(where);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Routes back like Cancel, with two differences: the filter route passes no image list,
		// and the multi-select route does not finish. The event then still goes to super.onKeyDown
		// for the platform's default back handling.
		case KeyEvent.KEYCODE_BACK:
			if(getIntent().getBooleanExtra("FromFilter", false) || Utility.bFilter) {
				Intent mIntent=new Intent(this, FilterPhoto.class);
				mIntent.putExtra("FilePath", photoFile);
				startActivity(mIntent);
				finish();
			}else if (getIntent().getBooleanExtra("FromMutleSelect", false)) {
				Intent intent = new Intent(this,imageMutleSelect.class);
				intent.putParcelableArrayListExtra("images", images);
				startActivity(intent);
			} else if (getIntent().getBooleanExtra("FromExternal", false)) {
				this.finish();
			} else {
				Intent intent = new Intent(this, TakePhoto.class);
				startActivity(intent);
				this.finish();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	private boolean checkData() {
		boolean ret = true;
		// Captions up to 14 characters pass. At 15 the error shows on the field and the upload is
		// not started.
		if(txtInfo.getText().length()>14){
			ret = false;
			txtInfo.setError(getString(R.string.share_photo_info_too_long));
		}
		return ret;
	}
	/**
	 * With two checked sites the result is [{"SiteId":"3","Mode":"1"},{"SiteId":"5","Mode":"2"}].
	 * With none checked, or no adapter yet, it is "". A site is checked when it is bound and its
	 * default share is on, as its row shows it, whether or not the row was ever drawn.
	 */
	private String getShareWetsites() {
		if (adapter != null) {
			StringBuilder result = new StringBuilder();
			for (WebSite item : adapter.getAllItem()) {
				if (item.Binded && item.DefaultShare) {
					if (result.length() > 0)
						result.append(",");
					result.append("{\"SiteId\":\"" + item.Id + "\",\"Mode\":\""
							+ item.AuthMode + "\"}");
				}
			}
			if (result.length() > 0)
				return "[" + result.toString() + "]";
			else
				return "";
		} else
			return "";
	}

	@Override
	protected void onDestroy() {
		// This balances bindService in onCreate, and a closed screen no longer takes network
		// changes. The preview bitmap is recycled because this activity owns it.
		unbindService(serviceConnection);
		// Clears the registration only if it still points here; a newer SharePhoto may have
		// replaced it.
		if (Utility.currentProcessNet == this)
			Utility.currentProcessNet = null;
		if (previewPhoto != null) {
			previewPhoto.recycle();
			Utility.println("previewPhoto recycle:"+photoFile);
		}
		super.onDestroy();
	}

	/**
	 * Saves a site icon as icon_<id>.png_tmp under ALBUM_DIRECTORY/icon/ and renames it to .png
	 * when the download completes. It returns without downloading when the canonical path would
	 * fall outside the icon folder, for example for an id with "../", or when a non-empty .png_tmp
	 * already exists. An empty leftover is deleted and fetched again.
	 */
	private void downloadIcon(final String id, String url) throws IOException {
		// mkdir creates one level and returns false when the folder already exists, so the log
		// line only appears on creation.
		if (new File(Utility.ALBUM_DIRECTORY).mkdir()) {
			System.out.println("create dir:" + Utility.ALBUM_DIRECTORY);
		}
		String path = Utility.ALBUM_DIRECTORY + "icon/";
		if (new File(path).mkdir()) {
			System.out.println("create dir:" + path);
		}
		final File file = new File(path + "icon_" + id + ".png_tmp");
		String iconDir = new File(path).getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(iconDir))
			return;
		if (file.exists()) {
			if (file.length() > 0)
				return;
			else
				file.delete();
		}
		file.createNewFile();
		// The stream stays open across the asynchronous download and is closed in onError or
		// onReceive.
		final FileOutputStream outStream = new FileOutputStream(file);
		TransServer server = new TransServer();
		server.Download(url, new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request,
					Exception ex) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				file.delete();
			}

			@Override
			public void onArriveSlice(Object source, int totalSize,
					int sliceId, int completed, byte[] data, int validLen) {
				try {
					if (outStream != null)
						outStream.write(data, 0, validLen);
					else
						Stop();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write ends the download as failed, so the partial file is not renamed.
					Stop();
					onError(source, null, e);
				}
			}

			@Override
			public void onReceive(Object source, RequestPacket request,
					String result) {
				try {
					outStream.close();
					/**
					 * rename tmp file
					 */
					String newName = file.getAbsolutePath().replace("_tmp", ""); 
					file.renameTo(new File(newName));
					Utility.println(file.getName()+" is downloaded, rename to "+newName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Message msg = new Message();
				// 201 makes getWebsiteHandler redraw the rows so the newly saved icon shows.
				msg.arg2 = 201;
				getWebsiteHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Backs the site list with the shared WebSite list and acts as the listener for every row's
	 * checkbox. getCount treats a null list as empty, and getItem returns null past the end.
	 */
	protected class WebAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<WebSite> list;

		public WebAdapter(ArrayList<WebSite> list) {
			this.list = list;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<WebSite> list) {
			this.list = list;
		}

		public void addItem(WebSite item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<WebSite> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Reuses rows through ViewHolder and reads the icon file for each bind, falling back to a
		 * stock image. The listener and the tag are set before setChecked, so a change of state
		 * here calls onCheckedChanged for this row's item. A bound item stores the flag it already
		 * had; an unbound item stores false.
		 */
		public View getView(final int position, View row, ViewGroup parent) {
			WebSite item = list.get(position);
			ViewHolder viewHolder;

			if (row == null) {
				row = inflater.inflate(R.layout.share_listitem, null);
				viewHolder = new ViewHolder();

				viewHolder.imgPhoto = (ImageView) row.findViewById(R.id.imgPhoto);
				viewHolder.labTitle = (TextView) row.findViewById(R.id.labTitle);
				viewHolder.pnlNoBind = (LinearLayout) row.findViewById(R.id.pnlNoBind);
				viewHolder.chkEnable = (CheckBox) row.findViewById(R.id.chkEnable);
				row.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) row.getTag();
			}

			File iconFile = new File(Utility.ALBUM_DIRECTORY+"icon/icon_"+item.Id+".png");
			if(iconFile.exists())
				viewHolder.imgPhoto.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
			else
				viewHolder.imgPhoto.setImageResource(R.drawable.icon_web_none);
			viewHolder.labTitle.setText(item.Name);
			viewHolder.labTitle.setTag(item.Id);
			viewHolder.chkEnable.setOnCheckedChangeListener(this);
			viewHolder.chkEnable.setTag(item);
			// Both parts are hidden first so a recycled row never shows both; then one is shown by
			// bind state.
			viewHolder.pnlNoBind.setVisibility(View.GONE);
			viewHolder.chkEnable.setVisibility(View.GONE);
			if (item.Binded) {
				viewHolder.chkEnable.setVisibility(View.VISIBLE);
				viewHolder.chkEnable.setChecked(item.DefaultShare);
			} else {
				viewHolder.pnlNoBind.setVisibility(View.VISIBLE);
				viewHolder.chkEnable.setChecked(false);
			}
			return row;
		}

		/**
		 * Holds a row's child views so getView does not search for them again on each reuse.
		 */
		private class ViewHolder {
			ImageView imgPhoto = null;
			TextView labTitle = null;
			LinearLayout pnlNoBind = null;
			CheckBox chkEnable = null;
		}

		@Override
		public void onCheckedChanged(CompoundButton checkbox, boolean ischecked) {
			WebSite item = (WebSite) checkbox.getTag();
			item.isChecked = ischecked;
			item.DefaultShare = ischecked;
			Utility.setDefaultShare(SharePhoto.this, item.Id, ischecked);
		}
	}


	@Override
	public void processNetChanged() {
		RequestPacket request = new RequestPacket();

		request.servicePath = "/AndMob/ShareSite";
		request.addArgument("Mobile", Utility.ticket.UserName, true);
		if (Utility.ticket.uid != null)
			request.addArgument("uid", Utility.ticket.uid);

		new Thread(new GetWebsiteRequest(request)).start();
	}
}
