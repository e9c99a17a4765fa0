/*
 * Restores calendar events from cloud storage. A background task downloads an encrypted text file
 * from an S3 bucket into external storage and decrypts it line by line. Tagged lines fill a shared
 * set of per-event fields, and each end-of-event marker inserts that event into the device
 * calendar unless one with the same title already sits in its time range. The fields are then
 * reset for the next event, so each event's tags must come before its end marker. The downloaded
 * byte count decides whether importing happens, is reported to a server, and picks the result
 * screen's error message.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

public class RetrieveCalendarActivity extends Activity {

	/**
	 * Markers that tag each decrypted line. The Android forms are compared after lowercasing both
	 * sides, while the capitalised iOS forms must match exactly, so one file can use either style.
	 */
	String parse_is_event = "(&&sc)";
	String parse_end_of_event = "(&&fc)";
	String parse_ios_end_of_event = "(&&fcal)";
	String parse_is_name = "name=(&&s)";
	String parse_ios_is_name = "Title=(&&s)";
	String parse_ios_start_date = "StartDate=(&&s)";
	String parse_ios_end_date = "EndDate=(&&s)";
	String parse_is_start_date = "start date=(&&s)";
	String parse_is_end_date = "end date=(&&s)";
	String parse_is_description = "description=(&&s)";
	String parse_is_location = "location=(&&s)";
	String parse_ios_is_location = "Location=(&&s)";
	String parse_is_timezone = "timezone=(&&s)";
	String parse_is_allday = "all day=(&&s)";
	String parse_ios_is_allday = "All day=(&&s)";
	String parse_is_recurrence = "recurrence=(&&s)";
	String parse_is_duration = "duration=(&&s)";
	String parse_is_reminder_minutes = "reminder minutes=(&&s)";
	String parse_is_reminder_method = "reminder method=(&&s)";

	/**
	 * Filled from preferences in onCreate; password is also the key used to decrypt every line of
	 * the downloaded file.
	 */
	String endpoint, key, secret, bucketName, username, password;

	/**
	 * Fields of the event being parsed; each tagged line overwrites one of them until the end
	 * marker triggers the insert and clear_all_fields.
	 */
	String Name, StartDate, EndDate, Location, Timezone, AllDay, Recurrence, Duration, ReminderMinutes,
			ReminderMethod;
	/**
	 * Starts as an empty string rather than null so the end-marker branch can call equals on it
	 * and fall back to calendar 2.
	 */
	String CalendarId = "";
	String Description = "";
	int minutes, method;
	TransferUtility transferUtility;
	ProgressBar horizontal;
	AmazonS3Client s3;
	BasicAWSCredentials credentials;
	TransferObserver observer;
	ImageView dialogBar, loader;
	Dialog dialog;
	TextView message;

	SharedPreferences settings;

	String breakLine = "\n";

	/**
	 * Closes with the bottom-in and top-out animations instead of the default transition.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}

	/**
	 * Draws a dashed white circle on a 320 by 320 bitmap: radius 160 doubled gives 320, and the 24
	 * padding insets the oval to span 24 to 296 on both axes; onPreExecute spins it as the loading
	 * indicator.
	 */
	public Bitmap RotatingWhiteArrow() {
		int radius = 160;
		int width = (radius * 2);
		int padding = 24;

		Bitmap mutableBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(mutableBitmap);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(12);
		paint.setColor(ContextCompat.getColor(this, R.color.white));
		paint.setPathEffect(new DashPathEffect(new float[] { 5, 8 }, 0));

		bitmapCanvas.drawOval(new RectF(padding, padding, bitmapCanvas.getWidth() - padding, bitmapCanvas.getHeight()
				- padding), paint);
		return mutableBitmap;
	}

	/**
	 * Reads settings, then runs the restore on a background task so the main thread stays free;
	 * onPreExecute and onPostExecute run on the main thread and handle the indicator and
	 * navigation.
	 */
	@SuppressLint("StaticFieldLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		loader = findViewById(R.id.calendar_background_loader);
		settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

		endpoint = settings.getString("s3_endpoint", "");
		key = settings.getString("s3_api_key", "");
		secret = settings.getString("s3_secret_key", "");
		bucketName = settings.getString("s3_bucket", "");
		username = settings.getString("username", "");
		password = settings.getString("password", "");
		serviceId = settings.getString("service_id", "");

		// Status and navigation bar colours can only be set from API 21, so older devices keep
		// their default bars.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.Black));
			window.setNavigationBarColor(ContextCompat.getColor(this, R.color.Black));
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				loader.setImageBitmap(RotatingWhiteArrow());
				Animation uploadAnimation = AnimationUtils.loadAnimation(RetrieveCalendarActivity.this,
						R.anim.upload_rotation);
				loader.startAnimation(uploadAnimation);

			}

			@Override
			protected Void doInBackground(Void... arg0) {
				retrieveCalendars();

				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// The size report runs on its own background task so onPostExecute, on the main
				// thread, does not wait on the request; the screen change below goes ahead without
				// its reply.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						JsonParser jsonParser = new JsonParser();
						jsonParser.request(new String[] { "service_id", "data_download" },
								new String[] { serviceId, String.valueOf(downloadedSize) });
						String json = jsonParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
						System.out.println("Update Download Size: " + json);
						return null;
					}
				}.execute();

				loader.clearAnimation();
				loader.setImageBitmap(null);
				loader.setVisibility(View.INVISIBLE);
				Intent main = new Intent(RetrieveCalendarActivity.this, RetrieveMainActivity.class);
				main.putExtra("action", "Calendars");
				main.putExtra("icon", R.drawable.new_calendars_icon);
				// Zero means retrieveCalendars returned before importing, because the download
				// failed or was empty, so the result screen shows the connection error.
				if (downloadedSize == 0) {
					main.putExtra("error", getResources().getString(R.string.exception_connection_message));
				}
				// Finishing before starting the next screen keeps this loading screen out of the
				// back stack.
				finish();
				startActivity(main);
			}
		}.execute();

	}

	/**
	 * Runs after every end marker so one event's values cannot leak into the next; CalendarId goes
	 * back to empty, not null, which the equals check needs.
	 */
	private void clear_all_fields() {
		CalendarId = "";
		Name = null;
		StartDate = null;
		EndDate = null;
		Description = null;
		Location = null;
		Timezone = null;
		AllDay = null;
		Recurrence = null;
		Duration = null;
		ReminderMinutes = null;
		ReminderMethod = null;
		minutes = 0;
		method = 0;

	}

	/**
	 * Builds the insert from the current fields. The event time zone is always the device default
	 * rather than the parsed Timezone, and HAS_ALARM is always 1.
	 */
	private void create_new_event() {

		ContentValues values = new ContentValues();
		Log.d("calendar_id", CalendarId);
		values.put(CalendarContract.Events.CALENDAR_ID, CalendarId);
		values.put(CalendarContract.Events.TITLE, Name);
		values.put(CalendarContract.Events.ALL_DAY, AllDay);
		values.put(CalendarContract.Events.DTSTART, StartDate);
		values.put(CalendarContract.Events.DTEND, EndDate);
		values.put(CalendarContract.Events.DESCRIPTION, Description);
		values.put(CalendarContract.Events.EVENT_LOCATION, Location);
		values.put(CalendarContract.Events.HAS_ALARM, 1);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

		Uri url = Uri.parse("content://com.android.calendar/events");
		// An end given as the literal "empty" skips the insert; such events only take part in the
		// duplicate check.
		if (!EndDate.equals("empty")) {
			try {
				// A failed insert is printed and skipped, so the loop goes on with the next event.
				Uri eventUri = getContentResolver().insert(url, values);
				System.out.println("Url: " + eventUri);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Takes the text between "(&&sc)" and the first "(&&f)", so "(&&sc)5(&&f)" gives "5"; the lazy
	 * group stops at the earliest closing marker, and a line without both gives "0".
	 */
	private String getCalendarId(String input) {
		String text = "0";
		String regex = Pattern.quote("(&&sc)") + "(.*?)" + Pattern.quote("(&&f)");
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);

		if (m.find()) {
			text = m.group(1);
		}
		return text;
	}

	/**
	 * Same lazy capture between "(&&s)" and "(&&f)": "location=(&&s)Office(&&f)" gives "Office",
	 * and a missing marker pair gives "0".
	 */
	private String getContent(String input) {

		String text = "0";
		String regex = Pattern.quote("(&&s)") + "(.*?)" + Pattern.quote("(&&f)");

		// a description may span lines
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		Matcher m = p.matcher(input);

		if (m.find()) {
			text = m.group(1);
		}

		return text;

	}

	/**
	 * serviceId comes from preferences; downloadedSize is set by the S3 download and read in
	 * onPostExecute for both the report and the error check.
	 */
	String serviceId = "";
	long downloadedSize = 0;
	public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.storage.example/update_download_size.php";

	/**
	 * Downloads the calendar file, then decrypts and parses it line by line, inserting events as
	 * each end marker arrives.
	 */
	private void retrieveCalendars() {
		String root_sd = Environment.getExternalStorageDirectory() + "/Temp/calendar.txt";
		File newFile = new File(root_sd);
		// Creates the target file when absent; a creation failure is only logged and the download
		// is still attempted.
		if (!newFile.isFile()) {
			try {
				if (newFile.createNewFile()) {
					System.out.println(newFile.getAbsolutePath() + " folder created");
				}
			} catch (IOException ioexception) {
				ACRA.log.v(String.valueOf(ioexception), String.valueOf(ioexception));
			}
		}
		try {
			String cloudUserId = settings.getString("cloud_user_id", "");
			// The object key joins three parts with slashes: the encoded user name, aes.CALENDARS,
			// and the encoded file name, each encoded with cloud user id plus user name as the
			// key.
			AesEncryption aes = new AesEncryption("AES", cloudUserId + username);
			String path = aes.encodeAesString(cloudUserId + username, username) + "/" + aes.CALENDARS + "/"
					+ aes.encodeAesString(cloudUserId + username, "calendar.txt");
			S3GetObject s3GetObject = new S3GetObject(endpoint, key, secret, bucketName);
			s3GetObject.setRegion("us-east-1");
			// Any exception from setup or download leaves downloadedSize at 0, which ends the
			// method below.
			downloadedSize = s3GetObject.getFile(path, newFile);
		} catch (Exception e) {
			ACRA.log.v(String.valueOf(e), String.valueOf(e));
		}
		if (downloadedSize == 0) {
			// nothing downloaded: the file is missing or holds an earlier restore's events
			return;
		}

		// Collects every processed line, each preceded by a newline.
		StringBuilder text = new StringBuilder();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(newFile));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			String line = null;
			try {
				line = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each line is decrypted with the password before matching, and a failed decrypt keeps
			// the raw line. The branches are tried in order and only the first match counts, so a
			// line carrying the start marker is always read as an id.
			while (line != null) {
				try {
					line = Constants.decrypt(password, line);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (line.toLowerCase().contains(parse_is_event.toLowerCase())) {
					CalendarId = getCalendarId(line);
				} else if (line.toLowerCase().contains(parse_is_name.toLowerCase())
						|| line.contains(parse_ios_is_name)) {
					Name = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_start_date.toLowerCase())
						|| line.contains(parse_ios_start_date)) {
					StartDate = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_end_date.toLowerCase())
						|| line.contains(parse_ios_end_date)) {
					EndDate = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_description.toLowerCase())) {
					Description = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_location.toLowerCase())
						|| line.contains(parse_ios_is_location)) {
					Location = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_timezone.toLowerCase())) {
					Timezone = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_allday.toLowerCase())
						|| line.contains(parse_ios_is_allday)) {
					AllDay = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_recurrence.toLowerCase())) {
					Recurrence = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_duration.toLowerCase())) {
					Duration = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_reminder_minutes.toLowerCase())) {
					ReminderMinutes = getContent(line);
				} else if (line.toLowerCase().contains(parse_is_reminder_method.toLowerCase())) {
					ReminderMethod = getContent(line);
				} else if (line.toLowerCase().contains(parse_end_of_event.toLowerCase())
						|| line.contains(parse_ios_end_of_event)) {

					// only events not yet in the calendar are added; those without an id go to calendar 2
					if (!isEventInCal(Name, StartDate, EndDate)) {
						if (CalendarId.equals("")) {
							CalendarId = "2";
						}
						// By now isEventInCal has rewritten text dates in StartDate and EndDate as
						// epoch milliseconds, so the insert receives numeric DTSTART and DTEND.
						create_new_event();
					}

					// Runs whether or not the event was inserted, so a duplicate's fields are
					// cleared as well.
					clear_all_fields();

				}

				text.append(breakLine);
				text.append(line);

				try {
					line = br.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					line = null;
				}
			}
		} catch (AmazonS3Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns start and end into epoch milliseconds, taking a plain number first and otherwise text
	 * in the pattern yyyy-MM-dd HH:mm:ss Z, then looks for an instance in that range with the same
	 * title. An unparsable value stays 0.
	 */
	public boolean isEventInCal(String Title, String StartDate, String EndDate) {

		boolean exists = false;

		long beginVal = 0;
		long endVal = 0;
		try {
			beginVal = Long.parseLong(StartDate);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			try {
				beginVal = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH)).parse(StartDate).getTime();
				// The parameter shadows the field, so this. is needed to write the converted
				// millis back for create_new_event.
				this.StartDate = String.valueOf(beginVal);
			} catch (ParseException e1) {
				e.printStackTrace();
			}

		}
		// With an end of "empty" the range ends where it starts, so only instances at that start
		// time are checked.
		if (EndDate.equals("empty")) {
			try {
				endVal = Long.parseLong(StartDate);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				try {
					endVal = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH)).parse(StartDate).getTime();
					this.StartDate = String.valueOf(endVal);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			try {
				endVal = Long.parseLong(EndDate);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				try {
					endVal = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH)).parse(EndDate).getTime();
					this.EndDate = String.valueOf(endVal);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

			}
		}

		String[] proj = new String[] { CalendarContract.Instances._ID, CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.END, CalendarContract.Instances.TITLE };
		// Instances.query returns expanded instances from the device's calendars whose times fall
		// within beginVal to endVal.
		Cursor cursor = CalendarContract.Instances.query(getContentResolver(), proj, beginVal, endVal);
		if (!cursor.isClosed()) {
			// the same event: an instance in its time with its title
			while (!exists && cursor.moveToNext()) {
				// TextUtils.equals treats two nulls as equal; the loop stops at the first matching
				// title.
				exists = TextUtils.equals(Title, cursor.getString(3));
			}
			Log.d("exists", exists ? "yes" : "no");
			cursor.close();
		}

		return exists;
	}

	/**
	 * Shows the text in the custom toast layout at bottom centre. The second setDuration overrides
	 * the first, so the toast is short.
	 */
	@SuppressLint("InflateParams")
	void mytoast(String message) {
		Context applicationContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {
			View toastView = inflater.inflate(R.layout.toast_layout, null);
			Toast toast = new Toast(applicationContext);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(toastView);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);

			TextView text = toastView.findViewById(R.id.toast_text);
			text.setText(message);
			toast.show();
		}
	}

	/**
	 * Draws a 135-degree blue arc starting at 270 degrees, the top of the oval, sized to
	 * dialogBar. The view must already be laid out, since a zero width or height makes
	 * createBitmap throw.
	 */
	public Bitmap RotatingArrow() {
		int width = dialogBar.getWidth();
		int height = dialogBar.getHeight();
		int padding = 24;

		Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(mutableBitmap);

		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(18);
		paint.setColor(Color.parseColor("#0C7EC0"));
		paint.setShadowLayer(7, 0, 0, Color.BLACK);

		RectF oval = new RectF(padding, padding, bitmapCanvas.getWidth() - padding, bitmapCanvas.getHeight() - padding);

		bitmapCanvas.drawArc(oval, 270, 135, false, paint);
		return mutableBitmap;

	}

}
