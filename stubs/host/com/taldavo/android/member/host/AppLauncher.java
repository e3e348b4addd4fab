/*
 * The start command (see README): runs the server replacement, launches StartActivity as the
 * launcher does, with a link whose referrer points the app at that server, then follows every
 * screen the app opens. It prints the screens it passed and writes a PNG of the last one to
 * target/screens/. Run it with: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.taldavo.android.member.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.server.MemberServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        try (MemberServer server = new MemberServer()) {
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("taldavomember://launch?referrer=" + server.baseUrl() + "/"));
            launch.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
            Activity screen = AppHost.open(launch);
            System.out.println("screen: " + screen.getClass().getSimpleName());
            while (true) {
                Intent next = AppHost.nextStartedScreen();
                if (next == null) {
                    // a screen may wait before it goes on, as the splash does
                    AppHost.advance(Duration.ofSeconds(6));
                    next = AppHost.nextStartedScreen();
                }
                if (next == null) {
                    break;
                }
                screen = AppHost.open(next);
                System.out.println("screen: " + screen.getClass().getSimpleName());
            }
            File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
            writePng(screen, png);
            System.out.println("last screen: " + screen.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
        }
    }

    private static void writePng(Activity screen, File png) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
