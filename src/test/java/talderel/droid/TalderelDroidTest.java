/*
 * Robolectric tests of the TalderelDroid activity: before each test the activity is built and set
 * up, and the shadow location manager is taken from it so tests can inject GPS fixes, satellite
 * status and provider switches. Each injection is followed by idling the main looper so the
 * activity's callbacks run before the views, the KML file, dialogs or started intents are checked.
 * A helper builds the expected KML placemark, and a last test checks the distance function
 * directly.
 */
package talderel.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TalderelDroidTest {
	ActivityController<TalderelDroid> controller;
	TalderelDroid app;
	ShadowLocationManager gps;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(TalderelDroid.class).setup();
		app = controller.get();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/**
	 * Accuracy is fixed at 5 m and speed at 2.5 m/s, so every readout test expects "5" for
	 * accuracy and 2.5 × 3.6 = "9" km/h for speed.
	 */
	void fix(double lat, double lon, double altitude, long time) {
		TalderelDroidRun.fix(gps, lat, lon, altitude, 5, 2.5f, time);
	}

	@Test
	public void startListensWhileInForeground() {
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals("TALDEREL START", text(R.id.mentes));
		// Setup leaves exactly one listener on the gps provider; pausing must remove it and clear
		// the keep-screen-on flag, so updates and the screen wake only run while the activity is
		// in the foreground.
		assertEquals(1, gps.getLocationUpdateListeners("gps").size());
		assertTrue((app.getWindow().getAttributes().flags & keepOn) != 0);
		controller.pause();
		assertTrue(gps.getLocationUpdateListeners("gps").isEmpty());
		assertEquals(0, app.getWindow().getAttributes().flags & keepOn);
	}

	@Test
	public void fixShowsLiveReadout() {
		fix(47.5, 19.04, 120, 1700000000000L);
		// SimpleDateFormat uses the default time zone here, matching the local time the activity
		// shows.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L), text(R.id.textTime));
		assertEquals("47.500000", text(R.id.textLatitude));
		assertEquals("19.040000", text(R.id.textLongitude));
		assertEquals("649,439", text(R.id.textLatEOV));
		assertEquals("239,563", text(R.id.textLonEOV));
		assertEquals("120", text(R.id.textAltitude));
		assertEquals("5", text(R.id.textAcuracy));
		assertEquals("9", text(R.id.textSeb));
	}

	@Test
	public void satelliteStatusShowsSatellitesUsedInFix() {
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int used = 0; used < 3; used++) {
			// The eighth argument is usedInFix, true only for satellites 1 and 2, so the screen
			// shows 2 of the 3 reported satellites.
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, used + 1, 30, 45, 90, true, true, used < 2, false, 0, false, 0);
		}
		gps.simulateGnssStatus(status.build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", text(R.id.textSat_db));
	}

	String placemark(String coordinates, long time) {
		// The KML timestamp is local time with no zone suffix.
		String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(time);
		return "<Placemark>\n<TimeStamp><when>" + when + "</when></TimeStamp>\n<Point><coordinates>"
				+ coordinates + "</coordinates></Point>\n</Placemark>\n";
	}

	@Test
	public void startAndStopRecordTrackAsKml() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "TalderelDroid");
		fix(47.4, 19.0, 100, 1700000000000L);
		// A fix before START must not create the output directory; recording starts only with the
		// first click.
		assertFalse(dir.exists());
		app.findViewById(R.id.mentes).performClick();
		assertEquals("STOP", text(R.id.mentes));
		fix(47.5, 19.04, 120.7, 1700000001000L);
		fix(47.6, 19.1, 130, 1700000002000L);
		app.findViewById(R.id.mentes).performClick();
		assertEquals("TALDEREL START", text(R.id.mentes));
		// The file is named after the fix seen before START (1700000000000), not the first
		// recorded one.
		String name = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(1700000000000L) + ".kml";
		// Two recorded fixes give three placemarks: STOP writes the last fix once more. Altitude
		// 120.7 is written as 120, cut to whole metres.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"Minta - TalderelDroid\">\n<Document>\n"
				+ placemark("19.04,47.5,120", 1700000001000L) + placemark("19.1,47.6,130", 1700000002000L)
				+ placemark("19.1,47.6,130", 1700000002000L) + "</Document></kml>\n",
				new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
	}

	@Test
	public void infoButtonOpensMenuWithInfoDialog() {
		app.findViewById(R.id.textinfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getWindowManager());
		// The popup menu is the second window after the activity's own; its list is the first
		// child, and item 0 opens the info dialog.
		ListView menu = (ListView) ((ViewGroup) windows.getViews().get(1)).getChildAt(0);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals("TalderelDroid v1.4", shadowOf(info).getTitle().toString());
	}

	@Test
	public void gpsSwitchedOffAsksToSwitchItOn() {
		// The listener is first told that gps is enabled, so switching it off afterwards is a
		// change the activity reacts to.
		gps.getLocationUpdateListeners("gps").get(0).onProviderEnabled("gps");
		gps.setProviderEnabled("gps", false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("GPS kikapcsolva...", shadowOf(dialog).getTitle().toString());
		gps.setProviderEnabled("gps", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		gps.setProviderEnabled("gps", false);
		shadowOf(Looper.getMainLooper()).idle();
		// Switching gps off again shows the same dialog instance rather than a new one.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());
		// The positive button sends the user to the system location settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void distanceIsHaversineInMetres() {
		// One degree of latitude at longitude 19 must be 111170 m within 1 m; identical points
		// give exactly 0.
		assertEquals(111170, TalderelDroid.GPS_tav(47, 19, 48, 19), 1);
		assertEquals(0, TalderelDroid.GPS_tav(47.5, 19.04, 47.5, 19.04), 0);
	}
}
