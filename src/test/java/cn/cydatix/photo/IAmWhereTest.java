/*
 * Tests IAmWhere, the place picker SharePhoto opens from its place field. A location fix is
 * injected after login, and nearby places must come back sorted by distance. Typed text becomes a
 * search row whose results contain the query, and a chosen place returns to SharePhoto and travels
 * with the upload. The other tests cover the failure dialog when no fix arrives and a timer tick
 * that lands after the screen has closed.
 */
package cn.cydatix.photo;

import static cn.cydatix.photo.AppTestSupport.servers;
import static cn.cydatix.photo.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.cydatix.photo.entity.POI;
import stubserver.StubServers;

/** IAmWhere, opened from SharePhoto's place field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAmWhereTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@Test
	public void listsNearbyPlacesSearchesAndReturnsThePlace() throws Exception {
		SharePhotoTest.logIn();
		SharePhotoTest.fix(LocationManager.GPS_PROVIDER, 116.397755, 39.903179); // at Tian'anmen Square
		// The fix reaches the static DaemonService.location asynchronously, so the test waits for
		// it before SharePhoto opens.
		waitFor("fix", () -> DaemonService.location != null);
		SharePhoto share = SharePhotoTest.open(SharePhotoTest.jpeg("IMG_0101.jpg"), false).get();
		share.findViewById(R.id.txtWhere).performClick();
		ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		// Built from the intent SharePhoto started for a result, so receiveResult can later match
		// it.
		IAmWhere where = Robolectric.buildActivity(IAmWhere.class, started.intent).setup().get();
		ListView list = where.findViewById(R.id.ListView01);
		waitFor("places", () -> list.getAdapter().getCount() > 0);
		assertEquals("天安门广场", poi(list, 0).Name);
		// The first place carries a distance of zero in its intro text.
		assertEquals("北京市东城区长安街（距离0.0米）", text(list, 0, R.id.labIntro));
		// Each distance is no smaller than the one before it.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			assertTrue(poi(list, i - 1).Distance <= poi(list, i).Distance);

		where.<EditText>findViewById(R.id.txtWhere).setText("公园");
		// Typing turns the first row into a search entry before any search runs.
		assertEquals("搜索“公园”", text(list, 0, R.id.labTitle));
		shadowOf(list).performItemClick(0);
		// The search runs on a click and completes asynchronously; the wait ends once the first
		// row carries a name.
		waitFor("search", () -> poi(list, 0).Name.length() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(poi(list, i).Name.contains("公园"));
		String park = poi(list, 0).Name;
		shadowOf(list).performItemClick(0);
		assertTrue(where.isFinishing());
		// Robolectric does not pass results between separately built activities, so the result is
		// handed to SharePhoto by hand.
		shadowOf(share).receiveResult(started.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
		assertEquals(park, share.<TextView>findViewById(R.id.txtWhere).getText().toString());

		share.findViewById(R.id.txtWhere).performClick();
		where = Robolectric.buildActivity(IAmWhere.class, shadowOf(share).getNextStartedActivity()).setup().get();
		where.findViewById(R.id.btnReturn).performClick();
		assertEquals(IAmWhere.RESULT_OK, shadowOf(where).getResultCode());
		// Return answers RESULT_OK with an empty place. That result is never delivered to
		// SharePhoto, so the field keeps the park.
		assertEquals("", shadowOf(where).getResultIntent().getStringExtra("Where"));

		int before = servers().uploads().size();
		share.findViewById(R.id.btnOK).performClick();
		StubServers.Upload up = SharePhotoTest.slot(before);
		// The upload slot carries the place chosen from the search.
		assertEquals(park, up.location);
		waitFor("upload", () -> up.successReported && Utility.ticket.daemonService.getUploadQueue().isEmpty());
	}

	@Test
	public void noFixInTwoMinutesShowsTheFailure() throws Exception {
		SharePhotoTest.logIn();
		SharePhoto share = SharePhotoTest.open(SharePhotoTest.jpeg("IMG_0102.jpg"), false).get();
		share.findViewById(R.id.txtWhere).performClick();
		IAmWhere where = Robolectric.buildActivity(IAmWhere.class, shadowOf(share).getNextStartedActivity()).setup().get();
		// IAmWhere's timer reads the wall clock, so the two minutes are real ones
		String fail = where.getString(R.string.iamwhere_location_fail);
		// Allows 150 s, a margin over the two-minute limit.
		long end = System.currentTimeMillis() + 150000;
		while (!fail.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))) {
			assertTrue("no failure dialog", System.currentTimeMillis() < end);
			// The timer posts its work to the main looper, which has to be idled for the dialog to
			// appear.
			ShadowLooper.idleMainLooper();
			Thread.sleep(500);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(where.isFinishing());
	}

	@Test
	public void aTickQueuedAsTheScreenClosesIsDropped() throws Exception {
		SharePhotoTest.logIn();
		ActivityController<IAmWhere> where = Robolectric.buildActivity(IAmWhere.class).setup();
		// Runs the initial posts so the timer is started before the fix appears.
		ShadowLooper.idleMainLooper(); // no fix yet: the timer looks for one every 3 s
		// Setting the static field stands in for a fix, so the next tick has something to act on.
		DaemonService.location = new Location(LocationManager.GPS_PROVIDER); // as the service's listener stores it
		Thread.sleep(3500); // the timer's tick is queued for the UI thread
		where.get().findViewById(R.id.btnReturn).performClick();
		where.pause().stop().destroy();
		// The tick still queued after destroy must run without failing.
		ShadowLooper.idleMainLooper(); // the late tick finds the timer gone and is dropped
		assertTrue(where.get().isFinishing());
	}

	/**
	 * The cast assumes the adapter's items are POI objects.
	 */
	private static POI poi(ListView list, int position) {
		return (POI) list.getAdapter().getItem(position);
	}

	private static String text(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).<TextView>findViewById(id).getText().toString();
	}
}
