package cn.cydatix.photo;

import static cn.cydatix.photo.AppTestSupport.servers;
import static cn.cydatix.photo.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.cydatix.photo.entity.Upload;
import stubserver.StubServers;

/** BootUpReceiver starts and stops DaemonService and passes network changes on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootUpReceiverTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootStartsTheServiceAndExitStopsItFailingTheUploadInProgress() throws Exception {
		ActivityController<TakePhoto> home = SharePhotoTest.logIn(); // Login broadcasts BOOT_UP_ACTION
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		StubServers stub = servers();
		int before = stub.uploads().size();
		ActivityController<SharePhoto> share = SharePhotoTest.open(SharePhotoTest.jpeg("IMG_0301.jpg"), false);
		share.get().findViewById(R.id.btnOK).performClick();
		StubServers.Upload slot = SharePhotoTest.slot(before);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Uploading uploading;
		synchronized (stub) { // the server is still taking in the photo: the upload stays in progress
			waitFor("uploading", () -> share.get().isFinishing());
			waitFor("sent", () -> running("SimpleHttpClient.receiveData")); // past its last stop check
			// The queue holds only this photo, so its head is the upload in progress.
			Upload upload = Utility.ticket.daemonService.getUploadQueue().get(0);
			assertEquals(Upload.STATUS_UPLOADING, upload.Status);
			// The upload in progress shows one notification; exiting must clear it.
			assertEquals(1, shadowOf(nm).size());

			app.sendBroadcast(new Intent(BootUpReceiver.APP_EXIT_ACTION)); // as Utility.preExit sends it
			ShadowLooper.idleMainLooper();
			assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			// the screens close, and with its last binding gone the stopped service ends
			share.destroy();
			home.pause().stop().destroy();
			// Ending the service marks the unfinished upload as failed.
			waitFor("service ended", () -> upload.Status == Upload.STATUS_ERROR);
			assertEquals(0, shadowOf(nm).size());
			// a device ends the process here; this one starts the app again before the old
			// worker's late answer arrives, and that answer then changes nothing
			uploading = Robolectric.buildActivity(Uploading.class).setup().get();
		}
		// Leaving the monitor lets the stub answer; the new Uploading screen must still show an
		// empty queue.
		waitFor("late answer", () -> slot.successReported);
		waitFor("empty queue", () -> uploading.findViewById(R.id.labIsEmpty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aLateAnswerAfterExitFindsTheServiceGone() throws Exception {
		ActivityController<TakePhoto> home = SharePhotoTest.logIn();
		StubServers stub = servers();
		int before = stub.uploads().size();
		ActivityController<SharePhoto> share = SharePhotoTest.open(SharePhotoTest.jpeg("IMG_0303.jpg"), false);
		share.get().findViewById(R.id.btnOK).performClick();
		StubServers.Upload slot = SharePhotoTest.slot(before);
		synchronized (stub) { // the photo is sent and its answer waits when the app exits, and the process lives on
			waitFor("sent", () -> running("SimpleHttpClient.receiveData"));
			Upload upload = Utility.ticket.daemonService.getUploadQueue().get(0);
			// Keeps the process alive through the exit, so the late answer runs while no service
			// exists.
			DaemonService.killProcess = false;
			app.sendBroadcast(new Intent(BootUpReceiver.APP_EXIT_ACTION));
			share.destroy();
			home.pause().stop().destroy();
			waitFor("service ended", () -> upload.Status == Upload.STATUS_ERROR);
		}
		// the old worker's answer arrives while no service runs
		waitFor("late answer", () -> slot.arrived && !running("DaemonService$UploadRequest"));
		// Runs any main-thread work the late answer posted; the test fails if that work throws.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Matches by substring against every live thread's stack frames.
	 */
	private static boolean running(String method) {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.toString(stack).contains(method));
	}

	@Test
	public void aNetworkChangeMakesTheOpenSharePhotoFetchItsSites() throws Exception {
		SharePhotoTest.logIn();
		// The working host is kept to be restored when the network comes back.
		String host = Utility.getHttpServerHost(app);
		// Nothing listens on port 1 of the loopback address, so the sites fetch fails.
		network(false, "127.0.0.1:1");
		Intent intent = new Intent(app, SharePhoto.class).putExtra("File", SharePhotoTest.jpeg("IMG_0302.jpg").getPath());
		SharePhoto share = Robolectric.buildActivity(SharePhoto.class, intent).setup().get();
		waitFor("no sites", () -> app.getString(R.string.alert_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));
		ListView list = share.findViewById(R.id.ListView01);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // still down: nothing to do
		ShadowLooper.idleMainLooper();
		// A broadcast while still disconnected must not start a fetch.
		assertNull(list.getAdapter());

		network(true, host);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The stub serves four sites.
		waitFor("sites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
	}

	/** The device's network; while it is down the server can't be reached either. */
	private void network(boolean up, String host) {
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
		// commit() writes before returning, so the next read sees this host.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("ServerHost", host).commit();
	}
}
