package talderel.droid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts TalderelDroid on its host, Robolectric, whose ShadowLocationManager stands in for the GPS
 * receiver: taps TALDEREL START, hands the app each fix of the file named by -Dfixes (one fix a
 * line: latitude longitude altitude accuracy speed time-in-ms), taps STOP and prints what the
 * screen shows after each fix, then the KML file that the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class TalderelDroidRun {
	/**
	 * Each fix is handed over on the main looper and run to completion before the screen is read,
	 * so every printed line reflects that fix alone.
	 */
	@Test
	public void run() throws Exception {
		TalderelDroid app = Robolectric.buildActivity(TalderelDroid.class).setup().get();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The first tap starts recording and the tap after the loop stops it, so the KML file is
		// complete before it is read back.
		app.mentes.performClick();
		String fixes = System.getProperty("fixes", "src/test/java/talderel/droid/fixes.txt");
		for (String line : Files.readAllLines(Paths.get(fixes))) {
			String[] f = line.trim().split("\\s+");
			// Lines with fewer than six fields, blank ones included, are skipped rather than
			// failing the run.
			if (f.length < 6) continue;
			fix(gps, Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), Float.parseFloat(f[3]),
					Float.parseFloat(f[4]), Long.parseLong(f[5]));
			System.out.println("time " + show(app.textTime) + "  WGS84 " + show(app.textLatitude) + " " + show(app.textLongitude)
					+ "  EOV " + show(app.textLatEOV) + " " + show(app.textLonEOV) + "  altitude " + show(app.textAltitude)
					+ " m  accuracy " + show(app.textAcuracy) + " m  satellites " + show(app.textSat_db)
					+ "  speed " + show(app.textSeb) + " km/h");
		}
		app.mentes.performClick();
		System.out.println(app.file_kml + ":\n" + new String(Files.readAllBytes(app.file_kml.toPath()), "UTF-8"));
	}

	/** Hands the app one fix on the GPS provider, as the GPS receiver would, and lets it run. */
	static void fix(ShadowLocationManager gps, double lat, double lon, double altitude, float accuracy, float speed, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		location.setTime(time);
		gps.simulateLocation(location);
		// Runs the queued location callback so the app has handled the fix before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String show(TextView view) {
		return view.getText().toString();
	}
}
