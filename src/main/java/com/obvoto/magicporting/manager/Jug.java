/*
 * Provides shared static helpers for the app's Android screens. getInstance(Context) or
 * setCurrentContext stores the current Activity in static fields that most helpers read, such as
 * preferences, toasts, snackbars, the update dialog, getString and dpToPx, so one of them must run
 * before those calls or they fail on a null context. It also owns the single USB worker thread:
 * setUsbThread swaps it, the lifecycle hooks pause and resume it through a flag, and stopUsbThread
 * ends it and releases the smart card device. Log sends each message to up to three outputs chosen
 * by static flags, and the map helpers turn device and app details into strings for HTTP logging.
 */
package com.obvoto.magicporting.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.UsbPlugActivity;
import com.obvoto.magicporting.api.SmartVASHttps;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.usb.SimContact;
import com.obvoto.magicporting.usb.SmartCardInterface;
import com.obvoto.magicporting.usb.SmartCardInteruptThread;
import com.obvoto.magicporting.usb.UsbThread;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * All state lives in static fields. Only appInstalledOrNot and happyRTRAccept are instance
 * methods, and getInstance supplies the shared object they need.
 */
public class Jug {

    /**
     * Created eagerly when the class loads; both getInstance overloads return this same object.
     */
    private static Jug ourInstance = new Jug();
    /**
     * Set together with mActivity by getInstance(Context) and setCurrentContext, and read by most
     * helpers below. It holds whichever screen registered last.
     */
    private static Context mContext;
    private static Activity mActivity;
    /**
     * The last EditText touched under a view tree wired by hideKeyboard; a touch on any other
     * wired view clears its focus.
     */
    private static EditText mEditText;
    public static HashMap<String, SimContact> SimContact = null;
    private static UsbThread usbThread = null;
    public static SmartCardInteruptThread interuptThread = null;
    /**
     * Reset to false by stopUsbThread whenever a running USB thread is stopped or replaced.
     */
    public static boolean UsbPermissionPass = false;
    /**
     * These three flags pick Log's outputs. enableDebugFile also keeps initApp from deleting the
     * log folder, so file logs survive a restart.
     */
    private static boolean enableDebugLog = true;
    private static boolean enableCrashlyticsLog = false;
    private static boolean enableDebugFile = false;
    public static boolean enableHttpLog = true;
    /**
     * Guards alertToUpdate so the dialog is built once. getInstance(Context) resets it, so each
     * newly registered screen can show it again.
     */
    public static boolean updateAlert = false;
    public static boolean saveConsentPhoto = false;
    private static String TAG = "Jug";
    public static String transactionId = "";
    /**
     * The one preferences file name used by every share getter and setter below.
     */
    private static String SHARE_PREF_KEY = "com.obvoto.magicportin.sharekey";
    /**
     * Becomes true only in initApp and false only in clearAllDataApp.
     */
    private static boolean activityIsForeground = false;
    public static int currentMenu = -1;
    public static boolean reloadCameraActivity = false;

    /**
     * The context is cast to Activity, so passing an application or service context throws
     * ClassCastException before anything is stored.
     */
    public static Jug getInstance(Context context) {
        mContext = context;
        mActivity = (Activity) context;
        updateAlert = false;
        Log(TAG, "set Instance");
        return ourInstance;
    }

