/*
 * Uploads local image files to an S3 bucket named in string resources and hands back a public URL
 * for each one. The constructor records itself as the shared instance returned by getInstance and
 * derives the bucket name and the static base image URL. It then calls configure, which builds the
 * S3 client and the TransferUtility that uploadImage relies on. When the system property
 * ccranch.s3.url is set, both the client endpoint and the base URL switch to it, and the client
 * uses path-style addressing. After a transfer completes, uploadImage makes the object publicly
 * readable on a separate thread and reports the result to the caller's listener on the main
 * thread.
 */
package com.quadazo.ccranch.aws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.quadazo.ccranch.R;

import java.io.File;
import java.util.UUID;

public class AWSManager {

    /**
     * Static, and overwritten by every constructor call, so all instances build URLs from the most
     * recently created manager.
     */
    private static String BASE_IMAGE_URL = "";
    private AmazonS3Client amazonS3Client;
    private AWSCredentialsProvider awsCredentialsProvider;
    private TransferUtility transferUtility;
    private Context context;
    private String BUCKET_NAME;
    private String key;
    private static AWSManager instance;

    public AWSManager(Context context) {
        // Assigns the static field, so getInstance returns the latest manager constructed and null
        // before any exists.
        this.instance = this;
        this.context = context;
        BUCKET_NAME = context.getString(R.string.bucket_name);
        BASE_IMAGE_URL = "https://" + this.context.getResources().getString(R.string.bucket_name) + ".s3.amazonaws.com/";
        if (System.getProperty("ccranch.s3.url") != null) {
            // With property value P and bucket B the base URL becomes P + B + "/". No slash is
            // inserted between P and B, and this layout matches the path-style access set in
            // configure.
            BASE_IMAGE_URL = System.getProperty("ccranch.s3.url") + BUCKET_NAME + "/";
        }
        configure();
    }

    public void configure() {
        // The values are read from string resources through the held context each time the SDK
        // asks for them.
        AWSCredentials credentialsObj = new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return context.getString(R.string.aws_access_key_id);
            }

            @Override
            public String getAWSSecretKey() {
                return context.getString(R.string.aws_secret_key);
            }
        };

        awsCredentialsProvider = new StaticCredentialsProvider(credentialsObj);
        amazonS3Client = new AmazonS3Client(awsCredentialsProvider);
        amazonS3Client.setRegion(Region.getRegion(Regions.US_WEST_1));
        // A custom endpoint is addressed path-style (endpoint/bucket/key) instead of by bucket
        // subdomain, which is the form the constructor's base URL assumes.
        if (System.getProperty("ccranch.s3.url") != null) {
            amazonS3Client.setEndpoint(System.getProperty("ccranch.s3.url"));
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // Created last so that uploads go through the client with its final region, endpoint and
        // options.
        transferUtility = new TransferUtility(amazonS3Client, context);

    }

    /**
     * The key joins the bucket name, the ID and a random UUID, with no separator between ID and
     * UUID: ID 7 gives profile/B-7 followed by the UUID and .jpg.
     */
    public void uploadImage(int ID, String path, final OnUploadListener onUploadListener) {
        // Each upload keeps its own key, so uploads that overlap report their own objects.
        final String key = "profile/" + BUCKET_NAME + "-" + ID + UUID.randomUUID() + ".jpg";

        final TransferObserver transferObserver = transferUtility.upload(BUCKET_NAME, key, new File(path));
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED leads to a callback here; other states are ignored, and transfer
                // failures arrive through onError.
                if (state.equals(TransferState.COMPLETED)) {
                    // Make the uploaded image publicly readable, then report it on the main thread;
                    // a failed ACL call reports a failed upload.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs on its own thread because setObjectAcl is a blocking
                                // network request, which Android does not allow on the main
                                // thread.
                                amazonS3Client.setObjectAcl(BUCKET_NAME, key, CannedAccessControlList.PublicRead);
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                new Handler(Looper.getMainLooper()).post(() -> onUploadListener.onUpload(false, ""));
                                return;
                            }
                            // Built only after the ACL call returns, so any URL that is reported
                            // points at an object already made public-read.
                            final String imageURL = BASE_IMAGE_URL + key;
                            new Handler(Looper.getMainLooper()).post(() -> onUploadListener.onUpload(true, imageURL));
                        }
                    }).start();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                // Unlike the completion path, this call is not posted through a main-thread
                // Handler.
                onUploadListener.onUpload(false, "");
            }

        });
    }

    public static AWSManager getInstance() {
        return instance;
    }

    /**
     * Receives true with the public URL, or false with an empty string after a transfer or ACL
     * failure.
     */
    public interface OnUploadListener {
        void onUpload(boolean success, String url);
    }
}
