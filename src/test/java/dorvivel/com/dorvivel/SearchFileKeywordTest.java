/*
 * Builds a small tree in a temporary folder, searches it for a keyword in mixed case and checks,
 * from the JSON strings getResult returns, which names matched, which carry the folder label and
 * the absolute path given for a nested match.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchFileKeywordTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsNamesInAnyCaseAtEveryLevelAndMarksFolders() throws Exception {
        File root = folder.getRoot();
        // Two folders deep, so this match is found only if the search goes below the root's own
        // children.
        File nested = new File(root, "Reports/2019/annual REPORT.pdf");
        nested.getParentFile().mkdirs();
        nested.createNewFile();
        new File(root, "Music").mkdirs();
        new File(root, "Music/report-song.mp3").createNewFile();
        new File(root, "notes.txt").createNewFile();
        Context context = RuntimeEnvironment.getApplication();

        // Ignoring case, rePort hits Reports, annual REPORT.pdf and report-song.mp3, while Music,
        // 2019 and notes.txt lack it and must be left out.
        SearchFileKeyword search = new SearchFileKeyword(context, root.getPath(), "rePort");

        Map<String, String> types = new HashMap<>();
        Map<String, String> paths = new HashMap<>();
        for (String result : search.getResult()) {
            JSONObject found = new JSONObject(result);
            types.put(found.getString("filename"), found.getString("type"));
            paths.put(found.getString("filename"), found.getString("filepath"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("Reports", context.getString(R.string.folder_check_label));
        expected.put("annual REPORT.pdf", "");
        expected.put("report-song.mp3", "");
        assertEquals(expected, types);
        assertEquals(nested.getAbsolutePath(), paths.get("annual REPORT.pdf"));
    }
}
