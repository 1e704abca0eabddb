/*
 * Stand-in for the device that launches the app: does the host's part and no more. It starts the
 * stand-in server, installs the route and the keystore, reports a working network, starts MainActivity under Robolectric, lets
 * it load, prints the visible screen as text and saves a picture of it to target/screen.png.
 * Run it with: mvn -q test -Pstart (it is not one of the tests).
 */
package org.garlevik.buildermarket;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void launch() throws Exception {
        ServerRoute.install(); Device.network(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the feed's request come back and its first page bind.
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        describe(screen, text);
        System.out.println("---- screen ----\n" + text + "----------------");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/screen.png");
    }

    /** Titles, texts, buttons and inputs that are shown, in layout order, one a line. */
    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) out.append("[input: ").append(((EditText) view).getHint()).append("]\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        else if (view.isClickable() && view.getContentDescription() != null) out.append("[").append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
}
