/*
 * Runs the app's login screen, its update prompts and its update download. onCreate sends a
 * first-install device report, then sends a user who is already logged in straight on to the
 * upload list, the photo capture screen or the share screen, chosen from the launching intent;
 * anyone else gets the login form, with saved credentials filled in and auto login if it is
 * enabled. Login results come back through myHandler, which enters the app, offers an optional
 * update or forces one. The download runs on a worker thread and passes progress to MyHandler on
 * the UI thread through shared fields such as index, size and fullPathApk. SureEnter is the common
 * exit: it saves credentials and the version, then navigates.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.Ticket;
import cn.cydatix.photo.entity.Upload;
import cn.cydatix.photo.register.MainActivity;
import cn.cydatix.photo.trans.SimpleHttpClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Activity that is also the click listener for the login and cancel buttons; initView registers
 * it.
 */
public class Login extends Activity implements View.OnClickListener {
    private TextView labVer = null;
    private Button btnCancel = null;
    private Button btnLogin = null;
    private EditText txtUserName = null;
    private EditText txtPassword = null;
    private CheckBox chkSave = null;
    private CheckBox chkAuto = null;
    private Uri photoUri = null;

    // ================更新相关==================
    private String appversion = "";
    private String donotnotifyString = "";// 是否不再提示版本
    private String lastAppversion = "";
    private String updateUrl = "";
    private ProgressDialog updateDialog = null;
    /**
     * Created in onCreate on the UI thread, so messages from the download thread are handled on
     * the main looper; downloadFile must not run before it exists.
     */
    private MyHandler handler = null;
    private String fullPathApk = "";
    /**
     * This and the fields below are written by the download thread and read by MyHandler on the UI
     * thread; index holds the last computed percentage, not a per-message value.
     */
    private Message message = null;
    /**
     * downloadFile returns this right after starting its thread, so the value cannot reflect how
     * the download ends; failures arrive as handler message 2 instead.
     */
    private boolean flag = true;
    /**
     * Content length from the server, starting at 1; HttpURLConnection reports -1 when the length
     * is unknown, a case handled after the read loop.
     */
    private int size = 1;
    /**
     * Bytes written so far; reset to 0 at the start of each download.
     */
    private int hasRead = 0;
    private int len = 0;
    /**
     * Read chunk of 4096 bytes, reused for every read of the download loop.
     */
    private byte[] buffer = new byte[4096];
    /**
     * Download percentage, computed as hasRead * 100 / size; for example, 2048 bytes of 8192 gives
     * 25.
     */
    private int index = 0;

    /**
     * Stream extras from an ACTION_SEND_MULTIPLE intent, filled by getPhotoFromDevice and passed
     * to BackupPhotoToWeb.
     */
    private ArrayList<String> photoFile = null;

    private Uri jpgeUri = null;
    private Upload upload = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private HttpURLConnection connection = null;
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog.
     */
    private final static int forceUpdateDialog = 0;
    private final static int updateableDialog = 1;
    private CheckBox mycheckBox = null;
    /**
     * Chooses the progress dialog's button in setUpdateDLG: true gives "cancel download and
     * finish", false gives "continue in background". Only the forced dialog's positive button sets
     * it; onCreate resets it.
     */
    private boolean bFourceUpdate = false;

    /**
     * 创建更新对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so the message text keeps the
        // version strings present when the dialog is first shown. Unknown ids return null.
        Dialog dialog = null;
        switch (id) {
        case forceUpdateDialog:// 强制升级
            dialog = ForceUpdateDialog(this);
            break;
        case updateableDialog:// 可升级
            dialog = UpdateableDialog(this);
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * 更新对话框请求信息处理
     */
    private Handler myHandler = new Handler() {
        // Dispatches on msg.arg2 from Utility.autoLogin. 201 shows the optional update dialog
        // unless the stored do-not-notify value is non-empty, in which case the app is entered.
        // 200 enters the app. 8 shows the forced update dialog. Any other value is treated as a
        // failure, and arg1 is used as the string resource for the toast.
        public void handleMessage(Message msg) {
            if (msg.arg2 == 201) {
                String Donot = Utility.GetDonotNotify(Login.this);
                if (Donot.equals("") || Donot.length() == 0) {
                    // The URL and version are copied from the shared ticket before showDialog,
                    // because both the dialog text and the download button read these fields.
                    updateUrl = Utility.ticket.updateUrl;
                    lastAppversion = Utility.ticket.lastAppVersion;
                    showDialog(updateableDialog);
                } else {
                    SureEnter();
                }
            } else if (msg.arg2 == 200) {// 准备好进入程序了
                SureEnter();
            } else if (msg.arg2 == 8) {// 强制更新
                updateUrl = Utility.ticket.updateUrl;
                lastAppversion = Utility.ticket.lastAppVersion;
                showDialog(forceUpdateDialog);
            } else {// 登录失败
                Utility.showToast(Login.this, getString(msg.arg1),
                        Toast.LENGTH_LONG);
            }
            // Runs after every branch, so the wait dialog from login or auto login is closed on
            // success and on failure alike.
            Utility.cancelWaitDialog();
        };
    };

