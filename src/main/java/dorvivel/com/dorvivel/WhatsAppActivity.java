/*
 * Backs up the files of the WhatsApp/Databases folder on external storage to an S3 bucket, or
 * restores them from it, depending on the "keyalias" intent extra. onCreate loads the endpoint,
 * keys, bucket and account ids from the "myPrefs" preferences before either path runs. For
 * "upload", connectWithCloud uploads each file in an AsyncTask and then opens BackUpMainActivity
 * with a success action or an error. For "retrieve", onCreate first lists the remote folder into
 * jsonArray and size, and retrieveWhatsAppFolder then downloads each listed object, reports the
 * total byte count to a server and opens RetrieveMainActivity. The dialog and progress views are
 * fields that each onPreExecute reassigns, and jsonArray being null after a retrieval means it
 * failed.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anonymous AsyncTask subclasses below capture this activity instance, which is what this
 * suppression covers.
 */
@SuppressLint("StaticFieldLeak")
public class WhatsAppActivity extends Activity {
	
	/**
	 * S3 connection settings read in onCreate; each is an empty string when the preference is
	 * unset.
	 */
	String endpoint, key, secret, bucketName;
	boolean whatsAppExists=false;
	String user=null, pwd=null;
	int hashedUsername=0;
	String keyalias=null;
	Button okay;
	/**
	 * progress counts the files already attempted during upload, and current holds the file count
	 * used as the denominator of the progress text.
	 */
	int progress=0, current=0;
	AmazonS3Client s3;
	TextView errorText, progressBarText, message;
	BasicAWSCredentials credentials;
	SharedPreferences settings;
	TransferUtility transferUtility;
	/**
	 * Object listing for a retrieval; it stays null when the listing fails and is reset to null
	 * when a download throws, and onPostExecute treats null as failure.
	 */
	JSONArray jsonArray;
	TransferObserver observer;
	String serviceId="", cloudUserId="";
	/**
	 * counter counts the files downloaded so far, and size is the listing length that sets the
	 * download bar's range.
	 */
	int counter = 0, size=0;
	float percentage=0;
	ProgressBar horizontal;
	ImageView dialogBar;
	Dialog newDialog;
	/**
	 * Running total of the values returned by getFile, sent to the server once the retrieval ends.
	 */
	long downloadedSize=0;
	public static String UPDATE_DOWNLOAD_SIZE = "https://cloud.backup-app.example/update_download_size.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_whats_app_activity);
		// Installs a process-wide default handler, given this activity, BackUpMainActivity and an
		// error string, before anything else in onCreate can throw.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(WhatsAppActivity.this, BackUpMainActivity.class, getResources().getString(R.string.exception_whats_app)));
		// Allows network operations on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		errorText = findViewById(R.id.error_text);
		settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		endpoint = settings.getString("s3_endpoint", "");
		key = settings.getString("s3_api_key", "");
		secret = settings.getString("s3_secret_key","");
		bucketName = settings.getString("s3_bucket", "");
		user = settings.getString("username", "");
		pwd = settings.getString("password","");
		cloudUserId = settings.getString("cloud_user_id", "");
		serviceId = settings.getString("service_id", "");
		credentials = new BasicAWSCredentials(key, secret);
		hashedUsername = user.hashCode();
		// When the intent has no extras, keyalias stays null, neither branch below runs, and the
		// activity simply shows its layout.
		if(getIntent().getExtras()!=null){
			keyalias = getIntent().getExtras().getString("keyalias", "");
		}
		// Calling equals on the constant also handles a null keyalias without an exception.
		if("upload".equals(keyalias)){
			whatsAppExists = appInstalledOrNot();
			// If the com.whatsapp package is missing, a toast is shown and the activity closes
			// instead of uploading.
			if (whatsAppExists) {
				try {
					connectWithCloud();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				mytoast("WhatsApp is not Installed");
				finish();
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
			}
		} else if("retrieve".equals(keyalias)){
			try {
				AesEncryption util = new AesEncryption("AES", cloudUserId+user);
				// This prefix must match the one the upload builds its keys with, or the listing
				// comes back empty.
				String whatsAppFolder = util.encodeAesString(cloudUserId+user, user)+"/"+util.WHATSAPP+"/"+util.DATABASES;
				S3ListObjectKeys s3ListObjectKeys = new S3ListObjectKeys(this, endpoint, key, secret, bucketName);
				s3ListObjectKeys.setRegion("us-east-1");
				jsonArray = s3ListObjectKeys.listObjects(whatsAppFolder);
				size = jsonArray.length();
			} catch (Exception e){
				e.printStackTrace();
			}
			// Runs after the listing because its onPreExecute uses size for the progress bar's
			// maximum.
			retrieveWhatsAppFolder();
		}
	}
	
