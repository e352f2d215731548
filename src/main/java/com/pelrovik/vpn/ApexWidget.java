/*
 * Repaints each home-screen widget instance the system asks to update, handing every id in turn to
 * VpnUtils.updateWidget with the same context and manager.
 */
package com.pelrovik.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.servers.VpnUtils;

/**
 * Home-screen widget: each instance is repainted on update.
 */
public final class ApexWidget extends AppWidgetProvider {
    public static final int INITIAL_VALUE = 0;

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) VpnUtils.updateWidget(ctx, mgr, id);
    }
}
