/*
 * Launches every activity the manifest lists for MAIN and LAUNCHER in this package, each with a
 * new ServiceHost so it starts with its own AudioService and a clean broadcast bus. After
 * settling, it lays the window out at the display size, collects the text of each visible TextView
 * in tree order into a UTF-8 file, and draws the window into a PNG. It then prints where both were
 * written. Native graphics mode is needed for window.draw to produce real pixels.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (README): runs the app in its host, Robolectric, as Android's launcher does.
 * Each MAIN/LAUNCHER entry of the manifest is launched with its services running; what it shows
 * is written to target/start/<screen>.txt (the visible texts) and target/start/<screen>.png (the
 * window as Robolectric's native graphics draws it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void launchEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        File out = new File("target/start");
        out.mkdirs();
        // Setting the package restricts the query to this app's launcher entries.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ServiceHost host = new ServiceHost();
            // The intent keeps MAIN and LAUNCHER but names this entry's class, as the launcher
            // does.
            Activity screen = Robolectric.buildActivity(type, new Intent(main).setClassName(app, name)).setup().get();
            host.settle();

            View window = screen.getWindow().getDecorView();
            DisplayMetrics display = screen.getResources().getDisplayMetrics();
            // An exact measure at the display size followed by a layout at the same size gives
            // every view its final bounds before texts are read and the window is drawn.
            window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, display.widthPixels, display.heightPixels);
            StringBuilder texts = new StringBuilder();
            collectTexts(window, texts);
            String screenName = type.getSimpleName();
            Files.write(new File(out, screenName + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            Bitmap picture = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (OutputStream png = new FileOutputStream(new File(out, screenName + ".png"))) {
                // PNG is lossless, so the quality value of 100 does not change the picture.
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println(entry.loadLabel(app.getPackageManager()) + " (" + name + "): target/start/" + screenName + ".txt and .png");
            System.out.print(texts);
        }
    }

    /**
     * Skips a whole subtree once a view is not shown, since a hidden or gone parent hides all its
     * children. Buttons and other TextView subclasses count too, and empty texts are left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
