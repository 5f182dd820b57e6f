/*
 * Tests the Login screen against the stub servers. It covers a successful login that opens
 * TakePhoto and stores credentials as the checkboxes say, form validation, a wrong password, no
 * network, and the version check that offers or forces an update. submit fills in and presses the
 * form, started waits for the next activity, and versionDialog waits for a non-progress dialog.
 * tearDown restores the stub's version settings, because setVersions changes stub state that later
 * tests share.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * NEWER is the version string the stub advertises in the update tests.
	 */
	private static final String USER = "13800000000", PASS = "pass123", NEWER = "1.0.1_Beta_120301_0900";
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		// Puts the stub's version settings back so later tests see no update offer.
		AppTestSupport.servers().setVersions("1.0.0_Beta_111212_2230", "1.0.0", false);
	}

	private Login open() {
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	private Login submit(String user, String pass, boolean save, boolean auto) {
		Login login = open();
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(pass);
		((CheckBox) login.findViewById(R.id.chkSave)).setChecked(save);
		((CheckBox) login.findViewById(R.id.chkAuto)).setChecked(auto);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	private static Intent started(final Login login, String what) throws Exception {
		// peek leaves the intent in place while polling; get then takes it.
		AppTestSupport.waitFor(what, () -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	private static void assertOpensTakePhoto(Login login) throws Exception {
		assertEquals(TakePhoto.class.getName(), started(login, "TakePhoto").getComponent().getClassName());
		StubServers s = AppTestSupport.servers();
		// The ticket's uid must match the account, and the stub's session table must map the
		// ticket's AuthCode back to the user.
		assertEquals(s.account(USER).uid, Utility.ticket.uid);
		assertEquals(USER, s.sessions().get(Utility.ticket.AuthCode));
		assertTrue(Utility.isLogin());
	}

	private static AlertDialog versionDialog() throws Exception {
		AppTestSupport.waitFor("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginOpensTakePhotoRemembersAsChosenAndAutoLoginsNextStart() throws Exception {
		// Save alone stores user and password but leaves auto-login off.
		assertOpensTakePhoto(submit(USER, PASS, true, false));
		assertEquals(USER, Utility.getLastUser(app));
		assertEquals(PASS, Utility.getPasswrod(app));
		assertFalse(Utility.getAutoLogin(app));

		AppTestSupport.freshApp();
		// Auto-login without Save still stores the password, since the next start needs it.
		Login login = submit(USER, PASS, false, true);
		assertOpensTakePhoto(login);
		assertEquals(PASS, Utility.getPasswrod(app));
		assertTrue(Utility.getAutoLogin(app));

		AppTestSupport.freshApp();
		// With auto-login stored, opening Login reaches TakePhoto with no input at all.
		assertOpensTakePhoto(open());
	}

	@Test
	public void invalidFormSetsFieldErrorsAndSendsNothing() throws Exception {
		// Ten digits, one short of USER's eleven, is rejected with the username_empty message.
		Login login = submit("1380000000", PASS, false, false);
		EditText user = login.findViewById(R.id.txtUserName), pass = login.findViewById(R.id.txtPassword);
		assertEquals(app.getString(R.string.login_username_empty), user.getError().toString());
		user.setText(USER);
		pass.setText("");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_password_empty), pass.getError().toString());
		// A space inside the password has its own error.
		pass.setText("pass 123");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_password_contain_blank), pass.getError().toString());
		// No progress dialog and no next screen means nothing was sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		Login login = submit(USER, "wrong1", true, false);
		String text = app.getString(R.string.login_error_3);
		AppTestSupport.waitFor("login error", () -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login leaves the app logged out.
		assertFalse(Utility.isLogin());
	}

	@Test
	public void noNetworkShowsUnavailableOnStartAndOnLogin() throws Exception {
		Utility.setLastUser(app, USER);
		Utility.setPasswrod(app, PASS);
		Utility.setAutoLogin(app, true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The stored auto-login makes Login try at once on open, which meets the disconnected
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		String text = app.getString(R.string.alert_NetWork_Unavailable);
		Login login = open();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		// Resetting makes sure the second toast comes from the button press.
		ShadowToast.reset();
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void newerVersionOffersUpdateWithDontRemindAndLaterEnters() throws Exception {
		AppTestSupport.servers().setVersions(NEWER, "1.0.0", false);
		Login login = submit(USER, PASS, true, false);
		AlertDialog dialog = versionDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(NEWER));
		((CheckBox) dialog.findViewById(R.id.donotnotifycheckBox)).performClick();
		assertEquals("true", Utility.GetDonotNotify(app));
		// The negative button defers the update and lets the login continue.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertOpensTakePhoto(login);
	}

	@Test
	public void tooOldVersionForcesUpdateThatDownloadsAndOpensThePackage() throws Exception {
		StubServers s = AppTestSupport.servers();
		// Setting the second argument to NEWER as well turns the offer into a forced update.
		s.setVersions(NEWER, NEWER, false);
		Login login = submit(USER, PASS, true, false);
		AlertDialog dialog = versionDialog();
		// A forced update has no "don't remind" box, and the login is held back.
		assertNull(dialog.findViewById(R.id.donotnotifycheckBox));
		assertTrue(shadowOf(dialog).getMessage().toString().contains(NEWER));
		assertFalse(Utility.isLogin());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = started(login, "package opened");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The package is downloaded to the external storage root, byte for byte as the stub serves
		// it.
		File apk = new File(view.getData().getPath());
		assertEquals(Environment.getExternalStorageDirectory(), apk.getParentFile());
		assertArrayEquals(s.packageBytes(NEWER), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aFailedUpdateDownloadSaysSoAndCancelBeforeItStartsIsSafe() throws Exception {
		StubServers s = AppTestSupport.servers();
		s.setVersions(NEWER, NEWER, false);
		Login login = submit(USER, PASS, true, false);
		AlertDialog dialog = versionDialog();
		// Changing the versions after the offer leaves the offered package unavailable on the
		// stub.
		s.setVersions("1.0.2_Beta_120401_0900", "1.0.2", false);   // the offered package is gone
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String fail = app.getString(R.string.updateFail);
		AppTestSupport.waitFor("the failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog is dismissed once the download fails.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

		// logging in again offers the update again; cancelling at once, before any stream is open
		login.findViewById(R.id.btnLogin).performClick();
		dialog = versionDialog();
		s.setVersions("1.0.3_Beta_120501_0900", "1.0.3", false);
		// The versions change again so this download also targets a package that is gone.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling from the progress dialog closes the Login screen.
		assertTrue(login.isFinishing());
	}
}
