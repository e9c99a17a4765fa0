package dorvivel.com.dorvivel;

import android.os.AsyncTask;

/**
 * Sends one account option to the cloud back end: execute(action, cloudUserId, value), for
 * example ("updateAccountStatus", id, "1") for a paid account.
 */
class CloudOption extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... strings) {
        JsonParser parser = new JsonParser();
        // Exactly three arguments are needed, and they are sent unencoded. The answer is only
        // logged.
        parser.request(new String[]{"action", "userId", "value"}, new String[]{strings[0], strings[1], strings[2]});
        String response = parser.makeHttpRequest("https://cloud.storage-host.example/app_files/cloud_option.php");
        System.out.println("Cloud Option " + strings[0] + ": " + response);
        return null;
    }
}
