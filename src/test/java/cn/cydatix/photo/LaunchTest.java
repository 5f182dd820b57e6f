/*
 * Checks that the launcher activity Index opens Login and finishes, and that Login shows its
 * version label and fills in the stored user name and password with Save checked.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensLoginWithItsFormAndVersion() throws Exception {
		AppTestSupport.freshApp();
		// Stored credentials that Login is expected to fill in.
		Utility.setLastUser(RuntimeEnvironment.getApplication(), "13800000000");
		Utility.setPasswrod(RuntimeEnvironment.getApplication(), "pass123");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.cydatix.photo");
		Index index = Robolectric.buildActivity(Index.class, launch).setup().get();
		Intent next = Shadows.shadowOf(index).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(index.isFinishing());

		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		// The version label Login shows.
		assertEquals("V1.0.0 111212", ((TextView) login.findViewById(R.id.labVer)).getText().toString());
		assertEquals("13800000000", ((EditText) login.findViewById(R.id.txtUserName)).getText().toString());
		assertEquals("pass123", ((EditText) login.findViewById(R.id.txtPassword)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.chkSave)).isChecked());
	}
}
