package dorvivel.com.dorvivel;

/**
 * Asks the cloud back end which of the user's registered files are missing from the bucket.
 */
class CompareFiles {

    private String cloudUserId;

    CompareFiles(String cloudUserId) {
        this.cloudUserId = cloudUserId;
    }

    /**
     * Runs on the calling thread and gives the back end's answer as text.
     */
    String compareS3Files() {
        // This makes a network call, so it must be run off the main thread.
        JsonParser parser = new JsonParser();
        parser.request(new String[]{"userId"}, new String[]{cloudUserId});
        return parser.makeHttpRequest("https://cloud.storage-host.example/app_files/compare_s3_files.php");
    }
}
