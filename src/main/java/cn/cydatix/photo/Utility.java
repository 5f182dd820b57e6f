/*
 * Holds process-wide state and helpers shared by the app's screens. These cover the login ticket
 * and flags in static fields, a single tracked wait dialog, text and size formatting, bitmap
 * down-scaling, connectivity and storage checks, and typed accessors over the private setting
 * preferences. autoLogin builds a request from the ticket's credentials, sends it on a new thread,
 * fills the ticket from the JSON reply, and reports to the caller's Handler through a Message's
 * arg1 or arg2. It writes ticket and logined on that worker thread before sending the message.
 * logout reverses this by resetting the ticket and opening Login.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.Ticket;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;
import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 公共方法与全局状态
 */
public class Utility {
	/**
	 * Session data for the current user. autoLogin reads UserName and Password from it and writes
	 * iErrorCode, uid, AuthCode, updateUrl and lastAppVersion back. logout replaces it with a new
	 * empty instance.
	 */
	public static Ticket ticket = new Ticket();
	/**
	 * Gates println and print; while false they write nothing.
	 */
	public static boolean debug = false;
	public static int sdkLevel = Build.VERSION.SDK_INT;
	/** 相册目录，以"/"结尾 */
	public static String ALBUM_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/MobileGallery/";
	/** 当前拍照质量等级 */
	public static int photoQuality = 1;
	/** 照片是否来自滤镜 */
	public static boolean bFilter = false;
	/** 当前需要处理网络变化的界面 */
	public static IProcessNetChanged currentProcessNet = null;
	public static boolean isProcessedNetChanged = false;
	/** 是否已经进入过程序 */
	public static boolean isSureEnterPass = false;

	private static final String SETTING = "setting";
	/**
	 * Returned by getHttpServerHost whenever no ServerHost value has been stored.
	 */
	private static final String DEFAULT_HOST = "photo.example:810";
	/**
	 * A fixed id, so each showNotification call replaces the previous notification instead of
	 * adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set to true only by autoLogin, on reply codes 0 and 9, and cleared by logout; read through
	 * isLogin.
	 */
	private static boolean logined = false;
	/**
	 * At most one wait dialog is tracked at a time; cancelWaitDialog dismisses it and drops the
	 * reference.
	 */
	private static ProgressDialog waitDialog = null;

	public static void println(Object o) {
		if (debug)
			System.out.println(o);
	}

