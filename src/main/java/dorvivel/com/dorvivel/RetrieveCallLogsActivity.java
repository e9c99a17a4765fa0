/*
 * Restores backed-up call history: it downloads one encrypted call log file from S3 storage,
 * decrypts it line by line, rebuilds each call record and inserts it into the system call log,
 * then hands control to RetrieveMainActivity. A single AsyncTask does the work. It shows a dashed
 * rotating ring while it runs, downloads and parses the file in the background, and turns progress
 * into a percentage on screen. When it ends, a second task reports the downloaded size to a web
 * endpoint. The parsed call fields are shared by the parser loop, create_new_call_log and
 * clear_all_fields, so a record must be inserted before its fields are cleared.
 */
package dorvivel.com.dorvivel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

public class RetrieveCallLogsActivity extends Activity {

	Context context;
	String bucketName;
	/**
	 * Storage connection settings, all loaded from the "myPrefs" preferences in onCreate; each is
	 * an empty string when its key is absent.
	 */
	String endpoint, key, secret;
	AmazonS3Client s3;
	TransferUtility transferUtility;
	BasicAWSCredentials credentials;
	TransferObserver observer;
	Dialog dialog; 
	TextView message;
	/**
	 * Fields for the record being parsed. They fill up line by line and are inserted and then
	 * reset each time a "dir=" line closes a record.
	 */
	String PhoneNumber;
	String CallType;
	String CallDate;
	String CallTime;
	String CallDuration;
	String CallDir;
	ProgressBar horizontal;
	ImageView loader, dialogBar; 
	TextView callLogsPercent;
	
	public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.backup-service.example/update_download_size.php";

	/**
	 * Markers are matched as case-insensitive substrings in the else-if chain below, so a line
	 * holding two markers is handled only by the first. The value itself is cut out by
	 * getContentFirst, getContent or getContentLast.
	 */
	String parse_is_phone_number = "phNumber=(&&sc)";
	String parse_call_type = "callType=(&&s)";
	String parse_is_call_date = "callDate=(&&s)";
	String parse_is_call_time = "callDayTime(&&s)";
	String parse_is_duration = "callDuration=(&&s)";
	String parse_is_dir = "dir=(&&s)";
	String username = "";
	String password = "";
	String serviceId = "";
	BufferedReader reader;
	String line = "";
	int callsUploaded = 0;
	int progress = 0;
	/**
	 * The record count saved under "call_logs_uploaded_last", used as the denominator for the
	 * percentage; at 0 no percentage is shown.
	 */
	int numberOfCallLogs = 0;
	float percentage = 0.0f;
	/**
	 * The value returned by getFile. It stays 0 when the download throws or returns 0, which
	 * triggers the early return and the error extra in onPostExecute.
	 */
	long downloadedSize = 0;
	
	@Override
	public void onBackPressed() {
		// The transition override is applied after finish() so the closing animation uses
		// bottom_in/top_out.
		finish();
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}
	
	/**
	 * Draws the spinner image: a 320x320 bitmap with a white dashed circle, 12 px stroke, 5 px
	 * dashes with 8 px gaps, inset 24 px from each edge. onPreExecute rotates it with
	 * upload_rotation.
	 */
	public Bitmap RotatingWhiteArrow() {
		Bitmap bitmap = Bitmap.createBitmap(320, 320,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(12);
		paint.setColor(ContextCompat.getColor(RetrieveCallLogsActivity.this, R.color.white));
		paint.setPathEffect(new DashPathEffect(new float[] { 5, 8}, 0));
		canvas.drawOval(new RectF(24, 24, canvas.getWidth() - 24,
				canvas.getHeight() - 24), paint);
		return bitmap;
	}
	
	@SuppressLint("StaticFieldLeak") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		// Installs a process-wide default handler, so uncaught exceptions on any thread, including
		// the AsyncTask workers, go to ExceptionHandlerRetrieve.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerRetrieve(this));
		setContentView(R.layout.backup_call_logs);
		loader = findViewById(R.id.call_logs_background_loader);
		callLogsPercent = findViewById(R.id.activity_backup_call_logs_percent);
		callLogsPercent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		
		// setStatusBarColor and setNavigationBarColor exist only from API 21. The status bar
		// colour shows only when the window draws system bar backgrounds and translucent status is
		// cleared.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(RetrieveCallLogsActivity.this, R.color.Black));
			window.setNavigationBarColor(ContextCompat.getColor(RetrieveCallLogsActivity.this, R.color.Black));
		}

