/*
 * Exercises the app's S3 helper classes end to end against the bucket whose endpoint, keys and
 * name the back end returns before each test. Objects are written with S3PutObjectRequest through
 * the put helper, then read back, listed, downloaded or deleted with the other helpers. Each test
 * thus checks one helper's result against what another stored. Files come from a TemporaryFolder
 * rule, fresh for each test, and the upload helper polls S3Uploader until it reports completion or
 * an error.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.services.s3.model.AmazonS3Exception;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class S3HelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by fetchCredentials before every test and shared by all the helpers each test builds.
     */
    private String endpoint, key, secret, bucket;

    /** The endpoint, keys and bucket the back end hands out, asked for as S3ClientCredentials does. */
    @Before
    public void fetchCredentials() throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://backend.example/get_s3_credentials.php").openConnection();
        // setDoOutput makes the request a POST carrying the form body below, an empty username.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("username=".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject credentials;
        try (InputStream in = connection.getInputStream()) {
            // The answer must be a JSON object holding the four string fields read below.
            // getString throws JSONException if any is missing, which fails the test before its
            // body runs.
            credentials = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        endpoint = credentials.getString("endpoint");
        key = credentials.getString("key");
        secret = credentials.getString("secret");
        bucket = credentials.getString("bucket");
    }

    @Test
    public void putObjectRequestStoresTheFileThatGetObjectReadsBack() throws Exception {
        // put returns the helper's boolean result, true once the object is stored.
        assertTrue(put("put/photo.jpg", "picture bytes"));

        File copy = new File(folder.getRoot(), "copy.jpg");
        S3GetObject getObject = new S3GetObject(endpoint, key, secret, bucket);
        getObject.setRegion("us-east-1");
        // getFile writes the object to the given file and answers its length: 13 bytes for
        // "picture bytes".
        assertEquals(Long.valueOf(13), getObject.getFile("put/photo.jpg", copy));
        assertEquals("picture bytes", read(copy));
    }

    /** A poller sees no error while the bytes go up, and the completion once they are stored. */
    @Test
    public void putObjectShowsNoErrorWhileItsBytesGoUp() throws Exception {
        // 4194304 'x' characters (4 MiB), made by turning a zero-filled char array into text and
        // replacing each '\0'.
        File picture = file("big.jpg", new String(new char[4 * 1024 * 1024]).replace('\0', 'x'));
        S3PutObject putObject = new S3PutObject(endpoint, key, secret, bucket);
        putObject.setRegion("us-east-1");
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean errorSeen = new AtomicBoolean();
        Thread poller = new Thread(() -> {
            while (!done.get()) {
                // compareAndSet from false latches the flag: once an error has been seen it stays
                // true, even if errorOccured later answers false.
                errorSeen.compareAndSet(false, putObject.errorOccured());
                Thread.yield();
            }
        });
        poller.start();
        // putObject blocks here while the poller runs on its own thread. done is set only after it
        // returns, so the poller covers the whole upload.
        putObject.putObject("put/big.jpg", picture, picture.length());
        done.set(true);
        // join waits for the poller to leave its loop, so errorSeen is final before the asserts.
        poller.join();

        assertFalse(errorSeen.get());
        assertTrue(putObject.isTransferred());
    }

    @Test
    public void listObjectsGivesEachFileUnderThePrefixButNoFolderKey() throws Exception {
        put("list/a.txt", "a");
        // An empty object whose key ends in a slash acts as a folder key and must be left out of
        // the listing, like other/c.txt, which lies outside the prefix.
        put("list/folder/", "");
        put("list/sub/b.txt", "bb");
        put("other/c.txt", "c");

        S3ListObjectKeys listing =
                new S3ListObjectKeys(RuntimeEnvironment.getApplication(), endpoint, key, secret, bucket);
        listing.setRegion("us-east-1");
        JSONArray objects = listing.listObjects("list/");

        // Two entries remain, in key order. Each has its full key, its name after the last slash
        // and its size: 2 bytes for "bb".
        assertEquals(2, objects.length());
        assertEquals("list/a.txt", objects.getJSONObject(0).getString("objectKey"));
        JSONObject second = objects.getJSONObject(1);
        assertEquals("list/sub/b.txt", second.getString("objectKey"));
        assertEquals("b.txt", second.getString("objectName"));
        assertEquals(2L, second.getLong("objectSize"));
    }

    @Test
    public void downloaderWritesTheObjectToTheFile() throws Exception {
        put("download/doc.txt", "document");

        File target = new File(folder.getRoot(), "doc.txt");
        S3Downloader downloader = new S3Downloader(endpoint, key, secret, bucket);
        downloader.setRegion("us-east-1");
        downloader.downloadFile("download/doc.txt", target);
        assertEquals("document", read(target));
    }

    @Test
    public void uploaderReportsCompletedOnceTheObjectIsStored() throws Exception {
        S3Uploader uploader = upload(bucket, "upload/notes.txt", "notes");

        // getState is true once the uploader has reported completion; the download then confirms
        // the stored content.
        assertTrue(uploader.getState());
        File copy = new File(folder.getRoot(), "copy.txt");
        S3Downloader downloader = new S3Downloader(endpoint, key, secret, bucket);
        downloader.downloadFile("upload/notes.txt", copy);
        assertEquals("notes", read(copy));
    }

    /** Deleting answers true; a missing key then gives GetObject 0 and the Downloader an error, its file unwritten. */
    @Test
    public void deletedObjectIsMissingAfterwards() throws Exception {
        put("delete/old.txt", "old");

        S3Deletion deletion = new S3Deletion(endpoint, key, secret, bucket);
        deletion.setRegion("us-east-1");
        assertTrue(deletion.deleteFile("delete/old.txt"));

        File target = new File(folder.getRoot(), "old.txt");
        S3GetObject getObject = new S3GetObject(endpoint, key, secret, bucket);
        // On a missing key, getObject gives 0 instead of throwing, whereas downloadFile throws
        // AmazonS3Exception and leaves the target file uncreated.
        assertEquals(Long.valueOf(0), getObject.getFile("delete/old.txt", target));
        S3Downloader downloader = new S3Downloader(endpoint, key, secret, bucket);
        assertThrows(AmazonS3Exception.class, () -> downloader.downloadFile("delete/old.txt", target));
        assertFalse(target.exists());
    }

    @Test
    public void uploadsToAMissingBucketReportAnError() throws Exception {
        S3PutObjectRequest request = new S3PutObjectRequest(endpoint, key, secret, "missing-bucket");
        // A missing bucket makes putObject answer false rather than throw.
        assertFalse(request.putObject("lost.txt", file("lost.txt", "lost")));

        S3Uploader uploader = upload("missing-bucket", "lost.txt", "lost");
        // The uploader flags the error and never reaches the completed state.
        assertTrue(uploader.errorOccured());
        assertFalse(uploader.getState());
    }

    private boolean put(String objectKey, String text) throws Exception {
        S3PutObjectRequest request = new S3PutObjectRequest(endpoint, key, secret, bucket);
        request.setRegion("us-east-1");
        // Every put writes the same temporary file, put.tmp, overwriting it, so each call uploads
        // only the text it was given.
        return request.putObject(objectKey, file("put.tmp", text));
    }

    /** Uploads as the app's pollers do: until the uploader reports completion or an error. */
    private S3Uploader upload(String toBucket, String objectKey, String text) throws Exception {
        S3Uploader uploader = new S3Uploader(RuntimeEnvironment.getApplication(), endpoint, key, secret, toBucket);
        uploader.setRegion("us-east-1");
        uploader.uploadFile(objectKey, file("upload.tmp", text));
        // A 30-second deadline ends the loop even if neither completion nor an error is reported.
        // The uploader is returned either way, and the caller's asserts decide.
        long end = System.currentTimeMillis() + 30000;
        while (!uploader.getState() && !uploader.errorOccured() && System.currentTimeMillis() < end) {
            // TransferUtility posts its listener's calls to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Pauses 50 ms between looper idles so the transfer can progress on its own threads.
            Thread.sleep(50);
        }
        return uploader;
    }

    private File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Files.write creates or truncates the file, so a reused name holds only the new text.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8, the same encoding file writes with, so the strings compare exactly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
