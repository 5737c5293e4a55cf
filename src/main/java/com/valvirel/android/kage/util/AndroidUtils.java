package com.valvirel.android.kage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Android-specific utility methods.
 */
public class AndroidUtils {

    private static final String LOG_TAG = "AndroidUtils";

    private AndroidUtils() {
    }

    /**
     * Obtains unique device id
     * @param context App context
     * @return unique id string or "000..." if not set (shouldn't be the case in real life)
     */
    public static String getUniqueId(Context context) {
        // A null or empty id falls back to the same fixed string, so the result is not unique
        // across such devices.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.length() == 0) {
            androidId = "0000000000000000";
        }
        return androidId;
    }

    //region app signature and version
    public static String getAppSignature(Context context) {
        try {
            // Only the first signature is returned. The result is null when there are no
            // signatures or the package lookup fails.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if(signatures.length == 0) {
                return null;
            }
            return signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersionCode(Context context, int defaultVersion) {
        int retVal;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retVal = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            retVal = defaultVersion;
        }

        return retVal;
    }

    public static String getAppVersionName(Context context, String defaultVersion) {
        String retVal;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retVal = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            retVal = defaultVersion;
        }

        return retVal;
    }

    /**
     * Returns the application's description text, not its label. It falls back to the default when
     * the application info or the description is missing.
     */
    public static String getAppLabel(Context context, String defaultLabel) {
        String retVal;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo appInfo = info.applicationInfo;
            if(appInfo == null) {
                retVal = defaultLabel;
            } else {
                CharSequence descr = appInfo.loadDescription(pm);
                if(descr == null) {
                    retVal = defaultLabel;
                } else {
                    retVal = descr.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            retVal = defaultLabel;
        }

        return retVal;
    }

    public static String getAppPackageName(Context context, String defaultPackage) {
        String retVal;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retVal = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            retVal = defaultPackage;
        }

        return retVal;
    }
    //endregion

    //region UI thread utilities
    public static Handler getHandlerForUI() {
        // Creates a new Handler bound to the main looper on every call.
        return new Handler(Looper.getMainLooper());
    }

    public static boolean isUIThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Executes Runnable on UI thread. If current thread is the UI thread, runs method immediately and synchronously.
     * If current thread is not the UI thread, enqueues Runnable and returns immediately.
     * @param runnable Runnable to execute.
     */
    public static void runOnUIThread(Runnable runnable) {
        // Runs synchronously when already on the UI thread. Otherwise it is queued behind any
        // pending messages and this returns at once.
        if (isUIThread()) {
            runnable.run();
        } else {
            runOnUIThreadAsync(runnable);
        }
    }

    /**
     * Same as runOnUIThread, except that from other threads the runnable jumps ahead of messages
     * already queued.
     */
    public static void runOnUIThreadNext(Runnable runnable) {
        if (isUIThread()) {
            runnable.run();
        } else {
            runOnUIThreadAsyncNext(runnable);
        }
    }

    /**
     * Always executes Runnable on UI thread, regardless if current thread is the UI thread or not.
     * @param runnable Runnable to execute.
     */
    public static void runOnUIThreadAsync(Runnable runnable) {
        getHandlerForUI().post(runnable);
    }

    public static void runOnUIThreadAsyncNext(Runnable runnable) {
        getHandlerForUI().postAtFrontOfQueue(runnable);
    }

    /**
     * Executes Runnable on UI thread after the delay.
     * @param runnable Runnable to execute.
     * @param timeMillis Time in milliseconds to wait before executing runnable.
     */
    public static void runOnUIThreadDelayed(final Runnable runnable, final long timeMillis) {
        getHandlerForUI().postDelayed(runnable, timeMillis);
    }
    //endregion

    public static int convertDipsToPixels(Context context, int dips) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds up, so a fractional result never shrinks. For example, 3 dips at density 1.33
        // gives 3.99, which becomes 4 px.
        return (int) Math.ceil(dips * scale);
    }

    /**
     * Reads until end of stream but never closes it, so the caller keeps ownership.
     */
    public static String readStreamToString(InputStream inStream, String encoding) throws IOException {
        InputStreamReader inReader = new InputStreamReader(inStream, encoding);

        final char[] chunk = new char[8192];
        final StringBuilder retVal = new StringBuilder();
        int readCount;

        for (;;) {
            readCount = inReader.read(chunk);
            if (readCount < 0) {
                break;
            }
            retVal.append(chunk, 0, readCount);
        }

        return retVal.toString();
    }

    /**
     * expectedSize only sets the initial buffer capacity, and the result can be longer or shorter.
     * A negative size throws IllegalArgumentException.
     */
    public static byte[] readStreamToBytes(InputStream inStream, int expectedSize) throws IOException {
        final ByteArrayOutputStream retVal = new ByteArrayOutputStream(expectedSize);

        final byte[] chunk = new byte[8192];
        int readCount;

        for (;;) {
            readCount = inStream.read(chunk);
            if (readCount < 0) {
                break;
            }
            retVal.write(chunk, 0, readCount);
        }

        return retVal.toByteArray();
    }

    public static long getFileTimestamp(Context context, String filename) {
        File fileStream = context.getFileStreamPath(filename);

        // File.lastModified() returns 0 when the file does not exist.
        return fileStream.lastModified();
    }

    public static String readFromFile(Context context, String filename) {
        InputStream inStream = null;
        try {
            // A missing file raises FileNotFoundException, an IOException, so it also yields null.
            inStream = context.openFileInput(filename);
            return readStreamToString(inStream, "UTF-8");
        } catch (IOException e) {
            FilteredLog.e(LOG_TAG, "cannot read file " + filename, e);
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Runs Dialog show() on UI thread.
     * @param theDialog Dialog to display.
     */
    public static void showDialog(final Dialog theDialog) {
        // Show runs synchronously when already on the UI thread.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                show(theDialog);
            }
        });
    }

    /**
     * Creates and shows the builder's dialog, ignoring a bad window token.
     * @param theDialogBuilder DialogBuilder to generate and show
     */
    public static void show(AlertDialog.Builder theDialogBuilder) {
        try {
            // BadTokenException is thrown when the window the dialog would attach to is no longer
            // valid. It is logged and swallowed so the caller continues.
            theDialogBuilder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "Caught and ignoring", e);
        }
    }

    /**
     * Shows Dialog, ignoring a bad window token.
     * @param theDialog Dialog to be shown
     */
    public static void show(Dialog theDialog) {
        try {
            theDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "Caught and ignoring", e);
        }
    }

    /**
     * Finds resource entry in given android R class and returns index.
     *
     * @param rClass    R class subclass to inspect
     * @param entryName resource entry name
     * @return resource int index for given name
     * @throws RuntimeException if cannot find field in given R.* subclass
     */
    public static int getResourceIdForEntryName(Class<?> rClass, String entryName) {
        // Linear scan of public fields. getInt(null) needs a static int field, and any other kind
        // surfaces as a wrapped RuntimeException.
        for (Field field : rClass.getFields()) {
            if (field.getName().equals(entryName)) {
                try {
                    return field.getInt(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("Cannot find " + rClass.getName() + "." + entryName);
    }

    //region EditText generation
    public static EditText createEditTextForGameView(Context context,
                                                     PointF gameCoordOffset, RectF usableRectToScreen,
                                                     Typeface font) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTypeface(font);
        float textHeight = usableRectToScreen.height();
        // Text size in pixels equals the rectangle height.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        // Measuring with UNSPECIFIED specs gives the natural height, including padding, for that
        // text size.
        editText.measure(0, 0);
        float desiredHeight = editText.getMeasuredHeight();
        // Centers the box on the rectangle vertically. For example, top 100, height 40 and
        // measured height 60 give 100 + 20 - 30 = 90.
        float top = usableRectToScreen.top + textHeight / 2 - desiredHeight / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) usableRectToScreen.width(), (int) desiredHeight, Gravity.TOP);
        params.setMargins((int) (usableRectToScreen.left + gameCoordOffset.x), (int) (top + gameCoordOffset.y), 0, 0);
        editText.setLayoutParams(params);
        // Sets plain text input with no suggestions.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return editText;
    }

    /**
     * Hides current soft keyboard associated with the edit text.
     *
     * @param context context (obtained from View's context, for example)
     * @param view    edit text that is probably bind to keyboard
     */
    public static void hideKeyboardForEditText(Context context, EditText view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = view.getWindowToken();
        // The token is null while the view is detached, and then there is no keyboard to hide.
        if (token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }
    //endregion EditText generation

    public static float getFontLeading(Paint.FontMetrics metrics) {
        final float leading = metrics.leading;
        // A NaN or infinite leading is treated as 0 so line-height arithmetic stays finite.
        return Float.isInfinite(leading) || Float.isNaN(leading) ? 0 : leading;
    }
}
