package com.pelmetro.magictv.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.CheckIp;
import standin.TvBox;

/**
 * The start (README): opens the main screen under Robolectric against the box and check-ip
 * stand-ins, prints the rows its list shows and saves the screen as target/screen.png. Its name
 * keeps it out of the plain test run; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        try (TvBox box = Stage.startBox(); CheckIp checkIp = new CheckIp(CheckIp.PORT)) {
            Stage.presetHost("127.0.0.1", box.getPort());
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Stage.waitFor("the box in the list", () -> MainActivityTest.rows(a).size() > 2);
            for (String row : MainActivityTest.rows(a))
                System.out.println("ROW: " + row);
            View root = a.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        }
    }
}
