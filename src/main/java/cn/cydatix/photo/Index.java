/*
 * Acts as the launch entry: it opens the Login screen and finishes itself at once, so it does not
 * stay on the back stack.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.TransServer;

/**
 * APP主窗口，自动跳转到登陆页面
 */
public class Index extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
		finish();
	}

    /**
     * Sends a login request with fixed arguments; a response is ignored, while any error is shown
     * as a long toast with the exception message.
     */
    private void testService() {
        RequestPacket request = new RequestPacket();
        request.servicePath = "/PicMgt/MobileLogin";
        request.addArgument("mobile", "13900000000");
        request.addArgument("password", "PASSWORD_PLACEHOLDER");

        TransServer server = new TransServer(Utility.getHttpServerHost(this));
        server.request(request, new ResponseHandler() {
            @Override
            public void onReceive(Object source, RequestPacket request, String response) {
            }

            @Override
            public void onError(Object source, RequestPacket request, Exception e) {
                Utility.showToast(Index.this, "网络错误:" + e.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }
}
