/*
 * Starts an asynchronous upload through the Android TransferUtility and lets callers watch it
 * through shared fields. uploadFile builds a client from the stored settings, hands the file to
 * TransferUtility and returns at once. The listener it registers then writes currentState and
 * percentage as the transfer proceeds. getState, errorOccured and awaitEnd read those fields, so
 * they only make sense after uploadFile has been called.
 */
package dorvivel.com.dorvivel;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.File;

public class S3Uploader {
    private Context context;
    private String endpoint, key, secret, bucket;
    // Set by the transfer's callbacks and read by pollers on other threads.
    private volatile String currentState = "";
    private Regions regions;
    private float percentage = 0;

    S3Uploader(Context appContext, String endpoint, String key, String secret, String bucket) {
        this.context = appContext;
        this.endpoint = endpoint;
        this.key = key;
        this.secret = secret;
        this.bucket = bucket;
    }

    void setRegion(String regionString) {
        this.regions = Regions.fromName(regionString);
    }

    public void uploadFile(String objectKey, File inputFile) {
        try {
            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setProtocol(Protocol.HTTPS);
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
            AmazonS3Client s3Client = new AmazonS3Client(awsCreds, clientConfig);

            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            if (this.regions != null) {
                s3Client.setRegion(Region.getRegion(regions));
            }
            s3Client.setEndpoint(endpoint);
            // TransferUtility needs the Context given to the constructor; upload returns an
            // observer right away while the transfer continues in the background.
            TransferUtility transferUtility = new TransferUtility(s3Client, context);
            TransferObserver uploader = transferUtility.upload(this.bucket, objectKey, inputFile);
            uploader.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int i, TransferState transferState) {
                    // TransferState names such as COMPLETED or FAILED are stored as text, which is
                    // what getState and errorOccured compare against.
                    currentState = transferState.toString();
                    System.out.print(transferState);
                }

                @Override
                public void onProgressChanged(int i, long l, long l1) {
                    // Progress is current bytes over total bytes as TransferListener reports them,
                    // so 512 of 2048 gives 25; a total of 0 gives NaN or infinity.
                    percentage = (float) l / l1 * 100;
                }

                @Override
                public void onError(int i, Exception e) {
                    currentState = "Error: " + e.getMessage();
                }
            });
        } catch (AmazonS3Exception ex) {
            // Only failures raised while setting up the transfer land here; failures during the
            // transfer arrive through onError.
            currentState = "Error: " + ex.getMessage();
            ex.printStackTrace();
        }
    }

    float getPercentage() {
        return percentage;
    }


    boolean getState() {
        return currentState.equals("COMPLETED");
    }

    boolean errorOccured() {
        // TransferUtility reports FAILED after onError, which replaces the "Error" state.
        return currentState.startsWith("Error") || currentState.equals("FAILED");
    }

    /**
     * Waits, a tenth of a second at a time, until the transfer has completed or failed; true once
     * it is stored.
     */
    boolean awaitEnd() throws InterruptedException {
        // If the transfer never reports COMPLETED, FAILED or an error, this loop does not end on
        // its own; only an interrupt ends it, with InterruptedException.
        while (!getState() && !errorOccured()) {
            Thread.sleep(100);
        }
        return getState();
    }


}