	public void connectWithCloud() throws FileNotFoundException {
		new AsyncTask<Void, Integer, Void>(){

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread; a missing or unreadable folder makes listFiles return
				// null, which gives a count of 0 and an empty bar.
				String databasesPath = Environment.getExternalStorageDirectory() + "/WhatsApp/Databases/";
				File file = new File(databasesPath);
				File[] filesToBeUploaded = file.listFiles();
				int fileCount = filesToBeUploaded != null ? filesToBeUploaded.length : 0;
				current = fileCount;
				newDialog = new Dialog(WhatsAppActivity.this);
				newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				if(newDialog.getWindow()!=null){
					newDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				}
				newDialog.setContentView(R.layout.layout_first_level_dialog);
				TextView title = newDialog.findViewById(R.id.first_dialog_title);
				title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				title.setText(getResources().getString(R.string.please_wait));
				message = newDialog.findViewById(R.id.first_dialog_message);
				message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				message.setText(getResources().getString(R.string.uploading_whats_app_folder_label));
				progressBarText = newDialog.findViewById(R.id.first_dialog_progress_bar_text);
				progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				progressBarText.setTextSize(10);
				horizontal = newDialog.findViewById(R.id.first_dialog_horizontal_progress);
				horizontal.setVisibility(View.VISIBLE);
				horizontal.setMax(fileCount);
				dialogBar = newDialog.findViewById(R.id.first_dialog_progress_bar);
				dialogBar.setVisibility(View.INVISIBLE);
				Button cancel = newDialog.findViewById(R.id.first_dialog_cancel);
				cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				cancel.setVisibility(View.INVISIBLE);
				cancel.setEnabled(false);
				okay = newDialog.findViewById(R.id.first_dialog_okay);
				okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				okay.setText(getResources().getString(R.string.ok_label));
				okay.setEnabled(false);
				newDialog.show();
				super.onPreExecute();
			}

			// Set when a file could not be stored.
			boolean failed = false;

			@Override
			protected Void doInBackground(Void... params) {
				try{
					AesEncryption util = new AesEncryption("AES", cloudUserId+user);
					S3PutObjectRequest s3PutObjectRequest = new S3PutObjectRequest(endpoint, key, secret, bucketName);
					s3PutObjectRequest.setRegion("us-east-1");
					String databasesPath = Environment.getExternalStorageDirectory() + "/WhatsApp/Databases/";
					File file = new File(databasesPath);
					// The folder is listed again here, so the count used for the bar can differ if
					// files change in between.
					File[] filesToBeUploaded = file.listFiles();
					if (filesToBeUploaded != null) {
						for(File fileToUpload : filesToBeUploaded){
							// The key is the encoded user folder, the WHATSAPP and DATABASES
							// segments, then the encoded file name, giving one object per local
							// file.
							String s3Key = util.encodeAesString(cloudUserId+user, user)+"/"+util.WHATSAPP+"/"+util.DATABASES+"/"+util.encodeAesString(cloudUserId+user, fileToUpload.getName());
							// A false result only marks the run as failed; the loop goes on with
							// the remaining files.
							if (!s3PutObjectRequest.putObject(s3Key, fileToUpload)) {
								failed = true;
							}
							Log.e("S3 Key Name: ", s3Key);
							progress++;
							// With 3 files, values 1, 2 and 3 are published, and the text reads
							// 1/3, 2/3, 3/3.
							publishProgress(progress);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				} 
				return null;	
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				horizontal.setProgress(values[0]);
				progressBarText.setText(String.format(getResources().getString(R.string.whats_app_files_label), values[0]+"/"+current));
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(newDialog!=null){
					newDialog.dismiss();
				}
				okay.setEnabled(true);
				Intent customIntent = new Intent(WhatsAppActivity.this, BackUpMainActivity.class);
				// The finish timestamp is saved under "dateWhatsApp" only when every file was
				// stored; otherwise the hub shows the failure.
				if (failed) {
					customIntent.putExtra("error", getResources().getString(R.string.something_went_wrong_error));
				} else {
					SharedPreferences.Editor settingsEditor = settings.edit();
					// The pattern gives day-month-year and a 12-hour hour with no AM/PM marker.
					settingsEditor.putString("dateWhatsApp", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
					settingsEditor.apply();
					customIntent.putExtra("action", "WhatsApp files have been backed up");
				}
				customIntent.putExtra("icon", R.drawable.whats_app_icon_backup);
				// Finishing before starting the hub keeps this activity off the back stack.
				finish();
				startActivity(customIntent);
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	public void retrieveWhatsAppFolder(){
		// Both folders are created before the task starts; the result of mkdirs is only logged,
		// and download errors surface later as exceptions.
		File whatsAppFolder = new File(Environment.getExternalStorageDirectory(),"/WhatsApp");
		if(!whatsAppFolder.exists()){
			if(whatsAppFolder.mkdirs()){
				System.out.println(whatsAppFolder + " Folder Created");
			}
		}
		File folder = new File(Environment.getExternalStorageDirectory(),"/WhatsApp/Databases");
		if(!folder.exists()){
			if(folder.mkdirs()){
				System.out.println(folder+" Folder Created");
			}
		}
		new AsyncTask<Void, Integer, Void>(){

			@Override
			protected void onPreExecute() {
				newDialog = new Dialog(WhatsAppActivity.this);
				newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				if(newDialog.getWindow()!=null){
					newDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				}
				newDialog.setContentView(R.layout.layout_first_level_dialog);
				TextView title = newDialog.findViewById(R.id.first_dialog_title);
				title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				title.setText(getResources().getString(R.string.please_wait));
				message = newDialog.findViewById(R.id.first_dialog_message);
				message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				message.setText(getResources().getString(R.string.downloading_whats_app_folder_label));
				horizontal = newDialog.findViewById(R.id.first_dialog_horizontal_progress);
				horizontal.setVisibility(View.VISIBLE);
				// The bar runs from 0 to size - 1; for example, 5 listed objects give a maximum of
				// 4, and an empty listing gives -1.
				horizontal.setMax(size - 1);
				progressBarText = newDialog.findViewById(R.id.first_dialog_progress_bar_text);
				progressBarText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				dialogBar = newDialog.findViewById(R.id.first_dialog_progress_bar);
				dialogBar.setVisibility(View.INVISIBLE);
				Button cancel = newDialog.findViewById(R.id.first_dialog_cancel);
				cancel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				cancel.setVisibility(View.INVISIBLE);
				cancel.setEnabled(false);
				okay = newDialog.findViewById(R.id.first_dialog_okay);
				okay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				okay.setText(getResources().getString(R.string.ok_label));
				okay.setEnabled(false);				
				newDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					if (jsonArray!=null) {
						// Decoding uses cloudUserId + user, the same argument the upload used to
						// encode the names.
						AesEncryption aes = new AesEncryption("AES");
						File databasesFolder = new File(Environment.getExternalStorageDirectory(), "/WhatsApp/Databases");
						if (!databasesFolder.exists()) {
							if (databasesFolder.mkdirs()) {
								System.out.println(databasesFolder.getAbsolutePath() + " folder created");
							}
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// objectName is decoded to become the local file name, while objectKey
							// is the S3 key actually fetched.
							String destination = aes.decodeAesString(cloudUserId + user, jsonObject.getString("objectName"));
							File target = new File(databasesFolder, destination);
							// Entries whose decoded name resolves outside the Databases folder,
							// such as one holding "../", are skipped and not counted in counter.
							if (!target.getCanonicalPath().startsWith(databasesFolder.getCanonicalPath() + File.separator)) {
								continue;
							}
							// A new client is built for every object, with the same region as the
							// upload.
							S3GetObject s3GetObject = new S3GetObject(endpoint, key, secret, bucketName);
							s3GetObject.setRegion("us-east-1");
							// downloadedSize adds up the files' sizes, the amount reported to the
							// server.
							downloadedSize += s3GetObject.getFile(jsonObject.getString("objectKey"), target);
							counter++;
							publishProgress(counter);
						}
					}
				}catch (Exception e){
					e.printStackTrace();
					// the files left are not restored: reported as a failure below
					jsonArray = null;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Progress is shifted down by one to fit the 0 to size - 1 range; with 5 objects,
				// the third download shows 2/4 and the last shows 4/4.
				horizontal.setProgress(values[0]-1);
				progressBarText.setText(String.format(getResources().getString(R.string.escape_slash_symbol), String.valueOf(values[0]-1), String.valueOf(size - 1)));
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Void result) {
				// The size report runs in its own task and is not awaited, so it is sent even
				// after a failed retrieval, with the partial total, while this activity finishes.
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						JsonParser jsonParser = new JsonParser();
						// The server receives service_id and data_download, the latter being the
						// summed byte count as a decimal string.
						jsonParser.request(new String[]{"service_id", "data_download"}, new String[]{serviceId, String.valueOf(downloadedSize)});
						String response = jsonParser.makeHttpRequest(UPDATE_DOWNLOAD_SIZE);
						System.out.println("Update Download Size: "+response);
						return null;
					}
				}.execute();
				okay.setEnabled(true);
				if(newDialog!=null){
					newDialog.dismiss();
				}
				Intent customIntent = new Intent(WhatsAppActivity.this, RetrieveMainActivity.class);
				customIntent.putExtra("action", "WhatsApp files");
				customIntent.putExtra("icon", R.drawable.whats_app_icon_backup);
				// no listing (onCreate) or a download that failed
				if (jsonArray == null) {
					customIntent.putExtra("error", getResources().getString(R.string.exception_connection_message));
				}
				finish();
				startActivity(customIntent);
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * getPackageInfo throws NameNotFoundException when no package with that name is installed,
	 * which is mapped to false.
	 */
	private boolean appInstalledOrNot(){
		PackageManager pm = getPackageManager();
		boolean appInstallOrNot;
		try{
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			appInstallOrNot = true;
		}catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appInstallOrNot = false;
		}
		return appInstallOrNot;
	} 
	
	@SuppressLint("InflateParams")
	void mytoast(final String message) {
		final Context context = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		if(inflater != null) {
			View layout = inflater.inflate(R.layout.toast_layout, null);
			Toast toast = new Toast(context);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			TextView text = layout.findViewById(R.id.toast_text);
			text.setText(message);
			toast.show();
		}
	}

	/**
	 * Draws a 180 by 180 bitmap with a blue, shadowed 18-pixel stroke along an arc inset 24 pixels
	 * from each edge, starting at the top (270 degrees) and sweeping 135 degrees clockwise.
	 */
	public Bitmap RotatingArrow(){
		Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(18);
		paint.setColor(Color.parseColor("#0C7EC0"));
		paint.setShadowLayer(4, 0, 0, Color.BLACK);
		RectF oval = new RectF(24,24, canvas.getWidth()-24, canvas.getHeight()-24);
		canvas.drawArc(oval, 270, 135, false, paint);
		return bitmap;
	}
	
	@Override
	public void onBackPressed() {
		// Going back finishes without opening a hub screen, using the same slide animation as the
		// other exits.
		finish();
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
	}

}
