/*
 * Deletes objects from an S3-compatible bucket, either a single key or every version of one key.
 * Each call builds its own AmazonS3Client over HTTPS with path-style access, the stored keys and
 * endpoint, plus a region if setRegion was called first. Only AmazonS3Exception is caught and
 * turned into a false result; other client errors reach the caller.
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
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;

class S3Deletion {

    private String endpoint;
    private String key;
    private String secret;
    private String bucket;
    private Regions regions;

    S3Deletion(String endpoint, String key, String secret, String bucket) {
        this.endpoint  = endpoint;
        this.key       = key;
        this.secret    = secret;
        this.bucket    = bucket;
    }

    /**
     * Must be called before the delete methods to have an effect; Regions.fromName throws
     * IllegalArgumentException for a name it does not know.
     */
    void setRegion(String region)
    {
        regions = Regions.fromName(region);
    }

    boolean deleteFile(String path) {
        try
        {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setProtocol(Protocol.HTTPS);

            AmazonS3Client amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(key, secret),configuration);
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            // The region is applied before setEndpoint, so the configured endpoint still decides
            // the host.
            if(regions != null)
                amazonS3Client.setRegion(Region.getRegion(regions));

            amazonS3Client.setEndpoint(endpoint);
            // Returns true whenever the service raises no error.
            amazonS3Client.deleteObject(bucket,path);
            return true;
        } catch (AmazonS3Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every stored version, including delete markers, whose key equals fileName exactly.
     * So fileName must be the full key, and directoryName only narrows the listing. Returns true
     * even when nothing matched.
     */
    boolean deleteVersioningFile(String directoryName, String fileName) {
        try
        {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setProtocol(Protocol.HTTPS);

            AmazonS3Client amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(key, secret),configuration);
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            if(regions != null)
                amazonS3Client.setRegion(Region.getRegion(regions));

            amazonS3Client.setEndpoint(endpoint);

            // The prefix narrows the listing: with directoryName "a/" and fileName "a/x.jpg", only
            // versions under "a/" are read, and only those of "a/x.jpg" are deleted.
            final ListVersionsRequest request = new ListVersionsRequest()
                    .withBucketName(bucket)
                    .withPrefix(directoryName);

            // Iterate through every version under the prefix and delete
            // those whose key equals fileName.
            VersionListing versionList;
            do {
                versionList = amazonS3Client.listVersions(request);
                for (S3VersionSummary objectSummary :
                        versionList.getVersionSummaries()) {

                    // Match the key name.
                    if (objectSummary.getKey().equals(fileName)) {
                        // Deleting by version id removes that version permanently instead of
                        // adding a delete marker.
                        amazonS3Client.deleteVersion(
                                new DeleteVersionRequest(bucket,
                                        objectSummary.getKey(),
                                        objectSummary.getVersionId()));
                    }
                }

                // Both markers from this page are needed to resume the listing, because one key
                // can have many versions spanning page boundaries.
                request.setKeyMarker(versionList.getNextKeyMarker());
                request.setVersionIdMarker(versionList.getNextVersionIdMarker());
            } while (versionList.isTruncated());

            // Reached only after the last untruncated page has been processed.
            return true;

        } catch (AmazonS3Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
