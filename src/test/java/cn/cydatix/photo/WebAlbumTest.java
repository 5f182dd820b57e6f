package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Web (btnWeb) shows the server's album page for this session and user. */
@RunWith(RobolectricTestRunner.class)
public class WebAlbumTest {
	private static final String USER = "13800000000";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void webShowsTheAlbumOfThisSession() throws Exception {
		StubServers stub = AppTestSupport.servers();
		String netDiskId = storedPhoto(stub.appHost(), "西湖的雨");
		TakePhoto takePhoto = MenuTest.loginToTakePhoto();
		takePhoto.findViewById(R.id.btnWeb).performClick();
		Intent intent = shadowOf(takePhoto).getNextStartedActivity();
		assertEquals(Web.class.getName(), intent.getComponent().getClassName());
		Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);

		// the URL names this session and the Base64 user; the page (fetched as the WebView would) is that user's album
		String url = shadowOf(webView).getLastLoadedUrl();
		Uri uri = Uri.parse(url);
		assertEquals(stub.appHost() + "/index.php", uri.getAuthority() + uri.getPath());
		assertEquals("MobileClient", uri.getQueryParameter("ctrl"));
		assertEquals(USER, stub.sessions().get(uri.getQueryParameter("session_id")));
		assertEquals(Utility.base64Encode(USER), uri.getQueryParameter("mobile"));
		String page = new String(http(url, null, null), "UTF-8");
		assertTrue(page, page.contains("<h1 id=\"owner\">" + USER + "</h1>"));
		assertTrue(page, page.contains("id=\"photo-" + netDiskId + "\"") && page.contains("西湖的雨"));

		// back and forward with no history
		web.findViewById(R.id.btnBack).performClick();
		assertEquals(web.getString(R.string.web_islast), ShadowToast.getTextOfLatestToast());
		web.findViewById(R.id.btnForward).performClick();
		assertEquals(web.getString(R.string.web_istop), ShadowToast.getTextOfLatestToast());
		web.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// the camera returns to TakePhoto
		web.findViewById(R.id.btnCamera).performClick();
		assertEquals(TakePhoto.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	/** A photo the user uploaded earlier: an upload slot, then the file, straight to the stub. */
	private static String storedPhoto(String host, String title) throws Exception {
		String form = "Mobile=" + URLEncoder.encode(Utility.base64Encode(USER), "UTF-8") + "&FileName="
				+ URLEncoder.encode(Utility.base64Encode("rain.jpg"), "UTF-8") + "&FileSize=4";
		JSONObject slot = new JSONObject(new String(http("http://" + host + "/AndMob/MobileUploadUrl",
				"application/x-www-form-urlencoded", form.getBytes("UTF-8")), "GBK"));
		StringBuilder body = new StringBuilder();
		String[][] fields = { { "uploadCode", slot.getString("uploadCode") }, { "taskID", slot.getString("taskID") },
				{ "FileId", slot.getString("netDiskID") }, { "Title", title } };
		for (String[] f : fields)
			body.append("--b0\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n");
		body.append("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rain.jpg\"\r\n\r\njpeg\r\n--b0--\r\n");
		http(slot.getString("url"), "multipart/form-data; boundary=b0", body.toString().getBytes("UTF-8"));
		return slot.getString("netDiskID");
	}

	/** GET (no body) or POST; fails on any status but 200. */
	private static byte[] http(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		assertEquals(url, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int n; (n = in.read()) != -1;)
			bytes.write(n);
		in.close();
		return bytes.toByteArray();
	}
}
