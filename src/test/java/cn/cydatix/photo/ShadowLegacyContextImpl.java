package cn.cydatix.photo;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Keeps Android's rule for implicit service intents: they are refused only from targetSdk 21 on,
 * so the app's bindService by action reaches DaemonService as on its devices.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Skipping super below 21 lets the action-only bind through. From 21 on, the usual refusal
		// applies.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}
}
