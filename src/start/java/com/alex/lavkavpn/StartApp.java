/*
 * Runs the app's launch path under Robolectric with native graphics on a 360 by 640 dp xhdpi
 * screen. launch resolves the enabled launcher entry, builds DesignEntry with that intent, then
 * builds each activity the current one starts until one starts nothing, and lets the main looper
 * run two seconds of queued work. The start test saves the decor view as a PNG and prints every
 * visible text. AccountTest reuses launch, follow and idle to reach and drive the real screens.
 */
package com.alex.lavkavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app under Robolectric as the launcher does (the application,
 * then the enabled launcher alias, DesignEntry, MainActivity), writes a screenshot of the screen
 * shown to target/start/home.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity home = launch();
        System.out.println("Screen: " + home.getClass().getName());
        System.out.println("Screenshot: " + screenshot(home, "home").getAbsolutePath());
        print(home.getWindow().getDecorView(), "");
    }

    /** Taps the launcher icon: resolves the enabled alias and follows the activities it starts. */
    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        if (entries.isEmpty()) throw new AssertionError("No enabled launcher entry");
        // Only the first resolved entry is used, and the intent passed on names that entry's
        // component.
        ResolveInfo entry = entries.get(0);
        Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName,
                entry.activityInfo.name);
        // DesignEntry is the class built, whichever alias resolved; it receives the alias intent
        // as its starting intent.
        Activity current = Robolectric.buildActivity(DesignEntry.class, intent).setup().get();
        Intent next;
        // Each started intent is drained and built in turn, and the loop ends with the last
        // activity that started nothing.
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            current = follow(next).get();
        }
        // Two seconds of looper time lets delayed posts run, such as MainActivity's one-second
        // repaint.
        idle(2000);
        return current;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> follow(Intent intent) {
        try {
            // The intent must carry an explicit component; getComponent returns null otherwise and
            // the lookup fails before any activity is built.
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is zero, as it is before any layout pass.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void print(View view, String indent) {
        // isShown is false for a hidden view and for anything under a hidden parent, so a whole
        // hidden branch is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Multi-line text is indented on each line; every level receives the same indent, so
            // the output stays flat.
            System.out.println(indent + ((TextView) view).getText().toString()
                    .replace("\n", "\n" + indent));
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
