/*
 * Shows live GPS readings on one screen and can record the track as a KML file. The activity
 * registers a location listener, a satellite-status callback and an NMEA listener in onResume and
 * removes them in onPause. Each fix updates the text fields, converts the position to EOV grid
 * coordinates through WGS_EOV and, while recording is on, adds a placemark through KML_Append.
 * KML_Start must run before any append, because it sets file_kml and writes the closing tags that
 * KML_Append overwrites. The static coordinate fields are shared: the listener writes them, and
 * WGS_EOV and KML_Append read them.
 */
package talderel.droid;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsStatus.NmeaListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class TalderelDroid extends Activity {
	
	/**
	 * Starting coordinates in degrees, replaced on each fix; WGS_EOV and KML_Append read them, so
	 * until the first fix both work from these values.
	 */
	static double		GPS_Lon_X21		= 21.611859;
	static double		GPS_Lat_Y47		= 47.532195;
	/**
	 * Results of WGS_EOV: EOV_Lat receives the value built from the rotated-sphere longitude plus
	 * 650000, and EOV_Lon the one built from the rotated-sphere latitude plus 200000.
	 */
	static double		EOV_Lat, EOV_Lon;
	
	int			Satdb					= 0;
	/**
	 * True while a track is being recorded; the location listener appends a placemark on each fix
	 * only while it is set.
	 */
	boolean				ment_start		= false;
	/**
	 * Time of the last fix in epoch milliseconds, 0 until one arrives; it names the KML file and
	 * stamps each placemark.
	 */
	long 				Date;
	double 				GPS_magas;
	String 				kml_file;
	/**
	 * Set by KML_Start and reused by every KML_Append until the next start replaces it.
	 */
	File 				file_kml;

	TextView	textLatitude;
	TextView	textLatEOV;
	TextView	textLongitude;
	TextView	textLonEOV;
	TextView	textAltitude;
	TextView	textAcuracy;
	TextView	textSat_db;
	TextView	textTime;
	TextView	textSeb;
	ImageView image;
	Button	mentes, textinfo;
	LocationManager locManager;
	AlertDialog	openGpsSettings;
	
	
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.terepdroid);
		
		textLatitude	= (TextView) findViewById(R.id.textLatitude);
		textLatEOV		= (TextView) findViewById(R.id.textLatEOV);
		textLongitude	= (TextView) findViewById(R.id.textLongitude);
		textLonEOV		= (TextView) findViewById(R.id.textLonEOV);
		textAltitude	= (TextView) findViewById(R.id.textAltitude);
		textAcuracy		= (TextView) findViewById(R.id.textAcuracy);
		textSat_db 		= (TextView) findViewById(R.id.textSat_db);
		textTime 		= (TextView) findViewById(R.id.textTime);
		textSeb 		= (TextView) findViewById(R.id.textSeb);
		mentes 			= (Button) findViewById(R.id.mentes);
		textinfo 		= (Button) findViewById(R.id.textinfo);
		locManager 		= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mentes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The one button toggles recording, and its label and colour show the action the
				// next press will take.
				if (ment_start == false) {
					try {
						// KML_Start names the file from Date, the time of the last fix; with no
						// fix yet Date is 0 and the name is formatted from the epoch. With no file
						// to record into, recording does not start.
						KML_Start();
						ment_start = true;
						mentes.setText("STOP");
						mentes.setTextColor(Color.rgb(255, 153, 0));
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					ment_start = false;
					mentes.setText("TALDEREL START");
					mentes.setTextColor(Color.rgb(57, 255, 20));
					// Stopping writes one more placemark with the last fix, so the track ends on
					// the position at the moment of the press.
					try {
						KML_Append();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			
			}
		});

		textinfo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								openOptionsMenu();
							}
					});
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.terepdroid, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_info:
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("TalderelDroid v1.4");
				alertDialog.setIcon(R.drawable.metz_logo);
				alertDialog.setMessage(Html.fromHtml("Minta Kft. 2018\nnyomvonalat rögzítő ingyenes alkalmazás.<br/><br/>Mentés KML formátumban a TalderelDroid mappába történik.<br/><br/><b><big><font color=red>Felvétel közben ne telefonálj, mert akkor nem rögzít!"));
				alertDialog.setNegativeButton(Html.fromHtml("<big><b>Rendben"),
					        new DialogInterface.OnClickListener() {

					            public void onClick(DialogInterface dialog, int which) {
					            }
					        });
				alertDialog.show();
				return true;		
				default:
					return super.onOptionsItemSelected(item);
				}
		}	
	
	//		GPS kikapcsolódik, ne legyen folyamatosan gps-en!
	@Override
	protected void onResume() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The GPS provider is asked for updates with no minimum time or distance, so every fix
		// is delivered; onPause removes all three listeners so GPS does not keep running in the
		// background.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
		locManager.registerGnssStatusCallback(gpsStatusListener);
		locManager.addNmeaListener(nmeaListener);
		super.onResume();
	}

	@Override
	protected void onPause() {	 
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		locManager.removeUpdates(locListener);
		locManager.unregisterGnssStatusCallback(gpsStatusListener);
		locManager.removeNmeaListener(nmeaListener);
		super.onPause();
	}

	/***************** GPS ADATOK FELDOLGOZÁSA ******************/
		
	private NmeaListener nmeaListener = new NmeaListener() {
		public void onNmeaReceived(long timestamp, String nmea) {
			}
	};
	private GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
		// Recounted from zero on each status report, so the field shows only satellites used in
		// the current fix, not all that are visible.
		public void onSatelliteStatusChanged(GnssStatus status) {
			Satdb = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) {
					Satdb++;
				}
			}
			// Pozícióhoz használt műholdak száma
			textSat_db.setText(String.valueOf(Satdb));
		}
	};
	/**
	 * Converts the current GPS latitude and longitude to EOV grid coordinates in three stages:
	 * geodetic to Cartesian on the first ellipsoid, a seven-parameter shift, rotation and scale,
	 * then back to geodetic on the second ellipsoid and a projection through a Gauss sphere.
	 * Antenna height D11 is 0, so height never changes the result.
	 */
	public static void WGS_EOV() {
		double Lat = GPS_Lat_Y47;
		double Lon = GPS_Lon_X21;
		// Egyenlet
		double D11 = 0.00; 		// Antenna magasság
		double E11 = 6378137; 	// Ellipszoid nagytengely
		double F11 = 6356752.3142; 	// Ellipszoid kistengely
		double G11 = 6378160;	// Geoid_nagytengely = 6378160.0;
		double H11 = 6356774.516;  // Geoid_kistengely = 6356774.516;
		// Transzformáció
		double Q11 = -52.684;
		double R11 = 71.194;
		double S11 = 13.975;
		double T11 = -0.312;
		double U11 = -0.1063;
		double V11 = -0.3729;
		double W11 = -0.0000010191;
		double I11 = (E11 - F11) / E11;		// Ellips_lapultság
		double J11 = 2 * I11 - I11 * I11;	// Excentricitás
		double K11 = PI * Lat / 180; 		// Lat_fok_rad
		double L11 = PI * Lon / 180; 		// Lon_fok_rad
		// Prime vertical radius of curvature, a / sqrt(1 - e² sin² lat), used as the normal
		// distance for the Cartesian coordinates below.
		double M11 = E11 / sqrt(1 - sin(K11) * J11 * sin(K11));
		// Normálistávolság
		double N11 = (M11 + D11) * cos(K11) * cos(L11);
		double O11 = (M11 + D11) * cos(K11) * sin(L11);
		double P11 = ((1 - J11) * M11 + D11) * sin(K11);
		// Hét paraméteres transzformáció
		double X11 = Q11 + (1 + W11) * (N11 + (0.0174532925 * (V11 / 3600) * O11) - (0.0174532925 * (U11 / 3600) * P11));
		double Y11 = R11 + (1 + W11) * (-N11 * 0.0174532925 * (V11 / 3600) + O11 + (0.0174532925 * P11 * (T11 / 3600)));
		double Z11 = S11 + (1 + W11) * (0.0174532925 * N11 * (U11 / 3600) - (0.0174532925 * O11 * (T11 / 3600)) + P11);
		
		double AA11 = (G11 - H11) / G11;						// Geoid_lapultság
		double AB11 = 2 * AA11 - AA11 * AA11; 					// Geoid_excentricitás
		double AC11 = (G11 * G11 - H11 * H11) / H11 / H11;      // Második excentricitás négyzete
		
		// Térbeli koordinátából áttérni földrajzi koordinátába.
		double AE11 = sqrt(X11 * X11 + Y11 * Y11);
		// AF11 is a parametric latitude that AG11 corrects with both eccentricity terms, giving
		// the latitude in closed form without iteration.
		double AF11 = atan2(Z11 * G11, AE11 * H11);
		double AG11 = atan2(Z11 + AC11 * H11 * sin(AF11) * sin(AF11) * sin(AF11), AE11 - AB11 * G11 * cos(AF11) * cos(AF11) * cos(AF11));
		double AH11 = atan2(Y11, X11); 	// Lon_rad
		
		double AI11 = 57.2957795 * AG11; // Lat_fok
		double AJ11 = 57.2957795 * AH11; // Lon_fok
		
		// EOV KÉSZÍTÉSE
		
		double A1 = AI11; 						// Lat_fok - Y47
		double B1 = AJ11; 						// Lon_fok - X21
		double C1 = 6379296.419; 				// Gauss-gömb sugara
		double D1 = 0.0818205679; 				// Ellipszis excentricitása
		double E1 = 1.0031100083; 				// E1 együttható
		double F1 = 1.0007197049; 				// E2 együttható
		double H1 = 47.1;
		double I1 = 19.048571778;
		double J1 = (PI * A1 / 180);			// Lat_rad 
		double L1 = (PI * H1 / 180); 			// Centr_Lat_rad
		// tan(45 degrees + lat / 2)
		double M1 = tan(J1 / 2 + PI / 4); 
		double N1 = (PI * I1 / 180); 			// Centr_Lon_rad
		double K1 = (PI * B1 / 180) - N1;
		// Maps ellipsoid latitude onto the Gauss sphere with the two coefficients and the
		// eccentricity; P1 is the sphere latitude in radians.
		double P1 = 2 * atan(pow(M1, F1) * E1 * pow((1 - sin(J1) * D1) / (1 + sin(J1) * D1), F1 * D1 / 2)) - PI / 2;
		double Q1 = K1 * F1;
		// Rotates the sphere so the central point at latitude H1 becomes the pole of an oblique
		// frame; R1 and S1 are latitude and longitude in that frame.
		double R1 = asin(cos(L1) * sin(P1) - sin(L1) * cos(P1) * cos(Q1));
		double S1 = asin((cos(P1) * sin(Q1) / cos(R1)));
		// Mercator-style value from R1 and arc length from S1, each scaled by the sphere radius in
		// metres and shifted by 200000 and 650000 respectively.
		double U1 = C1 * log(tan((PI / 4 + (R1 / 2)))) + 200000;	// Y_EOV
		double V1 = C1 * S1 + 650000;									// X_EOV
		EOV_Lat = V1;
		EOV_Lon = U1;
		}
	private LocationListener locListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Date = location.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String fix_time = sdf.format(Date);
			textTime.setText(fix_time);
			// GPS KOORDINÁTÁK BEOLVASÁSÁNAK A LOGIKÁJA
			GPS_Lon_X21 	= location.getLongitude();			// GPS Kelet
			GPS_Lat_Y47 	= location.getLatitude();			// GPS Észak
			// Always six decimals, e.g. 47.5321954 is shown as 47.532195.
			NumberFormat gpsformat = new DecimalFormat("#.000000");
			String LAT = gpsformat.format(GPS_Lat_Y47);
			String LON = gpsformat.format(GPS_Lon_X21);
			textLatitude.setText(LAT);
			textLongitude.setText(LON);
			// PONTOSSÁG BEOLVASÁSA
			int diff 			  	= (int) location.getAccuracy();
			textAcuracy.setText(String.valueOf(diff));
			// EOV KOORDINÁTÁK
			WGS_EOV();
			// Rounds to whole metres with grouping in the default locale, e.g. 650123.6 becomes
			// 650,124; the altitude below uses the same format.
			NumberFormat numberFormat = new DecimalFormat("###,###"); 
			String 	E_Lat	= numberFormat.format(EOV_Lat);
			String 	E_Lon	= numberFormat.format(EOV_Lon);
			textLatEOV.setText(E_Lat);
			textLonEOV.setText(E_Lon);
			// Tengerszint feletti magasság
			GPS_magas			= location.getAltitude();			// tengerszint feletti magasság
			String 	Magas	= numberFormat.format(GPS_magas);
			textAltitude.setText(Magas);
			// getSpeed gives metres per second; multiplying by 3.6 gives km/h, truncated, so 5 m/s
			// is shown as 18.
			double seb_km			=	location.getSpeed();
			textSeb.setText(String.valueOf((int)(seb_km * 3.6))); 
			// KML Append / Mentés a <when>date</when> tag-el együtt
			if (ment_start)		
				try {
					KML_Append();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
		}
		// GPS OFF/ON MESSAGE/SWITCH ON
		public void onProviderDisabled(String provider) {
			// The dialog is built only on the first disable and kept in openGpsSettings, so every
			// later disable shows the same instance.
			if (openGpsSettings == null) {
				// Párbeszédablak, amely a "Igen" gombra a helybeállításokat nyitja meg
				AlertDialog.Builder ab = new AlertDialog.Builder(TalderelDroid.this);
				ab.setTitle("GPS kikapcsolva...");
				ab.setMessage("Bekapcsoljam?");
				ab.setPositiveButton("Igen", new DialogInterface.OnClickListener() {
					
							public void onClick(DialogInterface dialog, int which) {
								// Opens the system location settings, where the user can switch
								// GPS back on.
								Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(i);
							}
					});
				ab.setNegativeButton("Nem", null);
				openGpsSettings = ab.create();
			}
			openGpsSettings.show();
		}
	
		public void onProviderEnabled(String provider) {
			// Before any disable the dialog has never been built, and enabling then does nothing.
			if (openGpsSettings != null) {
				openGpsSettings.dismiss();
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Every status value falls through to a break, so status changes have no effect.
			switch (status) {
					case LocationProvider.OUT_OF_SERVICE:
		
						break;
					case LocationProvider.TEMPORARILY_UNAVAILABLE:
					
						break;
					default:
						break;
		
					}
		
			}
		};
	@SuppressLint("UseValueOf") 
	public static double GPS_tav(double lat1, double lon1, double lat2, double lon2) 
		{
		// Haversine distance in miles, converted to metres. Example: (0,0) to (0,1) gives dLng
		// 0.017453 rad, c about 0.017453, dist about 69.09 miles, returned as about 111,170 m.
		double R = 3958.75; // Radius of the earth in miles
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = R * c;	// Distance in mi
		int meters_per_mile = 1609;	// mérföld -> méter
		// The product passes through Float, so the returned double carries only float precision.
		return new Float(meters_per_mile * dist).floatValue();
	}	
	/***************** KML FILE KEZELÉSE *************************/
		
	public void KML_Start() throws IOException {
		// SD CARD JELENLÉTE SZÜKSÉGES BELSŐ VAGY KÜLSŐ
		
		String KML_ext 		= ".kml";
		// KONSTANSAK
		final String MYDIR 	= "/TalderelDroid/";
		// The folder under external storage is created on first use; if it cannot be made,
		// createNewFile or the writer below throws IOException and recording does not start.
		File new_dir 		= new File(Environment.getExternalStorageDirectory(), MYDIR);
		if (!new_dir.exists()) {
			new_dir.mkdirs();
			}
		// Underscores replace colons, so a fix at 14:05:09 gives a time part of 14_05_09; two
		// starts with the same Date give the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String KML_name = sdf.format(Date);
		kml_file = MYDIR + KML_name + KML_ext;
		file_kml = new File(Environment.getExternalStorageDirectory(), kml_file);
		if (!file_kml.exists()) 
			file_kml.createNewFile();
		String unit = "\n";
		// Opened with append false, so a file of the same name is emptied and rewritten.
		FileWriter writer_kml = new FileWriter(file_kml, false);
		try {
			// KÖTELEZŐ RÉSZ	
			writer_kml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + unit);
			writer_kml.write("<kml xmlns=\"Minta - TalderelDroid\">" + unit);
			writer_kml.write("<Document>" + unit);
			// This last write must stay exactly "</Document></kml>" plus a newline, 18 bytes,
			// because KML_Append seeks back that far; any other ending makes appends overwrite the
			// wrong bytes.
			writer_kml.write("</Document>" + "</kml>" + unit);
		} finally {
			writer_kml.close();
		}
		}	
	
	public void KML_Append() throws IOException {
		// PONTSZERŰ TIMESTAMPOK
		SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String time_stamp = stamp.format(Date);
		
		// A záró "</Document></kml>\n" (18 bájt) elé írunk, majd újra lezárjuk
		RandomAccessFile writer_kml = new RandomAccessFile(file_kml, "rw");
		try {
			// Each call overwrites the closing tags and writes them again at the end, so the file
			// is complete KML after every append. A file shorter than 18 bytes gives a negative
			// offset, and seek throws IOException.
			writer_kml.seek(file_kml.length() - 18);
	
			String unit = "\n";
			writer_kml.write(("<Placemark>" + unit).getBytes());
			writer_kml.write(("<TimeStamp>" + "<when>" + time_stamp + "</when></TimeStamp>").getBytes());
			// Written longitude first, then latitude, then altitude truncated to whole metres, the
			// order KML coordinates use.
			writer_kml.write((unit + "<Point>" + "<coordinates>" + String.valueOf(GPS_Lon_X21) + "," + String.valueOf(GPS_Lat_Y47)	+ "," + String.valueOf((int)GPS_magas) + "</coordinates></Point>").getBytes());
			writer_kml.write((unit + "</Placemark>" + unit).getBytes());
			// LEZÁRÁS
			writer_kml.write(("</Document>" + "</kml>" + unit).getBytes());
		} finally {
			writer_kml.close();
		}
		}
	}
