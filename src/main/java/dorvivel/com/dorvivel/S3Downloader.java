/*
 * Downloads one object from an S3-compatible bucket into a local file. A fresh client is built for
 * each call with HTTPS, path-style access, 60-second connection and socket timeouts, an optional
 * region set through setRegion, and the stored endpoint.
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
import com.amazonaws.services.s3.model.GetObjectRequest;

import java.io.File;

class S3Downloader {

    private String endpoint;
    private String key;
    private String secret;
    private String bucket;
    private Regions regions;

    S3Downloader(String endpoint, String key, String secret, String bucket) {
        this.endpoint  = endpoint;
        this.key       = key;
        this.secret    = secret;
        this.bucket    = bucket;
    }

    void setRegion(String region)
    {
        regions = Regions.fromName(region);
    }

    /**
     * Writes the object at key path into file and returns nothing; a service error is printed and
     * then rethrown.
     */
    void downloadFile(String path, File file) {
        try
        {

            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setProtocol(Protocol.HTTPS);
            // Both timeouts are in milliseconds, so a connection or a stalled read gives up after
            // one minute.
            configuration.setConnectionTimeout(60000);
            configuration.setSocketTimeout(60000);

            AmazonS3Client amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(key, secret),configuration);
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            if(regions != null)
                amazonS3Client.setRegion(Region.getRegion(regions));

            amazonS3Client.setEndpoint(endpoint);
            // The region, when set, is applied before the endpoint, so the endpoint decides the
            // host.
            amazonS3Client.getObject(new GetObjectRequest(bucket,path),file);
        } catch (AmazonS3Exception e) {
            // Rethrowing after printing lets the caller see the failure, since the method returns
            // nothing.
            e.printStackTrace();
            // the caller learns that nothing was downloaded
            throw e;
        }
    }
}
