/*
 * Reads every contact from the device's contacts provider in a background task and writes each
 * contact's fields into a private file, one Constants.encrypt result per line. It then sends the
 * file through S3Uploader, but only when the file's size or CRC32 differs from the values saved
 * after the last successful run. The myPrefs preferences carry state between runs: each contact's
 * last name, the file's size and checksum, counts and the backup date. Progress goes from
 * doInBackground through publishProgress to the percentage text. onPostExecute then hides the
 * spinner and opens BackUpMainActivity with a result message.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.acra.ACRA;

/**
 * Starts the whole backup as soon as it is created and offers no controls. Back only closes it
 * with a slide transition.
 */
public class BackUpContactsActivity extends Activity {

    /**
     * Short aliases for contacts-provider columns and content URIs used by the queries in
     * doInBackground. ID, DNAME, HPN and LOOKY belong to the Contacts table; the CID, EID, number,
     * email and type columns belong to the per-kind data rows.
     */
    private static final String HPN = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    private static final String ID = ContactsContract.Contacts._ID;
    private static final String DNAME = ContactsContract.Contacts.DISPLAY_NAME;
    @SuppressWarnings("deprecation")
    private static final Uri URI = ContactsContract.Contacts.CONTENT_URI;
    private static final String CID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    @SuppressWarnings("deprecation")
	private static final Uri PURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final String PNUM = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String PHONETYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.DATA;
    private static final String EMAILTYPE = ContactsContract.CommonDataKinds.Email.TYPE;
    private static final String EID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    @SuppressWarnings("deprecation")
	private static final Uri EURI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private static final String LOOKY = ContactsContract.Contacts.LOOKUP_KEY;
    private static final String STREET = ContactsContract.CommonDataKinds.StructuredPostal.STREET;
    /**
     * These per-contact values are overwritten on each pass of the contacts loop. street, city,
     * state, postcode and country are reset to empty strings at the start of each pass; company,
     * title and nickname are reset to null.
     */
    private String street;
    private String id;
    private String name;
    private String lookupKey;
    private String organization_company;
    private String organization_title;
    private String note;
    private String sip_val;
    private String phonetic_val;
    private String phonetic_given;
    private String phonetic_middle;
    private String phonetic_last;
    private String nicknameName;
    Uri image;
    SharedPreferences settings;
    private static final String ADDRESS_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.TYPE;
    /**
     * Capacity of each per-kind array below, so one contact can hold at most 100 phones, emails,
     * IM entries, addresses or websites. Storing past that throws inside that kind's try block;
     * the catch logs it, and the counter keeps the number stored before the throw.
     */
    private static final int MAX_NUMBER_ENTRIES = 100;
    private int addcounter;
    private String city;
    private String state;
    private String postcode;
    private String country;

    Bitmap bitmap = null;
    int newCoursorNumber = 0;
    /**
     * The arrays are shared by all contacts. Each kind's counter is reset before its query and
     * tells how many leading slots hold the current contact's values. Later slots may still hold
     * an earlier contact's data, but the writing loops stop at the counter.
     */
    private String[] website;
    private String[] addressType;
    private String[] imName;
    private String[] imType;
    private String[] address;
    private String[] ph;
    private String[] em;
    private String[] phType;
    private String[] emType;
    private int phcounter;
    private int emcounter;
    private int imcounter;
    private int webcounter;
    int phIndex = 0;


    /**
     * Finishes without calling super. Calling overridePendingTransition right after finish sets
     * the animations for leaving this screen.
     */
    @Override
    public void onBackPressed() {

    	finish();
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        
    }

    
  
    /**
     * Row count of the contacts cursor, also saved as cursorCount before the loop starts.
     */
    int CursorCount = 0;
    Dialog dialog;
    ImageView dialogBar;
    ImageView loader;
    ProgressBar horizontal;
    TextView message;
   
    TextView percentTextView;
	/**
	 * Both are read from preferences in onCreate and are null when their keys are missing. pwd is
	 * the first argument of every Constants.encrypt call. user is joined with the cloud user id to
	 * build the upload path.
	 */
	String user = null;
	String pwd = null;

