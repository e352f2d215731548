package com.pelrovik.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in Robolectric as Android does: prints the launcher screen's text and saves its picture. */
public final class StartApp {
    public static void main(String[] args) throws Exception {
        ApiServer server = ApiServer.start(Paths.get("stubs/server/data"));
        // runClasses collects test failures into its result rather than throwing them, so the
        // server is stopped on a failed run as well.
        boolean ok = JUnitCore.runClasses(Screen.class).wasSuccessful();
        server.stop();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Screen {
        @Test
        public void show() throws Exception {
            android.content.Context app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Takes the first activity that matches; get(0) throws if the manifest has no launcher
            // activity for the package.
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(root);
            // Measuring with EXACTLY specs and then laying out at the same size makes the view
            // tree fill the bitmap; draw needs both steps done first.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        }

        private static void print(View view) {
            // Views that are INVISIBLE or GONE are skipped together with their children.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // A TextView with empty text prints its hint in brackets, and "[null]" when it has
                // no hint. Views that are neither a TextView nor a ViewGroup print nothing.
                String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
                System.out.println("  " + shown);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
