/*
 * The application. coldStart stays true until the first MainActivity of this process reads it, so
 * the main screen knows whether the process has just started.
 */
package com.pelrovik.vpn;

import android.app.Application;

public final class ApexApp extends Application {
    public static boolean coldStart = true;
}
