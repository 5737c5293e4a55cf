// The device's part of the start, under Robolectric: it launches GameActivity (PokerApp comes from the manifest),
// plays the GL surface through HostGL, keeps the main looper running in real time, and turns typed lines into
// touches, clicks and keys. Only the host side lives here; everything it drives is the app's own code. It also
// holds the device's Google accounts (AccountManager) and answers the account chooser the sign-in opens, and plays
// the system's part for links, notifications, alarms and the services that pushes start.
package com.zendedex.standin.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.valvirel.android.kage.AppConfig;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.GameView;
import com.zendedex.spoker.GameActivity;
import com.zendedex.spoker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    /** A phone's landscape screen. */
    public static final int WIDTH = 800, HEIGHT = 480;

    private static final byte[] CERTIFICATE = "host device test certificate".getBytes();

    private final long realStart = System.nanoTime();
    private final long clockStart = SystemClock.uptimeMillis();
    private ActivityController<GameActivity> controller;
    private HostGL gl;
    private Toast lastToast;
    private Dialog lastDialog;
    private Intent lastStarted;
    private final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private Notification lastNotification;
    private boolean paused;

    public GameActivity start() {
        return start(null);
    }

    /** Launches GameActivity with the intent that a notification or a link hands it (null: the launcher's). */
    public GameActivity start(Intent intent) {
        for (String name : new String[] { "configUrl", "tokenInfoUrlPrefix", "countryFlagUrlPrefix" }) {
            if (System.getProperty("app." + name) != null) {
                AppConfig.getInstance().setAttribute(name, System.getProperty("app." + name));
            }
        }
        // The installed package's signing certificate, as a device holds it.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[] { new Signature(CERTIFICATE) };
        // The media decoder's part: a sound asset plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        gl = new HostGL(GameController.getInstance().getRenderer());
        gl.start(WIDTH, HEIGHT);
        return controller.get();
    }

    /** The app leaves the screen (another app comes to the front) and comes back. */
    public void pause() {
        controller.pause();
        paused = true;
    }

    public void resume() {
        controller.resume();
        paused = false;
    }

    public GameActivity getActivity() {
        return controller.get();
    }

    public HostGL getGL() {
        return gl;
    }

    /** Brings the clock up to real time and runs what is due on the main looper. */
    public void step() {
        long due = clockStart + (System.nanoTime() - realStart) / 1000000L;
        long now = SystemClock.uptimeMillis();
        if (due > now) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - now));
        }
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        showScreenChanges();
    }

    /** The system's part for the services the app's side starts (a push's MESSAGING_EVENT): each runs its command. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints what a person would see pop up: toasts, Android dialogs, activities started (pages, e-mail), notifications. */
    private void showScreenChanges() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.text);
            System.out.println("[toast] " + (text != null ? text.getText() : ShadowToast.getTextOfLatestToast()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + (message != null ? ": " + message.getText() : ""));
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started != lastStarted) {
            lastStarted = started;
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[activity] " + started + (started.getExtras() != null ? " " + started.getExtras() : "")
                + (chosen != null && chosen.getExtras() != null ? " " + chosen.getExtras() : ""));
        }
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (shownNotifications.add(notification)) {
                lastNotification = notification;
                System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            sleep(5);
        }
        return false;
    }

    /** Runs one typed line (see the README's list). Returns false at quit. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
        case "tap":
            tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            break;
        case "drag":
            drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
            break;
        case "hold":
            hold(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Long.parseLong(words[3]));
            break;
        case "tone":
            hearTone(Double.parseDouble(words[1]));
            break;
        case "type":
            type(line.replaceFirst("^\\s*type ?", ""));
            break;
        case "open":
            open(words[1]);
            break;
        case "notification":
            tapNotification();
            break;
        case "alarms":
            fireAlarms();
            break;
        case "click":
            click(words[1]);
            break;
        case "back":
            View view = gameView();
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            break;
        case "account":
            addGoogleAccount(words[1], words[2]);
            break;
        case "choose":
            chooseAccount(words.length > 1 ? words[1] : null);
            break;
        case "pause":
            pause();
            break;
        case "resume":
            resume();
            break;
        case "wait":
            runFor(Long.parseLong(words[1]));
            break;
        case "quit":
            return false;
        case "":
            break;
        default:
            System.out.println("? tap X Y | drag X1 Y1 X2 Y2 | hold X Y MS | tone HZ | type [TEXT] | click NAME | back | open URL"
                + " | notification | alarms | account EMAIL TOKEN | choose [EMAIL] | pause | resume | wait MS | quit");
        }
        step();
        return true;
    }

    public void tap(float x, float y) {
        View view = gameView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drag on the game view: down, ten moves over 300 ms, up. */
    public void drag(float x1, float y1, float x2, float y2) {
        View view = gameView();
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            runFor(30);
            touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A finger held on the game view for the time given, then lifted. */
    public void hold(float x, float y, long millis) {
        View view = gameView();
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        runFor(millis);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** The keyboard enters text into the text field with the focus, or the one on screen; empty text empties it. */
    public void type(String text) {
        List<EditText> fields = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) views(dialog.getWindow().getDecorView(), EditText.class, fields);
        views(getActivity().getWindow().getDecorView(), EditText.class, fields);
        EditText field = fields.stream().filter(View::hasFocus).findFirst().orElse(fields.size() == 1 ? fields.get(0) : null);
        if (field == null) {
            System.out.println(fields.isEmpty() ? "no text field on screen" : "no text field has the focus");
        } else if (text.isEmpty()) {
            field.setText("");
        } else {
            field.append(text);
        }
    }

    /** The device opens a link: a VIEW intent to the activity the app's manifest names for it. */
    public void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("no app opens " + url);
            return;
        }
        try {
            Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (game != null) deliver(game);
    }

    /** A tap on the latest notification in the shade: its content intent goes to the game. */
    public void tapNotification() {
        if (lastNotification == null) {
            System.out.println("no notification");
            return;
        }
        deliver(shadowOf(lastNotification.contentIntent).getSavedIntent());
    }

    /** The clock reaches every alarm the app has set: each fires now. */
    public void fireAlarms() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
        }
    }

    /** An intent for GameActivity: the running one takes it as a new intent and comes back on screen, else it starts. */
    private void deliver(Intent intent) {
        if (controller == null || getActivity().isFinishing()) {
            start(intent);
            return;
        }
        if (!paused) pause();
        controller.newIntent(intent);
        resume();
    }

    /** Clicks an Android view by its id name, in the latest dialog first, then in the activity. */
    public void click(String name) {
        GameActivity activity = getActivity();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && id != 0) view = dialog.findViewById(id);
        if (view == null && id != 0) view = activity.findViewById(id);
        if (view == null) {
            System.out.println("no view named " + name);
            return;
        }
        view.performClick();
    }

    /**
     * The microphone hears a tone: while a recorder records, its reads are filled at the recorder's sample rate
     * in real time, as a device's microphone delivers them; a stopped recorder reads nothing more.
     */
    public static void hearTone(double hz) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private double phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return 0;
                }
                Device.sleep(size * 1000L / record.getSampleRate());
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(phase));
                    phase += 2 * Math.PI * hz / record.getSampleRate();
                }
                return size;
            }
        });
    }

    /** A Google account on the device, with the (new) token AccountManager hands out for the app's scope. */
    public void addGoogleAccount(String email, String token) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(email, "com.google");
        if (!java.util.Arrays.asList(manager.getAccountsByType(account.type)).contains(account)) {
            shadowOf(manager).addAccount(account);
        }
        manager.setAuthToken(account, "oauth2:profile email", token);
    }

    /**
     * Answers the account chooser the app opened for a result: the device's Google account named, or a cancelled
     * choice when email is null. False when no chooser is open or the device holds no such account.
     */
    public boolean chooseAccount(String email) {
        step();
        ShadowActivity activity = shadowOf(getActivity());
        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        if (chooser == null) {
            System.out.println("no account chooser open");
            return false;
        }
        for (Account account : AccountManager.get(getActivity()).getAccountsByType("com.google")) {
            if (account.name.equals(email)) {
                activity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
                return true;
            }
        }
        activity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        return email == null;
    }

    private View gameView() {
        return views(getActivity().getWindow().getDecorView(), GameView.class, new ArrayList<>()).get(0);
    }

    /** Adds the views of the type in the tree, in order. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
