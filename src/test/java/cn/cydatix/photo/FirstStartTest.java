package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void firstStartReportsTheDeviceOnce() throws Exception {
		ShadowBuild.setModel("Nexus One");
		int before = AppTestSupport.servers().devices().size();
		Robolectric.buildActivity(Login.class).setup();
		Robolectric.buildActivity(Login.class).setup();
		java.util.List<StubServers.Device> devices = AppTestSupport.servers().devices();
		assertEquals(before + 1, devices.size());
		StubServers.Device device = devices.get(devices.size() - 1);
		assertEquals("Nexus One", device.mobiletype);
		assertEquals(Build.MANUFACTURER, device.machinebrand);
		assertEquals(Build.DEVICE, device.devicename);
		assertEquals("5", device.source);
	}
}
