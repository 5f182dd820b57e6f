/*
 * Starts or stops DaemonService on the app's own boot-up and exit broadcasts. On a connectivity
 * change, it calls back the object registered in Utility.currentProcessNet if that change is still
 * unhandled and the device is online.
 */
package cn.cydatix.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 开机启动
 *
 */
public class BootUpReceiver extends BroadcastReceiver {

    public static final String APP_BOOT_UP_ACTION = "mobilegallery.intent.action.BOOT_UP_ACTION";
    public static final String APP_EXIT_ACTION = "mobilegallery.intent.action.EXIT_ACTION";
    
    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.println("APPBootUpReceiver:" + intent.getAction());
        if (intent.getAction().equals(APP_BOOT_UP_ACTION)) {
            Utility.println("BootUpReceiver:APP_BOOT_UP_ACTION");
            context.startService(new Intent(context, DaemonService.class));
        }
        else if (intent.getAction().equals(APP_EXIT_ACTION)) {
            context.stopService(new Intent(context, DaemonService.class));
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { // 网络变化
        	// The registered callback is also cast to Context for the online check, so it must be
        	// a Context as well.
        	if (Utility.currentProcessNet != null && !Utility.isProcessedNetChanged){	// 网络变化尚未处理
            	// 当前联网状态
            	if (Utility.onNetwork((Context) Utility.currentProcessNet)) {
            		// 回调
            		Utility.currentProcessNet.processNetChanged();
            	}                		
        	}
        }
    }

}