		// The settings object is captured by the task below, which reads cloud_user_id from it
		// later on the background thread.
		SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

		endpoint = settings.getString("s3_endpoint", "");
		key = settings.getString("s3_api_key", "");
		secret = settings.getString("s3_secret_key", "");
		bucketName = settings.getString("s3_bucket", "");
		username = settings.getString("username", "");
		password = settings.getString("password", "");
		numberOfCallLogs = settings.getInt("call_logs_uploaded_last", 0);
		serviceId = settings.getString("service_id", "");

		// onPreExecute starts the spinner on the UI thread, doInBackground downloads and parses,
		// and onPostExecute runs after the work finishes, including after any early return.
		new AsyncTask<Void, Integer, Void>() {
			protected void onPreExecute() {
				loader.setImageBitmap(RotatingWhiteArrow());
				Animation rotation = AnimationUtils.loadAnimation(RetrieveCallLogsActivity.this, R.anim.upload_rotation);
				loader.startAnimation(rotation);
			};

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				
				if (numberOfCallLogs > 0) {
					// Integer arithmetic: 3 records restored of 12 gives 300/12 = 25, shown as
					// "25%"; 1 of 3 gives 33. Values above the saved count go past 100%.
					int mProgressStatus = (values[0] * 100) / numberOfCallLogs;
					callLogsPercent.setText(String.valueOf(mProgressStatus) + "%");
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					// Waits two seconds before any file work; an interrupt is only logged, and the
					// work goes on.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				File dir = new File(Environment.getExternalStorageDirectory(), "/DorvivelCallLogs");
				if (!dir.exists()) {

					// make a new directory
					if (dir.mkdirs()) {
						System.out.println(dir.getAbsolutePath() + " folder created");
					}
				}

				// Makes sure a file exists at the download target before getFile writes to it.
				File file = new File(dir, "/call_log.txt");
				if (!file.isFile()) {
					try {
						if (file.createNewFile()) {
							System.out.println(file.getAbsolutePath() + " Created");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				String path = "/data/data/" + getPackageName() + "/files/call_logs.txt";

				File privateFile = new File(path);
				if (!privateFile.isFile()) {
					try {
						if (privateFile.createNewFile()) {
							System.out.println(privateFile.getAbsolutePath() + " Created");
						}
					} catch (IOException e) {
						ACRA.log.v(String.valueOf(e), String.valueOf(e));
					}
				}
				try {

					String cloudUserId = settings.getString("cloud_user_id", "");

					// The key for both name encodings is cloudUserId followed by username.
					AesEncryption encryption = new AesEncryption("AES", cloudUserId + username);

					// The remote object name has the form
					// encoded(username)/CALL_LOGS/encoded("call_log.txt").
					String completeFileName = encryption
							.encodeAesString(cloudUserId + username, username) 
							+ "/"
							+ encryption.CALL_LOGS
							+ "/"
							+ encryption.encodeAesString(cloudUserId + username,
									"call_log.txt");

					S3GetObject getObject = new S3GetObject(endpoint, key, secret,
							bucketName);
					getObject.setRegion("us-east-1");
					downloadedSize = getObject.getFile(completeFileName, file);

				} catch (Exception e) {
					// Any failure while building the name or downloading lands here and leaves
					// downloadedSize at 0.
					ACRA.log.v(String.valueOf(e), String.valueOf(e));
				}
				if (downloadedSize == 0) {
					// nothing downloaded: the file is empty or holds an earlier restore's calls
					return null;
				}

				File yourFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/DorvivelCallLogs/call_log.txt");
				if (yourFile.exists()) {
					Log.v("CONTACTS ", "Contacts Exist");
				}

				String aBuffer = "";
				String downloadPath = Environment
						.getExternalStorageDirectory()
						+ "/DorvivelCallLogs/call_log.txt";

				// If the downloaded file can't be opened, the task ends early. downloadedSize is
				// already above 0, so onPostExecute adds no error extra.
				try {
					FileReader fread = new FileReader(downloadPath);
					reader = new BufferedReader(fread);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				line = null;
				try {
					// A failed first read leaves line null, so the loop never runs and no records
					// are inserted.
					line = reader.readLine();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				StringBuilder allLines = new StringBuilder();
				while (line != null) {

					if(line != null) {
						try {
							// Each line is decrypted on its own with the stored password. On
							// failure the catch reads the next line and continues, so a bad line
							// skips both parsing and the allLines buffer.
							line = Constants.decrypt(password, line);
						} catch (Exception e) {
							e.printStackTrace();
							try {
								line = reader.readLine();
							} catch (IOException e2) {
								e2.printStackTrace();
								line = null;
							}
							continue;
						}

						Log.d("call log: ", line);

						if (line.toLowerCase().contains(parse_is_phone_number.toLowerCase())) {
							PhoneNumber = getContentFirst(line);
							Log.d("PhoneNumber ", PhoneNumber);
						}

						else if (line.toLowerCase().contains(parse_call_type.toLowerCase())) {
							CallType = getContent(line);
							Log.d("CallType ", CallType);
						}

						else if (line.toLowerCase().contains(parse_is_call_date.toLowerCase())) {
							CallDate = getContent(line);
						}

						else if (line.toLowerCase().contains(parse_is_call_time.toLowerCase())) {
							CallTime = getContent(line);
						}

						else if (line.toLowerCase().contains(parse_is_duration.toLowerCase())) {
							CallDuration = getContent(line);
						}

						else if (line.toLowerCase().contains(parse_is_dir.toLowerCase())) {

							// The "dir=" line closes a record. For "dir=(&&s)OUT(&&fc)",
							// getContentLast yields "OUT". The record is then inserted and the
							// fields are cleared before the next line.
							CallDir = getContentLast(line);
							progress += 1;
							publishProgress(progress);

							create_new_call_log();
							clear_all_fields();
							// Counts every closed record, even when create_new_call_log returns
							// early for lack of permission.
							callsUploaded++;

							Log.v("***Calls Number: ", String.valueOf(callsUploaded));

						}
					}

					allLines.append("\n").append(line);
					aBuffer = allLines.toString();
					System.out.println("Call Logs Line: " + aBuffer);

					try {
						line = reader.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				
				// Reports service_id and the downloaded byte count on its own thread. This task is
				// not waited for, so the activity finishes and moves on while the request may
				// still be running.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						JsonParser jParser = new JsonParser();
						
						String result = "";
						
						String[] names = {"service_id", "data_download"};
						String[] values = {serviceId, String.valueOf(downloadedSize)};
						
						jParser.request(names, values);
						result = jParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
						
						System.out.println("Update Download Size: " + result);
						
						return null;
					}
				}.execute();
				
				loader.clearAnimation();
				loader.setImageBitmap(null);
				loader.setVisibility(View.INVISIBLE);
				
				// RetrieveMainActivity gets the action name and icon. The error message is added
				// only when nothing was downloaded.
				Intent i = new Intent(RetrieveCallLogsActivity.this, RetrieveMainActivity.class);
				i.putExtra("action", "Call Logs");
				i.putExtra("icon", R.drawable.new_call_logs_icon);
				if (downloadedSize == 0) {
					i.putExtra("error", getResources().getString(R.string.exception_connection_message));
				}

				finish();
				startActivity(i);
			};
		}.execute();
	}

	/**
	 * For "phNumber=(&&sc)5551234(&&f)" the lazy group returns "5551234"; with no match the result
	 * is the string "0".
	 */
	private String getContentFirst(String text) {
		// value between the "(&&sc)" and "(&&f)" markers
		Pattern p;
		Matcher m;
		p = Pattern.compile(Pattern.quote("(&&sc)") + "(.*?)"
				+ Pattern.quote("(&&f)"));
		m = p.matcher(text);
		String res = "0";
		if (m.find()) {
			res = m.group(1);
		}
		return res;
	}

	/**
	 * For "callType=(&&s)2(&&f)" this returns "2". Only the first pair of markers counts, and an
	 * unmatched line yields "0".
	 */
	private String getContent(String text) {
		// value between the "(&&s)" and "(&&f)" markers
		Pattern p;
		Matcher m;
		p = Pattern.compile(Pattern.quote("(&&s)") + "(.*?)"
				+ Pattern.quote("(&&f)"));
		m = p.matcher(text);
		String res = "0";
		if (m.find()) {
			res = m.group(1);
		}
		return res;
	}

	/**
	 * Same as getContent but ends at "(&&fc)", which marks the last field of a record.
	 */
	private String getContentLast(String text) {
		// value between the "(&&s)" and "(&&fc)" markers
		Pattern p;
		Matcher m;
		p = Pattern.compile(Pattern.quote("(&&s)") + "(.*?)"
				+ Pattern.quote("(&&fc)"));
		m = p.matcher(text);
		String res = "0";
		if (m.find()) {
			res = m.group(1);
		}
		return res;
	}

	/**
	 * Runs on the background thread from doInBackground. Each value is put as the parsed string,
	 * and a field never seen in the record is put as null. Without WRITE_CALL_LOG permission it
	 * returns silently and the record is dropped.
	 */
	public void create_new_call_log() {
		Log.d("CallType", String.valueOf(CallType));
		Log.d("CallDate", String.valueOf(CallDate));
		Log.d("CallDuration", String.valueOf(CallDuration));
		Log.d("PhoneNumber", String.valueOf(PhoneNumber));

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.TYPE, CallType);
		values.put(CallLog.Calls.DATE, CallDate);
		values.put(CallLog.Calls.DURATION, CallDuration);
		values.put(CallLog.Calls.NUMBER, PhoneNumber);
		

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Resets every field so a field missing from the next record is null instead of carrying over
	 * the previous call's value.
	 */
	private void clear_all_fields() {
		PhoneNumber = null;
		CallType = null;
		CallDate = null;
		CallTime = null;
		CallDuration = null;
		CallDir = null;

	}

	@SuppressLint("InflateParams")
	public void mytoast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View layout = inflater.inflate(R.layout.toast_layout, null);
			Toast toast = new Toast(context);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			TextView text = layout.findViewById(R.id.toast_text);
			text.setText(message);
			toast.show();
		}
	}
	
	/**
	 * dialogBar must already be laid out with a non-zero size, since Bitmap.createBitmap throws on
	 * zero width or height. The arc starts at 270 degrees, the top, and sweeps 135 degrees
	 * clockwise in a blue stroke with a black shadow.
	 */
	public Bitmap RotatingArrow() {
		Bitmap bitmap = Bitmap.createBitmap(dialogBar.getWidth(), dialogBar.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(18);
		paint.setColor(Color.parseColor("#0C7EC0"));
		paint.setShadowLayer(4, 0, 0, Color.BLACK);
		canvas.drawArc(new RectF(24, 24, canvas.getWidth() - 24,
				canvas.getHeight() - 24), 270, 135, false, paint);
		return bitmap;
	}
}
