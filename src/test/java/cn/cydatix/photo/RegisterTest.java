/*
 * Exercises the registration activity reached from Login's cancel button. Each test opens it,
 * waits for the dispatch answer to fill serverAddr, asks the stub for an SMS code and fills the
 * form. Dialogs are matched by exact message: expectDialog for those already shown after a tap,
 * and waitDialog, which polls, for server answers. Stored accounts are then checked in the stub.
 * Province and city are chosen through pick on the latest alert dialog's list. Reflection on
 * serverAddr is used both to detect readiness and to point the activity at an unreachable address.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.cydatix.photo.register.City;
import cn.cydatix.photo.register.LocationTool;
import cn.cydatix.photo.register.MainActivity;
import cn.cydatix.photo.register.Province;
import stubserver.StubServers;

/** Registration from Login's btnCancel against the registration stub on the app's fixed address. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Set by openLoginThenRegister; every helper below reads views from it.
	 */
	private MainActivity reg;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	/** The login leaves static state (Utility.isLogin) that later test classes in this JVM would see. */
	@After
	public void tearDown() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void newNumberGetsCodeRegistersAndLogsIn() throws Exception {
		// Each test uses a different mobile number, so its SMS code and account are looked up by
		// that number in the stub.
		String mobile = "13912340001";
		openRegister();
		askCode(mobile);
		// Null here would mean the code request never reached the stub.
		String code = AppTestSupport.servers().lastSms(mobile);
		assertNotNull(code);
		fill(code, "photofan", "小明", "abc123", "abc123");
		// Choosing female is what makes the stored sex "2".
		reg.findViewById(R.id.register_female).performClick();

		reg.findViewById(R.id.register_user_province_image_button).performClick();
		// Picking a province also fills the city field, as the next two assertions show.
		pick("广东", 2);
		assertEquals("广东", text(R.id.register_user_province_text_view));
		assertEquals("广州", text(R.id.register_user_city_text_view));
		// The city list opens from the city text itself, not from an image button.
		reg.findViewById(R.id.register_user_city_text_view).performClick();
		pick("深圳", 1);
		assertEquals("深圳", text(R.id.register_user_city_text_view));

		reg.findViewById(R.id.register_complete).performClick();
		AlertDialog done = waitDialog("注册成功");
		StubServers.Account account = AppTestSupport.servers().account(mobile);
		assertEquals("abc123", account.password);
		assertEquals("photofan", account.screenname);
		assertEquals("小明", account.nickname);
		assertEquals("2", account.sex);
		// The stored ids are 44 and 4403 for the place picked;
		// aLocationNameComesFromItsOwnCodesOnly maps the same codes back to these names.
		assertEquals("44", account.province);
		assertEquals("4403", account.city);

		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button posted, so the activity is finishing and
		// Login's intent has been started before they are checked.
		ShadowLooper.idleMainLooper();
		assertTrue(reg.isFinishing());
		// Logging in with the new number and password and reaching TakePhoto proves the account
		// the stub stored actually works.
		Login login = Robolectric.buildActivity(Login.class, next(reg, Login.class)).setup().get();
		((EditText) login.findViewById(R.id.txtUserName)).setText(mobile);
		((EditText) login.findViewById(R.id.txtPassword)).setText("abc123");
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.waitFor("TakePhoto", () -> shadowOf(login).peekNextStartedActivity() != null);
		next(login, TakePhoto.class);
	}

	@Test
	public void thePlaceLeftAsShownIsStoredWithItsIds() throws Exception {
		// With no province picked, the place shown by default must still be stored with its ids.
		registerWithPlaceShown("13912340004", null, 0);
	}

	@Test
	public void aPickedProvinceStoresTheCityItShows() throws Exception {
		registerWithPlaceShown("13912340005", "四川", 5);
	}

	/** Registers, after picking the given province if any, and compares the stored ids with the app's data for the place shown. */
	private void registerWithPlaceShown(String mobile, String province, int position) throws Exception {
		openRegister();
		askCode(mobile);
		// The user name takes the position as a suffix, so the two tests that use this helper
		// register different names.
		fill(AppTestSupport.servers().lastSms(mobile), "photofan" + position, "小明", "abc123", "abc123");
		if (province != null) {
			reg.findViewById(R.id.register_user_province_image_button).performClick();
			pick(province, position);
		}
		reg.findViewById(R.id.register_complete).performClick();
		waitDialog("注册成功");
		// The ids are looked up by the names on screen, so whatever place is shown is what must be
		// stored. If no name matches, both stay null and the stored values must be null too.
		String provinceId = null, cityId = null;
		for (Province p : LocationTool.getLocationTools(reg).getProvinceList())
			if (p.getName1().equals(text(R.id.register_user_province_text_view))) {
				provinceId = p.getKey1();
				for (City c : p.getCityList())
					if (c.getNameCity().equals(text(R.id.register_user_city_text_view)))
						cityId = c.getKeyCity();
			}
		StubServers.Account account = AppTestSupport.servers().account(mobile);
		assertEquals(provinceId, account.province);
		assertEquals(cityId, account.city);
	}

	@Test
	public void eachBadFieldShowsItsDialogAndAWrongCodeTheServersMessage() throws Exception {
		String mobile = "13912340002";
		openRegister();
		// An empty phone is rejected first.
		reg.findViewById(R.id.register_catch_verify).performClick();
		expectDialog(R.string.user_phone_null);
		((EditText) reg.findViewById(R.id.register_phone)).setText("1391234");
		reg.findViewById(R.id.register_catch_verify).performClick();
		expectDialog(R.string.user_phone_error_notice);
		askCode(mobile);

		// Each row fills one more field correctly than the row before, so each tap fails on the
		// next field in form order. An empty confirmation and a mismatched one ("abc124") give the
		// same message.
		Object[][] cases = {
				{ "", "", "", "", "", R.string.verify_word_null_error_notice },
				{ "1", "", "", "", "", R.string.user_name_null_error_notice },
				{ "1", "ab_1", "", "", "", R.string.user_name_error_error_notice },
				{ "1", "photofan2", "", "", "", R.string.true_name_null_error_notice },
				{ "1", "photofan2", "红", "", "", R.string.user_name_not_china },
				{ "1", "photofan2", "小红", "", "", R.string.pass_word_null_error_notice },
				{ "1", "photofan2", "小红", "abc 12", "", R.string.pass_word_error_error_notice },
				{ "1", "photofan2", "小红", "abc123", "", R.string.validate_pass_word_null_error_notice },
				{ "1", "photofan2", "小红", "abc123", "abc124", R.string.validate_pass_word_null_error_notice } };
		for (Object[] c : cases) {
			fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
			reg.findViewById(R.id.register_complete).performClick();
			// expectDialog also presses OK, so the next row starts with no dialog on screen.
			expectDialog((Integer) c[5]);
		}

		fill("000000", "photofan2", "小红", "abc123", "abc123");   // the stub's codes are 100000..999999
		reg.findViewById(R.id.register_complete).performClick();
		// A wrong code is refused by the server, whose message is shown as it comes.
		waitDialog("验证码错误");
		// The refused submit must leave no account in the stub.
		assertNull(AppTestSupport.servers().account(mobile));
	}

	@Test
	public void dispatchFailureOffersRetry() throws Exception {
		// Only the first dispatch request fails, so pressing retry fetches the address and the
		// code request then works.
		AppTestSupport.servers().refuseNextDispatch();
		openLoginThenRegister();
		AlertDialog retry = waitDialog(reg.getString(R.string.get_reg_server_fail_notice));
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAddress();
		askCode("13912340003");
	}

	@Test
	public void aFailedCodeRequestOrSubmitShowsTheError() throws Exception {
		String mobile = "13912340006";
		openRegister();
		String network = reg.getString(R.string.alert_NetWorkErr);
		// The private address field is swapped by reflection to make each request fail.
		Field addr = MainActivity.class.getDeclaredField("serverAddr");
		addr.setAccessible(true);
		Object good = addr.get(reg);
		// Nothing listens on port 1, so the connection fails and the activity shows its network
		// error dialog.
		addr.set(reg, "http://127.0.0.1:1");   // the registration server can't be reached
		((EditText) reg.findViewById(R.id.register_phone)).setText(mobile);
		reg.findViewById(R.id.register_catch_verify).performClick();
		waitDialog(network).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The failed request must not have produced an SMS.
		assertNull(AppTestSupport.servers().lastSms(mobile));

		// The working address is put back for the code request, then replaced again just before
		// submitting.
		addr.set(reg, good);
		askCode(mobile);
		fill(AppTestSupport.servers().lastSms(mobile), "photofan6", "小明", "abc123", "abc123");
		addr.set(reg, "http://127.0.0.1:1");
		reg.findViewById(R.id.register_complete).performClick();
		waitDialog(network);
		// After the failed submit the form is still shown, so the user can submit again.
		assertTrue(reg.findViewById(R.id.register_complete).isShown());
		assertNull(AppTestSupport.servers().account(mobile));
	}

	@Test
	public void aLocationNameComesFromItsOwnCodesOnly() {
		LocationTool tool = LocationTool.getLocationTools(RuntimeEnvironment.getApplication());
		Province first = tool.getProvinceList().get(0);
		// The same lookup is made before and after a province-only lookup and must give the same
		// name both times, so one call's codes do not affect the next.
		assertEquals("广东深圳", tool.getLocation("44", "4403"));
		// An empty city code gives just the province's name.
		assertEquals(first.getName1(), tool.getLocation(first.getKey1(), ""));
		assertEquals("广东深圳", tool.getLocation("44", "4403"));
		assertEquals("未知", tool.getLocation("", ""));
	}

	private void openLoginThenRegister() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btnCancel).performClick();
		// Tapping cancel finishes Login as well as starting registration.
		assertTrue(login.isFinishing());
		reg = Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup().get();
	}

	private void openRegister() throws Exception {
		openLoginThenRegister();
		waitForAddress();
	}

	/** The dispatch answer shows nothing on screen; a user just waits a moment before asking for a code. */
	private void waitForAddress() throws Exception {
		Field addr = MainActivity.class.getDeclaredField("serverAddr");
		addr.setAccessible(true);
		// Polls until the dispatch answer has set the field.
		AppTestSupport.waitFor("the registration address", () -> addr.get(reg) != null);
	}

	private void askCode(String mobile) throws Exception {
		((EditText) reg.findViewById(R.id.register_phone)).setText(mobile);
		reg.findViewById(R.id.register_catch_verify).performClick();
		// Once a code is sent the form switches to the info view: the submit button shows and the
		// phone field hides.
		AppTestSupport.waitFor("the info form", () -> reg.findViewById(R.id.register_complete).isShown());
		assertFalse(reg.findViewById(R.id.register_phone).isShown());
		// The number is shown with a fixed suffix marking it as not public.
		assertEquals(mobile + "(不公开)", text(R.id.register_info_phone));
	}

	private void fill(String code, String user, String name, String password, String confirm) {
		((EditText) reg.findViewById(R.id.register_input_verify)).setText(code);
		((EditText) reg.findViewById(R.id.register_user)).setText(user);
		((EditText) reg.findViewById(R.id.register_name)).setText(name);
		((EditText) reg.findViewById(R.id.register_password)).setText(password);
		((EditText) reg.findViewById(R.id.register_validate_password)).setText(confirm);
	}

	/** Taps the named row of the province or city list the latest dialog shows. */
	private void pick(String name, int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The picker dialog's content view is the list itself.
		ListView list = (ListView) shadowOf(dialog).getView();
		assertEquals(name, list.getAdapter().getItem(position));
		// A null view is enough here, because the picker uses only the position.
		list.performItemClick(null, position, position);
		// Picking a row must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	private String text(int id) {
		return ((TextView) reg.findViewById(id)).getText().toString();
	}

	private void expectDialog(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(reg.getString(message), shadowOf(dialog).getMessage().toString());
		// Pressing OK closes the dialog before the next step.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private AlertDialog waitDialog(String message) throws Exception {
		AppTestSupport.waitFor("the dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null", so the comparison cannot throw
			// while the dialog is still being built.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent next(Activity from, Class<?> to) {
		// Consumes the started intent and checks where it leads.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
