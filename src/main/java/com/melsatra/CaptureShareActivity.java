/*
 * init merges the intent's single path into the path list, picks that path's index and shows the
 * picture; each tap on the image moves one step forward, wrapping round at the end.
 */
package com.melsatra;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a picture full size: the extra "imagepath" first; a tap goes on to the next one of "imagepath_list".
 * Subclasses set their layout (with an ImageView capture_image) and then call init().
 */
public class CaptureShareActivity extends Activity {

    boolean isFromLocalCamera = true;

    protected ImageView imageView;

    protected List<String> imagePaths = new ArrayList<String>();

    protected int imageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    void init() {
        String path = getIntent().getStringExtra("imagepath");
        List<String> list = (List<String>) getIntent().getSerializableExtra("imagepath_list");
        if (list != null) {
            // Copied into a new list, so putting the single path in front does not alter the list
            // held by the intent.
            imagePaths = new ArrayList<String>(list);
        }
        // The single path goes in front only when it is absent, so it is never listed twice.
        if (path != null && !imagePaths.contains(path)) {
            imagePaths.add(0, path);
        }
        // indexOf gives -1 only when path is null, and max maps that to 0; e.g. list [a,b,c] with
        // path b starts at 1, while path d gives [d,a,b,c] and index 0.
        imageIndex = Math.max(0, imagePaths.indexOf(path));
        imageView = (ImageView) findViewById(R.id.capture_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!imagePaths.isEmpty()) {
                    // From the last index, (index + 1) % size goes back to 0.
                    showImage((imageIndex + 1) % imagePaths.size());
                }
            }
        });
        if (!imagePaths.isEmpty()) {
            showImage(imageIndex);
        }
    }

    protected void showImage(int index) {
        imageIndex = index;
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(index)));
    }
}
