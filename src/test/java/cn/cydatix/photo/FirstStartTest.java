/*
 * Checks that the first start reports the device to the stub server only once, and that
 * SimpleHttpClient, which sends the report, recovers from a failed connection.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import cn.cydatix.photo.trans.SimpleHttpClient;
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
		// Counts from the stub's existing records, since the stub is shared between tests.
		int before = AppTestSupport.servers().devices().size();
		Robolectric.buildActivity(Login.class).setup();
		// A second Login start must not add another device record.
		Robolectric.buildActivity(Login.class).setup();
		java.util.List<StubServers.Device> devices = AppTestSupport.servers().devices();
		assertEquals(before + 1, devices.size());
		StubServers.Device device = devices.get(devices.size() - 1);
		assertEquals("Nexus One", device.mobiletype);
		assertEquals(Build.MANUFACTURER, device.machinebrand);
		assertEquals(Build.DEVICE, device.devicename);
		assertEquals("5", device.source);
	}

	/** The client that sends the report keeps a reply's body, and a failed connect doesn't spoil its next request. */
	@Test
	public void theClientKeepsTheBodyAndGoesOnAfterAFailedConnect() throws Exception {
		SimpleHttpClient client = new SimpleHttpClient();
		// Port 1 on the loopback address refuses the connection; the next request on the same
		// client must still return a full reply.
		client.Get("http://127.0.0.1:1/");
		client.Get("http://" + AppTestSupport.servers().appHost() + "/oauth/authorize");
		assertEquals(200, client.getResponseCode());
		assertTrue(client.getResponseText("UTF-8").contains("invalid or used token"));
	}
}
