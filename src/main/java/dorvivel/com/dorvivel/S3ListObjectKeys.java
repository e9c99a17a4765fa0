/*
 * Lists every object under a prefix in one bucket of an S3-compatible service and returns them as
 * a JSON array. The constructor stores the endpoint, credentials and bucket, and setRegion must
 * come before listObjects, because listObjects builds a new client from the fields as they are at
 * that moment. listObjects pages through the listing with continuation tokens and keeps only keys
 * that do not end in a slash.
 */
package dorvivel.com.dorvivel;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class S3ListObjectKeys {
    private Context context;
    private String endpoint, key, secret, bucket;
    private Regions regions;

    S3ListObjectKeys(Context context, String endpoint, String key, String secret, String bucket) {
        this.context = context;
        this.endpoint = endpoint;
        this.key = key;
        this.secret = secret;
        this.bucket = bucket;
    }

    /**
     * The SDK's Regions enum matches the name; a name it does not know makes fromName throw
     * instead of setting the field.
     */
    void setRegion(String regionString) {
        this.regions = Regions.fromName(regionString);
    }

    JSONArray listObjects(String prefix) {
        JSONArray keys = new JSONArray();
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setSocketTimeout((int) TimeUnit.MINUTES.toMillis(2L));
        clientConfig.setProtocol(Protocol.HTTPS);
        AWSCredentials awsCredentials = new BasicAWSCredentials(this.key, this.secret);
        AmazonS3Client s3client = new AmazonS3Client(awsCredentials, clientConfig);
        // Path-style access puts the bucket in the URL path rather than in the host name, so the
        // endpoint needs no per-bucket subdomains.
        s3client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        if (this.regions != null) {
            s3client.setRegion(Region.getRegion(this.regions));
        }

        // This is set after the region so that requests go to this endpoint rather than to the
        // region's default one.
        s3client.setEndpoint(this.endpoint);


        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(this.bucket).withPrefix(prefix);
        ListObjectsV2Result result;
        do {
            result = s3client.listObjectsV2(req);
            for (S3ObjectSummary objectSummary :
                    result.getObjectSummaries()) {
                // Skip folder placeholder keys
                if (!objectSummary.getKey().endsWith("/")) {
                    try {
                        JSONObject dataObject = new JSONObject();
                        String name = objectSummary.getKey();
                        // For key photos/trip/a.jpg this gives a.jpg; a key with no slash has
                        // lastIndexOf -1 and is kept whole.
                        name = name.substring(name.lastIndexOf("/") + 1);
                        dataObject.put("objectKey", objectSummary.getKey());
                        dataObject.put("objectName", name);
                        dataObject.put("objectSize", objectSummary.getSize());
                        keys.put(dataObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Each page carries the token for the next one, and the loop stops after the first
            // page that is not truncated, so an empty listing still makes one request.
            req.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
        return keys;
    }

}
