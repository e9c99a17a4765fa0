/*
 * Uploads one local file to a bucket in a blocking call and reports success as a boolean. Each
 * putObject call builds its own client from the stored endpoint and credentials, and from the
 * region when setRegion ran first.
 */
package dorvivel.com.dorvivel;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

class S3PutObjectRequest {
    private final String endpoint, key, secret, bucket;
    private Regions regions;

    S3PutObjectRequest(String endpoint, String key, String secret, String bucket) {
        this.endpoint = endpoint;
        this.key = key;
        this.secret = secret;
        this.bucket = bucket;
    }

    void setRegion(String regionString) {
        this.regions = Regions.fromName(regionString);
    }

    boolean putObject(String objectKey, File inputFile) {
        try {
            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setProtocol(Protocol.HTTPS);
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
            AmazonS3Client s3Client = new AmazonS3Client(awsCreds, clientConfig);
            // Path-style addressing keeps the bucket name in the URL path.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            if (this.regions != null) {
                s3Client.setRegion(Region.getRegion(regions));
            }
            s3Client.setEndpoint(endpoint);
            // This returns only after the upload finishes, so the true below means the service
            // accepted the object.
            s3Client.putObject(new PutObjectRequest(bucket, objectKey, inputFile));
            return true;
        } catch (AmazonS3Exception ex) {
            ex.printStackTrace();
        }
        // This is reached only after an AmazonS3Exception; other exceptions from the client
        // propagate instead of giving false.
        return false;
    }
}
