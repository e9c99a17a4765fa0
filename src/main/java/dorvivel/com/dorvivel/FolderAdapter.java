/*
 * Builds the cells of a file-browser grid from a JSON array of folder and file entries and carries
 * out the actions offered on them. Each cell is a FrameLayout tagged with its entry; a tap opens
 * CloudActivity for a folder or FileActivity for a file, and a long press opens a menu whose
 * choices change the local mirror under the app's data directory, the "files" SQLite database
 * (tables file and cloud_folders), and the server through JsonParser requests on AsyncTasks.
 * setJsonArray must be called before the list asks for getCount, and setUser, setResponsiveValues
 * and setReloadingObject before cells are built or actions run. Most actions that change something
 * end by finishing the hosting Activity and starting CloudActivity with reloadObject, so mContext
 * must be an Activity.
 */
package dorvivel.com.dorvivel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter and shared click listener for the grid; getView builds the cells, and the private
 * helpers and AsyncTask classes below carry out the long-press menu choices.
 */
public class FolderAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Used to build views, read resources, open the database and start activities; the reload
     * paths cast it to Activity and finish it.
     */
    private Context mContext;
    /**
     * JSON extra handed to CloudActivity on every reload; it must be set through
     * setReloadingObject before any action that reloads, because those paths call toString on it.
     */
    private JSONObject reloadObject;
    /**
     * The grid's entries; each object needs "type" ("folder" or "file"), "name" and "path", and
     * file entries also need "extension".
     */
    private JSONArray jsonArray;
    /**
     * userId is also parsed as an int for the paid-account check, so it must hold digits there.
     * endpoint, key, secret and bucketName are only forwarded to the delete requests.
     * currentParent is written by the edit dialog's spinner, and trimmedParent and trimmedFilename
     * are written by updateFile and then read by its background task.
     */
    private String userId = "", username = "", endpoint = "", key = "", secret = "", bucketName = "", currentParent = "", trimmedParent = "", trimmedFilename = "";
    /**
     * Screen width handed to CustomResolution when sizing cells and icons; it stays 0 until
     * setResponsiveValues is called.
     */
    private int width = 0;

    //Constructor to initialize values
    FolderAdapter(Context context)
    {
        // Only the context is stored here; the user, sizes, reload object and entries all come
        // through the setters.
        this.mContext = context;
    }

    /**
     * Stores the account values that the requests and the paid-account check read later; nothing
     * is checked here.
     */
    void setUser(String userId, String username, String endpoint, String key, String secret, String bucketName)
    {
        this.userId = userId;
        this.username = username;
        this.endpoint = endpoint;
        this.key = key;
        this.secret = secret;
        this.bucketName = bucketName;
    }

    @Override
    public int getCount()
    {
        // One cell per entry of jsonArray, so setJsonArray must have been called before the list
        // is shown.
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns no item; handlers reach a cell's entry through the view's tag instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // All positions report id 0, and the adapter does not override hasStableIds.
        return 0;
    }

    /**
     * Builds the cell for one entry: size, press feedback, tag, click and long-click handlers,
     * then a thumbnail or icon and a name label.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CustomResolution cr = new CustomResolution();
        // Whatever this picks is replaced a few lines below, so every call returns a newly built
        // cell.
        FrameLayout frameLayout = convertView == null ? new FrameLayout(mContext) : (FrameLayout) convertView;
        JSONObject jsonObject;

        try
        {
            jsonObject = jsonArray.getJSONObject(position);
            frameLayout = new FrameLayout(mContext);
            // The cell's size comes from CustomResolution given the stored width and the base
            // values 300 and 400.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(cr.getNewWidth(width, 300), cr.getNewHeight(width, 400));
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackgroundResource(R.drawable.buttons_background_radius);
            // The view id is the position, so ids repeat across separate getView calls for the
            // same position.
            frameLayout.setId(position);
            // Halves the alpha while pressed and restores it on release or cancel. Returning false
            // leaves the event unconsumed, so the click and long-click listeners still fire.
            frameLayout.setOnTouchListener((v, event) ->
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            });
            // The handlers later rebuild a JSONObject from this tag's toString, so they act on the
            // entry as it was when the cell was bound.
            frameLayout.setTag(jsonObject);
            frameLayout.setOnClickListener(this);
            ImageView imageViewFile = new ImageView(mContext);
            imageViewFile.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Folder cells get a folder icon and the six-item folder menu; file cells take the
            // branch below. An entry of any other type gets neither and shows an empty image.
            if (jsonObject.getString("type").equals("folder"))
            {
                imageViewFile.setLayoutParams(new FrameLayout.LayoutParams(cr.getNewWidth(width, 150), cr.getNewHeight(width, 150), Gravity.CENTER));
                int folderIcon = R.drawable.folder_fm_grid;
                try
                {
                    // list() returns null when the path is not a readable directory; the resulting
                    // NullPointerException is caught and the empty-folder icon stays.
                    if (new File(jsonObject.getString("path")).list().length > 0)
                        folderIcon = R.drawable.folder_full_fm_grid;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                imageViewFile.setImageResource(folderIcon);
                // Returning true consumes the long press, so the tap handler does not also open
                // the folder.
                frameLayout.setOnLongClickListener(view ->
                {
                    JSONObject finalJson;
                    try
                    {
                        finalJson = new JSONObject(view.getTag().toString());
                        AlertDialog.Builder builderFolder = new AlertDialog.Builder(mContext);
                        builderFolder.setCancelable(true);
                        // The order of these six labels fixes the which indices in the switch
                        // below: 0 open, 1 delete, 2 share, 3 add subfolder, 4 zip, 5 rename.
                        String[] optionsFolder = {String.format(mContext.getResources().getString(R.string.open_file_label), finalJson.getString("name")), mContext.getResources().getString(R.string.delete_label), mContext.getResources().getString(R.string.share_label), mContext.getResources().getString(R.string.add_subfolder_label), mContext.getResources().getString(R.string.zip_folder_files_label), mContext.getResources().getString(R.string.rename_label)};
                        builderFolder.setItems(optionsFolder, (dialog, which) ->
                        {
                            JSONObject finalJSONObject;
                            try
                            {
                                finalJSONObject = new JSONObject(view.getTag().toString());
                                System.out.println(finalJSONObject.toString() + "\n" + which + " clicked on " + finalJSONObject.getString("name"));
                                switch (which)
                                {
                                    case 0:
                                        // Same destination as a plain tap on a folder, but without
                                        // the user id extra that file views get.
                                        Intent cloudIntent = new Intent(mContext, CloudActivity.class);
                                        cloudIntent.putExtra("object", finalJSONObject.toString());
                                        mContext.startActivity(cloudIntent);
                                        break;
                                    case 1:
                                        AlertDialog.Builder builderDelete = new AlertDialog.Builder(mContext);
                                        builderDelete.setCancelable(true);
                                        builderDelete.setIcon(android.R.drawable.stat_sys_warning);
                                        builderDelete.setTitle(mContext.getResources().getString(R.string.warning_string));
                                        builderDelete.setMessage(mContext.getResources().getString(R.string.delete_folder_warning));
                                        builderDelete.setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog1, which1) -> dialog1.dismiss());
                                        // Only the positive button deletes; deleteFolder itself
                                        // refuses the three main folder names.
                                        builderDelete.setPositiveButton(mContext.getResources().getString(R.string.delete_label), (dialog12, which12) ->
                                        {
                                            dialog12.dismiss();
                                            try
                                            {
                                                deleteFolder(finalJSONObject.getString("name"), finalJSONObject.getString("path"));
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        });
                                        builderDelete.show();
                                        break;
                                    case 2:
                                        // Only the name is passed; shareFolder looks up the folder
                                        // id in the file table.
                                        shareFolder(finalJSONObject.getString("name"));
                                        break;
                                    case 3:
                                        // The new folder is made inside this entry's path, and the
                                        // server is told this entry's name as the parent.
                                        addSubFolder(finalJSONObject.getString("name"), finalJSONObject.getString("path"));
                                        break;
                                    case 4:
                                        // Integer.parseInt needs userId to hold an integer; a
                                        // NumberFormatException is not caught by the JSONException
                                        // handler around this switch.
                                        boolean isPaidAccount = new UserDetails(mContext).isPaidAccount("cloudUserId", Integer.parseInt(userId), "paidAccount");
                                        // The archive goes to the Download folder of external
                                        // storage, named from a fixed prefix, the folder's name
                                        // and ".zip"; the third argument is that file name, shown
                                        // in the finished message.
                                        if (isPaidAccount)
                                            zipFolderFiles(finalJSONObject.getString("path"), Environment.getExternalStorageDirectory() + "/Download/" + "Cloudbox_" + finalJSONObject.getString("name") + ".zip", "Cloudbox_" + finalJSONObject.getString("name") + ".zip");
                                        else
                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.available_on_purchase_label), Toast.LENGTH_SHORT).show();
                                        break;
                                    case 5:
                                        // Receives the whole entry because the rename needs both
                                        // the name and the path.
                                        showRenameFolderDialog(finalJSONObject);
                                        break;
                                }
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        });
                        builderFolder.show();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Returned even when building the menu failed, so the tap handler never runs
                    // after a long press.
                    return true;
                });
            }
            else if (jsonObject.getString("type").equals("file"))
            {
                // File cells get a four-item menu: 0 view, 1 delete, 2 download and share, 3 edit
                // name and folder.
                frameLayout.setOnLongClickListener(view ->
                {
                    try
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(true);
                        String[] options = {mContext.getResources().getString(R.string.view_label), mContext.getResources().getString(R.string.delete_label), mContext.getResources().getString(R.string.download_share_label), mContext.getResources().getString(R.string.edit_label)};
                        builder.setItems(options, (dialog, which) ->
                        {
                            JSONObject finalJSONObject;
                            try
                            {
                                finalJSONObject = new JSONObject(view.getTag().toString());
                                switch (which)
                                {
                                    case 0:
                                        Intent fileIntent = new Intent(mContext, FileActivity.class);
                                        // Tapping a file passes the same two extras, so both ways
                                        // of opening it behave alike.
                                        fileIntent.putExtra("cloud_user_id", userId);
                                        fileIntent.putExtra("object", finalJSONObject.toString());
                                        mContext.startActivity(fileIntent);
                                        break;
                                    case 1:
                                        AlertDialog.Builder builderDelete = new AlertDialog.Builder(mContext);
                                        builderDelete.setCancelable(true);
                                        builderDelete.setIcon(android.R.drawable.stat_sys_warning);
                                        builderDelete.setTitle(mContext.getResources().getString(R.string.warning_string));
                                        builderDelete.setMessage(mContext.getResources().getString(R.string.delete_file_warning));
                                        builderDelete.setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog1, which1) -> dialog1.dismiss());
                                        builderDelete.setPositiveButton(mContext.getResources().getString(R.string.delete_label), (dialog12, which12) ->
                                        {
                                            dialog12.dismiss();
                                            try
                                            {
                                                // deleteFile looks up rows by this name and by the
                                                // folder taken from the path, then removes the file
                                                // at this path.
                                                deleteFile(finalJSONObject.getString("name"), finalJSONObject.getString("path"));
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        });
                                        builderDelete.show();
                                        break;
                                    case 2:
                                        shareFile(finalJSONObject.getString("name"), finalJSONObject.getString("path"));
                                        break;
                                    case 3:
                                        // The extension is passed so updateFile can append it when
                                        // the typed name lacks it.
                                        showEditFileDialog(finalJSONObject.getString("name"), finalJSONObject.getString("extension"), finalJSONObject.getString("path"));
                                        break;
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        });
                        builder.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return true;
                });
                // Image thumbnails are matched case-sensitively: "jpg", "jpeg", "png" and "JPG"
                // load here, while for example "PNG" or "JPEG" falls through to the icon lookup
                // below.
                if (jsonObject.getString("extension").equals("jpg") || jsonObject.getString("extension").equals("jpeg") || jsonObject.getString("extension").equals("png") || jsonObject.getString("extension").equals("JPG"))
                {
                    imageViewFile.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    imageViewFile.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    //Round edges
                    Picasso.with(mContext).load(new File(jsonObject.getString("path"))).transform(new RoundedTranformation(15, 0)).fit().centerCrop().into(imageViewFile);
                }
                else if (jsonObject.getString("extension").equals("gif"))
                {
                    imageViewFile.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    imageViewFile.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    // GIFs go through Glide so they animate; they also fill the whole cell on a
                    // transparent background.
                    Glide.with(mContext).asGif().load(jsonObject.getString("path")).into(imageViewFile);
                }
                else
                {
                    imageViewFile.setLayoutParams(new FrameLayout.LayoutParams(cr.getNewWidth(width, 150), cr.getNewHeight(width, 150), Gravity.CENTER));
                    // Looks up a drawable named exactly like the extension, for example "pdf"
                    // finds R.drawable.pdf if the app has one. getIdentifier returns 0 when no
                    // such drawable exists, which selects the unknown-file icon.
                    int iconId = mContext.getResources().getIdentifier(jsonObject.getString("extension"), "drawable", mContext.getPackageName());
                    if (iconId != 0)
                        imageViewFile.setImageResource(iconId);
                    else
                        imageViewFile.setImageResource(R.drawable.unknown_file_icon);
                }
            }
            TextView textViewFileName = new TextView(mContext);
            textViewFileName.setTag(position);
            textViewFileName.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER));
            textViewFileName.setGravity(Gravity.CENTER);
            textViewFileName.setSingleLine(true);
            // Marquee scrolling only runs while the view is selected, which is why
            // setSelected(true) follows.
            textViewFileName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textViewFileName.setSelected(true);
            textViewFileName.setSingleLine(true);
            textViewFileName.setPadding(8, 8, 8, 8);
            textViewFileName.setTextSize(12f);
            if (jsonObject.getString("type").equals("folder"))
                textViewFileName.setText((jsonObject.getString("name")));
            else if (jsonObject.getString("type").equals("file"))
            {
                // Image entries get an empty label so the thumbnail fills the cell; this list adds
                // "gif" to the four thumbnail extensions above.
                if (jsonObject.getString("extension").equals("jpg") || jsonObject.getString("extension").equals("jpeg") || jsonObject.getString("extension").equals("png") || jsonObject.getString("extension").equals("JPG") || jsonObject.getString("extension").equals("gif"))
                    textViewFileName.setText("");
                else
                    textViewFileName.setText((jsonObject.getString("name")));
            }
            // The label is added after the image so it is drawn on top of it at the bottom of the
            // cell.
            frameLayout.addView(imageViewFile);
            frameLayout.addView(textViewFileName);
        }
        catch (JSONException e)
        {
            // On a JSON error the cell may be returned half built, for example without its image
            // or label.
            e.printStackTrace();
        }
        return frameLayout;
    }

    /**
     * Asks for a new folder name, prefilled with the current one, and starts FolderRename unless
     * the folder is one of the main folders.
     */
    private void showRenameFolderDialog(JSONObject jsonObject)
    {
        String folderNameOld = "";
        try
        {
            // If the entry has no name, the old name stays "" and the dialog opens with an empty
            // field.
            folderNameOld = jsonObject.getString("name");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        AlertDialog.Builder builderRenameFolder = new AlertDialog.Builder(mContext);
        builderRenameFolder.setCancelable(true);
        builderRenameFolder.setTitle(mContext.getResources().getString(R.string.rename_label));
        EditText editText = new EditText(mContext);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Software layer for this edit field; the same setting is used on the other dialog text
        // fields in this file.
        editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        editText.setText(folderNameOld);
        builderRenameFolder.setView(editText);
        builderRenameFolder.setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        // Copied into a final local so the button's lambda can capture it.
        final String oldFolderName = folderNameOld;
        builderRenameFolder.setPositiveButton(mContext.getResources().getString(R.string.rename_label), (dialog, which) ->
        {
            // The check is on the old name and is case-sensitive, so "Camera" is refused but
            // "camera" can be renamed.
            if (oldFolderName.equals("Camera") || oldFolderName.equals("Documents") || oldFolderName.equals("Gallery"))
            {
                dialog.dismiss();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.main_folders_cannot_be_renamed_label), Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    // An empty field starts nothing; the dialog still closes, since AlertDialog
                    // buttons dismiss it.
                    if (!editText.getText().toString().equals(""))
                    {
                        dialog.dismiss();
                        // FolderRename reads these as params[0] to params[3]: user id, old name,
                        // new name and the folder's current path on disk.
                        new FolderRename(editText.getText().toString()).execute(userId, oldFolderName, editText.getText().toString(), jsonObject.getString("path"));//Background Async Task for Renaming
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
        builderRenameFolder.show();
    }

    /**
     * Shows a dialog to change a file's name and parent folder; the Update button hands the new
     * values to updateFile.
     */
    private void showEditFileDialog(String fileName, String extension, String path)
    {
        // The spinner lists every folderName in cloud_folders, which may be nested names such as
        // "A/B".
        final ArrayList<String> resultsFolders = getFolders();//Get Folders for dialog list from database
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.edit_file_dialog);
        dialog.setCancelable(true);
        EditText filenameEditText = dialog.findViewById(R.id.dialog_file_filename);
        filenameEditText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        filenameEditText.setText(fileName);
        Spinner parentFoldersSpinner = dialog.findViewById(R.id.dialog_file_parent_folder);

        ArrayAdapter<String> foldersAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, resultsFolders);
        parentFoldersSpinner.setAdapter(foldersAdapter);

        parentFoldersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The chosen name goes to a field, not a local, so updateFile sees the last
                // selection; without any selection event it keeps its earlier value, "" at first.
                currentParent = resultsFolders.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        Button updateFile = dialog.findViewById(R.id.dialog_file_update);
        updateFile.setOnClickListener(v ->
        {
            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.updating_file_label), fileName), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // The typed name is passed untrimmed; updateFile appends the extension and resolves
            // the folder.
            updateFile(filenameEditText.getText().toString(), currentParent, extension, fileName, path);
        });
        dialog.show();
    }

    /**
     * Moves a file to a new name or folder: it works out the new path, asks the server to update
     * the file's record, and at the same time copies the file locally and reloads the screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateFile(final String filenameTrim, String parentTrim, String extension, String fileName, String filePath)
    {
        // Only the last segment of a nested folder name is used, for example "Work/Old" gives
        // "Old".
        if (parentTrim.contains("/"))
        {
            String[] parents = parentTrim.split("/");
            for (String p : parents)
                trimmedParent = p;
        }
        else
        {
            trimmedParent = parentTrim;
        }
        // The spinner's root entry maps to "", which places the file directly in the mirror root.
        if (trimmedParent.equals("-Root Folder"))
            trimmedParent = "";
        // This relative root matches the one folderNameOf compares against, so files placed here
        // count as root files.
        final String rootPath = "data/data/" + mContext.getPackageName() + "/cloud";
        // For a named folder the target directory is taken as the first result of this search
        // under the root; with no match, get(0) throws.
        FileSearch fileSearch = new FileSearch(rootPath, trimmedParent);
        String newPath;
        trimmedFilename = filenameTrim;
        // For example "report" with extension "pdf" becomes "report.pdf", while "report.pdf" stays
        // as it is. The test is on the string ending only, so "mypdf" also stays unchanged.
        if (!trimmedFilename.endsWith(extension))
        {
            trimmedFilename = trimmedFilename + "." + extension;
        }
        // After the step above the name can only be empty when both the typed name and the
        // extension are empty.
        if (trimmedFilename.equals(""))
        {
            trimmedFilename = filenameTrim;
            if (trimmedParent.equals(""))
                newPath = "data/data/" + mContext.getPackageName() + "/cloud/" + filenameTrim;
            else
                newPath = fileSearch.getResult().get(0) + "/" + filenameTrim;
        }
        else
        {
            if (trimmedParent.equals(""))
                newPath = "data/data/" + mContext.getPackageName() + "/cloud/" + trimmedFilename;
            else
                newPath = fileSearch.getResult().get(0) + "/" + trimmedFilename;
        }
        // getFileId queries the database here and again for the task's arguments below.
        System.out.println("New Path : " + newPath + "  TrimmedFilename: " + trimmedFilename + " Parent: " + parentTrim + " Get File Id: " + getFileId(fileName, folderNameOf(filePath)));
        //Background Async Task to Update Info on the main server.
        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                try
                {
                    //Passing the details to the URL.
                    String EDIT_FILE_INFO = "https://cloud.cloudbox.example/cloudbox_app_files/edit_file_info.php";
                    //JsonParser
                    JsonParser jsonParser = new JsonParser();
                    //Request Parameters Ready
                    String[] parametersEditFile = {"userId", "fileId", "parentFolder", "filename"};
                    // Only the folder and file names are URL-encoded; the two ids are sent as they
                    // are.
                    String[] valuesEditFile = {params[0], params[1], URLEncoder.encode(params[2], "UTF-8"), URLEncoder.encode(params[3], "UTF-8")};
                    //Requesting
                    jsonParser.request(parametersEditFile, valuesEditFile);
                    String editFileInfo = jsonParser.makeHttpRequest(EDIT_FILE_INFO);
                    System.out.println("Edit File Info: " + editFileInfo);
                    JSONObject editFileJson = new JSONObject(editFileInfo);
                    // Reads the two fields when this line runs, not when the task was started, so
                    // a second updateFile that ran in between would change them.
                    updateFileDatabase(trimmedFilename, editFileJson.getString("fileId"), editFileJson.getString("newFolderId"), trimmedParent);//Update database with new parameters
                }
                catch (Exception e)
                {
                    // Any failure, such as a reply that is not JSON, leaves the local file table
                    // unchanged while the local copy below still happens.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(userId, getFileId(fileName, folderNameOf(filePath)), trimmedParent, trimmedFilename);
        //Doing Local Changes
        File file = new File(filePath);
        // Made absolute so the comparison with the old file is not thrown off by how the two paths
        // are written.
        File newFile = new File(newPath).getAbsoluteFile();
        try
        {
            // An unchanged name and folder leave the file where it is.
            if (!newFile.equals(file))
                copy(file, newFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed copy leaves the file where it is.
            newFile = file;
        }

        //Deleting old file
        if (!newFile.equals(file) && file.delete())
            System.out.println(file.getAbsolutePath() + " deleted");
        Intent cloudIntent = new Intent(mContext, CloudActivity.class);
        cloudIntent.putExtra("object", reloadObject.toString());
        ((Activity) mContext).finish();
        mContext.startActivity(cloudIntent);
    }

    //Update Database with new parameters
    private void updateFileDatabase(String newFileName, String fileId, String newFolderId, String trimmedFolderName)
    {
        SQLiteDatabase fileDatabase = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        fileDatabase.execSQL("UPDATE file SET originalFilename=?, folderId=?, folderName=? WHERE fileId=?", new Object[]{newFileName, Integer.parseInt(newFolderId), trimmedFolderName, Integer.parseInt(fileId)});
        fileDatabase.close();
    }

    /**
     * Finds a file's id in the file table by its name and folder name, the same pair that
     * deleteFile matches on.
     */
    private String getFileId(String originalFilename, String folderName)
    {
        String fileId = "";
        SQLiteDatabase fileDatabase = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        // Bound parameters, so quotes in a file name cannot break the query.
        Cursor resultSet = fileDatabase.rawQuery("SELECT fileId FROM file WHERE originalFilename=? AND folderName=?", new String[]{originalFilename, folderName});
        if (resultSet != null)
        {
            if (resultSet.moveToFirst())
            {
                // If several rows share the name and folder, the last row's fileId wins. If none
                // match, the result is an empty string.
                do
                    fileId = resultSet.getString(resultSet.getColumnIndex("fileId"));
                while (resultSet.moveToNext());
            }
            resultSet.close();
        }
        fileDatabase.close();
        return fileId;
    }


    // The folder name that the file table keeps for a file of the mirror: its folder's name, or ""
    // for a file at the root.
    private String folderNameOf(String filePath)
    {
        // Only the parent folder's last name is kept, so ".../cloud/A/B/c.txt" gives "B" and
        // ".../cloud/c.txt" gives "".
        File folder = new File(filePath).getAbsoluteFile().getParentFile();
        File root = new File("data/data/" + mContext.getPackageName() + "/cloud").getAbsoluteFile();
        return folder.equals(root) ? "" : folder.getName();
    }

    //Get Local Folders
    private ArrayList<String> getFolders()
    {
        ArrayList<String> foldersResults = new ArrayList<>();
        SQLiteDatabase folders = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        Cursor resultSet = folders.rawQuery("SELECT folderName FROM cloud_folders", null);
        if (resultSet != null)
        {
            if (resultSet.moveToFirst())
            {
                do
                {
                    // Nested folders come back as full names such as "A/B", which updateFile later
                    // cuts to their last segment.
                    foldersResults.add(resultSet.getString(resultSet.getColumnIndex("folderName")));
                }
                while (resultSet.moveToNext());
            }
            resultSet.close();
        }
        folders.close();
        return foldersResults;
    }

    //Zip All Folder Files
    private void zipFolderFiles(String folderPath, String destinationPath, String zipName)
    {
        // Arguments are read by position: folder to pack, archive path, and the name shown in the
        // finished message.
        new ZipFileCreation().execute(folderPath, destinationPath, zipName);
    }

    /**
     * Packs the regular files of one folder into a zip on a worker thread and reports the outcome
     * as a toast.
     */
    @SuppressLint("StaticFieldLeak")
    private class ZipFileCreation extends AsyncTask<String, String, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the work starts, so the toast shows at once.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            // publishProgress from doInBackground lands here on the UI thread, which is why the
            // toasts are shown here and not in the worker.
            Toast.makeText(mContext, values[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            try
            {
                File folder = new File(strings[0]);
                // Only regular files are taken; subfolders and their contents are left out of the
                // archive.
                File[] files = folder.listFiles(File::isFile);
                // listFiles returns null for a missing or unreadable path, which is then an empty
                // folder.
                if (files != null && files.length > 0)
                {
                    byte[] data = new byte[1024];
                    // An existing file at the destination path is overwritten, and the stream is
                    // closed, finishing the zip, when this block ends.
                    try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strings[1]))))
                    {
                        for (File file : files)
                        {
                            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 1024))
                            {
                                // The entry name is the text after the last "/", so the archive is
                                // flat; for example ".../Docs/a.txt" is stored as "a.txt".
                                out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1)));
                                int count;
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the file.
                                while ((count = bufferedInputStream.read(data, 0, 1024)) != -1)
                                {
                                    out.write(data, 0, count);
                                }
                            }
                        }
                    }
                    // The message names the archive and "Downloads" as where it went.
                    publishProgress(String.format(mContext.getString(R.string.zip_file_saved_label), strings[2], "Downloads"));
                }
                else
                    publishProgress(mContext.getResources().getString(R.string.empty_folder_label));
            }
            catch (IOException e)
            {
                // On an I/O error no toast is published, and a partly written archive can remain
                // at the destination.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Asks for a subfolder name, then both tells the server and creates the directory locally,
     * reloading only if the local create succeeds.
     */
    private void addSubFolder(String currentFolderName, String folderPath)
    {
        System.out.println("***Path***" + folderPath);
        AlertDialog.Builder builderNewFolder = new AlertDialog.Builder(mContext);
        builderNewFolder.setCancelable(true);
        builderNewFolder.setTitle(mContext.getResources().getString(R.string.new_folder_label));
        final EditText editTextNewName = new EditText(mContext);
        editTextNewName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        editTextNewName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        editTextNewName.setHint(mContext.getResources().getString(R.string.enter_folder_name_here_label));
        builderNewFolder.setView(editTextNewName);
        builderNewFolder.setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builderNewFolder.setPositiveButton(mContext.getResources().getString(R.string.add_label), (dialog, which) ->
        {
            // CloudFolder reads username, new folder name and parent folder name as params[0] to
            // params[2]; this request is sent whatever happens locally.
            new CloudFolder(editTextNewName.getText().toString()).execute(username, editTextNewName.getText().toString(), currentFolderName);
            dialog.dismiss();
            // An empty name gives the parent folder itself, which already exists, so nothing is
            // created and no reload happens.
            File newFile = new File(folderPath, editTextNewName.getText().toString());
            if (!newFile.exists())
            {
                // mkdirs also creates missing parents; a failure is silent and skips the reload.
                if (newFile.mkdirs())
                {
                    System.out.println(newFile.getAbsolutePath() + " folder created");
                    Intent newFolderIntent = new Intent(mContext, CloudActivity.class);
                    newFolderIntent.putExtra("object", reloadObject.toString());
                    ((Activity) mContext).finish();
                    mContext.startActivity(newFolderIntent);
                }
            }
        });
        builderNewFolder.show();
    }

    //Folder Share
    private void shareFolder(String folderName)
    {
        String folderId = "";
        SQLiteDatabase cloudFiles = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        // The id comes from the file table, so it is the folderId of the last file row in that
        // folder. If the folder has no files, the id stays "" and the link is built with an empty
        // id.
        Cursor resultSet = cloudFiles.rawQuery("SELECT folderId FROM file WHERE folderName=?", new String[]{folderName});
        if (resultSet != null)
        {
            if (resultSet.moveToFirst())
            {
                do
                    folderId = resultSet.getString(resultSet.getColumnIndex("folderId"));
                while (resultSet.moveToNext());
            }
            resultSet.close();
            cloudFiles.close();
            Intent folderShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            folderShareIntent.putExtra(Intent.EXTRA_TEXT, "https://cloud.cloudbox.example/folder/" + folderId + "/" + folderName);
            folderShareIntent.setType("text/plain");
            // The chooser lets the user pick any app that accepts plain text.
            mContext.startActivity(Intent.createChooser(folderShareIntent, "Share folder '" + folderName + "' with ..."));
        }

    }

    //Delete Folder Procedure
    private void deleteFolder(String folderName, String folderPath)
    {
        if (!folderName.equals("Camera") && !folderName.equals("Documents") && !folderName.equals("Gallery"))
        {
            File file = new File(folderPath);
            // A path that is not a directory skips the local delete, but the request and database
            // update still run.
            if (file.isDirectory())
                deleteTree(file);// The whole tree: each subfolder's contents before the subfolder
            // FolderRemove takes user id, name and the four storage values in this order, and
            // reloads the screen when it finishes.
            new FolderRemove(folderName).execute(userId, folderName, endpoint, key, secret, bucketName);//Removing Files on the S3 Server
            deleteFolderDatabase(folderName);//Remove folder on local database
        }
        else
            Toast.makeText(mContext, "Main Folders can't be deleted", Toast.LENGTH_SHORT).show();
    }

    //Rename the folder's row and its subfolders' rows, which begin with its name and "/"
    private void renameFolderDatabase(String folderName, String newFolderName)
    {
        try
        {
            SQLiteDatabase folders = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            // Example: renaming "Work" to "Jobs" turns "Work" into "Jobs" and "Work/Old" into
            // "Jobs/Old", since substr from position 5 keeps "/Old". "Workshop" is untouched,
            // because instr needs "Work/" at position 1.
            folders.execSQL("UPDATE cloud_folders SET folderName=? || substr(folderName, ?) WHERE folderName=? OR instr(folderName, ?)=1",
                    new Object[]{newFolderName, folderName.length() + 1, folderName, folderName + "/"});
            folders.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder's row from cloud_folders together with its subfolders' rows; rows in the
     * file table are not changed here.
     */
    private void deleteFolderDatabase(String folderName)
    {
        try
        {
            SQLiteDatabase folderToDeleteFromDatabase = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
            //Delete folder from local database
            folderToDeleteFromDatabase.execSQL("DELETE FROM cloud_folders WHERE folderName=? OR instr(folderName, ?)=1", new Object[]{folderName, folderName + "/"});//With its subfolders' rows
            folderToDeleteFromDatabase.close();
        }
        catch (Exception e)
        {
            // Failures are only printed, so the screen gives no sign that the rows remain.
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or a whole directory tree depth first, because File.delete cannot remove a
     * directory that still has entries.
     */
    private static void deleteTree(File file)
    {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        // A failed delete is silent; its parent then still has an entry and its own delete fails
        // as well.
        if (file.delete())
            System.out.println(file.getAbsolutePath() + " deleted");
    }

    /**
     * Copies the bytes of src into dst, creating dst or overwriting it; both streams are closed by
     * try-with-resources even when a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src))
        {
            try (OutputStream out = new FileOutputStream(dst))
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the file, which stops the loop.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    //Folder Files Delete from S3 Server
    @SuppressLint("StaticFieldLeak")
    class FolderRemove extends AsyncTask<String, Void, Void>
    {
        String folderName = "";
        private String DELETE_FOLDER = "https://cloud.cloudbox.example/delete_folder.php";

        FolderRemove(String folderName)
        {
            this.folderName = folderName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.deleting_folder_file_label), folderName), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            //Json Parser
            JsonParser jParser = new JsonParser();

            //Request Parameters Ready
            String[] parametersDeleteFolder = {"userId", "folderName", "endpoint", "key", "secret", "bucket"};
            // Values are matched to the names above by position, so the caller's argument order
            // must follow that list.
            String[] valuesDeleteFolder = {params[0], params[1], params[2], params[3], params[4], params[5]};

            //Requesting
            jParser.request(parametersDeleteFolder, valuesDeleteFolder);
            // The reply is only printed; the reload in onPostExecute happens whatever the server
            // answered.
            String jsonDeleteFolder = jParser.makeHttpRequest(DELETE_FOLDER);
            System.out.println("Delete Folder: " + jsonDeleteFolder);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the UI thread after the request, then finishes the current screen and starts
            // CloudActivity again.
            super.onPostExecute(aVoid);
            Intent cloudIntent = new Intent(mContext, CloudActivity.class);
            cloudIntent.putExtra("object", reloadObject.toString());
            ((Activity) mContext).finish();
            mContext.startActivity(cloudIntent);
        }
    }

    //Add Sub-Folder on the main Server
    @SuppressLint("StaticFieldLeak")
    private class CloudFolder extends AsyncTask<String, Void, Void>
    {
        String folderName = "";
        private String ADD_STORAGE_FOLDER = "https://cloud.cloudbox.example/add_storage_folder.php";

        CloudFolder(String folderName)
        {
            this.folderName = folderName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.adding_sub_folder_label), folderName), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            //Json Parser
            JsonParser jParser = new JsonParser();

            //Request Parameters Ready
            String[] parametersStorageFile = {"username", "folderName", "parentFolder"};
            // Taken in order as username, new folder name and parent folder name.
            String[] valuesStorageFile = {params[0], params[1], params[2]};

            //Requesting
            jParser.request(parametersStorageFile, valuesStorageFile);
            String jsonStorageFile = jParser.makeHttpRequest(ADD_STORAGE_FOLDER);
            System.out.println("Add Storage Folder: " + jsonStorageFile);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }
    }

    //Delete files from s3 Server
    @SuppressLint("StaticFieldLeak")
    class S3Deletion extends AsyncTask<String, Void, Void>
    {
        String fileName = "";
        private String DELETE_S3_FILE = "https://cloud.cloudbox.example/delete_file.php";

        S3Deletion(String fileName)
        {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Uses the same message as folder deletion, filled with the file name.
            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.deleting_folder_file_label), fileName), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            //Json Parser
            JsonParser jsonParser = new JsonParser();

            //Request Parameters Ready
            String[] parametersDeleteFile = {"fileId", "localFilePath", "endpoint", "key", "secret", "bucket"};
            // Same positional rule as the folder delete, but with file id and local path instead
            // of user id and folder name.
            String[] valuesDeleteFile = {params[0], params[1], params[2], params[3], params[4], params[5]};

            //Requesting
            jsonParser.request(parametersDeleteFile, valuesDeleteFile);
            String jsonDeleteFile = jsonParser.makeHttpRequest(DELETE_S3_FILE);
            System.out.println("Delete S3 File: " + jsonDeleteFile);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Each S3Deletion reloads when it finishes, so deleting several rows starts several
            // reloads.
            Intent cloudIntent = new Intent(mContext, CloudActivity.class);
            cloudIntent.putExtra("object", reloadObject.toString());
            ((Activity) mContext).finish();
            mContext.startActivity(cloudIntent);
        }
    }

    /**
     * Copies the file into the Download folder of external storage and offers it to other apps
     * through a FileProvider link.
     */
    private void shareFile(String fileName, String filePath)
    {
        System.out.println("Path: " + filePath);
        File file = new File(filePath);
        try
        {
            // A file of the same name already in Download is overwritten by the copy.
            File newFile = new File(Environment.getExternalStorageDirectory(), "Download/" + file.getName());
            copy(file, newFile);
            // The authority is the package name plus ".provider", which has to match the provider
            // declared for the app.
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", newFile);
            Intent fileSharing = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type is always image/jpeg, whatever the file's extension is.
            fileSharing.setType("image/jpeg");
            fileSharing.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            mContext.startActivity(Intent.createChooser(fileSharing, "Share " + fileName + " with..."));
            Toast.makeText(mContext, "Saved on Downloads", Toast.LENGTH_SHORT).show();
        }
        catch (IOException e)
        {
            // If the copy fails, nothing is shared and no message is shown.
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file on disk, then for each matching row in the file table starts the server
     * delete and removes the rows.
     */
    private void deleteFile(String fileName, String localFilePath)
    {
        SQLiteDatabase fileDatabase = mContext.openOrCreateDatabase("files", Context.MODE_PRIVATE, null);
        // Rows are matched by original file name and folder name, but the file deleted on disk is
        // always the localFilePath argument.
        Cursor resultSet = fileDatabase.rawQuery("SELECT fileId,localFilePath FROM file WHERE originalFilename=? AND folderName=?", new String[]{fileName, folderNameOf(localFilePath)});
        if (resultSet != null)
        {
            if (resultSet.moveToFirst())
            {
                do
                {
                    System.out.println(resultSet.getString(resultSet.getColumnIndex("fileId")));
                    System.out.println(resultSet.getString(resultSet.getColumnIndex("localFilePath")));
                    // The same file is checked on every pass, so after the first pass deletes it
                    // the remaining rows find nothing to remove.
                    File file = new File(localFilePath);
                    if ((file.exists()))
                    {

                        if (file.delete())
                        {
                            System.out.println(file.getAbsolutePath() + " deleted");
                            // The id and path sent come from the current row, not from the
                            // arguments.
                            new S3Deletion(fileName).execute(resultSet.getString(resultSet.getColumnIndex("fileId")), resultSet.getString(resultSet.getColumnIndex("localFilePath")), endpoint, key, secret, bucketName);//Removing Files on the S3 Server
                            // Removes every row with this name in this folder, while the cursor
                            // opened above is still being iterated.
                            fileDatabase.execSQL("DELETE FROM file WHERE originalFilename=? AND folderName=?", new Object[]{fileName, folderNameOf(localFilePath)});
                        }
                    }
                }
                while (resultSet.moveToNext());
            }
            // The cursor and database are only closed when rawQuery returned a cursor.
            resultSet.close();
            fileDatabase.close();
        }
    }

    /**
     * Tap handler for every cell: folders open CloudActivity and files open FileActivity, with the
     * entry's JSON as the "object" extra.
     */
    @Override
    public void onClick(View v)
    {
        // The tag is the JSONObject set in getView, so toString gives the entry's JSON text.
        String jsonObjectString = v.getTag().toString();
        System.out.println("Tag: " + jsonObjectString);
        try
        {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            if (jsonObject.getString("type").equals("folder"))
            {
                Intent folderIntent = new Intent(mContext, CloudActivity.class);
                folderIntent.putExtra("object", jsonObjectString);
                mContext.startActivity(folderIntent);
            }
            else if (jsonObject.getString("type").equals("file"))
            {
                Intent fileIntent = new Intent(mContext, FileActivity.class);
                // Files also get the user id; folders do not.
                fileIntent.putExtra("cloud_user_id", userId);
                fileIntent.putExtra("object", jsonObjectString);
                mContext.startActivity(fileIntent);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the width is kept; the height argument is not used.
     */
    void setResponsiveValues(int width, int height)
    {
        this.width = width;
    }

    /**
     * The object stored here is sent again on every reload, so it decides which folder the
     * reloaded screen shows.
     */
    void setReloadingObject(JSONObject reloadingObject)
    {
        this.reloadObject = reloadingObject;
    }

    /**
     * Replaces the entries; the list only redraws when notifyDataSetChanged is called or a new
     * adapter is set.
     */
    void setJsonArray(JSONArray jsonArray)
    {
        this.jsonArray = jsonArray;
    }

    /**
     * Renames a folder on the server and, if the reply does not start with "Exception", renames it
     * on disk and in cloud_folders too; the reply text is returned for onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class FolderRename extends AsyncTask<String, Void, String>
    {
        /**
         * Kept for the start message and as the new directory name on disk.
         */
        String newFolderName = "";

        FolderRename(String newFolderName)
        {
            this.newFolderName = newFolderName;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.renaming_to_label), newFolderName), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                //Passing the details to the URL.
                String RENAME_FOLDER = "https://cloud.cloudbox.example/cloudbox_app_files/rename_folder.php";
                //JsonParser
                JsonParser jsonParser = new JsonParser();
                //Request Parameters Ready
                String[] parametersRenameFolder = {"userId", "folderName", "newFolderName"};
                // The names are URL-encoded for the request, while the user id is sent as it is.
                String[] valuesRenameFolder = {params[0], URLEncoder.encode(params[1], "UTF-8"), URLEncoder.encode(params[2], "UTF-8")};
                //Requesting
                jsonParser.request(parametersRenameFolder, valuesRenameFolder);
                String renameFolder = jsonParser.makeHttpRequest(RENAME_FOLDER);
                // A reply starting with "Exception" counts as failure and skips both local
                // changes.
                if (!renameFolder.startsWith("Exception"))
                {
                    File oldFolder = new File(params[3]);
                    File parentFolder = new File(oldFolder.getParent());
                    // The renamed folder stays in the same parent, for example ".../cloud/Work"
                    // becomes ".../cloud/Jobs".
                    File newFolder = new File(parentFolder, newFolderName);
                    // The result of renameTo is only logged; the database rows below are renamed
                    // even when the directory was not.
                    if (oldFolder.renameTo(newFolder))
                        System.out.println(newFolder.getAbsolutePath() + " created");
                    // params[1] is the old name as typed, not URL-encoded, which is the form the
                    // rows are stored in.
                    renameFolderDatabase(params[1], newFolderName);
                }
                return renameFolder;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            // Reached only when encoding fails; the null makes onPostExecute show the error toast.
            return null;
        }

        @Override
        protected void onPostExecute(String renameFolder)
        {
            super.onPostExecute(renameFolder);
            // Reload on success; a null or "Exception" reply shows the error toast and leaves the
            // screen as it is.
            if (renameFolder != null && !renameFolder.startsWith("Exception"))
            {
                Intent cloudIntent = new Intent(mContext, CloudActivity.class);
                cloudIntent.putExtra("object", reloadObject.toString());
                ((Activity) mContext).finish();
                mContext.startActivity(cloudIntent);
            }
            else
                Toast.makeText(mContext, mContext.getResources().getString(R.string.something_went_wrong_error), Toast.LENGTH_SHORT).show();
        }
    }
}