    /**
     * Draws the spinner image: a transparent 320x320 bitmap holding a dashed white circle with a
     * 12px stroke, inset 24px on each side. The oval's box is 24..296, so the circle is 272px
     * across, drawn as 5px dashes with 8px gaps. onPreExecute rotates the view that shows it.
     */
    public Bitmap RotatingWhiteArrow() {

        int Width = 320;
        int Height = 320;

        Bitmap canvasBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(12); // set thickness of outer circle
        int arcWhiteColor = ContextCompat.getColor(BackUpContactsActivity.this, R.color.white);
        mPaint.setColor(arcWhiteColor);
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 8}, 0));

        RectF mRect = new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24);
        canvas.drawOval(mRect, mPaint);

        return canvasBitmap;
    }
    Thread thread;
    /**
     * Written in doInBackground and read in onPostExecute, which only runs after doInBackground
     * has returned.
     */
    int newlyUpdated = 0;
    boolean exist = false;
    // Set when the changed file could not be stored.
    boolean uploadFailed = false;
    
    /**
     * progress counts contacts whose lines are fully written; it is published and saved as
     * contacts_uploaded_last. count is the contact total used as the divisor for the percentage.
     */
    int progress = 0;
    int count = 0;
    /**
     * Reads the settings on the main thread and then starts the backup task. Every call to
     * onCreate, including one after the activity is recreated, starts a new task.
     */
    @SuppressLint("StaticFieldLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_contacts );

		// Installed before any other work. From then on, exceptions on threads without their own
		// handler go to UnCaughtException, which gets this activity, BackUpMainActivity and a
		// contacts-specific message.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(BackUpContactsActivity.this, BackUpMainActivity.class, getResources().getString(R.string.exception_contacts)  ));
         
        System.out.println("Contacts: "+countOfContacts());
        loader = findViewById(R.id.contacts_background_loader);
        percentTextView = findViewById(R.id.percent_text_view);
        percentTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // settings is the single myPrefs file behind every preference read and write here. Missing
        // S3 values read as empty strings; missing username and password read as null.
        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        endpoint = settings.getString("s3_endpoint","");
		key = settings.getString("s3_api_key","");
		secret = settings.getString("s3_secret_key","");
		bucketName = settings.getString("s3_bucket","");
		user = settings.getString("username",null);
		pwd = settings.getString("password",null);
         count = countOfContacts();

        Window window = this.getWindow();
        // The bar colors set below only show when the window draws the system bar backgrounds and
        // the translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int StatusBarBlackColor = ContextCompat.getColor(BackUpContactsActivity.this, R.color.Black);
        window.setStatusBarColor(StatusBarBlackColor);
        window.setNavigationBarColor(StatusBarBlackColor);

        // Allocated once per activity and reused for every contact; the counters, not the array
        // lengths, bound what gets written.
        em = new String[MAX_NUMBER_ENTRIES];
        emType = new String[MAX_NUMBER_ENTRIES];
        address = new String[MAX_NUMBER_ENTRIES];
        addressType = new String[MAX_NUMBER_ENTRIES];
        ph = new String[MAX_NUMBER_ENTRIES];
        phType = new String[MAX_NUMBER_ENTRIES];
        imName = new String[MAX_NUMBER_ENTRIES];
        imType = new String[MAX_NUMBER_ENTRIES];
        website = new String[MAX_NUMBER_ENTRIES];

        settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        token = settings.getString("token","");
        Log.d("token:", token);

        // This value is read from the count the previous run saved before its loop.
        newCoursorNumber = settings.getInt("cursorCount", 0);
        // onPreExecute, onProgressUpdate and onPostExecute run on the main thread and touch views.
        // doInBackground runs on a worker thread and touches only the file, the contacts provider,
        // the preferences and the fields above.
        new AsyncTask<Void, Integer, Void>(){

			@Override
			protected void onPreExecute(){
				// The spinner starts before any contact is read, and onPostExecute stops it.
				loader.setImageBitmap(RotatingWhiteArrow());

				Animation arrowAnimation = AnimationUtils.loadAnimation(BackUpContactsActivity.this, R.anim.upload_rotation);

				loader.startAnimation(arrowAnimation);
			}

	        @Override
			protected void onProgressUpdate(Integer... progress){
		        super.onProgressUpdate(progress);
		        int total = 0;

		        // Multiplying before dividing keeps the integer percentage meaningful. With 37 of
		        // 150 done, 37 * 100 / 150 = 3700 / 150 = 24, while 37 / 150 * 100 would give 0.
		        total = progress[0] * 100/count;
		        percentTextView.setText(String.format(getResources().getString(R.string.escape_percent_symbol), String.valueOf(total)));
	        }
			@Override
			protected Void doInBackground(Void... params) {


				// The file lives in the app's internal storage and is rewritten in full on each
				// run. FileOutputStream truncates it; createNewFile returns true only the first
				// time the file is made.
				File filesDir = getFilesDir();
				try {
					String root = filesDir.toString();
					File myDir = new File(root);
					File contactsFile=new File( myDir, "contactsData.txt");
					if(contactsFile.createNewFile()){
						System.out.println(contactsFile.getAbsolutePath()+" Created");
					}
					FileOutputStream bos =  new FileOutputStream(contactsFile);
					// The checksum of what is written, compared with the last run's below.
					CRC32 checksum = new CRC32();
					// Every byte the PrintWriter emits passes through CheckedOutputStream, so
					// checksum covers the whole file. Its value is complete only after the flush
					// and close further down.
					PrintWriter printWriter = new PrintWriter(new CheckedOutputStream(bos, checksum));
					String mypath = contactsFile.getAbsolutePath();

					ContentResolver cr = getContentResolver();
					Cursor cur = cr.query(URI, null, null, null, null);
					// A null or empty cursor skips the loop. The file is then written empty, and
					// cursorCount keeps its previously saved value.
					if (cur != null && cur.getCount() > 0) {
						CursorCount = cur.getCount();
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("cursorCount", CursorCount);
						edit.apply();
						// Each pass handles one contact: reset the fields, read the id, name and
						// lookup key, query each data kind into the fields and arrays, write the
						// contact's lines, then publish progress. The writing steps read what the
						// queries stored earlier in the same pass, so the queries must come first.
						while (cur.moveToNext()) {
							street="";
							city="";
							state="";
							postcode="";
							country="";
							organization_company = null;
							organization_title = null;
							nicknameName = null;
							// id is the contact's row id as text. It is bound into the per-kind
							// selections, concatenated into the postal and photo selections, and
							// parsed as a long for the photo URI.
							id = cur.getString(cur.getColumnIndex(ID));
							name = cur.getString(cur.getColumnIndex(DNAME));
							lookupKey = cur.getString(cur.getColumnIndex(LOOKY));
							// Each contact's name is kept under "temp_name" plus its id (e.g.
							// "temp_name3"). newlyUpdated grows only for a contact that is new or
							// renamed since the last run.
							if(!settings.getString("temp_name"+id,"").equals(name))
								newlyUpdated++;
							Log.d("name",name);
							// The name is saved even when unchanged, so each contact's key always
							// holds the name from the latest run. apply writes in the background.
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("temp_name"+id,name);
							editor.apply();
							phcounter =0;


							try {
								// HAS_PHONE_NUMBER comes back as text. Only a value above 0
								// triggers the phone query; a failed parse is caught, leaving
								// phcounter at 0.
								if (Integer.parseInt(cur.getString(cur.getColumnIndex(HPN))) > 0) {
									// get the phone number
									@SuppressWarnings("deprecation")
									Cursor pCur = cr.query(PURI, null,
											CID + " = ?", new String[]{id}, null);
									if (pCur != null && pCur.getCount() > 0) {
										while (pCur.moveToNext()) {
											// The number and its type code go into the same index
											// of ph and phType, which lets the writing loop pair
											// them.
											ph[phcounter] = pCur.getString(pCur.getColumnIndex(PNUM));
											phType[phcounter] = pCur.getString(pCur.getColumnIndex(PHONETYPE));
											phcounter++;
										}
									}
									if (pCur != null && pCur.getCount() > 0) {
										pCur.close();
									}
								}
							}catch (Exception e){
								e.printStackTrace();
							}

							// Emails follow the phone pattern but are queried for every contact,
							// with no has-email check.
							emcounter = 0;
							// Get email
							try {
								Cursor emailCur = cr.query(EURI, null,
										EID + " = ?", new String[]{id}, null);
								if (emailCur != null && emailCur.getCount() > 0) {
									while (emailCur.moveToNext()) {

										em[emcounter] = emailCur.getString(emailCur.getColumnIndex(EMAIL));
										emType[emcounter] =emailCur.getString(emailCur.getColumnIndex(EMAILTYPE));
										emcounter++;

									}
									emailCur.close();
								}
							}catch (Exception e){
								e.printStackTrace();
							}
							try {
								// Selects this contact's data rows with the IM mime type. DATA
								// holds the handle; PROTOCOL holds the numeric code that getIMType
								// later names.
								Cursor imCur = cr.query(ContactsContract.Data.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND "
												+ ContactsContract.Data.MIMETYPE + " = ?",
										new String[]{id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
										null);
								imcounter = 0;
								while (imCur.moveToNext()) {
									imName[imcounter] = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
									imType[imcounter] = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
									imcounter++;
								}
								if (imCur != null) {
									imCur.close();
								}
							}catch (Exception e){
								e.printStackTrace();
							}
							try {
								// Only the first organization row is read: company from DATA and
								// title from TITLE. Both were reset to null at the start of the
								// pass, so a contact without this row writes neither line.
								Cursor organizationCur = cr.query(ContactsContract.Data.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND "
												+ ContactsContract.Data.MIMETYPE + " = ?",
										new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
										null);
								if (organizationCur.moveToFirst()) {
									organization_company  = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
									organization_title = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
								}
								if (organizationCur != null) {
									organizationCur.close();
								}
							}catch (Exception e){
								e.printStackTrace();
							}

							try {
								// note is reset inside the try, so a contact with no note row
								// writes no note line. The projection asks for NOTE alone, which
								// is why it is read at index 0.
								note = null;

								String noteWhere = ContactsContract.CommonDataKinds.Note.CONTACT_ID + " = ? AND "
										+ ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?";
								String[] noteWhereParams = new String[]{id,
										ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
								String[] proj = new String[]{ContactsContract.CommonDataKinds.Note.NOTE};
								Cursor noteCur = getContentResolver().query(
										ContactsContract.Data.CONTENT_URI,
										proj, noteWhere,
										noteWhereParams, null);

								if (noteCur.moveToFirst()) {
									note = noteCur.getString(0);
								}
								if (noteCur != null)
									noteCur.close();
							}catch (Exception e){
								e.printStackTrace();
							}
							try {
								String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
										ContactsContract.Data.MIMETYPE + " = ?";

								String[] whereParameters = new String[]{id,
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};

								// Each matching row overwrites nicknameName, so when a contact has
								// several nicknames the last row returned is the one written.
								Cursor nicknameCur = getContentResolver().query(
										ContactsContract.Data.CONTENT_URI,
										null, where, whereParameters, null);
								while (nicknameCur.moveToNext()) {
									nicknameName = nicknameCur.getString(nicknameCur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
								}
								if (nicknameCur != null)
									nicknameCur.close();
							}catch (Exception e){
								e.printStackTrace();
							}


							try {
								String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
										ContactsContract.Data.MIMETYPE + " = ?";
								String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
								// The loop always breaks after one pass, so only the first
								// structured-name row supplies the phonetic given, middle and
								// family parts.
								Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
								while (nameCur.moveToFirst()) {
									phonetic_given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
									phonetic_middle = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
									phonetic_last = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
									break;
								}
								if (nameCur != null)
									nameCur.close();
							}catch (Exception e){
								e.printStackTrace();
							}
							try {
								// Website rows store only their DATA value and no type code, so
								// the website line carries no readable type.
								Cursor websiteCur = cr.query(ContactsContract.Data.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND "
												+ ContactsContract.Data.MIMETYPE + " = ?",
										new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
										null);
								webcounter = 0;
								while (websiteCur.moveToNext()) {
									website[webcounter]=websiteCur.getString(websiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
									webcounter++;
								}
								if (websiteCur != null) {
									websiteCur.close();
								}
							}catch (Exception e){
								e.printStackTrace();
							}

							try {
								Uri add = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
								// Each postal row stores only its STREET column and its TYPE code,
								// at the same index of address and addressType.
								Cursor addC = getContentResolver().query(add, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + '=' + id, null, null);
								addcounter = 0;
								while (addC.moveToNext()) {
									address[addcounter]=addC.getString(addC.getColumnIndex(STREET));
									addressType[addcounter]=addC.getString(addC.getColumnIndex(ADDRESS_TYPE));
									addcounter++;
								}
								if (addC != null) {
									addC.close();
								}
							}catch (Exception e){
								e.printStackTrace();
							}
							try {
								Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
										null, ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=" + id + " AND "
												+ ContactsContract.Data.MIMETYPE + "='"
												+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
								int photoIdIdx = 0;
								if (cursor.getCount() > 0) {
									photoIdIdx = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo._ID);
									if (cursor.moveToFirst()) {
										int photo_id = cursor.getInt(photoIdIdx);

									}
								}
								try {
									Cursor photoCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
											ContactsContract.CommonDataKinds.Photo.CONTACT_ID + "=" + id + " AND "
													+ ContactsContract.Data.MIMETYPE + "='"
													+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
									if (photoCur != null) {
										if (!photoCur.moveToFirst()) {
											image = null;


										}
									} else {
										image = null;

									}
									photoCur.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// image is built from the id alone: the contact's URI with the
								// photo sub-path added, so contact 42 gives the contacts URI
								// followed by /42/photo. The profile picture line records this
								// URI, not image data.
								Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
								image = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
								cursor.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Each file line is the Constants.encrypt result for one plaintext: a
							// label, the (&&s) marker, the value, the (&&f) marker and, for typed
							// kinds, a readable name in parentheses. For example, a mobile number
							// 123 becomes four spaces, then phone=(&&s)123 type=2(&&f) (MOBILE).
							// The name line uses (&&sc) instead of (&&s).
							String re = null;
							try {
								re = Constants.encrypt(pwd,  "contact name=(&&sc)"+name+"(&&f)");
							} catch (Exception e) {
								e.printStackTrace();
							}
							printWriter.println(re);

							// Lines for each contact are written in a fixed order: name, phones,
							// emails, IM, addresses, websites, company, title, note, nickname, the
							// remaining optional fields, picture, then the closing marker.
							for (phIndex = 0; phIndex < phcounter; phIndex++) {
								try {
										re = Constants.encrypt(pwd, "    phone=(&&s)" + ph[phIndex] + " type=" + phType[phIndex]+"(&&f)"+" (" + getPhoneType(phType[phIndex]) + ")");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);

							}
							for (int emIndex = 0; emIndex < emcounter; emIndex++) {
								try {
									re = Constants.encrypt(pwd, "    email=(&&s)" + em[emIndex] + " type=" + emType[emIndex] + "(&&f)"+" (" + getEmailType(emType[emIndex]) + ")");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							for (int imIndex = 0; imIndex < imcounter; imIndex++) {
								try {
									re = Constants.encrypt(pwd, "    IM=(&&s)" + imName[imIndex] + " type=" + imType[imIndex]+"(&&f)"+" (" + getIMType(imType[imIndex]) + ")");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							for (int adIndex = 0; adIndex < addcounter; adIndex++) {
								try {
									re = Constants.encrypt(pwd, "    address=(&&s)" +address[adIndex] + " type=" + addressType[adIndex]+"(&&f)"+" (" + getAddressType(addressType[adIndex]) + ")");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							for (int woIndex = 0; woIndex < webcounter; woIndex++) {
								try {
									re = Constants.encrypt(pwd, "    website=(&&s)" + website[woIndex] +"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (organization_company != null) {
								try {
									re = Constants.encrypt(pwd, "    company=(&&s)" +organization_company+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (organization_title != null) {
								try {
									re = Constants.encrypt(pwd, "    company title=(&&s)"+ organization_title +"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (note != null) {
								try {
									re = Constants.encrypt(pwd, "    note=(&&s)"+ note+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (nicknameName != null) {
								try {
									re = Constants.encrypt(pwd, "    nickname=(&&s)"+ nicknameName+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (sip_val != null) {
								try {
									re = Constants.encrypt(pwd, "    sip=(&&s)"+ sip_val+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (phonetic_val != null) {
								try {
									re = Constants.encrypt(pwd,  "    phonetic given=(&&s)" + phonetic_given+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
								try {
									re = Constants.encrypt(pwd,"    phonetic middle=(&&s)" + phonetic_middle+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
								try {
									re = Constants.encrypt(pwd,"    phonetic last=(&&s)" + phonetic_last+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							if (image != null) {
								try {
									re = Constants.encrypt(pwd, "    profile picture=(&&s)" + image+"(&&f)");
								} catch (Exception e) {
									e.printStackTrace();
								}
								printWriter.println(re);
							}
							// This marker line ends every contact's block, even for a contact with
							// no other lines.
							try {
								re = Constants.encrypt(pwd, "(&&fc)");
							} catch (Exception e) {
								e.printStackTrace();
							}
							printWriter.println(re);
							// Published once per finished contact, so the percentage moves forward
							// one contact at a time.
							progress++;
							publishProgress(progress);

						}
					}
					cur.close();
					// The writer is flushed and closed before the length and checksum are read
					// below, so both describe the complete file.
					printWriter.flush();
					printWriter.close();
					// Saved as contacts_identifier: the wall-clock time in milliseconds when
					// writing finished, taken before any upload.
					long modifiedDate = System.currentTimeMillis();
					// Upload happens only when the new file's byte length or checksum differs from
					// the one saved after the previous run, so an edit that keeps the length (one
					// digit changed) is uploaded too.
					if(settings.getLong("contacts_size",0) != contactsFile.length() || settings.getLong("contacts_checksum",0) != checksum.getValue()) {
						exist = false;
						// uploadToS3 blocks until the transfer ends, which is acceptable here
						// because this runs on the worker thread. A false result becomes
						// uploadFailed.
						uploadFailed = !uploadToS3(mypath, "contacts", contactsFile);
					}else
					{
						exist = true;
					}
					bos.close();
					SharedPreferences preferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// These values are saved after the upload attempt; the size and checksum only
					// when it stored the file, so a failed upload is tried again on the next run.
					editor.putInt("contacts_uploaded_last", progress);
					editor.putLong("contacts_identifier", modifiedDate);
					if (!uploadFailed) {
						editor.putLong("contacts_size", contactsFile.length());
						editor.putLong("contacts_checksum", checksum.getValue());
					}
					editor.apply();

				} catch (Exception e) {
					// An exception not caught by an inner block, such as one from creating or
					// opening the file, ends the work here. Any preference writes after the
					// failing step are skipped.
					e.printStackTrace();
					Log.i("MEDIA", "File not found. Did you" +
							" add a WRITE_EXTERNAL_STORAGE permission to the manifest file? ");

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result){

		        // Runs on the main thread after doInBackground returns, so the flags and counts
		        // read here hold the worker's final values. The spinner is stopped and hidden
		        // before the next screen opens.
		        loader.clearAnimation();
		        loader.setImageBitmap(null);
		        loader.setVisibility(View.INVISIBLE);

		        // A failed upload keeps the last backup's date.
		        if (!uploadFailed) {
			        SharedPreferences.Editor editor = settings.edit();
			        // The pattern gives day-month-year and then a 12-hour clock time with no am/pm
			        // marker.
			        editor.putString("dateContacts", DateFormat.format("dd-MM-yyyy h:mm", System.currentTimeMillis()).toString());
			        editor.apply();
		        }

	            // BackUpMainActivity receives either an error extra or an action extra, never
	            // both, plus the icon resource. The transition call after startActivity applies to
	            // this switch of screens.
	            Intent i = new Intent(BackUpContactsActivity.this, BackUpMainActivity.class);

		        // exist is true only when the size check skipped the upload. Otherwise the message
		        // reports the newlyUpdated count, or the failure as an error.
		        if (uploadFailed) {
			        i.putExtra("error", getResources().getString(R.string.something_went_wrong_error));
		        } else if(exist)
		        {
			        i.putExtra("action", "Contacts have already been updated");
		        }else {

			        i.putExtra("action", newlyUpdated + " contacts have been backed up");
		        }

		        i.putExtra("icon", R.drawable.new_contacts);
		        finish();
		        startActivity(i);
		        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);

			}
        }.execute();
    }

    /**
     * Returns the number of rows in the contacts table, or 0 when the cursor is null or empty.
     * onCreate calls it on the main thread, and its result becomes count.
     */
    public int countOfContacts() {
        ContentResolver cr = getContentResolver();
        int count = 0;
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
        		null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            count = cur.getCount();
            cur.close();
        }
        return count;
    }
    /**
     * Connection values read from preferences in onCreate and passed to S3Uploader; each is an
     * empty string when not set.
     */
    String endpoint;
	String key;
	String secret;
	String bucketName;
	String token;
	TransferUtility transferUtility;
    TransferObserver observer;
    AmazonS3Client s3;
    BasicAWSCredentials credentials;
    /**
     * Copies src to dst in chunks of up to 1024 bytes until read returns -1; dst is created or
     * truncated. Try-with-resources closes both streams even when a read or write throws, and the
     * IOException then reaches the caller.
     */
    public void copy(File src, File dst) throws IOException {

        try (InputStream in = new FileInputStream(src))
        {

        	try (OutputStream out = new FileOutputStream(dst))
	        {
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
			        out.write(buf, 0, len);
		        }
	        }
        }
    }

    /**
     * dest is set to the uploaded path on each uploadToS3 call.
     */
    File dest=null;
    File root=null;
    /**
     * Uploads the file at Path and waits for the transfer's end; the File argument is used only for
     * logging. Returns false when the transfer fails or an exception is thrown (logged through
     * ACRA), so the caller keeps the last size.
     */
    public boolean uploadToS3(String Path, String PathType, File file){
        dest = new File(Path) ;

        {
            System.out.println("Upload to S3: \nType:"+ PathType+"\nFile:"+file.getAbsolutePath());
        }
		try {
			// The remote key has three segments: the encoded user name, AesEncryption.CONTACTS,
			// and the encoded name contacts.txt. Both encodings use cloudUserId+user as their
			// first argument, so the same account always produces the same key.
			String cloudUserId = settings.getString("cloud_user_id","");
			AesEncryption aesEncryption =  new AesEncryption("AES", cloudUserId+user);
			String fileLocation = aesEncryption.encodeAesString(cloudUserId+user ,user)+"/"+aesEncryption.CONTACTS+"/"+aesEncryption.encodeAesString(cloudUserId+user ,"contacts.txt");
			S3Uploader s3Uploader = new S3Uploader(BackUpContactsActivity.this,endpoint, key, secret, bucketName);
			s3Uploader.setRegion("us-east-1");
			s3Uploader.uploadFile(fileLocation, dest);
			Log.e("S3 Key Name: ",fileLocation);
			// awaitEnd's result is the return value. The wait inside it is why this method runs
			// only from doInBackground.
			return s3Uploader.awaitEnd();
		}catch (Exception e){
			ACRA.log.v(String.valueOf(e), String.valueOf(e));
		}
		return false;
    }

    /**
     * This method converts int phone type code in phone type name.
     */
    private String getPhoneType(String type){
    	// The codes match the platform's Phone.TYPE constants 0 to 20. The value is trimmed first,
    	// so " 2" gives MOBILE, while an unlisted code such as 21 gives ?. A null type throws at
    	// trim, which the caller's try catches and logs.
    	if(type.trim().equals("1"))
			return "HOME";
		else if(type.trim().equals("2"))
			return "MOBILE";
		else if(type.trim().equals("3"))
			return "WORK";
		else if(type.trim().equals("4"))
			return "WORK FAX";
		else if(type.trim().equals("5"))
			return "HOME FAX";
		else if(type.trim().equals("6"))
			return "PAGER";
		else if(type.trim().equals("7"))
			return "OTHER";
		else if(type.trim().equals("8"))
			return "CALLBACK";
		else if(type.trim().equals("9"))
			return "CAR";
		else if(type.trim().equals("10"))
			return "COMPANY MAIN";
		else if(type.trim().equals("11"))
			return "ISDN";
		else if(type.trim().equals("12"))
			return "MAIN";
		else if(type.trim().equals("13"))
			return "OTHER FAX";
		else if(type.trim().equals("14"))
			return "RADIO";
		else if(type.trim().equals("15"))
			return "TELEX";
		else if(type.trim().equals("16"))
			return "TTY TDD";
		else if(type.trim().equals("17"))
			return "WORK MOBILE";
		else if(type.trim().equals("18"))
			return "WORK PAGER";
		else if(type.trim().equals("19"))
			return "ASSISTANT";
		else if(type.trim().equals("20"))
			return "MMS";
    	else if(type.trim().equals("0"))
    		return "CUSTOM";
    	else
			return "?";
    }

    /**
     * This method converts int email type code in email type name.
     */
    private String getEmailType(String type1){
    	// The codes follow the platform's Email.TYPE values: "4" gives MOBILE and "0" gives
    	// CUSTOM, while an unlisted code such as "7" gives ?.
    	if(type1.trim().equals("1"))
			return "HOME";
		else if(type1.trim().equals("2"))
			return "WORK";
		else if(type1.trim().equals("3"))
			return "OTHER";
    	else if(type1.trim().equals("4"))
    		return "MOBILE";
    	else if(type1.trim().equals("0"))
    		return "CUSTOM";
    	else
			return "?";
    }
    /**
     * This method converts int address type code in address type name.
     */
    private String getAddressType(String type2){
    	// The codes follow the platform's StructuredPostal.TYPE values 1 to 3, plus 0 for custom.
    	// Any other trimmed text, such as "5", gives ?.
    	if(type2.trim().equals("1"))
			return "HOME";
		else if(type2.trim().equals("2"))
			return "WORK";
		else if(type2.trim().equals("3"))
			return "OTHER";
    	else if(type2.trim().equals("0"))
    		return "CUSTOM";
    	else
			return "?";
    }
    /**
     * This method converts int IM type code in IM type name.
     */
    private String getIMType(String type3){
    		// Codes 0 to 7 match the platform's IM protocol constants; for example, "7" gives
    		// JABBER. The comparison uses trimmed text, so a negative code or any other text gives
    		// ?.
    		if(type3.trim().equals("0"))
    			return "AIM";
    		else if(type3.trim().equals("1"))
    			return "WINDOWS LIVE";
    		else if(type3.trim().equals("2"))
    			return "YAHOO";
    		else if(type3.trim().equals("3"))
    			return "SKYPE";
    		else if(type3.trim().equals("4"))
    			return "QQ";
    		else if(type3.trim().equals("5"))
    			return "HANGOUTS";
    		else if(type3.trim().equals("6"))
    			return "ICQ";
        	else if(type3.trim().equals("7"))
        		return "JABBER";
        	else if(type3.trim().equals("8"))
        		return "CUSTOM";
        	else
    			return "?";
    }

    /**
     * Shows msg in a custom toast inflated from toast_layout and placed bottom-center. The second
     * setDuration call wins, so the toast uses the short duration. Nothing is shown when the
     * inflater service is unavailable.
     */
    @SuppressLint("InflateParams")
	void mytoast(String msg) {
		  Context context = getApplicationContext();
		  LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    if (inflater != null) {
		        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toast_layout,null);
		        Toast toast = new Toast(context);
		        toast.setDuration(Toast.LENGTH_LONG);
		        toast.setView(layout);
		        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
		        toast.setDuration(Toast.LENGTH_SHORT);
		        TextView text = layout.findViewById(R.id.toast_text);
		        text.setText(msg);
		        toast.show();
		    }
	 
	}
    /**
     * Draws a 135-degree blue arc with a black shadow. It starts at 270 degrees, the top, and
     * sweeps clockwise to 405, that is 45 degrees, at the lower right. The bitmap takes
     * dialogBar's current size with a 24px inset, so a 200x200 view gives an arc box of 24..176.
     * dialogBar must already have a non-zero size, or createBitmap throws
     * IllegalArgumentException.
     */
    public Bitmap RotatingArrow() {

        int dialogBarWidth = dialogBar.getWidth();
        int dialogBarHeight = dialogBar.getHeight();

        Bitmap canvasBitmap = Bitmap.createBitmap(dialogBarWidth, dialogBarHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(18); // set thickness of outer circle
        mPaint.setColor(Color.parseColor("#0C7EC0"));
        mPaint.setShadowLayer(4, 0, 0, Color.BLACK);


        RectF mRect = new RectF(24, 24, canvas.getWidth() - 24, canvas.getHeight() - 24);
        canvas.drawArc(mRect, 270, 135, false, mPaint);

        return canvasBitmap;
    }

}