	public static void print(Object o) {
		if (debug)
			System.out.print(o);
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showWaitDialog(Context context, int resId, boolean cancelable) {
		// Dismissing the old dialog before replacing the reference keeps a second call from
		// leaving the first dialog on screen with nothing able to close it.
		cancelWaitDialog();
		waitDialog = new ProgressDialog(context);
		waitDialog.setMessage(context.getString(resId));
		waitDialog.setCancelable(cancelable);
		waitDialog.show();
	}

	public static void cancelWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * 用参数替换{0},{1}...
	 */
	public static String format(String pattern, Object... args) {
		// Placeholders are replaced in index order using String.valueOf, so a null argument
		// becomes the text null. For example, format("{0} of {1}", 3, 7) gives "3 of 7". A
		// placeholder with no matching argument stays as written.
		String result = pattern;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	public static String formatFileSize(int size) {
		DecimalFormat df = new DecimalFormat("0.0");
		// Below 1024 the byte count is shown whole; larger sizes get one decimal. For example,
		// 1536 gives 1.5KB and 3145728 gives 3.0MB.
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "KB";
		return df.format(size / 1024.0 / 1024.0) + "MB";
	}

	/**
	 * 按比例缩小图片到w*h以内
	 */
	public static Bitmap zoomBitmap(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the header to get the file's size. A size of zero or less
		// means the file could not be decoded, so null is returned.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int fileWidth = opts.outWidth, fileHeight = opts.outHeight;
		// The scale fits the whole image inside w by h and keeps its aspect ratio. For example,
		// 400x300 into 100x100 gives min(0.25, 0.333) = 0.25.
		float scale = Math.min((float) w / fileWidth, (float) h / fileHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// inSampleSize doubles only while halving again would still leave both sides at least w
		// and h. For 1600x1200 into 100x100 it stops at 8, which decodes a 200x150 bitmap that is
		// then scaled precisely. An image smaller than the box keeps a sample size of 1.
		while (fileWidth / (opts.inSampleSize * 2) >= w && fileHeight / (opts.inSampleSize * 2) >= h)
			opts.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		// Images already inside the box (scale 1 or more) are returned as decoded and are never
		// enlarged.
		if (bitmap == null || scale >= 1)
			return bitmap;
		// The final size comes from the original dimensions, not the sampled bitmap. For example,
		// 1600x1200 at scale 0.0625 gives 100x75. max keeps each side at least 1 pixel for extreme
		// aspect ratios.
		int width = Math.max(1, Math.round(fileWidth * scale));
		int height = Math.max(1, Math.round(fileHeight * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static String encode(String s) {
		return Base64.encode(s);
	}

	public static String decode(String s) {
		return Base64.decode(s, "UTF-8");
	}

	public static String base64Encode(String s) {
		return encode(s);
	}

	/**
	 * Reports only whether an active network exists and is connected; this says nothing about
	 * whether the server can be reached. With no active network the result is false.
	 */
	public static boolean onNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Requires both a mounted storage state and a writable root directory, so a read-only mount
	 * gives false.
	 */
	public static boolean getSDCanWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite();
	}

	/** 设备信息用于拼接URL查询串，按UTF-8编码（服务器把"+"当作原字符，空格写成%20） */
	public static String GetDeviceModel() {
		return urlEncode(Build.MODEL);
	}

	public static String GetDeviceMANUFACTURER() {
		return urlEncode(Build.MANUFACTURER);
	}

	public static String GetDeviceDeviceName() {
		return urlEncode(Build.DEVICE);
	}

	private static String urlEncode(String s) {
		try {
			// URLEncoder uses form encoding, which writes spaces as +, so each + is swapped for
			// %20 afterwards. A literal + in the input was already encoded as %2B and is left
			// alone. For example, "Galaxy S" becomes "Galaxy%20S".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * 首次安装返回"1"，之后返回"0"；标记文件保存在相册目录
	 */
	public static String GetIsFirstInstall() {
		// The marker is a hidden file inside the album directory, so if that directory is cleared,
		// the next call reports a first install again.
		File marker = new File(ALBUM_DIRECTORY + ".installed");
		if (marker.exists())
			return "0";
		try {
			// mkdirs creates the album directory when it is absent so that createNewFile can
			// succeed. A failed create is only logged, and the call still returns 1.
			marker.getParentFile().mkdirs();
			marker.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "1";
	}

	// ================设置==================
	private static SharedPreferences getSetting(Context context) {
		// All settings share the private preferences file named by SETTING. Each getter supplies
		// its own default when its key is absent.
		return context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored by the time the setter returns.
		getSetting(context).edit().putString(key, value).commit();
	}

	public static String getHttpServerHost(Context context) {
		return getSetting(context).getString("ServerHost", DEFAULT_HOST);
	}

	public static String getLastUser(Context context) {
		return getSetting(context).getString("LastUser", "");
	}

	public static void setLastUser(Context context, String user) {
		putString(context, "LastUser", user);
	}

	public static String getPasswrod(Context context) {
		return getSetting(context).getString("Password", "");
	}

	public static void setPasswrod(Context context, String password) {
		putString(context, "Password", password);
	}

	public static boolean getAutoLogin(Context context) {
		return getSetting(context).getBoolean("AutoLogin", false);
	}

	public static void setAutoLogin(Context context, boolean auto) {
		getSetting(context).edit().putBoolean("AutoLogin", auto).commit();
	}

	public static int getPicQualityLevel(Context context) {
		return getSetting(context).getInt("PicQualityLevel", 1);
	}

	public static void setPicQualityLevel(Context context, int level) {
		getSetting(context).edit().putInt("PicQualityLevel", level).commit();
	}

	public static String getFlashMode(Context context) {
		return getSetting(context).getString("FlashMode", "auto");
	}

	public static void setFlashMode(Context context, String mode) {
		putString(context, "FlashMode", mode);
	}

	public static boolean getDefaultShare(Context context, String siteId) {
		// Each site is stored under its own key, DefaultShare_ followed by the site id; for
		// example, siteId 3 uses DefaultShare_3. Sites never set read as false.
		return getSetting(context).getBoolean("DefaultShare_" + siteId, false);
	}

	public static void setDefaultShare(Context context, String siteId, boolean share) {
		getSetting(context).edit().putBoolean("DefaultShare_" + siteId, share).commit();
	}

	public static String GetDonotNotify(Context context) {
		return getSetting(context).getString("DonotNotify", "");
	}

	public static void SetDonotNotify(Context context, String value) {
		putString(context, "DonotNotify", value);
	}

	public static String GetAppVersion(Context context) {
		return getSetting(context).getString("AppVersion", "");
	}

	public static void SetAppVersion(Context context, String version) {
		putString(context, "AppVersion", version);
	}

	public static void SaveLastedAppVersion(Context context, String version) {
		putString(context, "LastedAppVersion", version);
	}

	// ================登录==================
	public static boolean isLogin() {
		return logined;
	}

	/**
	 * 后台登录，结果通过handler返回：arg2 200进入，201有新版本，8必须升级，否则arg1为错误信息
	 */
	public static void autoLogin(final Context context, final Handler handler) {
		// The request and server are built on the calling thread, so the credentials, stored
		// version and host are captured at call time. Only the network exchange runs on the new
		// thread.
		final RequestPacket request = new RequestPacket();
		request.servicePath = "/AndMob/MobileLogin";
		request.addArgument("Mobile", ticket.UserName, true);
		request.addArgument("Password", ticket.Password, true);
		request.addArgument("version", GetAppVersion(context));
		request.addArgument("source", Ticket.APPMARKETID);
		final TransServer server = new TransServer(getHttpServerHost(context));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each callback sends one Message to the handler. The handler tells the outcome
				// apart by whether arg2 or arg1 is nonzero.
				server.request(request, new ResponseHandler() {
					@Override
					public void onError(Object source, RequestPacket request, Exception e) {
						Message msg = new Message();
						// This is an exact class comparison, so a subclass of ServerException is
						// reported as a network error.
						if (e.getClass().equals(ServerException.class))
							msg.arg1 = R.string.alert_ServerErr;
						else
							msg.arg1 = R.string.alert_NetWorkErr;
						handler.sendMessage(msg);
					}

					@Override
					public void onReceive(Object source, RequestPacket request, String response) {
						Message msg = new Message();
						try {
							JSONObject result = (JSONObject) new JSONParser().parse(response);
							String code = result.get("code").toString();
							// The raw code is stored on the ticket whatever its value, before any
							// branch runs.
							ticket.iErrorCode = code;
							// Only codes 0, 9 and 8 carry session fields. String.valueOf stores a
							// missing key as the text null.
							if (code.equals("0") || code.equals("9") || code.equals("8")) {
								ticket.uid = String.valueOf(result.get("uid"));
								ticket.AuthCode = String.valueOf(result.get("sessionid"));
								ticket.updateUrl = String.valueOf(result.get("url"));
								ticket.lastAppVersion = String.valueOf(result.get("version"));
							}
							if (code.equals("0")) {
								logined = true;
								msg.arg2 = 200;
							} else if (code.equals("9")) {
								logined = true;
								msg.arg2 = 201;
							} else if (code.equals("8")) {
								msg.arg2 = 8;
							} else {
								Integer resId = ErrorCode.loginCode.get(code);
								msg.arg1 = resId == null ? R.string.login_failure : resId;
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.arg1 = R.string.alert_ActionErr;
						}
						handler.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	public static void logout(Context context) {
		// Clearing the login state, the ticket and auto-login keeps a later launch from signing in
		// again. DaemonService.bLogout is set before Login opens.
		logined = false;
		ticket = new Ticket();
		setAutoLogin(context, false);
		DaemonService.bLogout = true;
		Intent intent = new Intent(context, Login.class);
		// NEW_TASK lets a context that is not an activity start Login. CLEAR_TOP removes any
		// activities above an existing Login in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		// Only an Activity context is finished; any other context just starts Login.
		if (context instanceof Activity)
			((Activity) context).finish();
	}

	/**
	 * 退出前确认，有上传任务时提示可后台上传
	 */
	public static boolean preExit(final Context context, IDaemonService daemonService) {
		// A null daemonService counts as having no uploads, which gives the plain exit prompt
		// without the neutral button.
		boolean uploading = daemonService != null && daemonService.getUploadQueue().size() > 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(uploading ? R.string.uploading_ask_exit : R.string.other_exit_confirm);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes broadcasts APP_EXIT_ACTION before finishing. The neutral button only
				// finishes this activity and sends no broadcast.
				context.sendBroadcast(new Intent(BootUpReceiver.APP_EXIT_ACTION));
				if (context instanceof Activity)
					((Activity) context).finish();
			}
		});
		if (uploading) {
			builder.setNeutralButton(R.string.uploading_at_back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (context instanceof Activity)
						((Activity) context).finish();
				}
			});
		}
		builder.setNegativeButton(R.string.btn_no, null);
		builder.show();
		// Always returns true; the user's choice is acted on later, in the button callbacks.
		return true;
	}

	/**
	 * 打开安装包
	 */
	public static void openFile(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 显示上传通知，点击打开上传列表
	 */
	public static void showNotification(Context context, String ticker, String title, String text, boolean sound) {
		Intent intent = new Intent(context, Uploading.class);
		intent.putExtra("FromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setTicker(ticker).setContentTitle(title).setContentText(text).setContentIntent(pending)
				.setAutoCancel(true);
		if (sound)
			builder.setDefaults(Notification.DEFAULT_SOUND);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}
}
