package com.example.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.android.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GloveStandIn;

/**
 * Starts the app the way a phone would, under Robolectric as its host (kept out of the plain
 * test run):
 *
 *   mvn -q test -Dtest=AppLauncher -Dactivity=GloveSetting [-Dscript=stubs/glove.script]
 *       [-Dpress=gloveOperator=2,wait=3000,startCalibrate,key=DPAD_UP] [-Dseconds=5]
 *
 * It sets the phone's state (Bluetooth on with a paired glove, storage mounted, permissions
 * granted), starts the stand-in glove with the script, starts the named activity, carries out
 * the presses in order (a spinner's id=position, a view's id or text to click it,
 * key=KEYCODE name, wait=ms, follow to go on in the screen the app last asked to open), lets the
 * app run for the given seconds while idling the main looper, then prints the texts on screen
 * and saves a screenshot to target/launcher/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String name = System.getProperty("activity", "MainActivity");
        BluetoothDevice glove = Phone.setUp();
        String script = System.getProperty("script", "");
        List<String> lines = script.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(script));
        GloveStandIn standIn = Phone.startGlove(glove, lines, System.out);

        Activity shown = Robolectric.buildActivity(activityClass(name)).setup().get();
        for (String press : System.getProperty("press", "").split(",")) {
            if (press.trim().equals("follow"))
                shown = follow(shown);
            else if (!press.trim().isEmpty())
                press(shown, press.trim());
        }
        Phone.run(Long.parseLong(System.getProperty("seconds", "3")) * 1000);

        View root = shown.getWindow().getDecorView();
        System.out.println("== on screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        File png = new File("target/launcher/" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        standIn.stop();
    }

    /** The activity of the manifest whose class has this simple (or full) name. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name))
                return (Class<? extends Activity>) Class.forName(info.name);
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    /** Starts the activity the app last asked to open. */
    private static Activity follow(Activity from) throws Exception {
        Intent asked = shadowOf(from).getNextStartedActivity(); // the most recent
        if (asked == null)
            throw new IllegalStateException(from.getClass().getSimpleName() + " asked to open nothing");
        System.out.println("== follow to " + asked.getComponent().getShortClassName());
        Activity to = Robolectric.buildActivity(activityClass(asked.getComponent().getClassName()), asked).setup().get();
        Phone.run(300);
        return to;
    }

    private static void press(Activity activity, String press) throws Exception {
        String[] kv = press.split("=", 2);
        System.out.println("== press " + press);
        if (kv[0].equals("wait")) {
            Phone.run(Long.parseLong(kv[1]));
            return;
        }
        if (kv[0].equals("key")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + kv[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            Phone.run(300);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            Phone.run(300);
            return;
        }
        int id = activity.getResources().getIdentifier(kv[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        ArrayList<View> withText = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(withText, kv[0], View.FIND_VIEWS_WITH_TEXT);
        if (view == null && !withText.isEmpty())
            view = withText.get(0);
        if (view == null)
            throw new IllegalArgumentException("no view " + kv[0] + " on " + activity.getClass().getSimpleName());
        if (kv.length == 2)
            ((Spinner) view).setSelection(Integer.parseInt(kv[1]));
        else
            view.performClick();
        Phone.run(300);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
            System.out.println("[" + ((Spinner) view).getSelectedItem() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