    /**
     * 强制更新对话框
     * 
     * @param context
     */
    private Dialog ForceUpdateDialog(Context context) {
        // Builds the forced update dialog. It cannot be cancelled, so the user must either
        // download or leave the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        String tipsMsg = "您好，您当前安装的移动相册版本(" + appversion + ")已经不能使用，请您更新到最新版本("
                + lastAppversion + ")，享受更新更好的服务！";
        builder.setMessage(tipsMsg);

        builder.setTitle(R.string.updateTips);
        builder.setPositiveButton("立即升级",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = updateUrl;
                        String filename = "MobileGallery.apk";
                        Log.d("tag", "the update url = " + url);
                        Log.d("tag", "filename = " + filename);
                        // Set before setUpdateDLG so that the progress dialog gets the cancel
                        // button, which closes the download and finishes the activity.
                        bFourceUpdate = true;
                        setUpdateDLG();
                        if (!downloadFile(url, filename)) {
                            Toast.makeText(Login.this, R.string.updateFail,
                                    Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    }
                });
        // Declining a forced update finishes the activity without entering the app, since the
        // installed version is not accepted.
        builder.setNegativeButton("下次再说",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        finish();
                    }
                });

        return builder.create();
    }

    /**
     * 对话框添加可不提示控件处理
     * 
     * @param context
     */
    private Dialog UpdateableDialog(Context context) {
        // Builds the optional update dialog with the inflated donotnotify layout, whose checkbox
        // can suppress later prompts.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(this);
        View donotnotifyView = inflater.inflate(R.layout.donotnotify, null);
        builder.setCancelable(false);
        String tipsMsg = "发现新版本(" + lastAppversion + ")，是否现在更新？";
        builder.setMessage(tipsMsg);
        builder.setTitle(R.string.updateTips);
        builder.setView(donotnotifyView);

        builder.setPositiveButton("马上更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, // 更新
                            int whichButton) {
                        String url = updateUrl;
                        String filename = "MobileGallery.apk";
                        Log.d("tag", "the update url = " + url);
                        Log.d("tag", "filename = " + filename);
                        setUpdateDLG();
                        if (!downloadFile(url, filename)) {
                            Toast.makeText(Login.this, R.string.updateFail,
                                    Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    }
                });
        // Declining an optional update enters the app through SureEnter, like a plain successful
        // login.
        builder.setNegativeButton("下次再说",
                new DialogInterface.OnClickListener() {
                    // 不更新，点确定进入主界面
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        SureEnter();
                    }
                });

        mycheckBox = (CheckBox) donotnotifyView
                .findViewById(R.id.donotnotifycheckBox);
        // Only a checked box stores "true"; unchecking does not clear the stored value, and any
        // stored value makes later 201 results skip this dialog.
        mycheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean bCheck) {
                if (mycheckBox.isChecked())
                    Utility.SetDonotNotify(Login.this, "true");
            }
        });
        return builder.create();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 首次安装时上报设备信息
        String IsFirstInstall = Utility.GetIsFirstInstall();
        // The report is sent only when Utility says this is the first install, and carries the
        // device model, manufacturer and name as query parameters.
        if (IsFirstInstall.equals("1")) {
        	String model=Utility.GetDeviceModel();
        	String machinebrand=Utility.GetDeviceMANUFACTURER();
        	String devicename=Utility.GetDeviceDeviceName();
            String urlStr = "http://"
                    + Utility.getHttpServerHost(this)
                    + "/AndMob/MobileFirst?source=5&mobiletype="+model+"&machinebrand="+machinebrand+"&devicename="+devicename;
            Log.e("urlStr", urlStr);
            SimpleHttpClient client = new SimpleHttpClient();
            client.setRequestProperty("connection", "keep-alive");
            client.setRequestProperty("Charsert", "UTF-8");
            client.Get(urlStr);
        }
        // Reset on every creation so a new activity instance starts in optional-update mode.
        bFourceUpdate = false;
        handler = new MyHandler();

        sendBroadcast(new Intent("mobilegallery.intent.action.BOOT_UP_ACTION"));
        photoUri = getFromSendToUri();
        // A logged-in user never sees the login UI. A multi-file send takes priority, then a
        // single shared URI, and a plain launch goes to the photo screen.
        boolean isLogin = Utility.isLogin();
        if (isLogin) {
            if (getPhotoFromDevice()) {
                goUploadList();
            }
            else if (photoUri == null) {
                goHome();
            } else {
                goShareTo();
            }
        } else {
            // 显示登录UI
            setContentView(R.layout.login);
            // initView must run first, because getVersion writes labVer and bindData reads the
            // views it binds.
            initView();
            getVersion();
            bindData();
        }

    }

    /**
     * Returns the EXTRA_STREAM URI only for an ACTION_SEND intent that has extras; otherwise it
     * returns null, which later means a plain launch. A toast is shown whenever a URI is found.
     */
    private Uri getFromSendToUri() {
        Uri uri = null;
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // 判断Intent是否为SEND请求
            String action = intent.getAction();
            String action_send = Intent.ACTION_SEND;

            if (action_send.equals(action)
                    && bundle.containsKey(Intent.EXTRA_STREAM)) {
                uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                Utility.println("getFromSendToUri:" + uri);
                Utility.showToast(this, R.string.login_shareto_when_notlogin,
                        Toast.LENGTH_LONG);
            }
        }
        return uri;
    }

    private void initView() {

        labVer = (TextView) findViewById(R.id.labVer);
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtUserName.setText(Utility.getLastUser(this));
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        chkSave = (CheckBox) findViewById(R.id.chkSave);
        chkAuto = (CheckBox) findViewById(R.id.chkAuto);

        // Unchecking "save" also clears "auto", so auto login never stays on without a saved
        // password.
        chkSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (!isChecked) {
                    chkAuto.setChecked(false);
                }

            }
        });
        // Checking "auto" forces "save" on, the reverse half of the same rule.
        chkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    chkSave.setChecked(true);
                }
            }
        });
    }

    /**
     * Falls back to "v1.0" if the package lookup fails. It stores the raw name in appversion,
     * which the dialogs and the ticket use, and shows the converted form in labVer.
     */
    private void getVersion() {
        String version_name = "v1.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appversion = version_name;
        String strVersion = ConvertToDisplayVersion(version_name);
        labVer.setText(strVersion);
    }

    /**
     * Expects a version name with at least three underscore-separated parts and shows the first
     * and third after "V"; for example, "2.1_Beta_111212_2230" becomes "V2.1 111212".
     */
    private String ConvertToDisplayVersion(String strAppVersion) {
        String strDisplayVersion = "V";
        String[] arrayDisplayVersion = null;
        if (strAppVersion.indexOf("_") != -1)// 包含下划线"_"，如：xxxx_Beta_111212_2230
        {
            arrayDisplayVersion = strAppVersion.split("_");// 用下划线分割，构建字符串数组
        }
        if (Utility.getHttpServerHost(this).equals("internal-test.example:810")) {// 内网服务器
        }

        strDisplayVersion += arrayDisplayVersion[0] + " "
                + arrayDisplayVersion[2];// 显示为 arrayDisplayVersion[0] arrayDisplayVersion[2]
        return strDisplayVersion;
    }

    private void bindData() {
        txtUserName.setText(Utility.getLastUser(this));
        txtPassword.setText(Utility.getPasswrod(this));
        // "Save" is shown checked exactly when a saved password exists.
        chkSave.setChecked(txtPassword.getText().length() > 0);
        chkAuto.setChecked(Utility.getAutoLogin(this));
        // Utility.isSureEnterPass is set at the end of SureEnter, so once the app has been entered
        // in this process, a return to the login screen does not log in again automatically.
        if (Utility.getAutoLogin(this) && !Utility.isSureEnterPass) {
        	if(!Utility.onNetwork(this)){
        		Utility.showToast(this, R.string.alert_NetWork_Unavailable,
        	                Toast.LENGTH_LONG);
        	}else{
	            Utility.showWaitDialog(this, R.string.login_logining, false);
	            Utility.ticket = new Ticket();
	            getVersion();
	            Utility.SetAppVersion(this, this.appversion);
	            Utility.ticket.UserName = txtUserName.getText().toString();
	            Utility.ticket.Password = txtPassword.getText().toString();
	            // The result comes back asynchronously to myHandler, which also closes the wait
	            // dialog opened above.
	            Utility.autoLogin(this, this.myHandler);
        	}
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnLogin:
        	// With no network a toast is shown and no ticket is built, so the previous
        	// Utility.ticket is left in place.
        	if(!Utility.onNetwork(this)){
        		Utility.showToast(this, R.string.alert_NetWork_Unavailable,
        	                Toast.LENGTH_LONG);
        	}else{
            if (checkForm()) {
                Utility.showWaitDialog(this, R.string.login_logining, false);
                // =============生成注册票据==============
                Utility.ticket = new Ticket();
                Utility.ticket.UserName = txtUserName.getText().toString();
                Utility.ticket.Password = txtPassword.getText().toString();
                Utility.SetAppVersion(this, this.appversion);
                Utility.ticket.AppVersion = Utility.GetAppVersion(Login.this);
                Utility.autoLogin(this, this.myHandler);
            }
        	}
            break;
        case R.id.btnCancel:
            // Cancel opens the register package's MainActivity and finishes this screen.
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * 校验表单数据
     */
    private boolean checkForm() {
        // 校验用户帐号
        String strUser = txtUserName.getText().toString().trim();
        // The username is trimmed but the password is not, so leading or trailing spaces in the
        // password fail the blank check below.
        String strPWD = txtPassword.getText().toString();
        // The username must be exactly 11 characters after trimming; an empty name fails this same
        // check.
        if (strUser.length() != 11) {
            txtUserName.requestFocus();
            txtUserName.setError(getString(R.string.login_username_empty));
            return false;
        }
        // 校验密码
        if (strPWD.length() == 0) {
            txtPassword.requestFocus();
            txtPassword.setError(getString(R.string.login_password_empty));
            return false;
        }
        if (strPWD.contains(" ")) {
            txtPassword.requestFocus();
            txtPassword.setError(getString(R.string.login_password_contain_blank));
            return false;

        }

        return true;
    }

    private void goHome() {
        // Every navigation method finishes this activity, so Back does not return to the login
        // screen.
        Intent intent = new Intent(this, TakePhoto.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转照片到上传列表
     */
    private void goUploadList() {
        Intent Jumpintent = new Intent(this, BackupPhotoToWeb.class);
        // Passes the list collected by getPhotoFromDevice under the key "photoUri".
        Jumpintent.putStringArrayListExtra("photoUri", photoFile);
        startActivity(Jumpintent);
        finish();
    }

    private void goShareTo() {
        // A quality level of 0 sends the shared image straight to SharePhoto; any other level goes
        // through FilterPhoto first. Both get the URI and FromExternal set to true.
        int Level = Utility.getPicQualityLevel(this);

        Intent intent = null;
        if (Level == 0) {
            intent = new Intent(this, SharePhoto.class);
        } else {
            intent = new Intent(this, FilterPhoto.class);
        }

        intent.putExtra("FileUri", photoUri);
        intent.putExtra("FromExternal", true);
        startActivity(intent);
        finish();
    }

    /**
     * 通过其他应用程序传入分享文件
     */
    public boolean getPhotoFromDevice() {
        // Besides returning whether a multi-file send is present, it fills photoFile. SureEnter
        // calls it again, and because the intent is unchanged it gives the same answer.
        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null
                    && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<String> fileKeyArray = intent
                        .getStringArrayListExtra(Intent.EXTRA_STREAM);
                if (fileKeyArray != null) {
                    photoFile = fileKeyArray;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 最终处理进入调用Home界面
     */
    public void SureEnter() {
        // 保存登录信息
        String pwd = "";
        // The password is kept only when save or auto is checked; otherwise an empty string is
        // written over any previously saved password.
        if (chkSave.isChecked() || chkAuto.isChecked()) {
            pwd = txtPassword.getText().toString();
        }
        Utility.setPasswrod(this, pwd);
        Utility.setAutoLogin(this, chkAuto.isChecked());
        Utility.setLastUser(this, txtUserName.getText().toString());
        // 登录成功，保存最新的版本
        Utility.SaveLastedAppVersion(Login.this,
                Utility.ticket.lastAppVersion);
        Utility.ticket.AppVersion = this.appversion;
        if (getPhotoFromDevice()) {	//import 文件处理
            goUploadList();
        } else if (photoUri == null) {// Launch 程序处理
            goHome();
        } else {
            goShareTo();
        }
        // Set after navigation so that bindData skips auto login for the rest of the process.
        Utility.isSureEnterPass = true;
    }

    /**
     * 关闭下载已打开的连接和流（未打开的跳过）
     */
    private void closeDownload() {
        // Called on the worker thread after a failed download and on the UI thread by the
        // forced-mode cancel button; it skips any resource that is still null.
        try {
            if (connection != null)
                connection.disconnect();
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载版本
     * 
     * @param urlStr
     *            下载版本url
     * @param filename
     *            保存文件名
     * @return
     */
    public boolean downloadFile(final String urlStr, final String filename) {
        // Starts the download on a new thread and returns at once; progress and failure reach the
        // UI only through handler messages 1 and 2.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    hasRead = 0;
                    URL url = new URL(urlStr);
                    // Kept in a field so that closeDownload can disconnect it from the cancel
                    // button.
                    connection = (HttpURLConnection) url.openConnection();
                    size = connection.getContentLength();
                    inputStream = connection.getInputStream();
                    // The APK goes to the root of external storage under the given name, and
                    // MyHandler opens that path at 100%.
                    fullPathApk = Environment.getExternalStorageDirectory()
                            + "/" + filename;
                    outputStream = new FileOutputStream(
                            Environment.getExternalStorageDirectory() + "/"
                                    + filename);
                    while (true) {
                        len = inputStream.read(buffer);
                        if (len == -1)
                            break;
                        // 保存文件
                        outputStream.write(buffer, 0, len);
                        hasRead = hasRead + len;
                        // The 100L keeps the product in long arithmetic; for example, 30,000,000
                        // bytes times 100 is 3,000,000,000, which is more than an int can hold.
                        index = (int) (hasRead * 100L / size);
                        // show bar message
                        message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        Log.d("tag", "index = " + index);
                        System.out.println("has = " + hasRead + " size = "
                                + size + " index = " + index);
                    }

                    inputStream.close();
                    outputStream.close();
                    // 服务器未给出长度时，下载完毕才算100
                    if (size <= 0) {
                        index = 100;
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    // 下载失败：关闭已打开的流和连接，通知界面关闭进度条并提示
                    closeDownload();
                    // Message 2 makes MyHandler close the progress dialog and show the failure
                    // toast.
                    handler.sendEmptyMessage(2);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return flag;
    }

    /**
     * 设置更新进度条对话框
     */
    private void setUpdateDLG() {
        // 更新进度条
        updateDialog = new ProgressDialog(this);
        // 设置水平进度条
        updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置标题
        updateDialog.setTitle("下载安装包...");
        // 设置显示的信息
        updateDialog.setMessage("请稍候，正在为您下载最新安装包...");
        // 设置是否为不明确的状态
        updateDialog.setIndeterminate(false);
        // 设置进度
        updateDialog.setProgress(100);
        // 设置是否可以由back退出
        updateDialog.setCancelable(false);
        // In forced mode the button stops the download and leaves the app. Otherwise it only
        // dismisses the dialog and enters the app, while the thread keeps downloading and
        // MyHandler still opens the APK when it reaches 100.
        if (bFourceUpdate) {
            updateDialog.setButton("取消下载", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    closeDownload();
                    finish();
                }
            });
        } else {
            updateDialog.setButton("后台运行", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    SureEnter();
                }
            });
        }

        updateDialog.show();
    }

    /**
     * 进度条更新进度处理
     */
    class MyHandler extends Handler {
        /**
         * Message 1 moves the progress bar. Once index reaches 100 it closes the dialog and passes
         * fullPathApk to Utility.openFile, logging any exception. Message 2 closes the dialog and
         * reports the failure.
         */
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateDialog.setProgress(index);
                if (index >= 100) {
                    updateDialog.cancel();
                    try {
                        Utility.openFile(Login.this, fullPathApk);
                    } catch (Exception e) {
                        Log.e("android", e.toString());
                    }
                }
            } else if (msg.what == 2) {
                updateDialog.cancel();
                Toast.makeText(Login.this, R.string.updateFail,
                        Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    }
}
