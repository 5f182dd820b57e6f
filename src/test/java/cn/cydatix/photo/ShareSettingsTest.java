/*
 * Walks the share-site settings screens against the stub servers. Each test logs in an account of
 * its own, opens Setting (usually through CMenu) and a site's BindInfo, and binds either through
 * AuthBasic with a name and password or through AuthWeb, whose authorise page answers with a
 * JavaScript alert. Robolectric never starts the next activity by itself, so every step takes the
 * Intent the current screen started (through next) and builds the following activity from it.
 * Activity results are fed back with receiveResult. The assertions compare the stub's stored
 * bindings with what the list rows and BindInfo show. The last test points the ServerHost
 * preference at a local server with no sites, then at a port nothing listens on.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

/** Setting (from CMenu) → BindInfo → AuthBasic / AuthWeb against the stub's share sites. */
@RunWith(RobolectricTestRunner.class)
public class ShareSettingsTest {
	/**
	 * Counts setUp runs so each one registers a different number; static so the count carries over
	 * from one test instance to the next.
	 */
	private static int accounts;
	private Context context;
	private String mobile;

	@Before
	public void setUp() throws Exception {
		context = AppTestSupport.freshApp();
		// an account of its own, so the bindings made here don't reach other tests' sites
		mobile = "1371200" + String.format("%04d", ++accounts);
		AppTestSupport.servers().addAccount(mobile, "pass123");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtUserName)).setText(mobile);
		((EditText) login.findViewById(R.id.txtPassword)).setText("pass123");
		login.findViewById(R.id.btnLogin).performClick();
		// Login answers once the server replies, so this polls until Login has started its next
		// screen; that Intent is consumed and not checked.
		AppTestSupport.waitFor("login", () -> shadowOf(login).getNextStartedActivity() != null);
	}

	@Test
	public void settingBindsBasicAndOAuthSitesAndUnbinds() throws Exception {
		Setting setting = openSettingFromMenu();
		ListView list = (ListView) setting.findViewById(R.id.ListView01);
		// Four sites are listed; row index i stands for site id i + 1, as the later checks of ids
		// "1", "2" and "3" show.
		assertEquals(4, list.getAdapter().getCount());
		assertBound(list, 0, true);
		assertBound(list, 1, false);
		assertBound(list, 2, false);
		// a bound site's check is its default share
		row(list, 0).findViewById(R.id.chkEnable).performClick();
		// Clicking the check box of the bound row 0 stores site "1" as a default share.
		assertTrue(Utility.getDefaultShare(context, "1"));

		// basic site 3 (人人网): BindInfo offers Bind, AuthBasic binds at the stub
		BindInfo info = openSite(setting, 2);
		assertEquals(View.GONE, info.findViewById(R.id.pnlBinded).getVisibility());
		info.findViewById(R.id.btnBind).performClick();
		// next also asserts that the Bind button started AuthBasic.
		AuthBasic basic = Robolectric.buildActivity(AuthBasic.class, next(info, AuthBasic.class)).setup().get();
		((EditText) basic.findViewById(R.id.txtUserName)).setText("renren_user");
		((EditText) basic.findViewById(R.id.txtPassword)).setText("rr123456");
		basic.findViewById(R.id.btnBind).performClick();
		// The bind request answers asynchronously; AuthBasic finishing is the sign it succeeded.
		AppTestSupport.waitFor("basic bind", () -> basic.isFinishing());
		assertEquals("renren_user", AppTestSupport.servers().bindings(mobile).get("3"));
		// After a successful bind AuthBasic starts BindInfo again, and that Intent is used to
		// check the bound state.
		info = Robolectric.buildActivity(BindInfo.class, next(basic, BindInfo.class)).setup().get();
		assertShowsBound(info, "renren_user");

		// OAuth site 2 (新浪微博): the stub's authorise page, run as the WebView would, binds it
		setting = openSettingFromMenu();
		info = openSite(setting, 1);
		info.findViewById(R.id.btnBind).performClick();
		BindInfo oauthInfo = info;
		// peek leaves the Intent queued for next below; the wait covers BindInfo fetching the
		// authorise URL first.
		AppTestSupport.waitFor("authorise url", () -> shadowOf(oauthInfo).peekNextStartedActivity() != null);
		Intent request = next(info, AuthWeb.class);
		AuthWeb web = Robolectric.buildActivity(AuthWeb.class, request).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The extra name parameter plays the user approving on the stub's page as "weibo_fan".
		String url = shadowOf(webView).getLastLoadedUrl() + "&name=weibo_fan";
		assertEquals(request.getStringExtra("Url"), shadowOf(webView).getLastLoadedUrl());
		// The WebView shadow runs no JavaScript, so the page is fetched over HTTP and the text of
		// its alert call is cut out to be replayed.
		Matcher alert = Pattern.compile("alert\\(\"([^\"]*)\"\\)").matcher(fetch(url));
		assertTrue(alert.find());
		// The alert is delivered to AuthWeb's chrome client as the WebView would; the JsResult's
		// receiver does nothing.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, alert.group(1), new JsResult(r -> { }));
		assertTrue(web.isFinishing());
		assertEquals("weibo_fan", AppTestSupport.servers().bindings(mobile).get("2"));
		// Hands AuthWeb's result code and Intent to BindInfo as its activity result, which raises
		// the success dialog.
		shadowOf(info).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utility.format(context.getString(R.string.setting_bind_success), "新浪微博", "weibo_fan"),
				shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // share there by default
		// Runs the work the dialog click posted before BindInfo's state is checked.
		ShadowLooper.idleMainLooper();
		assertShowsBound(info, "weibo_fan");

		// back to the list: both sites bound, the OAuth one checked and stored as default share
		info.findViewById(R.id.btnSetting).performClick();
		setting = Robolectric.buildActivity(Setting.class, next(info, Setting.class)).setup().get();
		list = (ListView) setting.findViewById(R.id.ListView01);
		assertBound(list, 1, true);
		assertTrue(((CheckBox) row(list, 1).findViewById(R.id.chkEnable)).isChecked());
		assertTrue(Utility.getDefaultShare(context, "2"));
		assertBound(list, 2, true);

		// unbind asks, the stub unbinds, the list shows it unbound
		info = openSite(setting, 1);
		info.findViewById(R.id.btnUnbind).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BindInfo unbinding = info;
		// Unbinding also answers asynchronously; BindInfo finishes when it is done and then starts
		// Setting.
		AppTestSupport.waitFor("unbind", () -> unbinding.isFinishing());
		assertNull(AppTestSupport.servers().bindings(mobile).get("2"));
		setting = Robolectric.buildActivity(Setting.class, next(info, Setting.class)).setup().get();
		list = (ListView) setting.findViewById(R.id.ListView01);
		assertBound(list, 1, false);
		assertBound(list, 2, true);
		// The earlier basic binding of site "3" is untouched by the unbind.
		assertShowsBound(openSite(setting, 2), "renren_user");
	}

	@Test
	public void bindErrorsCancelAndSiteOne() throws Exception {
		Setting setting = openSettingFromMenu();
		BindInfo info = openSite(setting, 0);
		assertEquals(View.GONE, info.findViewById(R.id.btnUnbind).getVisibility());
		// Row 0's site shows the logged-in number as its bound name and offers no Unbind.
		assertShowsBoundName(info, mobile);

		// empty fields: field errors, nothing sent; wrong password: the stub's bindCode text
		info = openSite(openSettingFromMenu(), 3);
		info.findViewById(R.id.btnBind).performClick();
		AuthBasic basic = Robolectric.buildActivity(AuthBasic.class, next(info, AuthBasic.class)).setup().get();
		EditText name = (EditText) basic.findViewById(R.id.txtUserName);
		EditText password = (EditText) basic.findViewById(R.id.txtPassword);
		// With both fields empty only the name error is checked; the password error follows once a
		// name is filled in.
		basic.findViewById(R.id.btnBind).performClick();
		assertEquals(context.getString(R.string.login_username_empty), String.valueOf(name.getError()));
		name.setText("kaixin_user");
		basic.findViewById(R.id.btnBind).performClick();
		assertEquals(context.getString(R.string.login_password_empty), String.valueOf(password.getError()));
		password.setText("wrong");
		basic.findViewById(R.id.btnBind).performClick();
		// Waits for any toast, since the stub's refusal arrives asynchronously.
		AppTestSupport.waitFor("bind answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.setting_bind_error_2), ShadowToast.getTextOfLatestToast());
		assertFalse(basic.isFinishing());
		assertNull(AppTestSupport.servers().bindings(mobile).get("4"));

		// cancelling the authorise page
		info = openSite(openSettingFromMenu(), 1);
		info.findViewById(R.id.btnBind).performClick();
		BindInfo oauthInfo = info;
		AppTestSupport.waitFor("authorise url", () -> shadowOf(oauthInfo).peekNextStartedActivity() != null);
		Intent request = next(info, AuthWeb.class);
		AuthWeb web = Robolectric.buildActivity(AuthWeb.class, request).setup().get();
		// btnSetting on AuthWeb cancels: it finishes, and its result makes BindInfo toast the
		// cancel text.
		web.findViewById(R.id.btnSetting).performClick();
		assertTrue(web.isFinishing());
		shadowOf(info).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals(context.getString(R.string.setting_bind_cancel), ShadowToast.getTextOfLatestToast());
		assertNull(AppTestSupport.servers().bindings(mobile).get("2"));

		// any other alert of the authorise page is no binding
		info.findViewById(R.id.btnBind).performClick();
		AppTestSupport.waitFor("authorise url", () -> shadowOf(oauthInfo).peekNextStartedActivity() != null);
		request = next(info, AuthWeb.class);
		web = Robolectric.buildActivity(AuthWeb.class, request).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// An alert text that is not the stub's binding answer gives the bind-error dialog, not a
		// binding.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, request.getStringExtra("Url"), "请先登录", new JsResult(r -> { }));
		shadowOf(info).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		assertEquals(context.getString(R.string.setting_bind_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnBind).getVisibility());
	}

	@Test
	public void anEmptySiteListShowsEmptyAndAFailedOneLeavesSharePhotoItsOwnFetch() throws Exception {
		// Kept so the real stub host can be restored at the end.
		String host = Utility.getHttpServerHost(context);
		// Port 0 lets the system pick a free port; only the site-list path is served.
		HttpServer noSites = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noSites.createContext("/AndMob/ShareSite", ex -> {
			byte[] body = "{\"code\":\"0\",\"dataList\":[]}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		noSites.start();
		try {
			// The host is read from the "setting" preferences, so changing it redirects the next
			// site-list request.
			setHost("127.0.0.1:" + noSites.getAddress().getPort()); // a server whose answer holds no sites
			ListView list = (ListView) openSetting().findViewById(R.id.ListView01);
			AppTestSupport.waitFor("site list", () -> list.getAdapter() != null);
			// A successful answer with an empty dataList gives an adapter with zero rows rather
			// than an error.
			assertEquals(0, list.getAdapter().getCount());
		} finally {
			noSites.stop(0);
		}
		// Nothing listens on port 1 of the loopback address, so the request fails and Setting
		// toasts the network error.
		setHost("127.0.0.1:1"); // no server answers
		openSetting();
		AppTestSupport.waitFor("no site list", () -> context.getString(R.string.alert_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));
		setHost(host);
		// open waits until SharePhoto lists four sites, so the failed fetch in Setting must not
		// keep SharePhoto from loading the list from the restored host.
		SharePhotoTest.open(SharePhotoTest.jpeg("IMG_0201.jpg"), false);
	}

	private Setting openSetting() {
		// Opens Setting as CMenu would, with its extra, without waiting for the site list.
		return Robolectric.buildActivity(Setting.class, new Intent().putExtra("FromCMenu", true)).setup().get();
	}

	private void setHost(String host) {
		// commit writes synchronously, so the activity built next already reads the new host.
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("ServerHost", host).commit();
	}

	private Setting openSettingFromMenu() throws Exception {
		CMenu menu = Robolectric.buildActivity(CMenu.class).setup().get();
		shadowOf((ListView) menu.findViewById(R.id.menuListView)).performItemClick(0);
		Setting setting = Robolectric.buildActivity(Setting.class, next(menu, Setting.class)).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.ListView01);
		// Each caller relies on the full list of four sites being loaded before it clicks rows.
		AppTestSupport.waitFor("site list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return setting;
	}

	private BindInfo openSite(Setting setting, int index) {
		shadowOf((ListView) setting.findViewById(R.id.ListView01)).performItemClick(index);
		return Robolectric.buildActivity(BindInfo.class, next(setting, BindInfo.class)).setup().get();
	}

	private static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the Intent from the queue, so successive calls see
		// successive starts; with none started the lookup fails on null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static View row(ListView list, int index) {
		// Measuring and laying the list out at 480 by 800 makes it create its row views; without a
		// layout getChildAt has no children to return.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(index);
	}

	private static void assertBound(ListView list, int index, boolean bound) {
		View row = row(list, index);
		// A bound row shows its check box and hides the no-bind panel; an unbound row is the
		// reverse.
		assertEquals(bound ? View.VISIBLE : View.GONE, row.findViewById(R.id.chkEnable).getVisibility());
		assertEquals(bound ? View.GONE : View.VISIBLE, row.findViewById(R.id.pnlNoBind).getVisibility());
	}

	private static void assertShowsBound(BindInfo info, String name) {
		assertShowsBoundName(info, name);
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnUnbind).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnBind).getVisibility());
	}

	/**
	 * Checks only the bound panel and name, for site one, which has no Unbind button to check.
	 */
	private static void assertShowsBoundName(BindInfo info, String name) {
		assertEquals(View.VISIBLE, info.findViewById(R.id.pnlBinded).getVisibility());
		assertEquals(name, ((TextView) info.findViewById(R.id.labUserName)).getText().toString());
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the reply in 4096-byte chunks until read reports the end, then decodes it as
			// UTF-8.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		}
	}
}
