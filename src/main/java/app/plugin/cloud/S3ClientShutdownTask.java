/*
 * Shuts down the shared CloudClientFactory client if present, then clears it so getS3Client
 * rebuilds.
 */
package app.plugin.cloud;

public class S3ClientShutdownTask implements Runnable {
    @Override
    public void run() {
        if(CloudClientFactory.s3Client != null) {
            CloudClientFactory.s3Client.shutdown();
        }
        CloudClientFactory.s3Client = null;
    }
}
