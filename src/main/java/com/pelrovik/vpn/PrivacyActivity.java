package com.pelrovik.vpn;

import android.os.Bundle;

import f.i_2;

import app.servers.VpnUtils;

/** Privacy policy, shown in-app. */
public final class PrivacyActivity extends i_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        VpnUtils.applyFonts(getWindow() != null ? getWindow().getDecorView() : null);
    }
}
