/*
 * Shows a dialog in which the user writes a support ticket with a title, a body, a priority and a
 * copy of a six-character code shown on screen, then sends it to a server in the background.
 * showTicketDialog builds the views and wires three text watchers. Each watcher recomputes whether
 * the report button is enabled, so it turns on only when title and body are non-empty and the
 * typed code equals the generated one. Clicking report closes the dialog and starts the inner
 * Ticket task with the client id, the texts and the chosen priority, and the task's reply decides
 * which toast appears.
 */
package dorvivel.com.dorvivel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.net.URLEncoder
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class TicketActivity (val context: Context, val clientId: String){

    /**
     * Assigned in showTicketDialog before the dialog is shown; every watcher reads all three
     * fields, so each must be assigned before the user can type.
     */
    lateinit private var title: TextInputEditText
    lateinit private var body: TextInputEditText
    lateinit private var verificationField: TextInputEditText
    /**
     * Text of the spinner's current entry, read when report is clicked; empty until the spinner
     * reports a selection.
     */
    var selectedPriority: String = ""

    fun showTicketDialog(){

        // A new code for each dialog, shown in the dialog and compared by exact, case-sensitive
        // string equality in all three watchers.
        val verificationCode = getRandomString(6)

        val dialog =  Dialog(context)

        // Must come before setContentView, because window features can only be requested before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        val window = dialog.window
        if(window!=null){
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val lp = window.attributes
            lp.windowAnimations = R.style.DialogAnimation_2
        }

        dialog.setContentView(R.layout.report_problem_layout)

        val report = dialog.findViewById<Button>(R.id.problem_dialog_report)

        title = dialog.findViewById(R.id.problem_dialog_title)
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        title.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Uses the new text s for the title and reads the other two fields directly, so
                // typing here enables the button only if the body and the code are already valid.
                report.isEnabled = s!!.length > 0 && body.text.toString().length > 0 && verificationField.text.toString().equals(verificationCode)
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        body = dialog.findViewById(R.id.problem_dialog_body)
        body.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        body.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                report.isEnabled = s!!.length > 0 && title.text.toString().length > 0 && verificationField.text.toString().equals(verificationCode)
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        val values: Array<String> = context.resources.getStringArray(R.array.priority)

        // The first entry is a hint: shown grey and not selectable
        val dataAdapter = object: ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values){
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                var mView = super.getDropDownView(position, convertView, parent)
                val mTextView = mView as TextView
                if(position == 0){
                    mTextView.setTextColor(Color.GRAY)
                }
                else{
                    mTextView.setTextColor(Color.BLACK)
                }
                return mView
            }
            override fun isEnabled(position: Int): Boolean {
                return position != 0
            }
        }

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = dialog.findViewById<Spinner>(R.id.problem_dialog_spinner)
        spinner.setAdapter(dataAdapter)

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedPriority = values[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        verificationField = dialog.findViewById(R.id.problem_dialog_verification)
        verificationField.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        verificationField.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The code is checked only once six or more characters are typed; below that the
                // button stays off and no error is set. At exactly six a mismatch sets the field
                // error, and seven or more characters can never equal the six-character code.
                if(s!!.length >= 6){
                    val areEqual = s.toString().equals(verificationCode)

                    if(areEqual == false){
                        verificationField.setError(context.resources.getString(R.string.wrong_verification_code_label))
                    }

                    report.isEnabled = body.text.toString().length > 0 && title.text.toString().length > 0 && areEqual
                }
                else{
                    report.isEnabled = false
                }
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        val verificationCodeField = dialog.findViewById<TextView>(R.id.problem_dialog_verification_code)
        verificationCodeField.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        verificationCodeField.text = verificationCode

        report.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Starts disabled, since all three fields are empty when the dialog opens.
        report.isEnabled = false
        report.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The fields keep their text after dismiss, so they can still be read here; the
                // argument order must match the params indices used in doInBackground.
                dialog.dismiss()
                Ticket(context).execute(clientId, title.text.toString(), body.text.toString(), selectedPriority)
            }
        })
        dialog.show()
    }

    private fun getRandomString(length:Int):String {
        val charset = context.resources.getString(R.string.all_characters)
        val random = Random()
        val sb = StringBuilder(length)
        while (sb.length < length) {
            // nextFloat is in [0, 1), so the index is in 0 until charset.length; with a
            // 10-character set, 0.95 gives 9.5, truncated to 9, the last index.
            val index = (random.nextFloat() * charset.length).toInt()
            sb.append(charset[index])
        }
        return sb.toString()
    }

    /**
     * Being inner, the task holds the enclosing object as well as its own context, and the lint
     * warning about that leak is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    inner class Ticket (val context: Context): AsyncTask<String, Void, String>(){

        /**
         * params are clientId, title, body and priority in that order; the last three are
         * URL-encoded as UTF-8 and the id is sent as given. Any exception while building or
         * sending the request turns into an empty result.
         */
        override fun doInBackground(vararg params: String): String? {
            var json = ""
            try{
                val jParser = JsonParser()

                jParser.request(arrayOf("clientId", "title", "body", "priority"), arrayOf(params[0], URLEncoder.encode(params[1], "UTF-8"), URLEncoder.encode(params[2], "UTF-8"), URLEncoder.encode(params[3], "UTF-8")))

                json = jParser.makeHttpRequest("https://cloud.example/app_files/open_ticket.php")
                println("Open Ticket: " + json)
            }
            catch(e: Exception){
                e.printStackTrace()
                json = ""
            }
            return json
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // An empty result means the request threw and nothing is shown; a reply that is not
            // JSON or has no result, such as an error page, shows the error toast.
            if(result != ""){
                if((try { JSONObject(result).optString("result") } catch (e: JSONException) { "" }) == "success"){
                    Toast.makeText(context, context.resources.getString(R.string.report_sent_label), Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(context, context.resources.getString(R.string.something_went_wrong_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
