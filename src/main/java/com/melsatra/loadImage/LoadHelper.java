package com.melsatra.loadImage;

import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.manager.NVDeviceEventManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the picture downloads of LoadImage on a few background threads; stop() drops what is still waiting. */
public class LoadHelper {

    private static LoadHelper instance;

    private ExecutorService pool = Executors.newFixedThreadPool(3);

    public static synchronized LoadHelper getInstance() {
        if (instance == null) {
            instance = new LoadHelper();
        }
        return instance;
    }

    public synchronized void execute(Runnable job) {
        pool.execute(job);
    }

    public synchronized void stop() {
        pool.shutdownNow();
        pool = Executors.newFixedThreadPool(3);
    }

    /**
     * Downloads bucket/key into localPath unless it is there already. With fetchCredential the S3 credential for
     * the bucket is first asked from the service for the device owner uid. Returns the file, or null on failure.
     */
    public static File download(AmazonClientManager clientManager, String bucket, String key, String localPath,
            boolean fetchCredential, long uid) {
        File file = new File(localPath);
        synchronized (localPath.intern()) {
            if (file.isFile()) {
                return file;
            }
            AmazonS3Client s3;
            synchronized (LoadHelper.class) {
                if (fetchCredential) {
                    NVDeviceEventManager.getinstance().setAwsS3Token(clientManager, bucket, uid);
                }
                s3 = clientManager.s3();
            }
            File part = new File(localPath + ".part");
            try {
                file.getParentFile().mkdirs();
                s3.getObject(new GetObjectRequest(bucket, key), part);
                return part.renameTo(file) ? file : null;
            } catch (Exception e) {
                Log.w("LoadHelper", bucket + "/" + key + ": " + e.getMessage());
                part.delete();
                return null;
            }
        }
    }
}
