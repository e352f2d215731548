/*
 * Shows the privacy policy layout, then applies the app fonts to the window's decor view, passing
 * null when the activity has no window.
 */
package com.pelrovik.vpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.servers.VpnUtils;

/** Privacy policy, shown in-app. */
public final class PrivacyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        VpnUtils.applyFonts(getWindow() != null ? getWindow().getDecorView() : null);
    }
}
