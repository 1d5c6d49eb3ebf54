/*
 * Starts the app under Robolectric through Ui.start and draws the decor view into a bitmap of its
 * laid-out size. It writes that bitmap to target/screen.png, then prints the screen id, the
 * account fields, ad readiness and the elapsed wall time.
 */
package com.brinera.mi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: runs the app under Robolectric and writes what the screen shows to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        long t0 = System.currentTimeMillis();
        Ui ui = Ui.start();
        View root = ui.activity.getWindow().getDecorView();
        // The bitmap takes the root view's measured size. Bitmap.createBitmap rejects a zero width
        // or height, so the view has to be laid out first.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        try (FileOutputStream fo = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("screen=" + ui.screen() + " (0 = main menu), account=" + Ui.get(ui.view, "accountText")
                + " loggedIn=" + Ui.get(ui.view, "accountLoggedIn") + " appId=" + Ui.get(ui.view, "accountAppId")
                + ", ads ready=" + AdManager.isReady() + ", wall ms=" + (System.currentTimeMillis() - t0)
                + ", wrote " + out.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }
}