    /**
     * Resets the app to a fresh session. The order is needed: clearAllDataApp sets the foreground
     * flag to false, so the flag is set true only after it, and a new transaction id is made last.
     */
    public static void initApp() {
        //delete all files
        if (!enableDebugFile){
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/MagicPorting");
            if(dir.isDirectory()) {
                String[] children = dir.list();
                // Only direct entries of the folder are removed; File.delete does not remove a
                // subdirectory that still has files in it.
                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
        }
        clearAllDataApp();
        activityIsForeground = true;
        ProfileUser.newAuthen = false;
        generateTransactionId();
    }

    public static Jug getInstance() {
        return ourInstance;
    }

    public static Context getCurrentContext() {
        return mContext;
    }

    /**
     * Stops the USB thread before clearing the user, SIM and CCB profiles, so the thread is gone
     * before the profile data is wiped.
     */
    public static void clearAllDataApp() {
        Jug.Log(TAG, "clear All Data in Application");
        activityIsForeground = false;
        stopUsbThread();
        ProfileUser.clearUserProfile();
        ProfileSIM.clearSIMProfile(false);
        ProfileSIM.CCB.clearCCBProfile();
    }

    /**
     * Same assignment and cast as getInstance(Context), but it neither logs nor resets
     * updateAlert.
     */
    public static void setCurrentContext(Context context) {
        mContext = context;
        mActivity = (Activity) context;
    }

    /**
     * A running thread is stopped first, which also resets UsbPermissionPass and releases the
     * smart card device, so a new thread starts without that permission flag. Passing null stops
     * the current thread and leaves none registered.
     */
    public static UsbThread setUsbThread(UsbThread new_thread) {
        if(usbThread != null){
            stopUsbThread();
        }
        usbThread = new_thread;
        return usbThread;
    }

    /**
     * Returns false when no thread is registered, so "no thread" and "running" look the same to
     * callers.
     */
    public static boolean usbThreadPauseStatus(){
        if(usbThread != null){
            return usbThread.usbPause;
        }else{
            return false;
        }
    }

    public static UsbThread getUsbThread() {
        return usbThread;
    }

    /**
     * Only sets the thread's usbPause field; with no registered thread nothing happens and nothing
     * is logged.
     */
    public static void pauseUsbThread(){
        if(usbThread != null){
            usbThread.usbPause = true;
            Jug.Log(TAG, "usbThread.Pause");
        }
    }

    public static void resumeUsbThread(){
        if(usbThread != null){
            usbThread.usbPause = false;
            Jug.Log(TAG, "usbThread.resume");
        }
    }

    /**
     * Flags the thread to stop, then interrupts it, then drops the reference and releases the
     * device. With no thread registered, the permission flag and device are left untouched.
     */
    public static void stopUsbThread(){
        if(usbThread != null){
            usbThread.killThread();
            usbThread.interrupt();
            UsbPermissionPass = false;
            usbThread = null;
            SmartCardInterface.releaseDevice();
        }
    }

    /**
     * Same pattern as stopUsbThread for the interrupt thread: set its kill flag, interrupt it,
     * forget it. No device is released here.
     */
    public static void killInteruptThread(){
        if(interuptThread != null){
            interuptThread.interuptKill = true;
            interuptThread.interrupt();
            interuptThread = null;
        }
    }

    private enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Finishes whatever activity was registered last, which need not be the screen now shown if
     * that screen never registered.
     */
    public static void finishCurrentActivity(){
        if(mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Lifecycle hook pair: resuming a screen clears the USB pause flag and pausing sets it, so the
     * worker thread is paused while no screen is in front.
     */
    public static void onResume(Context con, String tag){
        Jug.Log(tag, "onResume");
        resumeUsbThread();
    }

    public static void onPause(Context con, String tag){
        Jug.Log(tag, "onPause");
        pauseUsbThread();
    }

    public static void onStop(Context con, String tag){
        Jug.Log(tag, "onStop");
    }

    public static boolean isAppInForeground(){
        return activityIsForeground;
    }

    /**
     * Each enabled output runs on its own: logcat, then Crashlytics, then a file. All three can be
     * on at once.
     */
    public static void Log(String tag, String text) {
        if (enableDebugLog) {
            Log.i(tag, text);
        }
        if(enableCrashlyticsLog) {
            try {
                Crashlytics.log(tag + ":" + text);
            }
            catch (Exception e) {
                // If logging to Crashlytics throws, Fabric is initialized with the current
                // context. The message that failed is not sent again, so it only reaches the other
                // outputs.
                Fabric.with(mContext, new Crashlytics());
            }
        }
        if(enableDebugFile) {
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/MagicPorting");
            dir.mkdirs();
            // Appends lines like "yyyy/MM/dd HH:mm:ss.SSS> tag:text". Both branches create the
            // file if it is missing; the stream is opened and closed on every call.
            File file = new File(dir, "MagicPorting.txt");

            try {
                FileOutputStream stream;
                if (file.exists()) {
                    stream = new FileOutputStream(file, true);
                } else {
                    stream = new FileOutputStream(file);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                String currentDateandTime = sdf.format(new Date());

                String logLine = currentDateandTime + "> " + tag + ":" + text + "\n";
                // getBytes uses the platform's default charset.
                stream.write(logLine.getBytes());
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 17 and later the check uses isDestroyed, which exists only from that level; older
     * devices fall back to isFinishing. The activity is only queried when the dialog is non-null
     * and showing.
     */
    public static void dialogDismiss(Activity mAct ,ProgressDialog dialog){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (dialog != null && dialog.isShowing() && !mAct.isDestroyed()) {
                dialog.dismiss();
            }
        }else{
            if (dialog != null && dialog.isShowing() && !mAct.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    public static String getCurrentDate(){
        return getCurrentDate("yyyy/MM/dd HH:mm:ss");
    }

    /**
     * Locale.US keeps digits and the AM/PM marker in Latin form whatever the device language. A
     * new formatter per call means none is shared between threads.
     */
    public static String getCurrentDate(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(new Date());
    }
    /**
     * Builds a 12-hour time with no leading zeros and the day-period marker after it: 14:05:09 on
     * the clock gives "2:05:09 PM" after the date part.
     */
    public static String getSharePointDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss", Locale.US);
        String currentDateandTime = sdf.format(new Date());

        SimpleDateFormat sdfa = new SimpleDateFormat("a", Locale.US);
        String currentDateandTime_a = sdfa.format(new Date());
        // If the marker begins with either of the two characters tested, it is replaced by "AM" or
        // "PM"; any other marker is kept as formatted.
        if(currentDateandTime_a.substring(0,1).contentEquals("ก")){
            currentDateandTime_a = "AM";
        }else if(currentDateandTime_a.substring(0,1).contentEquals("ห")){
            currentDateandTime_a = "PM";
        }

        return currentDateandTime+" "+currentDateandTime_a;
    }

    /**
     * The Map overloads serialize through mapToString; the overloads without ChkUpd pass false for
     * it.
     */
    public static void httpLogging(int logID, String message, Map<String, String> data){
        SmartVASHttps.httpLogging(logID, message, mapToString(data), false);
    }

    public static void httpLogging(int logID, String message, String data){
        SmartVASHttps.httpLogging(logID, message, data, false);
    }

    public static void httpLogging(int logID, String message, Map<String, String> data, boolean ChkUpd){
        SmartVASHttps.httpLogging(logID, message, mapToString(data), ChkUpd);
    }

    public static void httpLogging(int logID, String message, String data, boolean ChkUpd){
        SmartVASHttps.httpLogging(logID, message, data, ChkUpd);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following getShareString sees the new value. mContext must already be set.
     */
    public static void setShareString(String key, String Value){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, Value);
        editor.apply();
    }

    public static void setShareBoolean(String key, boolean Value){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, Value);
        editor.apply();
    }

    /**
     * A missing key reads as the empty string.
     */
    public static String getShareString(String key){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    public static boolean getShareBoolean(String key, boolean defValue){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defValue);
    }

    /**
     * Writes empty strings instead of removing the keys, so getShareString returns "" either way;
     * other keys are kept.
     */
    public static void clearSharePref(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("token", "");
        editor.putString("user", "");
        editor.putString("seller_id", "");
        editor.apply();
    }

    /**
     * Stores false rather than removing the keys, so getShareBoolean with a default of true will
     * return false for them afterwards.
     */
    public static void clearUsbPref(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("usb_not_support", false);
        editor.putBoolean("usb_skip", false);
        editor.apply();
    }

    /**
     * The result is set before finish so the calling screen receives "TokenExpired" under the
     * "result" extra with RESULT_OK. The transition call comes after finish so it animates this
     * screen's exit.
     */
    public static void finishOnTokenExpired(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result","TokenExpired");
        mActivity.setResult(Activity.RESULT_OK, returnIntent);
        Jug.Log(TAG, "Token Expired");
        mActivity.finish();
        mActivity.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * One shared Toast, so a new message replaces the one showing instead of queueing behind it.
     */
    private static Toast jugToast = null;
    public static void jToast(String message){
        jToast(mContext, message);
    }
    /**
     * Runs on the UI thread of the given context, which must be an Activity. A reused toast keeps
     * the context it was first created with.
     */
    public static void jToast(Context context, final String message){
        final Context c = context;
        ((Activity) c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(jugToast == null) {
                    jugToast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
                }else {
                    // A cached toast with no view is replaced by a new one; otherwise only its
                    // text is swapped before showing it again.
                    if (jugToast.getView() == null) {
                        jugToast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
                    } else {
                        jugToast.setText(message);
                    }
                }
                jugToast.show();
            }
        });
    }
    /**
     * text_color and bg_color are color resource ids, not color values. The typeface is loaded
     * from assets on the caller's thread for every call, and the message is parsed as HTML, so
     * tags in it become formatting.
     */
    public static void SnackBar(final View views, final String message, final int text_color, final int bg_color) {
        final Typeface fontDtacBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/dtacTogether.ttf");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                Snackbar snack = Snackbar.make(views, message ,Snackbar.LENGTH_LONG);
                TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(mContext.getResources().getColor(text_color));
                tv.setTypeface(fontDtacBold);
                tv.setText(Html.fromHtml(message));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ViewGroup group = (ViewGroup) snack.getView();
                group.setBackgroundColor(mContext.getResources().getColor(bg_color));
                snack.show();
            }
        });
    }
    public static void SnackBar(final View views, final String message) {
        // Passes the two fixed color resources in the order text color, then background color.
        SnackBar(views, message, R.color.dtac_pink, R.color.text_white);
    }

    public static String getString(int resId){
        return mContext.getResources().getString(resId);
    }

    /**
     * The determinate drawable is tinted except when the manufacturer equals the one value tested
     * and the device runs Lollipop or later; the indeterminate drawable is always tinted.
     */
    public static void setProgressBarColor(Activity act, ProgressBar pb){
        if(!Build.MANUFACTURER.toLowerCase().contentEquals("samsung") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pb.getProgressDrawable().setColorFilter(act.getResources().getColor(R.color.actionbar_bg), PorterDuff.Mode.SRC_IN);
        }
        pb.getIndeterminateDrawable().setColorFilter(act.getResources().getColor(R.color.actionbar_bg), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Opens the USB plug screen with Menu "1" and finishes the given activity, so the back stack
     * does not return to it. Runs on that activity's UI thread.
     */
    public static void onUsbRemvoe(final Activity c) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent UsbIntent = new Intent(c, UsbPlugActivity.class);
                UsbIntent.putExtra("Menu", "1");
                c.startActivity(UsbIntent);
                c.finish();
                c.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });
    }

    /**
     * The roles are swapped against the labels: the negative button carries the confirm text and
     * finishes with result "BackPress", while the positive button carries the cancel text and only
     * closes the dialog. The dialog cannot be dismissed by back or an outside tap.
     */
    public static void onBackAlert(final Activity c) {
        final Activity act = c;

        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

                // set title
                alertDialogBuilder.setTitle(R.string.alert_exit_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.alert_exit_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_exit_confirm_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result","BackPress");
                                act.setResult(Activity.RESULT_OK, returnIntent);
                                act.finish();
                                act.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                            }
                        })
                        .setPositiveButton(R.string.alert_exit_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * uri is a package name. A missing package raises NameNotFoundException, which becomes false.
     */
    public boolean appInstalledOrNot(Context c, String uri) {
        PackageManager packageManager = c.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Meant to take the result of appInstalledOrNot. When installed, the package's launcher intent
     * is started; otherwise the store app is opened, falling back to the store web page when no
     * activity handles the market scheme.
     */
    public void happyRTRAccept(final Context c, final boolean installed) {
        ((Activity) c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    Jug.Log(TAG, "Launch Happy RTR");
                    Intent LaunchIntent = c.getPackageManager().getLaunchIntentForPackage("th.co.dtac.happy.rtr");
                    c.startActivity(LaunchIntent);
                } else {
                    Jug.Log(TAG, "Launch Google Play for Happy RTR");
                    try {
                        c.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + "th.co.dtac.happy.rtr")));
                    } catch (ActivityNotFoundException anfe) {
                        c.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + "th.co.dtac.happy.rtr")));
                    }
                }
            }
        });
    }

    /**
     * Shows at most once until updateAlert is reset, and only while the registered activity is not
     * finishing.
     */
    public static void alertToUpdate() {
        if(!updateAlert && !((Activity) mContext).isFinishing()) {
            updateAlert = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Jug.Log(TAG, "Alert for update");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle("Update new version!");
                    // set dialog message
                    alertDialogBuilder
                            .setMessage("This version is expired.")
                            .setCancelable(false)
                            .setNegativeButton("Update", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    // The button listener is replaced after show, since getButton needs the shown
                    // dialog. The View listener does not dismiss the dialog, so together with
                    // setCancelable(false) it stays on screen after a tap.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Jug.Log(TAG, "Update new version click");
                            try {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "com.obvoto.magicporting")));
                            } catch (ActivityNotFoundException anfe) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + "com.obvoto.magicporting")));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The reply's body, empty when the reply has no body. No charset is given, so the platform
     * default is used. readLine drops line breaks, so the lines are joined with nothing between
     * them: "a\nb" becomes "ab". Valid JSON still parses, since JSON strings cannot hold raw line
     * breaks.
     */
    public static String bodyOf(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        StringBuilder body = new StringBuilder();
        if (entity != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                // Closing the reader closes the entity's content stream. A streamed entity can be
                // read only once, so read each response once.
                reader.close();
            }
        }
        return body.toString();
    }

    /**
     * Returns false for any context that is not an Activity and for a finishing activity. A null
     * active network also counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context act) {
        boolean isAvai = false;
        if(act instanceof Activity) {
            if(!((Activity) act).isFinishing()) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        act.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                isAvai = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }
        return isAvai;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(mContext);
    }

    /**
     * parseDouble accepts forms such as "1e3", " 12 " and "NaN", as well as type suffixes. Any
     * string holding d or f is then rejected: "12" and "1e3" give true, "12d" and "3.0f" give
     * false, and "Infinity" also gives false because it contains f.
     */
    public static boolean isNumeric(String str) {
        boolean tmp;
        try {
            double d = Double.parseDouble(str);
            if(str.toLowerCase().contains("d") || str.toLowerCase().contains("f")){
                tmp = false;
            }else{
                tmp = true;
            }
        } catch(NumberFormatException nfe) {
            tmp = false;
        }
        return tmp;
    }

    /**
     * Builds a JSON-shaped string with keys and values URL-encoded, so quotes, commas and spaces
     * cannot break the braces: {a="b c"} becomes {"a":"b+c"}. A null key or value becomes "". An
     * empty map gives "{}", and the entry order follows the map's iteration order.
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("{");
        for (String key : map.keySet()) {
            // After the opening brace the length is 1, so a comma goes before every entry except
            // the first.
            if (stringBuilder.length() > 1) {
                stringBuilder.append(",");
            }
            String value = map.get(key);
            try {
                stringBuilder.append("\"");
                stringBuilder.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                stringBuilder.append("\":\"");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
                stringBuilder.append("\"");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch should not be
                // reached; it is wrapped in an unchecked exception to keep the signature free of
                // checked exceptions.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }

        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * FEATURE_CAMERA means a camera facing away from the screen, so a device with only a front
     * camera reports false.
     */
    public static boolean hasCamera(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * With no focused view, getCurrentFocus returns null; the resulting exception is caught and
     * only logged, so nothing is hidden.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            Jug.Log(TAG, "hideSoftKeyboard Error");
        }
    }

    /**
     * Wires a whole view tree once, for instance its root after inflation. Views added later get
     * no listener, and any existing touch listener is replaced.
     */
    public static void hideKeyboard(final Activity act, View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(act);
                    if(mEditText != null) {
                        mEditText.clearFocus();
                    }
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }else{
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText = (EditText) v;
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideKeyboard(act, innerView);
            }
        }
    }

    /**
     * Draws 15 symbols from 36 (digits and upper-case letters) with java.util.Random, giving 36^15
     * possible ids. The result is stored in transactionId as well as returned.
     */
    public static String generateTransactionId(){
        Random rnd = new Random();
        int len = 15;
        String string = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( string.charAt( rnd.nextInt(string.length()) ) );
        transactionId = sb.toString();
        return transactionId;
    }

    /**
     * Four decimal digits from SecureRandom, kept as text so leading zeros survive, such as
     * "0427"; there are 10,000 possible values.
     */
    public static String generateOTPkey(String msisdn){
        Random rnd = new SecureRandom();
        int len = 4;
        String string = "0123456789";
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( string.charAt( rnd.nextInt(string.length()) ) );
        return sb.toString();
    }

    /**
     * Values built with "" + x turn null into the text "null", while the direct puts keep null,
     * which mapToString then writes as "". The last two entries are fixed service addresses.
     */
    public static Map<String, String> mapApplication(){
        Jug.Log(TAG, "mapApplication");
        Map<String, String> mapAppInfo = new HashMap<String, String>();
        mapAppInfo.put("DeviceId", ProfileUser.Device.IMIE);
        mapAppInfo.put("SubscriberId", ProfileUser.Device.IMSI);
        mapAppInfo.put("NetworkOperator", ProfileUser.Device.NETWORK_OPERATOR);
        mapAppInfo.put("NetworkType", ProfileUser.Device.NETWORK_TYPE);
        mapAppInfo.put("SimSerialNumber", ProfileUser.Device.SIM_SERIAL);
        mapAppInfo.put("SimOperator", ProfileUser.Device.SIM_OPERATOR);
        mapAppInfo.put("AndroidVersion", ProfileUser.Device.PHONE_VERSION);
        mapAppInfo.put("AndroidSdk", ProfileUser.Device.SDK_VERSION);
        mapAppInfo.put("AppVersion", ProfileUser.Device.APP_VERSION);
        mapAppInfo.put("CodeVersion", ProfileUser.Device.CODE_VERSION);
        mapAppInfo.put("phoneVersion", Build.VERSION.RELEASE);
        mapAppInfo.put("phoneBrand", "" + Build.BRAND);
        mapAppInfo.put("phoneManufacturer", "" + Build.MANUFACTURER);
        mapAppInfo.put("phoneModel", "" + Build.MODEL);
        mapAppInfo.put("density", "" + ProfileUser.Device.DENSITY);
        mapAppInfo.put("language", "" + ProfileUser.Device.LANGUAGE);
        mapAppInfo.put("omr_address", "https://channelportal.example/api/api/external/");
        mapAppInfo.put("sharepoint_address", "https://ecmportal.example/sites/MagicPorting01/_vti_bin/Copy.asmx");
        return mapAppInfo;
    }

    /**
     * Both arguments must be non-null. The numeric fields are turned into decimal strings with ""
     * + value.
     */
    public static Map<String, String> mapDevice(UsbDevice device, UsbInterface mInterface){
        Map<String, String> mapDevice = new HashMap<String, String>();
        mapDevice.put("DeviceName", device.getDeviceName());
        mapDevice.put("DeviceClass", "" + device.getDeviceClass());
        mapDevice.put("DeviceId", "" + device.getDeviceId());
        mapDevice.put("DeviceProtocol", "" + device.getDeviceProtocol());
        mapDevice.put("DeviceSubclass", "" + device.getDeviceSubclass());
        mapDevice.put("ProductId", "" + device.getProductId());
        mapDevice.put("VendorId", "" + device.getVendorId());
        mapDevice.put("describeContents", "" + device.describeContents());
        mapDevice.put("InterfaceCount", "" + device.getInterfaceCount());

        mapDevice.put("InterfaceClass", "" + mInterface.getInterfaceClass());
        mapDevice.put("InterfaceProtocol", "" + mInterface.getInterfaceProtocol());
        mapDevice.put("InterfaceSubclass", "" + mInterface.getInterfaceSubclass());
        mapDevice.put("InterfacedescribeContents", "" + mInterface.describeContents());
        mapDevice.put("EndpointCount", "" + mInterface.getEndpointCount());
        return mapDevice;
    }

    /**
     * Unlike onUsbRemvoe, this screen is not finished. It opens the USB plug screen for a result
     * with request code 9 and barcode and manual entry switched off, so it must handle that code
     * in onActivityResult.
     */
    public static void usbReconnect(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_usb_unplug_title);
                alertDialogBuilder
                        .setMessage(R.string.alert_usb_unplug_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_usb_unplug_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent UsbIntent = new Intent(activity, UsbPlugActivity.class);
                                UsbIntent.putExtra("button", "0");
                                UsbIntent.putExtra("en_barcode", false);
                                UsbIntent.putExtra("en_manual", false);
                                activity.startActivityForResult(UsbIntent, 9);
                                activity.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // The dialog is built in any case but shown only while the activity is not
                // finishing.
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Delegates with an empty name for the manual entry option.
     */
    public static void usbReconnect(final Activity activity, final boolean en_barcode, final boolean en_manual){
        usbReconnect(activity, en_barcode, en_manual, "");
    }

    /**
     * Same dialog and request code 9 as the one-argument overload, but it passes the caller's
     * barcode and manual flags and the manual entry name on to the plug screen.
     */
    public static void usbReconnect(final Activity activity, final boolean en_barcode, final boolean en_manual, final String en_manual_name){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.alert_usb_unplug_title);
                alertDialogBuilder
                        .setMessage(R.string.alert_usb_unplug_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_usb_unplug_ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent UsbIntent = new Intent(activity, UsbPlugActivity.class);
                                UsbIntent.putExtra("button", "0");
                                UsbIntent.putExtra("en_barcode", en_barcode);
                                UsbIntent.putExtra("en_manual", en_manual);
                                UsbIntent.putExtra("en_manual_name", en_manual_name);
                                activity.startActivityForResult(UsbIntent, 9);
                                activity.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Returns "" when the intent is null or has no string under key. requestCode and resultCode
     * are only logged.
     */
    public static String getExtraRestult(int requestCode, int resultCode, Intent data, String key){
        String result = "";
        if(data != null) {
            result = data.getStringExtra(key);
            if (result == null) {
                result = "";
            }
        }
        Jug.Log(TAG, "onActivityResult 1 requestCode:" + requestCode +
                " resultCode:" + resultCode +
                " " + key + ":" + result);
        return result;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: density 2.75
     * and 10 dp give 27.5 + 0.5 = 28. Negative dp values are truncated toward zero instead.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        return (int) (0.5f + displayMetrics.density * dp);
    }

    public static String getEncryptionKey(){
        return "ENCRYPTION_KEY_PLACEHOLDER";
    }

}
