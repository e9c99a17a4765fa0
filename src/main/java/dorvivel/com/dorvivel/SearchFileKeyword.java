package dorvivel.com.dorvivel;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that searches files and folders by keyword
 */
class SearchFileKeyword {

    private String fileNameToSearch;
    private ArrayList<String> result = new ArrayList<>();
    private Context context;

    /**
     * Searches the given directory for files and folders whose names contain the keyword
     *
     * @param directory      where to start search from
     * @param fileNameToFind keyword what to search for
     */
    SearchFileKeyword(Context context, String directory, String fileNameToFind) {
        // The whole search runs inside the constructor. After construction, getResult already
        // holds the matches.
        this.context = context;
        searchDirectory(new File(directory), fileNameToFind);

        int count = getResult().size();
        if (count == 0) {
            System.out.println("\nNo result found!");
        } else {
            System.out.println("\nFound " + count + " result!\n");
            for (String matched : getResult()) {
                System.out.println("Found : " + matched);
            }
        }
    }

    private String getFileNameToSearch() {
        return fileNameToSearch;
    }

    private void setFileNameToSearch(String fileNameToSearch) {
        this.fileNameToSearch = fileNameToSearch;
    }

    /**
     * Returns the live list. Each entry is a JSON string with filepath, filename and type.
     */
    ArrayList<String> getResult() {
        return result;
    }

    private void searchDirectory(File directory, String fileNameToSearch) {

        setFileNameToSearch(fileNameToSearch);

        if (directory.isDirectory()) {
            search(directory);
        } else {
            System.out.println(directory.getAbsoluteFile() + " is not a directory!");
        }

    }

    /**
     * Searches user phone for specified keyword
     * @param file   current file to search on given locations(e.g. folders)
     */
    private void search(File file) {
        if (file.isDirectory()) {

            System.out.println("Searching directory ... " + file.getAbsoluteFile());

            if (file.canRead()) {
                // listFiles can return null even when canRead is true, for example on an I/O
                // error; such a folder is skipped.
                File[] files = file.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.isDirectory()) {
                        // Matches the keyword in any case.
                        if (temp.getName().toLowerCase().contains(getFileNameToSearch().toLowerCase())) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("filepath", temp.getAbsolutePath());
                                jsonObject.put("filename", temp.getName());
                                // Folders are tagged with a localized label, and files get an
                                // empty type. Readers can use that to tell folders from files.
                                jsonObject.put("type", context.getResources().getString(R.string.folder_check_label));
                                result.add(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Recurses whether or not the folder name matched, so every readable level
                        // below the start is searched.
                        search(temp);

                    } else {

                        if (temp.getName().toLowerCase().contains(getFileNameToSearch().toLowerCase())) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("filepath", temp.getAbsolutePath());
                                jsonObject.put("filename", temp.getName());
                                jsonObject.put("type", "");
                                result.add(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // No separator is printed between the path and the message.
                System.out.println(file.getAbsoluteFile() + "Permission Denied");
            }
        }
    }
}
