/*
 * Shows one row per JSON entry, each read for its "path" and "extension". Picture extensions get a
 * Picasso thumbnail of the file, and others get a drawable named after the extension or a fallback
 * icon. The action string decides what a row does. In "selectOne" mode, tapping the picture writes
 * the choice to tasks.txt and closes the hosting Activity. In "selectMultiple" mode, a checkbox
 * per row adds or removes paths in a list that callers read through getMultipleArray. setJsonArray
 * must run before the adapter is asked for its count, and setAction and setResult before rows are
 * built.
 */
package dorvivel.com.dorvivel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileWriter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FilePickerAdapter(val context: Context) : BaseAdapter() {

    /**
     * lateinit, so getCount throws if setJsonArray was never called.
     */
    private lateinit var jsonArray : JSONArray
    private var width: Int = 0
    /**
     * Holds the paths ticked in "selectMultiple" mode, in the order they were ticked.
     */
    private var multipleArrayList = ArrayList<String>()
    /**
     * Written before the "->" in tasks.txt when a file is picked in "selectOne" mode.
     */
    private var result = "";
    /**
     * getView compares this to "selectOne" and "selectMultiple". Any other value leaves taps doing
     * nothing and the checkbox untouched.
     */
    private var action = ""

    fun setJsonArray(jsonArray : JSONArray){
        this.jsonArray = jsonArray
    }

    fun setWidth(width : Int){
        this.width = width
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later ticks and unticks.
     */
    fun getMultipleArray() : ArrayList<String> {
        return multipleArrayList
    }

    fun setAction(action : String){
        this.action = action
    }

    fun setResult(result : String){
        this.result = result;
    }

    override fun getCount(): Int {
        return jsonArray.length()

    }

    /**
     * Rows are known only by their position; no item object or stable id is given out.
     */
    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    @SuppressLint("InflateParams")
    override fun getView(i: Int, _view: View?, viewGroup: ViewGroup?): View {

        // A recycled row is reused as is, and the layout is inflated only when none is passed in.
        var v = _view
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if(v == null){
            v = li.inflate(R.layout.file_picker_item_layout, null)
        }

        try {
            var data : JSONObject
            data = jsonArray.getJSONObject(i)

            val imageView = v!!.findViewById(R.id.file_picker_item_image_view) as ImageView
            imageView.tag = data.getString("path")
            imageView.setPadding(8,8,8,8)

            // The match is case-sensitive against these exact spellings, so an extension such as
            // "Jpg" takes the icon branch.
            when(data.getString("extension")) {
                "BMP", "JPG", "PNG" , "bmp", "jpg", "png", "JPEG", "jpeg" -> Picasso
                        .with(context)
                        .load( File(data.getString("path")))
                        .transform(RoundedTranformation(5, 0))
                        .fit()
                        .centerCrop()
                        .into(imageView)
                else -> {
                    // A load started for the row's earlier picture must not land on this icon.
                    Picasso.with(context).cancelRequest(imageView)
                    // An extension of "pdf" looks up a drawable named pdf. getIdentifier returns 0
                    // when there is none, which picks the fallback icon.
                    var imgId: Int = context.resources.getIdentifier(data.getString("extension"), "drawable", context.packageName)
                    if(imgId != 0) {
                        imageView.setImageResource(imgId)
                    }else{
                        imageView.setImageResource(R.drawable.unknown_file_icon)
                    }
                }
            }

            // Dims the icon while it is pressed. Returning false lets the click listener still
            // run.
            imageView.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
                    MotionEvent.ACTION_UP -> v.alpha = 1f
                    MotionEvent.ACTION_CANCEL -> v.alpha = 1f
                }
                false
            }

            // The lambda's v is the tapped image, whose tag holds this row's path.
            imageView.setOnClickListener { v ->
                if(action == "selectOne") {
                    try {
                        Toast.makeText(context, context.resources.getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
                        // The chosen file is handed back as "result->path" in tasks.txt before closing the picker
                        val folder = File("data/data/${context.packageName}/files")
                        if (!folder.exists()) {
                            folder.mkdirs()
                        }
                        val tasksFile = File(folder, "tasks.txt")
                        if (!tasksFile.exists()) {
                            tasksFile.createNewFile()
                        }
                        // Passing false makes the writer overwrite the file, so only the latest
                        // pick is kept.
                        val writer = FileWriter(tasksFile, false)
                        // For example, a result of "changeProfilePicture" and a path of /x/a.jpg
                        // are written as "changeProfilePicture->/x/a.jpg".
                        writer.write(result + "->" + v.tag.toString())
                        writer.flush()
                        writer.close()
                        (context as Activity).finish()
                    } catch (e: Exception) {
                        // Any failure while writing, or a context that is not an Activity, lands
                        // here and leaves the picker open.
                        Toast.makeText(context, "Image is Corrupted", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }

            }

            if(action == "selectMultiple") {
                val checkBox = v.findViewById(R.id.file_picker_item_checkbox) as CheckBox
                checkBox.visibility = View.VISIBLE
                checkBox.setPadding(0,30,0,30)
                checkBox.tag = data.getString("path")
                checkBox.setButtonDrawable(R.drawable.custom_radiobutton)
                checkBox.scaleX = .6f
                checkBox.scaleY = .6f
                // A recycled row shows this item's own state, set before its listener is attached.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = multipleArrayList.contains(data.getString("path"))
                checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(isChecked){
                        multipleArrayList.add(buttonView.tag.toString())
                    }else{
                        multipleArrayList.remove(buttonView.tag.toString())
                    }
                }
                // A disabled view skips its touch and click listeners, so in this mode selection
                // goes only through the checkbox.
                imageView.isEnabled = false
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return v!!
    }
}
