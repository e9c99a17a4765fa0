/*
 * Uploads one local file to a bucket in a single blocking call and tracks progress and outcome in
 * two fields that the getters expose. putObject builds a new client from the stored endpoint,
 * credentials and optional region. It attaches a progress listener that adds to percentage and
 * records completion or failure, then sets uploadState to COMPLETED once the SDK call returns.
 * isTransferred and errorOccured read only the uploadState string.
 */
package dorvivel.com.dorvivel;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.util.Locale;

class S3PutObject {
    private final String endpoint, key, secret, bucket;
    private Regions regions;
    private float percentage = 0;
    private String uploadState = "";

    S3PutObject(String endpoint, String key, String secret, String bucket) {
        this.endpoint = endpoint;
        this.key = key;
        this.secret = secret;
        this.bucket = bucket;
    }

    void setRegion(String regionString) {
        this.regions = Regions.fromName(regionString);
    }

    void putObject(String objectKey, File inputFile, long fileSize) {
        try {
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setProtocol(Protocol.HTTPS);

            BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
            AmazonS3Client s3Client = new AmazonS3Client(awsCreds, clientConfiguration);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            if (this.regions != null) {
                s3Client.setRegion(Region.getRegion(regions));
            }

            s3Client.setEndpoint(this.endpoint);
            PutObjectRequest request = new PutObjectRequest(bucket, objectKey, inputFile);

            ProgressListener pl = progressEvent -> {
                // Each event adds its share of fileSize, so with a fileSize of 1000, four events
                // of 250 bytes reach 100; fileSize is the caller's figure and is not read from the
                // file.
                percentage += (double) progressEvent.getBytesTransferred() / fileSize * 100;
                System.out.println("Percentage Completed: " + String.format(Locale.ENGLISH, "%.2f", percentage));

                // Byte transfers and other events leave the state as it is.
                if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                    System.out.println("Percentage Completed: COMPLETED");
                    uploadState = "COMPLETED";
                } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                    uploadState = "Error";
                }

            };
            request.setGeneralProgressListener(pl);
            s3Client.putObject(request);
            // Reaching this line means putObject returned without throwing, so COMPLETED is set
            // whatever the listener recorded.
            uploadState = "COMPLETED";
        } catch (AmazonS3Exception ex) {
            // Only AmazonS3Exception is caught, and its message follows the Error prefix that
            // errorOccured matches; any other exception leaves the method with uploadState as the
            // listener left it.
            uploadState = "Error: " + ex.getMessage();
        }
    }

    float getPercentage() {
        return percentage;
    }

    String getState() {
        return uploadState;
    }

    boolean isTransferred() {
        return uploadState.equals("COMPLETED");
    }

    boolean errorOccured() {
        return uploadState.startsWith("Error");
    }

}
