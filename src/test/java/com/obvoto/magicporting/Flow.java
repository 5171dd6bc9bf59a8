package com.obvoto.magicporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvoto.magicporting.activity.LoginActivity;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.UsbPlugActivity;
import com.obvoto.magicporting.manager.Jug;
import com.obvoto.magicporting.activity.shared.BarcodeActivity;
import com.obvoto.magicporting.activity.shared.CameraActivity;
import com.obvoto.magicporting.activity.shared.CameraLoadingActivity;
import com.obvoto.magicporting.activity.shared.CameraReviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stub.server.Backend;
import stub.usb.Reader;

/** Drives the app's screens as a shop employee does, against the stand-ins. */
public final class Flow {
    public static final String USER = "shop01";
    public static final String PASSWORD = "Shop01pass";

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> parents = new HashMap<>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();

    private Flow() {
    }

    /** Runs the main looper (and its delayed tasks) until cond holds; background threads run meanwhile. */
    public static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher's start of the app, with the back-end's data and the reader's cards fresh. */
    public static LoginActivity launch() {
        Backend.start();
        Backend.reset();
        return launcher();
    }

    /** The launcher's start of the app. */
    public static LoginActivity launcher() {
        // the threads an earlier run's screens left talking to the reader end first, as with a new process
        Jug.stopUsbThread();
        Jug.killInteruptThread();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("com.obvoto.magicporting.")) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Reader.reset();
        controllers.clear();
        parents.clear();
        requestCodes.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return start(null, LoginActivity.class, launcher, -1);
    }

    /** Signs in on the shown sign-in box. */
    public static void signIn(LoginActivity login, String user, String password) {
        await("sign-in box", () -> login.findViewById(R.id.llSignInFade).getVisibility() == View.VISIBLE);
        type(login, R.id.etUsername, user);
        type(login, R.id.etPassword, password);
        click(login, R.id.bLogin);
    }

    /** From the launcher: sign in as the standard user with the reader plugged in, to the menu. */
    public static MenuActivity toMenu() {
        return toMenu(USER, PASSWORD);
    }

    /** From the launcher: sign in with the reader plugged in, to the menu. */
    public static MenuActivity toMenu(String user, String password) {
        // plugged after the start, as the start ends the USB polling thread an earlier run left behind
        LoginActivity login = launch();
        Reader.plugIn();
        signIn(login, user, password);
        UsbPlugActivity usb = next(login, UsbPlugActivity.class);
        await("reader ready", usb::isFinishing);
        finishTo(usb);
        return next(login, MenuActivity.class);
    }

    /** Waits for `from` to start an activity, checks its class, and brings it up as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(cls.getSimpleName() + " started", () -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        Intent intent = started[0].intent;
        assertNotNull(intent.getComponent());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> parent = controllers.get(from);
        if (parent != null && !from.isFinishing()) {
            parent.pause();
        }
        T child = start(from, cls, intent, started[0].requestCode);
        if (parent != null && !from.isFinishing()) {
            parent.stop();
        }
        return child;
    }

    /** Delivers the finished child's result to the activity that started it, which comes back to the front. */
    @SuppressWarnings("unchecked")
    public static void finishTo(Activity child) {
        await(child.getClass().getSimpleName() + " finished", child::isFinishing);
        ActivityController<? extends Activity> controller = controllers.remove(child);
        controller.pause();
        Activity parent = parents.remove(child);
        Integer requestCode = requestCodes.remove(child);
        Activity from = child;
        // a parent that finished too hands the turn to its own parent, as Android's back stack does
        while (parent != null && parent.isFinishing() && parents.containsKey(parent)) {
            from = parent;
            parent = parents.remove(from);
            requestCode = requestCodes.remove(from);
        }
        if (parent != null && !parent.isFinishing()) {
            if (requestCode != null && requestCode >= 0) {
                shadowOf(parent).callOnActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
            }
            ActivityController<? extends Activity> back = controllers.get(parent);
            back.restart().resume();
        }
        controller.stop().destroy();
    }

    private static <T extends Activity> T start(Activity from, Class<T> cls, Intent intent, int requestCode) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        controllers.put(activity, controller);
        if (from != null) {
            parents.put(activity, from);
            requestCodes.put(activity, requestCode);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        await(a.getResources().getResourceEntryName(id) + " enabled", v::isEnabled);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** All text of the latest dialog still shown, or null. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : text(d.getWindow().getDecorView());
    }

    public static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a dialog's button by its text. */
    public static void clickDialog(String label) {
        View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("no button " + label, b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the field of the dialog once it shows, and confirms it. */
    public static void answerDialog(String text) {
        await("dialog with a field", () -> dialogText() != null
                && editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The text of the Snackbar shown on the activity, or null. */
    public static String snackbar(Activity a) {
        View bar = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    /** The text of the TextView id on a. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of every visible view under v. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Answers a dialog's positive button once it shows. */
    public static void whenDialog(String what, int which) {
        await(what, () -> dialogText() != null);
        clickDialog(which);
    }

    /** Scans text on the barcode screen that caller opens through the camera loading screen; the result goes back to caller. */
    public static void scan(Activity caller, String text) {
        CameraLoadingActivity loading = next(caller, CameraLoadingActivity.class);
        BarcodeActivity barcode = next(loading, BarcodeActivity.class);
        ((ZBarScannerView) ((ViewGroup) barcode.findViewById(android.R.id.content)).getChildAt(0))
                .deliver(text, BarcodeFormat.CODE128);
        finishTo(barcode);
        finishTo(loading);
    }

    /** Takes a photo on the camera screen that caller opens through the loading screen; returns the review screen. */
    public static CameraReviewActivity photo(Activity caller) {
        CameraActivity camera = next(next(caller, CameraLoadingActivity.class), CameraActivity.class);
        click(camera, R.id.bCameraCapture);
        return next(camera, CameraReviewActivity.class);
    }
}
