/*
 * Launches the screen named by a system property, waits through Host until its list has rows, and
 * prints the toolbar title and each row's title. It then lays out and draws the window at a fixed
 * 720 by 1280 pixels and writes the result as a PNG under target. Host is created first, so its
 * cleared statics and registered binders are in place before setup() runs the screen's lifecycle.
 */
package com.rennonor.djopus.fulloffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen (Audio620168 or Audio620170) under Robolectric, prints its
 * title and rows, and saves what it shows as target/SCREEN.png. Run it alone:
 * mvn test -Dtest=LaunchExample -Dscreen=Audio620170
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio620170");
        Host host = new Host();
        // The class is looked up in this test's own package, so -Dscreen takes only the simple
        // name, and asSubclass fails here for a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(type).setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The result is not checked, so a list still empty after 10 s simply prints no rows below.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
            System.out.println("Row " + i + ": " + ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
        }
        View root = screen.getWindow().getDecorView();
        // 720 by 1280 pixels is the qualifiers' 360dp by 640dp at xhdpi's factor of 2, so the
        // drawing matches the configured screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory has to exist
        // already.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
        host.stop();
    }
}
