/*
 * Main menu screen: a seven-entry list, three navigation buttons, an about dialog and a photo
 * quality picker, each entry or button either opening another screen and finishing this one or
 * showing a dialog. The inner UpdateTips runs a version check on a worker thread and passes the
 * outcome back to the UI thread through a Handler, using arg2 as a status code. Depending on that
 * status it shows an "up to date", optional-update or forced-update dialog. Accepting an update
 * downloads the package to external storage on another thread, posting progress messages that
 * drive a progress dialog and open the file at 100 percent.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

// Main menu class
public class CMenu extends Activity implements Button.OnClickListener
{
	/**
	 * Request code matched in onActivityResult; nothing shown in this class starts an activity
	 * with it.
	 */
	private static final int RESULT_SELECT_PHOTO	= 102;

	private ListView	menuListView = null;
	private AlertDialog.Builder aboutDlgBuilder	= null;
	private View		aboutView = null;
	private AlertDialog	aboutDlg = null;
	private Button		aboutOkBtn = null;
	/**
	 * Index into R.array.Photo_Quality; 0 sends picked photos straight to SharePhoto, any other
	 * value routes them through FilterPhoto.
	 */
	private int			qualityLevel = 0;
	private AlertDialog	qualityAlertDlg = null;

	private Button	btnBrow = null;
	private Button btnCamera = null;
	private Button btnWeb = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before initAlertQualityDlg so the single-choice dialog is built with the stored
		// level already checked.
		OnRestoreValue();

		initAboutDlg();
		initAlertQualityDlg();
		setContentView(R.layout.menuframe);
		
		menuListView = (ListView)findViewById(R.id.menuListView);
		

		// The keys icon/info/arroy bind positionally to menuicon/menucontent/menuarroy in the row
		// layout.
		SimpleAdapter adapter = new SimpleAdapter(this,getData(),R.layout.menulist,new String[]{"icon","info","arroy"},new int[]{R.id.menuicon,R.id.menucontent,R.id.menuarroy});
		
		menuListView.setAdapter(adapter);
		menuListView.setItemsCanFocus(true);

		//////////button///////////////////
		btnBrow = (Button)findViewById(R.id.btnBrow);
		btnBrow.setOnClickListener(this);

		btnCamera = (Button)findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);

		btnWeb = (Button)findViewById(R.id.btnWeb);
		btnWeb.setOnClickListener(this);
		///////////////////////////////////


		
		AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			// Positions follow the insertion order in getData, so reordering that list requires
			// changing these cases too.
			switch(position)
				{
				case 0:
				{
					Intent intent = new Intent(CMenu.this,Setting.class);
					Bundle b = new Bundle();
					// Tells Setting it was opened from the menu; this activity finishes, so
					// Setting is responsible for navigating onward.
					b.putBoolean("FromCMenu", true);
					intent.putExtras(b);
					startActivity(intent);
					finish();
					break;
				}
				case 1:
					//show alert dialog to let user select the quality level.
					qualityAlertDlg.show();
					break;
				case 2:
				{
					Intent intent = new Intent(CMenu.this,Uploading.class);
					startActivity(intent);
					finish();
					break;
				}
				case 3:
				{
					//check update
					UpdateTips myTips = new UpdateTips(CMenu.this);
					// UpdateTips is created here on the UI thread, so its myHandler binds to the
					// main looper and can show dialogs.
					myTips.checkUpdate();
					break;
				}
				case 4:
					//show the about information.
					aboutDlg.show();
					break;
				case 5:
					//logout
					Utility.logout(CMenu.this);
					break;
				case 6:
					//exit the application completely.
					Utility.preExit(CMenu.this, Utility.ticket.daemonService);
					break;
				default:
					break;
				}
			}
			
		};
		menuListView.setOnItemClickListener(listener);

	}

	
	/**
	 * Back and Menu both leave for the camera screen; returning true consumes them, while any
	 * other key returns false and keeps the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean isHandle = false;
		switch (keyCode)
		{
		case android.view.KeyEvent.KEYCODE_BACK:
		case android.view.KeyEvent.KEYCODE_MENU:
			{
				Intent intent = new Intent(this, TakePhoto.class);
				startActivity(intent);
				finish();
				isHandle = true;
				break;
			}
		default:
			break;

		}

		return isHandle;

	}
	
	/**
	 * Builds seven rows, each holding a drawable id for both icons plus a label; the row index is
	 * the position tested in the item click switch.
	 */
	private List<Map<String,Object>> getData()
	{
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("icon", R.drawable.menu_setting);
        map.put("info", "分享设置");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_photosetting);
        map.put("info", "照片质量设置");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_uploadlist);
        map.put("info", "上传队列");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_checkupdate);
        map.put("info", "检查更新");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_about);
        map.put("info", "关于");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_logout);
        map.put("info", "注销");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        map = new HashMap<String,Object>();
        map.put("icon", R.drawable.menu_exit);
        map.put("info", "退出");
        map.put("arroy",R.drawable.menu_leftarroy);
        list.add(map);
        
        return list;
    }
	
	/**
	 * initialize the about msg dlg
	 * add click listener to "OK" button
	 */
	public void initAboutDlg()
	{
		// The about dialog is built once and reused by every later show; its text is the
		// aboutcontent string formatted with the current app version.
		aboutDlgBuilder	= new AlertDialog.Builder(this);
		aboutView = LayoutInflater.from(this).inflate(R.layout.aboutdlg,null);
		aboutDlgBuilder.setView(aboutView);
		aboutDlg = aboutDlgBuilder.create();

		aboutDlg.setIcon(R.drawable.icon_24x24);
		aboutDlg.setTitle("关于");

		/*
		 * set the text content
		 */
		String content = Utility.format(getString(R.string.aboutcontent), Utility.ticket.AppVersion);
		aboutDlg.setMessage(content);

		aboutOkBtn = (Button)aboutView.findViewById(R.id.aboutokbtn);

		// The OK button's listener is attached only if the inflated layout actually contains that
		// view.
		if (aboutOkBtn != null) 
		{
			aboutOkBtn.setOnClickListener(new android.view.View.OnClickListener() 
			{
				public void onClick(View v)
				{
					aboutDlg.dismiss();
				}
			});
		}
	}

	/**
	 * initialize the picture quality AlertDialog.
	 * add the click listener to the items.
	 */
	public void initAlertQualityDlg()
	{
		// The dialog is created once with the level read at start-up as the preselected item;
		// later picks update the list's own check state.
		qualityAlertDlg = new AlertDialog.Builder(this)
		.setTitle("图片质量")
		.setSingleChoiceItems(R.array.Photo_Quality, qualityLevel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// A pick is applied and persisted immediately; no separate confirm step exists,
				// and Cancel merely closes the dialog.
				qualityLevel = which;
				
				//save the selected level to the ticket.
				Utility.setPicQualityLevel(CMenu.this, qualityLevel);
				qualityAlertDlg.dismiss();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		})
		.create();
	}


	/**
	 * Holds the state of one version check and one download; fields like hasRead and index are
	 * written by the download thread and read by MyHandler on the UI thread.
	 */
	public class UpdateTips  {
		private String   updateUrl   =   "";
		private ProgressDialog updateDialog = null;
		private MyHandler handler = null;
		private String fullPathApk = "";
		private Message message = null;
		private boolean flag = true;
		/**
		 * Becomes the server's Content-Length once a download starts; getContentLength returns -1
		 * when the length is unknown.
		 */
		private int size = 1;
		private int hasRead = 0;
		private int len = 0;
		private byte[] buffer = new byte[4096];
		private int index = 0;
		private Context fromContext = null;
		private CheckBox mycheckBox = null;
		
		public boolean bUpdateNextTime = false;
		private String strUpdateURL = null;
		private String strUpdateStatusString = null;
		private String strUpdateLastedVersion = null;
		/**
		 * Main-thread receiver for the check result: arg2 200 carries url/status/version in the
		 * bundle, arg2 2011 means already latest, and anything else shows arg1 as a string
		 * resource toast. The wait dialog opened by checkUpdate is closed in every case.
		 */
		private Handler myHandler = new Handler()
		{
			public void handleMessage(Message msg) {
				// Messages from onError never set arg2, so it stays 0 and falls to the toast
				// branch.
				if (msg.arg2 == 200)
				{
					strUpdateURL = msg.getData().getString("url");
					strUpdateStatusString = msg.getData().getString("status");
					strUpdateLastedVersion = msg.getData().getString("lastedversion");

					/*
					 * status = 0, it is updateable, but not required to update
					 * otherwise, it is updateable, and required to update
					 */
					if (strUpdateStatusString.equals("0")) {
						UpdateableDialog(fromContext).show();
					} else {
						ForceUpdateDialog(fromContext).show();
					}
				}
				else if (msg.arg2 == 2011) {
					showLastedDialog(fromContext).show();
				}
				else {
					//Show some error information.
					Utility.showToast(fromContext, msg.arg1, Toast.LENGTH_SHORT);
				}

				//cancel the waiting dialog.
				Utility.cancelWaitDialog();
			}
		};

		/**
		 * The context is used as the owner of every dialog and toast and as the Context passed to
		 * Utility calls.
		 */
		public UpdateTips(Context context){
			fromContext = context;
		}

		/**
		 * Picks the dialog from the ticket's stored code instead of a fresh request: 0 up to date,
		 * 8 forced, 9 optional; other codes show nothing, and a non-numeric code throws
		 * NumberFormatException from parseInt.
		 */
		public void show()  
		{
			switch (Integer.parseInt(Utility.ticket.iErrorCode)){
			case 0:
				showLastedDialog(fromContext).show();
				break;
			case 8:
				ForceUpdateDialog(fromContext).show();
				break;
			case 9:
				UpdateableDialog(fromContext).show();
				break;		
			default:
				break;
			}
		}


		/**
		 * Single-button notice built fresh on each call; the button only cancels it.
		 */
		private Dialog showLastedDialog(Context context)  
		{
			 AlertDialog.Builder builder   =   new   AlertDialog.Builder(context);  
			 /*   
			 *   设置参数   
			 */   
			 String tipsMsg = "当前已经是最新版本了!";
			 builder.setMessage(tipsMsg);
			 builder.setTitle("移动相册温馨提示");
			 builder.setIcon(android.R.drawable.ic_menu_camera);
			 builder.setPositiveButton("我知道了",   
			 new   android.content.DialogInterface.OnClickListener()   {   
						public   void   onClick(DialogInterface   dialog, int   whichButton)   {   
							/*   
							*   点击“确定”后的操作   
							*/ 
							dialog.cancel();
						}   
			});   
			return   builder.create();
			 
		}

		/**
		 * Cannot be dismissed with Back, so the user must either download or take the negative
		 * button, which tears the app down via preExit.
		 */
		private   Dialog   ForceUpdateDialog(Context   context)   {   
			AlertDialog.Builder   builder   =   new   AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_menu_camera);
			  
			/*  
			*   设置参数   
			*/  
			builder.setCancelable(false);
			// Shows the installed version and the ticket's latest version, even when a fresh check
			// supplied strUpdateLastedVersion.
			String tipsMsg = "您好，您当前安装的移动相册版本("
							+ Utility.ticket.AppVersion + ")已经不能使用，请您更新到最新版本("
							+ Utility.ticket.lastAppVersion + ")，"
							+ "享受更新更好的服务！";
			builder.setMessage(tipsMsg);
			builder.setTitle(R.string.updateTips);
			builder.setPositiveButton(getString(R.string.forceUpdateButton),   
			new   android.content.DialogInterface.OnClickListener()   {   
				public   void   onClick(DialogInterface   dialog, int   whichButton)   {   
					/*   点击“确定”后的操作   */
					String url;
					// Prefers the URL from the latest check; before any check has succeeded it
					// falls back to the ticket's stored URL.
					if ((strUpdateURL != null)){
						url = strUpdateURL;
					}
					else {
						url = Utility.ticket.updateUrl;
					}	
					String filename = "MobileGallery.apk";
					Log.d ("tag","the update url = " +url);  
					Log.d ("tag","filename = " +filename);  
					// Must precede downloadFile, because the download thread posts to handler and
					// the messages update updateDialog, both created here.
					setUpdateDLG();
					if (!downloadFile(url,filename))   {
						Toast.makeText(fromContext, R.string.updateFail, Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				}   
			});  
			builder.setNegativeButton(getString(R.string.UpdateNextTimeButton),   
			new   android.content.DialogInterface.OnClickListener()   {   
				public   void   onClick(DialogInterface   dialog, int   whichButton)   {    
					dialog.cancel();

					//release the resource.
					Utility.preExit(CMenu.this, Utility.ticket.daemonService);
				}   
			});
			return   builder.create();   
		}   

		
		/**
		 * Optional-update prompt with a "do not notify" checkbox; declining just closes it.
		 */
		private   Dialog   UpdateableDialog(Context   context)   {   
			AlertDialog.Builder   builder   =   new   AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_menu_camera);
			
			/*   设置参数*/   
			String versionMSG;
			View donotnotifyView = LayoutInflater.from(fromContext).inflate(R.layout.donotnotify,null);
			// The version from a fresh check wins; otherwise the ticket's last known version is
			// shown.
			if (strUpdateLastedVersion != null){
				versionMSG = strUpdateLastedVersion;
			}
			else{
				versionMSG = Utility.ticket.lastAppVersion;
			}

				
			builder.setCancelable(false);
			String tipsMsg = "发现新版本(" + versionMSG + ")，是否现在更新？";
			builder.setMessage(tipsMsg);
			builder.setTitle(R.string.updateTips);
			builder.setView(donotnotifyView);

			//"立即更新" click listener
			builder.setPositiveButton(getString(R.string.forceUpdateButton),   
					new   android.content.DialogInterface.OnClickListener()   {   
									public   void   onClick(DialogInterface   dialog, int   whichButton)   {   
									/*   点击“确定”后的操作   */ 
	
									String url;
									if (strUpdateURL != null) {
										url = strUpdateURL;
									}
									else {
										url = Utility.ticket.updateUrl;
									}
						
									String filename = "MobileGallery.apk";
									Log.d ("tag","the update url = " +url);  
									Log.d ("tag","filename = " +filename);  
									setUpdateDLG();
						
									if (!downloadFile(url,filename))   {
										Toast.makeText(fromContext, R.string.updateFail, Toast.LENGTH_SHORT).show();
										dialog.cancel();
									}   
								}   
			});   
		
			//"下一次再说" click listener
			builder.setNegativeButton(getString(R.string.UpdateNextTimeButton),   
					new   android.content.DialogInterface.OnClickListener()   {   
									public   void   onClick(DialogInterface   dialog, int   whichButton)   {    
									dialog.cancel();
								}   
			});   

			//Checkbox listener
			mycheckBox = (CheckBox)donotnotifyView.findViewById(R.id.donotnotifycheckBox);
			// The stored flag is the string "true" for checked; anything else counts as unchecked.
			if (Utility.GetDonotNotify(CMenu.this).equals("true")){
				mycheckBox.setChecked(true);
			}
			else{
				mycheckBox.setChecked(false);
			}


			// Persists the choice at once: "true" when checked, an empty string when cleared.
			mycheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton v, boolean isChecked){
					if(mycheckBox.isChecked()){
						Utility.SetDonotNotify(fromContext, "true");
					}
					else{
						Utility.SetDonotNotify(fromContext, "");
					}
				}
			});

			return   builder.create();   
		}

		/**
		 * Starts the transfer on a new thread and returns right away; progress, completion and
		 * failure reach the UI only as handler messages 1 and 2.
		 */
		public boolean downloadFile(final String urlStr , final String filename) {   
						new Thread(new Runnable() {   
								public void run() {   
								HttpURLConnection   connection = null;
								InputStream   inputStream = null;
								OutputStream   outputStream = null;
								try {   

										URL   url   =   new   URL(urlStr);   
										connection =   (HttpURLConnection)   url.openConnection();   
										size = connection.getContentLength();   
										inputStream =   connection.getInputStream();   
										// Recorded before the write starts so MyHandler can open
										// the same path once progress reaches 100.
										fullPathApk = Environment.getExternalStorageDirectory() + "/" + filename;
										// 需要写入到的文件   
										outputStream   =   new   FileOutputStream(Environment.getExternalStorageDirectory()   + "/" + filename);   
										// Each chunk of up to 4096 bytes is written, then the
										// running total is turned into a percentage and a what=1
										// message is posted.
										while ((len =   inputStream.read(buffer))   !=   -1)   {   
												outputStream.write(buffer,   0,   len);   
												hasRead   =   hasRead +   len;   
												// Multiplying by 100L keeps the product in long
												// range: with size 2,000,000 and hasRead 500,000 the
												// result is 25, whereas an int product would
												// overflow once hasRead passed about 21 MB.
												index = (int) ((hasRead   *   100L) / size);   
												
												message =  new Message();   
												message.what =  1;   
												handler.sendMessage(message);   
								
												Log.d ("tag","index = " +index);  
				
												System.out.println   ("has = " + hasRead + " size = " + size  + " index = " + index);   
											}   
											inputStream.close();   
											outputStream.close();   
											// no length from the server: only the end of the stream is 100
											if (size <= 0) {
												index = 100;
												handler.sendEmptyMessage(1);
											}
          
										} catch   (Exception   e)   {   
											// close what was opened, then tell the UI: close the progress dialog and show the failure
											try {
												if (inputStream != null)
													inputStream.close();
												if (outputStream != null)
													outputStream.close();
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											if (connection != null)
												connection.disconnect();
											handler.sendEmptyMessage(2);
											e.printStackTrace();   
									}   
								}   
							}).start();  
							return (flag);
					}  
		/*  
		*   显示下载对话框   
		*/  
		private   void   setUpdateDLG()   { 
			    // A new handler and progress dialog are created for each download; the "后台运行"
			    // button only dismisses the dialog.
			    handler   =   new  MyHandler();   
				updateDialog =   new   ProgressDialog(fromContext);   
				updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				updateDialog.setTitle("下载安装包...");
				updateDialog.setMessage("请稍候，正在为您下载最新安装包...");  
				updateDialog.setIndeterminate(false);   
				updateDialog.setProgress  (100);
				updateDialog.setCancelable(false);
				updateDialog.setButton("后台运行", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
	    			}
				});
				updateDialog.show();   
		}  
	
		/**
		 * The wait dialog shown here stays up until myHandler receives a result and cancels it.
		 */
		public void checkUpdate(){ 
			Utility.showWaitDialog(fromContext, R.string.checkUpdateInfo, false);
			
			RequestPacket request = new RequestPacket();
			// The request carries the current app version as its "version" argument.
			request.servicePath = "/AndMob/CheckVersion";

			String params = "version";
			request.addArgument(params, Utility.ticket.AppVersion, false);
			
			// The network call runs off the UI thread; its callbacks post to myHandler rather than
			// touching views.
			new Thread(new SendRequest(request)).start();

		}
	  
		/**
		 * Runs on the UI thread where setUpdateDLG created it; what 1 is progress and what 2 is
		 * failure.
		 */
		class MyHandler extends Handler{ 
				@Override   
 
				public   void   handleMessage(Message   msg)   {   
					// Once index reaches 100, the progress dialog is closed and the downloaded
					// file is opened through Utility.openFile; an exception there is only logged.
					if   (msg.what   ==   1)   {   
						updateDialog.setProgress(index);   
						if   (index   >=   100)   {     
							updateDialog.cancel();   
							try   {   
								Utility.openFile(fromContext, fullPathApk);
							}   
							catch   (Exception   e)   {   
								Log.e("android",   e.toString());   
							}   
						}   
					}   
					else if (msg.what == 2) {
						// Failure closes the progress dialog and shows the updateFail toast.
						updateDialog.cancel();
						Toast.makeText(fromContext, R.string.updateFail, Toast.LENGTH_SHORT).show();
					}
					super.handleMessage(msg);   
				}      
		  } 
	 
			/**
			 * Runs the check on a worker thread against the host returned by
			 * Utility.getHttpServerHost and turns the reply into one message for myHandler.
			 */
			public class SendRequest implements Runnable
			{
				private RequestPacket request;
				public SendRequest(RequestPacket request)
				{
					this.request = request;
				}

				@Override
				public void run()
				{
					TransServer server = new TransServer(Utility.getHttpServerHost(CMenu.this));
					server.request(this.request, new ResponseHandler() {
						@Override
						public void onError(Object source, RequestPacket request, Exception e)
						{
							System.out.println("onError");

							Message msg = new Message();
							// Exact class match: only a plain ServerException counts as a server
							// error, while subclasses and every other exception are reported as
							// network errors.
							if (e.getClass().equals(ServerException.class))
							{
								//server code = 500
								msg.arg1 = R.string.alert_ServerErr;
							}
							else
							{
								msg.arg1 = R.string.alert_NetWorkErr;
							}

							//when error,use this handle to show dialog
							myHandler.sendMessage(msg);
						}

						@Override
						public void onReceive(Object source, RequestPacket request, String response)
						{
							Message msg = new Message();
							try
							{
								JSONParser pars = new JSONParser();
								JSONObject result = (JSONObject)pars.parse(response);
								// A reply without "code" makes toString throw; the catch below
								// then reports alert_ActionErr.
								String errcode = result.get("code").toString();

								/*
								 * 0: a new version is available
								 * 3: already the latest version
								 * else: failed
								 */
								if (errcode.equals("0"))
								{
									// Code "0" needs url, status and version in the reply; if any
									// is absent the same catch applies.
									msg.arg2 = 200;

									Bundle data = new Bundle();
									data.putString("url", result.get("url").toString());
									data.putString("status", result.get("status").toString());
									data.putString("lastedversion", result.get("version").toString());

									msg.setData(data);
								}
								else if (errcode.equals("3")){
									msg.arg2 = 2011;
								}
								else
								{
									// Other codes are looked up in ErrorCode.CheckUpdateCode to
									// get the string resource for the toast.
									msg.arg1 = ErrorCode.CheckUpdateCode.get(errcode);
								}
							}
							catch (Exception e)
							{
								msg.arg1 = R.string.alert_ActionErr;
								e.printStackTrace();
							}
							
							//use this handle to show the result dialog
							myHandler.sendMessage(msg);
						}
					});
				}
			}  	
	 }

	@Override
	public void onClick(View v) {
		// Each button opens its screen and finishes this menu, so Back from there does not return
		// here.
		switch(v.getId())
		{
		case R.id.btnBrow:
			{
				Intent intent = new Intent(this, EmbeddedAlbum.class);     //-----herf albumgrid 
				startActivity(intent);
				finish();
				break;
			}
		case R.id.btnCamera:
			{
				Intent intent = new Intent(this, TakePhoto.class);		   //-----herf camera class
				startActivity(intent);
				finish();
				break;
			}
		case R.id.btnWeb:
			{
				Intent intent = new Intent(this, Web.class);		   	   //-----herf web class
				startActivity(intent);
				finish();
				break;
			}
		default:
			{
				break;
			}
		
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SELECT_PHOTO:
			// Only a successful pick continues; the chosen photo's Uri is forwarded as the
			// "FileUri" extra.
			if (resultCode == RESULT_OK) {
				// start to share with intent.
				int Level = Utility.getPicQualityLevel(CMenu.this);
				Intent intent = null;
				// Reads the persisted level rather than the qualityLevel field.
				if (Level == 0)
						intent = new Intent(CMenu.this, SharePhoto.class);
				else
						intent = new Intent(CMenu.this, FilterPhoto.class);
				
				intent.putExtra("FileUri", data.getData());
				startActivity(intent);
				this.finish();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Loads the persisted level into the field and mirrors it into Utility.photoQuality.
	 */
	public void OnRestoreValue() 
	{
		// get photo quality level.
		qualityLevel = Utility.getPicQualityLevel(this);
		Utility.photoQuality = qualityLevel;
	}
}
