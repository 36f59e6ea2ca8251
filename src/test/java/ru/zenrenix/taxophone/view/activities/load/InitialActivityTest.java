package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InitialActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Runs the main looper until the activity starts another one (the start chain works on background threads). */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper
        // each round so results posted by the background work can run; null means nothing was
        // started in that time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Starts the app from the launcher and gives the screen the start chain opens. */
    public static Intent startTheApp() throws InterruptedException {
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent next = nextStarted(initial);
        assertNotNull("the start chain routes somewhere", next);
        return next;
    }

    static String routeOfAFreshStart() throws InterruptedException {
        return startTheApp().getComponent().getClassName();
    }

    @Test
    public void aFreshInstallStartsWithSignIn() throws Exception {
        Intent next = startTheApp();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        Activity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(auth, "start");
    }
}
