package cn.cydatix.photo;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.cydatix.photo.entity.Ticket;
import stubserver.StubServers;

/**
 * What every test shares: the stub servers (started once per test JVM: the app server on a
 * free port, the registration server on the port the app names, or -Dstub.regPort), the app's
 * server setting pointed at them, and a fresh process state for each test.
 */
public class AppTestSupport {
	private static StubServers servers;

	private static Closeable running;

	/**
	 * Each Robolectric sandbox loads these classes anew, so the servers that hold the fixed
	 * registration port are handed over through a JVM-wide property: a sandbox whose servers are
	 * not the running ones stops those and starts its own.
	 */
	public static synchronized StubServers servers() throws Exception {
		Properties jvm = System.getProperties();
		// The check is by identity. A different object under the property means another sandbox's
		// servers hold the fixed port.
		if (servers == null || jvm.get("stubs.running") != running) {
			Closeable previous = (Closeable) jvm.get("stubs.running");
			// Closed first so the fixed registration port is free before the new servers bind it.
			if (previous != null)
				previous.close();
			// Port 0 lets the system pick a free port for the app server.
			final StubServers started = StubServers.start(0, Integer.getInteger("stub.regPort", StubServers.DEFAULT_REG_PORT));
			started.setVerbose(false);
			servers = started;
			// The property holds a java.io.Closeable rather than StubServers. Closeable is the
			// same class in every sandbox, so the cast above works across class loaders.
			running = new Closeable() {
				public void close() {
					started.stop();
				}
			};
			jvm.put("stubs.running", running);
		}
		return servers;
	}

	/** A new process of the app: static state as after a cold start, the server setting on the stub. */
	public static Context freshApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before each test, since DEFAULT_HOST does not point at the stub.
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("ServerHost", servers().appHost()).commit();
		Utility.ticket = new Ticket();
		Utility.isSureEnterPass = false;
		Utility.bFilter = false;
		Utility.currentProcessNet = null;
		Utility.isProcessedNetChanged = false;
		Utility.photoQuality = 1;
		DaemonService.location = null;
		DaemonService.websites = null;
		Utility.ALBUM_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/MobileGallery/";
		// Private fields are set by reflection, so these names must match Utility's fields.
		setStatic("logined", false);
		setStatic("waitDialog", null);
		return context;
	}

	/** Runs the main looper until the condition holds, as the UI thread would while workers answer. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20 seconds, idling the main looper and then sleeping 20 ms on each pass.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = Utility.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
