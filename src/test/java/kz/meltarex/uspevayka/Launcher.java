/*
 * Runs as a single JUnit test, so the app can be started without a device. Native graphics mode
 * makes drawing into a Bitmap give real pixels. The flow starts the local servers, picks the
 * activity from a system property, runs the main looper, and then draws the whole window into a
 * PNG.
 */
package kz.meltarex.uspevayka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, and writes a screenshot of the started screen:
 * MainActivity, or ChildActivity when -Dchild=ID is given. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The servers come up before the activity, so network calls made while the screen opens
        // reach the local servers.
        LocalServers.start();
        String childId = System.getProperty("child");
        Activity activity;
        if (childId == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class);
            // A non-numeric -Dchild value throws NumberFormatException here and fails the run.
            intent.putExtra("arg_child_id", Integer.parseInt(childId));
            activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        }
        // Runs the work posted while starting, including layout. With no size, createBitmap would
        // throw on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and is named after the activity class,
        // e.g. ChildActivity.png, so each run overwrites the last one.
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
