/*
 * Drives the menu activity end to end under Robolectric: each test logs in through Login, presses
 * the menu key on TakePhoto and builds the menu from the intent TakePhoto started. Items are
 * tapped by list position through clickItem. Update answers, downloads and the service stop arrive
 * asynchronously, so they are awaited with AppTestSupport.waitFor. The stub servers' versions are
 * pinned before and after each test. openMenu keeps the menu intent in a field so a step can
 * rebuild a fresh menu once the previous one has finished or started another activity.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

/** CMenu, opened with TakePhoto's menu key after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * setUp makes the stub report this as the latest version, and the first check in
	 * checkUpdateAsksTheServer expects that check to find no newer one; the about dialog must also
	 * show it.
	 */
	private static final String APP_VERSION = "1.0.0_Beta_111212_2230";
	private StubServers stub;
	/**
	 * Set by openMenu and reused to build a fresh menu for each item, because a tapped item leaves
	 * its menu finishing or with a started intent already consumed.
	 */
	private Intent menuIntent;

	@Before
	public void setUp() throws Exception {
		// Resets the app's shared state first, then takes the stub servers and pins their
		// versions, so each test starts from the same login and version state.
		AppTestSupport.freshApp();
		stub = AppTestSupport.servers();
		// The tests below show what the second value does: with latest 1.0.2 and 1.0.1 here the
		// check answers with a forced, non-cancelable update, while 1.0.0 only offers an optional
		// one.
		stub.setVersions(APP_VERSION, "1.0.0", false);
	}

	@After
	public void tearDown() {
		// Restored after the test as well, so a version changed by one test does not reach the
		// next.
		stub.setVersions(APP_VERSION, "1.0.0", false);
	}

	@Test
	public void menuItemsDoTheirJobs() throws Exception {
		CMenu menu = openMenu();
		// share settings
		clickItem(menu, 0);
		// getNextStartedActivity removes the intent it returns, so each assertion sees only what
		// the last tap started.
		Intent setting = shadowOf(menu).getNextStartedActivity();
		assertEquals(Setting.class.getName(), setting.getComponent().getClassName());
		// The extra must be set so Setting can tell it was opened from the menu.
		assertTrue(setting.getBooleanExtra("FromCMenu", false));
		// upload queue
		menu = Robolectric.buildActivity(CMenu.class, menuIntent).setup().get();
		clickItem(menu, 2);
		assertEquals(Uploading.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// photo quality: 4 levels, the choice is stored, remembered and used by TakePhoto
		menu = Robolectric.buildActivity(CMenu.class, menuIntent).setup().get();
		clickItem(menu, 1);
		AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
		// Four levels give indices 0 to 3.
		assertEquals(4, quality.getListView().getCount());
		// Choosing index 2 stores level 2 at once, as the next line reads it back without waiting.
		shadowOf(quality).clickOnItem(2);
		assertEquals(2, Utility.getPicQualityLevel(menu));
		// The menu key on the menu starts TakePhoto, and its intent is used to build a TakePhoto
		// that reads the stored level.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The takePhoto helper delivers surfaceCreated, so the camera is opened and configured
		// before its parameters are read.
		TakePhoto takePhoto = takePhoto(shadowOf(menu).getNextStartedActivity()).get();
		Camera.Parameters parameters = ((Camera) ReflectionHelpers.getField(takePhoto, "camera")).getParameters();
		// Level 2 gives a picture size 1280 pixels wide.
		assertEquals(1280, parameters.getPictureSize().width);
		menu = Robolectric.buildActivity(CMenu.class, menuIntent).setup().get();
		clickItem(menu, 1);
		// A newly built menu checks the stored level in its list, so the choice survives the
		// activity.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

		// about shows the app's version
		clickItem(menu, 4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(APP_VERSION));

		// exit asks, then the broadcast makes BootUpReceiver stop DaemonService
		clickItem(menu, 6);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message must match the string resource exactly.
		assertEquals(menu.getString(R.string.other_exit_confirm), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The broadcast is handled asynchronously. getNextStoppedService consumes stopped-service
		// intents, so polling passes over other services until DaemonService appears.
		AppTestSupport.waitFor("DaemonService stopped", () -> {
			Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
			return stopped != null && stopped.getComponent().getClassName().equals(DaemonService.class.getName());
		});
		// Confirming the exit also finishes the menu.
		assertTrue(menu.isFinishing());

		// logout: back to Login, auto-login off
		menu = Robolectric.buildActivity(CMenu.class, menuIntent).setup().get();
		clickItem(menu, 5);
		Intent login = shadowOf(menu).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// Logging out clears the login flag as well as starting Login.
		assertFalse(Utility.isLogin());
		// Login is built from the intent the menu started, so the checkbox and the stored
		// auto-login flag are both checked as a user would find them.
		Login again = Robolectric.buildActivity(Login.class, login).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.chkAuto)).isChecked());
		assertFalse(Utility.getAutoLogin(again));
	}

	@Test
	public void checkUpdateAsksTheServer() throws Exception {
		CMenu menu = openMenu();
		// the server's latest version
		AlertDialog dialog = checkUpdate(menu);
		assertEquals("当前已经是最新版本了!", shadowOf(dialog).getMessage().toString());

		// a forced update
		stub.setVersions("1.0.2_Beta_120301_1000", "1.0.1", false);
		dialog = checkUpdate(menu);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("已经不能使用"));
		// The forced dialog cannot be cancelled; it is dismissed on the next line so the following
		// check's dialog is the latest one.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.dismiss();

		// an optional one, with "don't remind"; update now downloads the package and opens it
		stub.setVersions("1.0.1_Beta_120101_0900", "1.0.0", false);
		dialog = checkUpdate(menu);
		assertEquals("发现新版本(1.0.1_Beta_120101_0900)，是否现在更新？", shadowOf(dialog).getMessage().toString());
		((CheckBox) dialog.findViewById(R.id.donotnotifycheckBox)).performClick();
		// The checkbox stores the string "true" as soon as it is tapped, before any button is
		// pressed.
		assertEquals("true", Utility.GetDonotNotify(menu));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it.
		AppTestSupport.waitFor("the package opened", () -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The opened file's bytes must equal the stub's package for the offered version, proving
		// the file opened is the one just downloaded.
		assertArrayEquals(stub.packageBytes("1.0.1_Beta_120101_0900"), Files.readAllBytes(new File(open.getData().getPath()).toPath()));
	}

	@Test
	public void updateTipsOffersTheLoginsPackageAndAFailedDownloadSaysSo() throws Exception {
		String newer = "1.0.1_Beta_120101_0900";
		stub.setVersions(newer, "1.0.0", false);
		Utility.SetDonotNotify(RuntimeEnvironment.getApplication(), "true");   // the login goes straight in
		CMenu menu = openMenu();
		// UpdateTips.show() answers the login's "newer version" with the package the login named
		menu.new UpdateTips(menu).show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor("the package opened", () -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertArrayEquals(stub.packageBytes(newer), Files.readAllBytes(new File(open.getData().getPath()).toPath()));

		// the package a check offers is gone by the time it is fetched
		AlertDialog dialog = checkUpdate(menu);
		// The stub's versions change only after the answer has arrived, so the offered version is
		// no longer served when its download starts.
		stub.setVersions("1.0.2_Beta_120301_1000", "1.0.0", false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String fail = menu.getString(R.string.updateFail);
		AppTestSupport.waitFor("the failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the download's progress dialog must be closed.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
	}

	/** Logs in on the Login screen (auto-login on), then presses the menu key on TakePhoto. */
	private CMenu openMenu() throws Exception {
		TakePhoto takePhoto = loginToTakePhoto();
		takePhoto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Kept in menuIntent so later steps can build new menus from the same intent.
		menuIntent = shadowOf(takePhoto).getNextStartedActivity();
		assertEquals(CMenu.class.getName(), menuIntent.getComponent().getClassName());
		// setup runs create, start and resume, so the menu list exists before clickItem looks it
		// up.
		return Robolectric.buildActivity(CMenu.class, menuIntent).setup().get();
	}

	/** The seed account logs in on the Login screen (auto-login on); TakePhoto opens with DaemonService bound. */
	static TakePhoto loginToTakePhoto() throws Exception {
		// Auto-login is ticked before logging in, so the logout test can check that logout clears
		// it.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((CheckBox) login.findViewById(R.id.chkAuto)).setChecked(true);
		return SharePhotoTest.logIn(login).get();
	}

	/** TakePhoto as Android runs it; the host gives the preview surface once the views exist. */
	static ActivityController<TakePhoto> takePhoto(Intent intent) {
		// Only create runs first: the surface callbacks the activity registers there must fire
		// before start and resume, as on a device once the views exist. If none were registered,
		// the loop does nothing.
		ActivityController<TakePhoto> controller = Robolectric.buildActivity(TakePhoto.class, intent).create();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// postCreate(null) is called with no saved state, as for a first launch.
		return controller.start().postCreate(null).resume().visible();
	}

	private static void clickItem(CMenu menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.menuListView);
		// The row view comes from the adapter and the position doubles as the id, which is what
		// the list's click listener receives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps "check update" and waits for the answer's dialog (after the wait dialog). */
	private static AlertDialog checkUpdate(CMenu menu) throws Exception {
		// The dialog shown before the tap is remembered, so an earlier check's dialog still on
		// screen is not taken as the new answer.
		Dialog before = ShadowDialog.getLatestDialog();
		clickItem(menu, 3);
		AppTestSupport.waitFor("update answer", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The ProgressDialog shown while waiting is skipped; only a different, showing,
			// non-progress dialog counts as the answer.
			return d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}
}
