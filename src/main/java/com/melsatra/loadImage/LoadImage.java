/*
 * Shows a picture in an ImageView, either from a file directly or after a background S3 download
 * run on LoadHelper's pool. currentPath records the latest request, and the finished download is
 * shown on the main looper only if no newer call replaced it.
 */
package com.melsatra.loadImage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melsatra.aws.android.AmazonClientManager;

import java.io.File;

/** An ImageView showing a picture file; setImageUrl downloads the picture from S3 off the UI thread first. */
public class LoadImage extends ImageView {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by both setters, so a later setImageFile also stops an earlier download from being
     * shown.
     */
    private volatile String currentPath;

    public LoadImage(Context context) {
        super(context);
    }

    public LoadImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageFile(File file) {
        if (file == null) {
            currentPath = null;
            setImageDrawable(null);
        } else {
            currentPath = file.getPath();
            setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    /** Downloads bucket/imageKey to localPath (if it is not there) and shows it, unless the view moved on meanwhile. */
    public void setImageUrl(final String localPath, final AmazonClientManager clientManager, final String bucket,
            final String imageKey, final boolean fetchCredential, final long uid) {
        // Recorded before the job is queued; e.g. a recycled row set to A then B ignores A when it
        // finishes late, because currentPath is B.
        currentPath = localPath;
        LoadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final File file = LoadHelper.download(clientManager, bucket, imageKey, localPath, fetchCredential, uid);
                // On a failed download nothing is posted and the view keeps what it showed.
                if (file != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (localPath.equals(currentPath)) {
                                // Clears any placeholder background before the picture is set.
                                setBackgroundResource(0);
                                setImageFile(file);
                            }
                        }
                    });
                }
            }
        });
    }
}
