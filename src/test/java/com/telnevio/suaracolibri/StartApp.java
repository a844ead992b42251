/*
 * Builds the Host without serving audio, starts the player, waits until the list has at least one
 * row, prints the action bar title and each row's title and status, and then draws the decor view
 * into an ARGB bitmap saved as a PNG.
 */
package com.telnevio.suaracolibri;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app with Robolectric as the host, at a phone's size: prints the screen's texts and
 * writes target/screenshots/start.png. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        host.await("the playlist", () -> list.getChildCount() > 0);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            System.out.println("Row " + (n + 1) + ": " + ((TextView) row.findViewById(R.id.trackTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.trackStatus)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, about 720 by 1280 px for 360 by 640 dp
        // at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // Destroys the services the run started.
        host.stop();
    }
}
