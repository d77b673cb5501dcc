/*
 * Displays the privacy-policy layout; it reads no extras, so the fromMenu flag sent by the menu
 * changes nothing here.
 */
package com.torvevan.ganesha_video_status;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
