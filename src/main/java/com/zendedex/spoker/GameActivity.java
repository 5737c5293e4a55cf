/*
 * Hosts the poker game's main screen and switches between an intro screen, a home layer and a
 * table layer, reporting each switch to analytics. onCreate wires the shared GameController scene,
 * a hidden intro view, a billing connection whose purchase updates go to the app controller, and a
 * Google sign-in client. Google sign-in signs out any previous account, launches the chooser, and
 * the result returns through onActivityResult to a login with the account's email. The intro
 * screen loads its vector graphics on background tasks, then swaps in the poker pictures after a
 * delay. Lifecycle callbacks resume or suspend the app controller and update a static active flag.
 */
package com.zendedex.spoker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zendedex.voicechat.VoiceChatManager;
import com.valvirel.android.kage.BaseActivity;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.vgf.PictureView;
import com.valvirel.android.kage.vgf.VgfLoader;

import java.io.IOException;

/**
 * The main game activity.
 */
public class GameActivity
    extends BaseActivity {
    public static final int PURCHASE_REQUEST_CODE = 1001;

    private static final String TAG = "GameActivity";
    /**
     * Intent extra names read once and then removed by the getAndClear methods below.
     */
    public static final String EXTRA_INVITE_CODE = "inviteCode";
    public static final String EXTRA_OFFLINE_FRIEND_REQUEST_CODE = "offlineFriendRequestCode";
    /**
     * Request code passed to startActivityForResult for the sign-in chooser; onActivityResult
     * matches on it to route the result.
     */
    private static final int SIGNIN_WITH_GOOGLE_COMPLETE = 10;


    private BillingClient billingClient;

    private MainScene mainScene;

    private Analytics analytics;

    /**
     * Volatile because doInBackground writes these pictures on a worker thread and onPostExecute
     * reads them on the UI thread.
     */
    private volatile Picture loadingSGBkg, loadingSGLogo;
    private volatile Picture loadingSPBkg, loadingSPLogo; // Poker
    /**
     * Set on the first intro display so repeat displays don't start the background loads again.
     */
    private volatile boolean startedLoadingGfx = false;

    private View introScreenView;

    /**
     * Static, so it holds the state from the most recent onResume or onPause of any instance of
     * this activity.
     */
    private static boolean isActivityActive = false;
    private GoogleSignInClient googleSignInClient;


    private enum Screen {
        INTRO, HOME, TABLE
    }

    /**
     * Starts null, so the first call to any display method always passes its "already showing"
     * check.
     */
    private Screen currentScreen = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FilteredLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setFullScreen();

        GameController controller = GameController.getInstance();
        controller.setWantBackButtonEvents(true);
        controller.setPullDownNotificationBarEnabled(true);

        analytics = PokerApp.getApp().getAnalytics();
        mainScene = new MainScene(this, analytics);
        controller.setScene(mainScene);

        // Inflated with no parent and hidden, then kept as a permanent view; displayIntroScreen
        // makes it visible and the home and table displays hide it again.
        introScreenView =
            ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.intro_screen, null);
        introScreenView.setVisibility(View.GONE);
        addPermanentView(introScreenView);

        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener((billingResult, purchases) -> {
                FilteredLog.i(TAG, "onPurchasesUpdated - " + purchases);
                PokerApp.getController().onIabPurchaseFinished(billingResult, purchases);
            })
            .build();
        // Setup and disconnect are only logged; the connection is not restarted here after a
        // disconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                FilteredLog.i(TAG, "onBillingSetupFinished");
            }

            @Override
            public void onBillingServiceDisconnected() {
                FilteredLog.i(TAG, "onBillingServiceDisconnected");
            }
        });

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        SignInButton button = findViewById(R.id.login_button);
        button.setSize(SignInButton.SIZE_WIDE);
        // A click goes through onSignInWithGoogleClick, which may sign out first before launching
        // the chooser.
        button.setOnClickListener(view -> onSignInWithGoogleClick());

        PokerApp.getController().start(this);

        // Startup music is optional; if the asset can't be opened the error is logged and creation
        // continues without music.
        if (PokerApp.getSettings().isStartupMusicEnabled()) {
            try {
                controller.getSoundController()
                    .playMusic(getAssets().openFd("sounds/intro_music.ogg"));
            } catch (IOException e) {
                FilteredLog.e(TAG, "Failed to load intro music", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        FilteredLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FilteredLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass.
        if (requestCode == SIGNIN_WITH_GOOGLE_COMPLETE) {
            completeSignInWithGoogle(data);
        }
    }

    private void completeSignInWithGoogle(Intent data) {
        FilteredLog.d(TAG, "completeSignInWithGoogle");
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged and no login starts.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            FilteredLog.d(TAG, "completeSignInWithGoogle account=" + account.getEmail());
            // The email becomes the account name, paired with the account type of the provider
            // registered under "com.google".
            loginWithAccount(BaseOAuth2Provider.findProvider("com.google")
                .getAccountType(), account.getEmail());
        } catch (ApiException e) {
            FilteredLog.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }


    public BillingClient getBillingClient() {
        return billingClient;
    }

    public MainScene getMainScene() {
        return mainScene;
    }

    /**
     * Consumes the extra: the first call returns the code, and later calls return null until
     * onNewIntent installs a new intent.
     */
    public String getAndClearInviteToPlayCode() {
        String key = getIntent().getStringExtra(EXTRA_INVITE_CODE);
        getIntent().removeExtra(EXTRA_INVITE_CODE);
        return key;
    }

    public String getAndClearOfflineFriendRequestCode() {
        String key = getIntent().getStringExtra(EXTRA_OFFLINE_FRIEND_REQUEST_CODE);
        getIntent().removeExtra(EXTRA_OFFLINE_FRIEND_REQUEST_CODE);
        return key;
    }


    /**
     * On a real change, layers are hidden on the game update thread and the view is shown on the
     * UI thread, so the two steps can run in either order; a repeat call only refreshes the button
     * group.
     */
    public void displayIntroScreen() {
        if (currentScreen != Screen.INTRO) {
            currentScreen = Screen.INTRO;
            trackCurrentScreen();

            GameController.getInstance().queueEventForUpdateThread(new Runnable() {
                public void run() {
                    mainScene.hideAllLayers();
                }
            });
            AndroidUtils.runOnUIThread(new Runnable() {
                public void run() {
                    displayIntroScreenInUIThread();
                }
            });
        } else {
            AndroidUtils.runOnUIThread(new Runnable() {
                public void run() {
                    setButtonsEnabledBasedOnState();
                }
            });
        }
    }

    private void displayIntroScreenInUIThread() {
        introScreenView.setVisibility(View.VISIBLE);
        ((PictureView) findViewById(R.id.loadingBkg)).setFit(PictureView.Fit.Fully);
        ((PictureView) findViewById(R.id.loadingGfx)).setFit(
            PictureView.Fit.Height_CenterHorizontal);
        loadVgfsInBkg();
        setButtonsEnabledBasedOnState();
    }

    /**
     * Two tasks load the background and logo separately; once the logo task finishes, a 2000 ms
     * delay passes before the poker pictures replace both.
     */
    private void loadVgfsInBkg() {
        if (startedLoadingGfx) {
            return;
        }
        startedLoadingGfx = true;

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                loadingSGBkg = VgfLoader.loadVgfResource(R.raw.loading_bkg_sg);
                return null;
            }

            protected void onPostExecute(Void result) {
                // The view may no longer be found once the task completes, so a null lookup just
                // skips setting the picture.
                PictureView pv = (PictureView) findViewById(R.id.loadingBkg);
                if (pv != null) {
                    pv.setPicture(loadingSGBkg);
                }
            }
        }.execute();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                loadingSGLogo = VgfLoader.loadVgfResource(R.raw.loading_logo_sg);
                return null;
            }

            protected void onPostExecute(Void result) {
                PictureView pv = (PictureView) findViewById(R.id.loadingGfx);
                if (pv != null) {
                    pv.setPicture(loadingSGLogo);
                }
                AndroidUtils.runOnUIThreadDelayed(new Runnable() {
                    public void run() {
                        loadPokerVGFsInBkg();
                    }
                }, 2000L);
            }
        }.execute();
    }

    /**
     * Loads both poker pictures in one task and sets them together, replacing the pictures set by
     * loadVgfsInBkg.
     */
    private void loadPokerVGFsInBkg() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                loadingSPBkg = VgfLoader.loadVgfResource(R.raw.loading_bkg_sp);
                loadingSPLogo = VgfLoader.loadVgfResource(R.raw.loading_logo_sp);
                return null;
            }

            protected void onPostExecute(Void result) {
                PictureView pv = (PictureView) findViewById(R.id.loadingBkg);
                if (pv != null) {
                    pv.setPicture(loadingSPBkg);
                }
                pv = (PictureView) findViewById(R.id.loadingGfx);
                if (pv != null) {
                    pv.setPicture(loadingSPLogo);
                }
            }
        }.execute();
    }

    private void setButtonsEnabledBasedOnState() {
        // Buttons show only while the controller is in its login or register prompt state.
        setButtonsEnabled(PokerApp.getController().isStateLoginOrRegisterPrompt());
    }

    private void setButtonsEnabled(boolean enabled) {
        View v = findViewById(R.id.buttonGroup);
        if (v != null) {
            // INVISIBLE rather than GONE keeps the group's space in the layout when buttons are
            // hidden.
            v.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Expected on the game update thread (it warns otherwise), since it changes the scene
     * directly; only the intro view hide is posted to the UI thread.
     */
    public void displayHomeScreen() {
        if (currentScreen != Screen.HOME) {
            GameController.getInstance().warnIfNotCalledFromUpdateThread();
            currentScreen = Screen.HOME;
            trackCurrentScreen();

            mainScene.showHomeLayer();
            AndroidUtils.runOnUIThread(new Runnable() {
                public void run() {
                    introScreenView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void trackCurrentScreen() {
        // Needs currentScreen to be non-null; each caller sets it just before calling.
        analytics.setScreenName(currentScreen.name());
        analytics.sendAppView();
    }

    /**
     * Same pattern as displayHomeScreen, showing the table layer instead.
     */
    public void displayTableScreen() {
        if (currentScreen != Screen.TABLE) {
            GameController.getInstance().warnIfNotCalledFromUpdateThread();
            currentScreen = Screen.TABLE;
            trackCurrentScreen();

            mainScene.showTableLayer();
            AndroidUtils.runOnUIThread(new Runnable() {
                public void run() {
                    introScreenView.setVisibility(View.GONE);
                }
            });
        }
    }


    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        analytics.activityStart(this);
        // Reports INTRO as the screen on every start, whatever currentScreen holds.
        analytics.setScreenName(Screen.INTRO.name());
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.activityStop(this);
    }


    @Override
    protected void onResume() {
        FilteredLog.d(TAG, "onResume()");
        super.onResume();
        // Resume and suspend pair the app controller with the activity's visible lifetime; onPause
        // also pauses voice chat.
        PokerApp.getController().resume();
        setButtonsEnabledBasedOnState();
        analytics.sendEvent("App", "lifecycle", "onResume", null);
        isActivityActive = true;
    }

    @Override
    protected void onPause() {
        FilteredLog.d(TAG, "onPause()");
        super.onPause();
        PokerApp.getController().suspend();
        VoiceChatManager.getInstance().pause();
        analytics.sendEvent("App", "lifecycle", "onPause", null);
        isActivityActive = false;
    }

    public static boolean isActivityActive() {
        return isActivityActive;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        FilteredLog.d(TAG, "onNewItent() " + intent);
        // Replacing the stored intent lets the getAndClear methods see extras delivered to an
        // already running activity.
        setIntent(intent);
    }


    //--------------------------------------------------------------------------
    // Misc actions
    //--------------------------------------------------------------------------


    public void onSignInWithGoogleClick() {
        // Signing out first forces the chooser to appear instead of reusing the last account
        // silently.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Sign out a previously signed-in account first so the account chooser is shown.
        if (account != null) {
            googleSignInClient.signOut()
                .addOnCompleteListener(this, task -> signInWithGoogle());
        } else {
            signInWithGoogle();
        }
    }

    private void signInWithGoogle() {
        analytics.sendEvent("UI", "onSignInWithGoogleClick", null, null);

        Intent signInIntent = googleSignInClient.getSignInIntent();
        try {
            // If no activity can handle the sign-in intent, a toast tells the user and nothing
            // else happens.
            startActivityForResult(signInIntent, SIGNIN_WITH_GOOGLE_COMPLETE);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Google Play Services not found", ex);
            Toast.makeText(this, "Google Play Services is required to sign-in with Google.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The View argument is ignored; the method only forwards to the controller.
     */
    public void onFeedback(View v) {
        PokerApp.getController().sendFeedback();
    }

    /**
     * Guest login goes straight to the controller with no account data.
     */
    public void onPlayAsGuest(View v) {
        analytics.sendEvent("UI", "onPlayAsGuest", null, null);
        PokerApp.getController().loginAsGuest();
    }

    private void loginWithAccount(String accountType, String accountName) {
        analytics.sendEvent("UI", "loginWithAccount", null, null);
        PokerApp.getController().loginWithOAuth2(accountType, accountName);
    }

    /**
     * This field is replaced once at class load by the result of undo below.
     */
    private static String key64 = "NM02z;BMraHBkNjBMVyq:ROUkhwiBDJKM:,Af,{4BjF:KT3jwkOoQRdKrB;A@Po:,imh4hQ@I4,SBoA[BI5@V42BMywN[QWv{RL:T4pDeVU,N[W(R5iLTisbAk,I(I1q6fFA2lpspFLndEohfJ@:@Ees[Kk(fshrjh0sVgeGfgr,JKWb6dQrUqaGTtRzFzHeM@KjVElMN:sAgd{@Z:GJv0QL4mItyRKY,Av:vTUmI@hGyvERs6yOVvdH17S2q;;bg`s2EYH:vvQhqZy[,mRSBgBwTZVmv:[U@5jAmBQV:rfPqYyHdY1nr@mlBsU{W1g{6,qyv`(7gUipshzA3HK47BET{GKu;AujKWguSQF,bZjZjTwwmUJHjAgK3V[2iiAfERJKr6KW";

    static {
        // Runs when the class is initialized, before any static or instance code of the class can
        // read key64.
        undo();
    }

    /**
     * Applies two steps in place to the field's characters: a series of position swaps, then a
     * per-character XOR, and stores the result back into key64.
     */
    private static void undo() {
        char[] tmp = key64.toCharArray();
        int max = tmp.length;
        // Reverse swap.
        for (int i = max - 1; i >= 0; --i) {
            // Indices are walked from last to first, and each one swaps with (i * 3011) mod
            // length; for length 11 and i = 2 that is 6022 mod 11 = 5. The product cannot overflow
            // for strings of this size.
            int to = (i * 3011) % max;
            char a = tmp[i];
            char b = tmp[to];
            tmp[i] = b;
            tmp[to] = a;
        }
        // Reverse Xor.
        for (int i = 0; i < max; ++i) {
            // XOR with 3 flips the two lowest bits of each char, e.g. 65 becomes 66.
            tmp[i] = (char)(3 ^ tmp[i]);
        }

        key64 = new String(tmp);
    }
}
