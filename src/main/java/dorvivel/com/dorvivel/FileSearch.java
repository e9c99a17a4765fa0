package dorvivel.com.dorvivel;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds, below a folder, the files and folders with exactly the given name. The search runs in
 * the constructor; getResult holds their absolute paths.
 */
class FileSearch {

    /**
     * Paths come in directory-listing order, which is not sorted.
     */
    private ArrayList<String> result = new ArrayList<>();

    FileSearch(String directory, String name) {
        search(new File(directory), name);
    }

    ArrayList<String> getResult() {
        return result;
    }

    private void search(File directory, String name) {
        // listFiles gives null for a non-folder or an unreadable folder, and that branch is then
        // skipped.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // A folder whose name matches is added and is still searched, so matches nested inside
            // it appear too.
            if (file.getName().equals(name)) {
                result.add(file.getAbsolutePath());
            }
            if (file.isDirectory()) {
                search(file, name);
            }
        }
    }
}
