/*
 * Hosts the More content as a screen of its own. onCreate sets the layout and the back button, and
 * each onResume hands the whole window to MoreFragment.bind, so its views are filled again every
 * time the screen returns.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsatra.fragment.MoreFragment;
import com.qkeeper.R;

/** "More" on a phone: about, check for update, cache size, log out */
public class MoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_layout);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoreFragment.bind(this, getWindow().getDecorView());
    }

    /**
     * Starts the screen with no extras.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MoreActivity.class));
    }
}
