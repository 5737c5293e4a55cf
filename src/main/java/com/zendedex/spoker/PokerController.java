/*
 * Drives the poker client's lifecycle through a hierarchical state machine: a short intro delay,
 * fetching a JSON config and then a host redirect over HTTP, connecting the multiplayer client,
 * logging in through an OAuth2 provider, and finally the home and table screens. Network callbacks
 * and UI actions become machine events that are posted to the game's update thread, where the
 * machine runs the entry and transition actions defined here. Server events meant for the game
 * screens are copied into a synchronized queue that the game polls. Outbound requests are built as
 * protobuf events and pass through send, which drops them while polling is disabled or the client
 * is offline. start must be given the activity before the machine runs, because most actions call
 * into gameActivity.
 */
package com.zendedex.spoker;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.zendedex.fsm.StateMachine;
import com.zendedex.fsm.VoidCallable;
import com.zendedex.mp.client.MPListener;
import com.zendedex.mp.client.SyriousMPClient;
import com.zendedex.mp.common.EncodingUtils;
import com.zendedex.mp.common.EventUtils;
import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.poker.common.PokerUtils;
import com.valvirel.android.kage.AppConfig;
import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.HttpAccessor;
import com.valvirel.android.kage.util.UserPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PokerController {

    /**
     * Log tag checked by FilteredLog.isLoggable, so it also decides whether the client's debug
     * output and the event traces in send and logInboundEvent are produced.
     */
    private final static String TAG = "PokerController";

    private static final String CONFIG_URL = "https://config.example/poker-config.json";

    private static final String TRUST_STORE_DEV_PASSWORD = "";

    private static final String TRUST_STORE_PASSWORD = unscrambleKey("");

    /**
     * The home help suggestion is offered only while the stored count is below this;
     * markHomeHelpSuggestionsComplete writes this value to stop it.
     */
    private static final int MAX_NUM_HOME_HELP_SUGGESTIONS = 2;

    /**
     * Preference key for the server session id, which onConnectedEntry writes after each connect
     * and the constructor reads back into the client.
     */
    private static final String KEY_SESSION_ID = "sessionId";
    /**
     * The OAuth2 account type and name are stored as a pair, and hasLoginTokenInfo needs both to
     * be non-null before it chooses the token login path.
     */
    private static final String KEY_OAUTH2_ACCT_TYPE = "oauth2AcctType";
    private static final String KEY_OAUTH2_ACCT_NAME = "oauth2AcctName";
    /**
     * Holds the device UUID in encoded form, mirrored by the external file from
     * getDeviceUUIDExternalFile so either copy can restore the other.
     */
    private static final String KEY_DEVICE_UUID_TOKEN = "devtoken";
    /**
     * Help suggestion counters are kept as ints in user preferences, so they survive restarts.
     */
    private static final String KEY_HOME_HELP_SUGGESTION_COUNT = "loginHelpSuggestionCount";
    private static final String KEY_TABLE_HELP_SUGGESTION_COUNT = "tableHelpSuggestionCount";
    /**
     * Written on each successful config parse with the chosen environment's name.
     */
    private static final String KEY_LAST_ENVIRONMENT_NAME = "lastEnvironmentName";

    public static final int[] HIGH_PRIORITY_EVENTS = {
    };

    private Context context;
    private GameActivity gameActivity;
    private UserPreferences userPreferences;
    private Analytics analytics;
    private SyriousMPClient client;
    /**
     * Touched only inside toast's UI-thread runnable, so each new toast can cancel the one still
     * on screen.
     */
    private Toast lastToast;
    private ExtensionRegistryLite extensionRegistry;
    private StateMachine<State, Object> machine;
    private MPListener mpListener;
    /**
     * Guarded by synchronizing on the queue itself; it is filled by queueEventForGame during
     * machine transitions and drained by the two poll methods called from game code.
     */
    private Queue<EventProtobuf.Event> eventQueue = new LinkedList<EventProtobuf.Event>();
    /**
     * Both join-parameter fields stay null until the matching server response has been handled in
     * InGame, so callers of the getters must handle null.
     */
    private PokerProtobuf.JoinParametersResponse joinParams;
    private PokerProtobuf.TournamentJoinParametersResponse tournamentJoinParams;
    /**
     * One-shot flag: set by logoutAndStartLoginWithGoogle and cleared by the next LoginPrompt
     * entry, which then starts Google sign-in by itself.
     */
    private boolean autoFireLoginWithGoogle;
    /**
     * Zero means no logged-in user; it is reset on connect, on reaching the login prompt, when
     * token retrieval starts and in clearLogin, and set only from a login response.
     */
    private long userId;
    private boolean isGuest;
    /**
     * Placeholder until parseConfig picks an environment; isProd and the version string compare
     * against it.
     */
    private String envName = "???";
    private PokerProtobuf.OfflineFriendInviteInfo offlineFriendInviteInfo;
    private PingStats pingStats = new PingStats();
    /**
     * The last token from the provider, or null; invalidateOAuth2Token passes it on so that null
     * makes the provider invalidate all tokens rather than one.
     */
    private String oauth2TokenAcquired = null;
    /**
     * Memoized by getDeviceUUID so the preference and file lookups run once per controller.
     */
    private String deviceUUID = null;
    /**
     * Gates both inbound polling and every outbound send; hideHelp and resume switch it back on.
     */
    private boolean gameQueuePollingEnabled = true;
    /**
     * Alternates between 0 and 1 so that only every second entry into PromptForReconnect shows the
     * dialog.
     */
    private int numSkippedPromptForReconnect;

    /**
     * Disabling this also makes send drop every outbound event, not only pauses polling.
     */
    public void enableGameQueuePolling(boolean gameQueuePollingEnabled) {
        this.gameQueuePollingEnabled = gameQueuePollingEnabled;
    }

    /**
     * Returns the oldest queued event, or null when the queue is empty; logInboundEvent ignores
     * null so an empty poll leaves no trace.
     */
    public EventProtobuf.Event pollGameQueue() {
        if (!gameQueuePollingEnabled) {
            // Returning null here signifies there are no more events to process at this moment.
            // Upon re-enabling of event processing, any queued events will then be dispatched.
            return null;
        }
        // The lock makes poll atomic with the offer in queueEventForGame, which runs on a
        // different thread from the game's polling.
        synchronized (eventQueue) {
            EventProtobuf.Event event = eventQueue.poll();
            logInboundEvent(event);
            return event;
        }
    }

    /**
     * Removes and returns the first queued event whose type is in types, leaving the others in
     * place and in order; for a queue of types 47, 49, 47 and types = {49}, the 49 is returned and
     * the two 47s remain. No types given means no match, so null is returned.
     */
    public EventProtobuf.Event pollFilteredGameQueue(int ... types) {
        if (!gameQueuePollingEnabled) {
            // Returning null here signifies there are no more events to process at this moment.
            // Upon re-enabling of event processing, any queued events will then be dispatched.
            return null;
        }
        synchronized (eventQueue) {
            EventProtobuf.Event event = null;
            // The event == null condition ends the scan at the first match.
            for(Iterator<EventProtobuf.Event> it = eventQueue.iterator(); it.hasNext() && event == null; ) {
                EventProtobuf.Event candidate = it.next();
                int candidateType = candidate.getType();
                for (int t : types) {
                    if (candidateType == t) {
                        // Removal goes through the iterator so the list is changed without a
                        // ConcurrentModificationException on the next hasNext.
                        it.remove();
                        event = candidate;
                        break;
                    }
                }
            }
            logInboundEvent(event);
            return event;
        }
    }

    /**
     * Builds the action adapters and a state machine that starts in IntroScreen: IntroScreen waits
     * for TimerFired, LoadConfig for ConfigLoaded, Connecting for the Connected event, then enters
     * LoginWithToken if account info is stored or LoginPrompt if not. LoginPrompt, LoginWithToken
     * and InGame are substates of Connected, and HomeScreen and TableScreen of InGame. Server
     * types arrive as integer events: 31 enters InGame via onLoginSuccess, 37 and 122 queue the
     * event and enter TableScreen, 82 returns TableScreen to HomeScreen, and most other InGame
     * types are only queued for polling.
     */
    public PokerController(Context context, UserPreferences userPreferences, Analytics analytics) {
        this.context = context;
        this.userPreferences = userPreferences;
        this.analytics = analytics;
        // The registry must know every PokerProtobuf extension so that events parsed by the client
        // expose getExtension values such as loginResponse.
        extensionRegistry = ExtensionRegistryLite.newInstance();
        PokerProtobuf.registerAllExtensions(extensionRegistry);
        // Both OAuth2 providers are registered here, ahead of any login path that looks a provider
        // up by account type.
        GoogleOAuth2Provider.register();
        PokerGuestOAuth2Provider.register();

        // Each adapter below only forwards to a private method, so the machine configuration can
        // refer to actions and guards as objects.
        VoidCallable startIntroScreenAndTimerAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                startIntroScreenAndTimer();
            }
        };

        VoidCallable loadConfigAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                loadConfig();
            }
        };

        VoidCallable connectAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                connect();
            }
        };

        VoidCallable onConnectedAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onConnectedEntry();
            }
        };

        // Guard on the Connected transition out of Connecting: true picks LoginWithToken, false
        // falls back to LoginPrompt.
        Callable<Boolean> hasLoginTokenInfoCheck = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hasLoginTokenInfo();
            }
        };

        // Used as an in-place reaction to OnError in Connecting, Connected and PromptForReconnect,
        // showing an error without changing state.
        VoidCallable showErrorAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                showLocalError();
            }
        };

        VoidCallable showErrorMessageAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                showMessage(false);
            }
        };

        VoidCallable showInfoMessageAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                showMessage(true);
            }
        };

        VoidCallable startLoginPromptAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                startLoginOrRegisterPrompt();
            }
        };

        VoidCallable startLoginTokenRetrievalAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                loginWithToken();
            }
        };

        VoidCallable exitAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                exit();
            }
        };

        VoidCallable onDisconnectAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                disconnect();
            }
        };

        // Entry action of PromptForReconnect, which is left through ProceedWithReconnect back to
        // LoadConfig or through Exit.
        VoidCallable onSuspendPromptForReconnectAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                startPromptForReconnect();
            }
        };

        VoidCallable onHomeScreenEntry = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                showHomeScreen();
            }
        };

        VoidCallable onTableScreenEntry = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                showTableScreen();
            }
        };

        VoidCallable logoutSuccessAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onLogoutSuccess();
            }
        };

        VoidCallable loginSuccessAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onLoginSuccess();
            }
        };

        VoidCallable loginFailureAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onLoginFailure();
            }
        };

        VoidCallable queueGameEventAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                queueEventForGame();
            }
        };

        VoidCallable joinParamsRespAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onJoinParametersResponse();
            }
        };

        VoidCallable tournamentJoinParamsRespAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onTournamentJoinParametersResponse();
            }
        };

        VoidCallable onInGameEntry = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onInGameEntry();
            }
        };

        VoidCallable onRecordUnclaimedPurchasesSuccess = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onRecordUnclaimedPurchasesSuccess();
            }
        };

        VoidCallable onPingResponse = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                onPingResponse();
            }
        };

        // hideProgressAction is the exit action of LoadConfig, Connecting, Connected,
        // LoginWithToken and Suspended, so leaving any of them removes a progress dialog that
        // their entry showed.
        VoidCallable hideProgressAction = new VoidCallable() {
            @Override
            public void doCall() throws Exception {
                GameController.hideIndeterminateProgressDialog();
            }
        };

        // @formatter:off
        machine = new StateMachine<State, Object>(State.IntroScreen).debug(false)
                .configureState(State.IntroScreen).onEntry(startIntroScreenAndTimerAction)
                    .when(LocalEvent.TimerFired, State.LoadConfig).end()

                    // This is why we have this IntroScreen state -- to enable the machine to reach the Suspended state
                    // when the game isn't yet at least connected once.
                    .when(LocalEvent.Suspend, State.Suspended).end()
                    .when(LocalEvent.Exit, State.Exited).end()
                    .end()
                .configureState(State.LoadConfig).onEntry(loadConfigAction).onExit(hideProgressAction)
                    .when(LocalEvent.ConfigLoaded, State.Connecting).end()
                    .when(LocalEvent.OnError, State.PromptForReconnect).end()

                    .when(LocalEvent.Suspend, State.Suspended).end()
                    .when(LocalEvent.Exit, State.Exited).end()
                    .end()
                .configureState(State.Connecting).onEntry(connectAction).onExit(hideProgressAction)
                    .when(LocalEvent.Connected, State.LoginWithToken)
                        .onlyIf(hasLoginTokenInfoCheck)
                        .otherwise(State.LoginPrompt)
                        .end()
                    .when(LocalEvent.Disconnected, State.PromptForReconnect).end()
                    .when(LocalEvent.OnError).perform(showErrorAction).end()
                    .when(LocalEvent.Suspend, State.Suspended).end()
                    .when(LocalEvent.Exit, State.Exited).end()
                    .end()
                .configureState(State.Connected).onEntry(onConnectedAction).onExit(hideProgressAction).initialSubState(State.LoginPrompt)
                    .when(LocalEvent.Disconnected, State.PromptForReconnect).end()
                    .when(LocalEvent.Suspend, State.Suspended).end()
                    .when(84, State.IntroScreen).perform(logoutSuccessAction).end()
                    .when(LocalEvent.Exit, State.Exited).end()
                    .when(LocalEvent.OnError).perform(showErrorAction).end()
                    .when(4).perform(showErrorMessageAction).end()
                    .when(38).perform(showInfoMessageAction).end()
                    .when(5).perform(onPingResponse).end()
                    .end()

                .configureState(State.LoginPrompt).subStateOf(State.Connected).onEntry(startLoginPromptAction)
                    .when(31, State.InGame).perform(loginSuccessAction).end()
                    .when(134).perform(loginFailureAction).end()
                    .end()
                .configureState(State.LoginWithToken).subStateOf(State.Connected).onEntry(startLoginTokenRetrievalAction).onExit(hideProgressAction)
                    .when(31, State.InGame).perform(loginSuccessAction).end()
                    .when(134, State.LoginPrompt).perform(loginFailureAction).end()
                    .end()
                .configureState(State.Suspended).onEntry(onDisconnectAction).onExit(hideProgressAction)
                    .when(LocalEvent.Resume, State.LoadConfig).end()
                    .end()
                .configureState(State.PromptForReconnect).onEntry(onSuspendPromptForReconnectAction)
                    .when(LocalEvent.ProceedWithReconnect, State.LoadConfig).end()
                    .when(LocalEvent.OnError).perform(showErrorAction).end()
                    .when(LocalEvent.Exit, State.Exited).end()
                    .end()
                .configureState(State.Exited).onEntry(exitAction).end()
                .configureState(State.InGame).onEntry(onInGameEntry).subStateOf(State.Connected).initialSubState(State.HomeScreen)

                .when(88).perform(joinParamsRespAction).end()
                .when(124).perform(tournamentJoinParamsRespAction).end()

                .when(37, State.TableScreen).perform(queueGameEventAction).end()
                .when(122, State.TableScreen).perform(queueGameEventAction).end()
                .when(47).perform(queueGameEventAction).end()
                .when(48).perform(queueGameEventAction).end()
                .when(49).perform(queueGameEventAction).end()
                .when(50).perform(queueGameEventAction).end()
                .when(51).perform(queueGameEventAction).end()
                .when(52).perform(queueGameEventAction).end()
                .when(53).perform(queueGameEventAction).end()
                .when(54).perform(queueGameEventAction).end()
                .when(55).perform(queueGameEventAction).end()
                .when(56).perform(queueGameEventAction).end()
                .when(57).perform(queueGameEventAction).end()
                .when(58).perform(queueGameEventAction).end()
                .when(59).perform(queueGameEventAction).end()
                .when(60).perform(queueGameEventAction).end()
                .when(61).perform(queueGameEventAction).end()
                .when(62).perform(queueGameEventAction).end()
                .when(63).perform(queueGameEventAction).end()
                .when(64).perform(queueGameEventAction).end()
                .when(65).perform(queueGameEventAction).end()
                .when(66).perform(queueGameEventAction).end()
                .when(67).perform(queueGameEventAction).end()
                .when(68).perform(queueGameEventAction).end()
                .when(69).perform(queueGameEventAction).end()
                .when(70).perform(queueGameEventAction).end()
                .when(86).perform(queueGameEventAction).end()
                .when(71).perform(queueGameEventAction).end()
                .when(72).perform(queueGameEventAction).end()
                .when(73).perform(queueGameEventAction).end()
                .when(74).perform(queueGameEventAction).end()
                .when(75).perform(queueGameEventAction).end()
                .when(76).perform(queueGameEventAction).end()
                .when(77).perform(queueGameEventAction).end()
                .when(91).perform(queueGameEventAction).end()
                .when(85).perform(queueGameEventAction).end()
                .when(92).perform(queueGameEventAction).end()
                .when(93).perform(queueGameEventAction).end()
                .when(94).perform(queueGameEventAction).end()
                .when(99).perform(queueGameEventAction).end()
                .when(101).perform(queueGameEventAction).end()
                .when(102).perform(queueGameEventAction).end()
                .when(104).perform(queueGameEventAction).end()
                .when(108).perform(queueGameEventAction).end()
                .when(110).perform(onRecordUnclaimedPurchasesSuccess).end()
                .when(112).perform(queueGameEventAction).end()
                .when(116).perform(queueGameEventAction).end()
                .when(117).perform(queueGameEventAction).end()
                .when(118).perform(queueGameEventAction).end()
                .when(119).perform(queueGameEventAction).end()
                .when(120).perform(queueGameEventAction).end()
                .when(126).perform(queueGameEventAction).end()
                .when(130).perform(queueGameEventAction).end()
                .when(132).perform(queueGameEventAction).end()

                    .end()
                .configureState(State.HomeScreen).subStateOf(State.InGame).onEntry(onHomeScreenEntry).end()
                .configureState(State.TableScreen).subStateOf(State.InGame).onEntry(onTableScreenEntry).when(82, State.HomeScreen).end().end()
                .compile();
        // @formatter:on

        mpListener = new MPListener() {
            // The client calls these listener methods from its own threads, so each one only hands
            // an event to fireEvent, which defers the transition to the update thread.
            @Override
            public void onConnect() {
                fireEvent(LocalEvent.Connected);
            }

            @Override
            public void onDisconnect() {
                fireEvent(LocalEvent.Disconnected);
            }

            @Override
            public void onEvent(EventProtobuf.Event event) {
                // The server event's integer type is itself the machine event, and the protobuf is
                // its only argument, which is what getCurrentEvent reads back inside the actions.
                fireEvent(event.getType(), event);
                // Pings are considered only when traffic arrives, so an idle connection sends
                // none.
                checkToSendPing();
            }

            @Override
            public void onError(Exception e) {
                // The exception travels as the event argument that showLocalError later reads.
                fireEvent(LocalEvent.OnError, e);
            }
        };

        // Defaults to 0 when no session was saved; onConnectedEntry stores the client's id after
        // every connect, so a new controller hands the previous id back to the client.
        long sessionId = userPreferences.getLong(KEY_SESSION_ID, 0L);
        client = new SyriousMPClient(sessionId, mpListener, extensionRegistry);
        // Client debug output follows the same log filter as this class.
        client.setDebug(FilteredLog.isLoggable(TAG, Log.DEBUG));
        // Registers the poker extensions and formatters for the type and appType fields so
        // format() can render events readably in debug logs.
        client.getProtobufFormatter().registerExtensions(PokerProtobuf.class).
                registerFormatHandler(EventProtobuf.Event.class, "type", PokerUtils.EVENT_TYPE_FORMAT_HANDLER).
                registerFormatHandler(EventProtobuf.Event.class, "appType", PokerUtils.APP_TYPE_FORMAT_HANDLER);
    }

    // Called from background threads, updates main state on update thread.
    private final class UpdateThreadMachineEvent implements Runnable {
        /**
         * Captures an event and its arguments so machine.fireEvent runs later on the update
         * thread, keeping machine transitions off the network and UI threads.
         */
        private UpdateThreadMachineEvent(Object event, Object ... args) {
            this.event = event;
            this.args = args;
        }
        private Object event;
        private Object[] args;
        @Override
        public void run() {
            machine.fireEvent(event, args);
        }
    }

    /**
     * Posts rather than fires, so the caller returns before the transition or any entry action has
     * run.
     */
    private void fireEvent(Object event, Object ... args) {
        GameController.getInstance().getRenderer().queueEventForUpdateThread(
                new UpdateThreadMachineEvent(event, args)
        );
    }

    /**
     * Called as a transition action, so getCurrentEvent returns the server event that triggered it
     * and that event is what the game later polls.
     */
    private void queueEventForGame() {
        synchronized (eventQueue) {
            eventQueue.offer(getCurrentEvent());
        }
    }

    private void logEvent(String prefix, Object event, Object ... args) {
        if (FilteredLog.isLoggable(TAG, Log.DEBUG)) {
            if (event instanceof LocalEvent) {
                FilteredLog.d(TAG, prefix + event);
            } else if ((event instanceof Integer) && args.length == 1 && args[0] instanceof EventProtobuf.Event) {
                FilteredLog.d(TAG, prefix + client.getProtobufFormatter().format((EventProtobuf.Event) args[0]));
            } else {
                FilteredLog.d(TAG, prefix + "UNKNOWN EVENT: " + event);
            }
        }
    }

    /**
     * The activity is stored before the machine starts because the initial state's entry action
     * calls gameActivity.displayIntroScreen.
     */
    public void start(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
        machine.start();
    }

    /**
     * The intro screen is shown, then TimerFired is posted 500 ms later from the UI handler;
     * fireEvent moves it onto the update thread, where IntroScreen turns it into LoadConfig.
     */
    private void startIntroScreenAndTimer() {
        gameActivity.displayIntroScreen();

        // basically, we want to simulate a sleep in a non-blocking way so as to not delay the UI thread from updating.
        AndroidUtils.getHandlerForUI().postDelayed(new Runnable() {
            @Override
            public void run() {
                fireEvent(LocalEvent.TimerFired);
            }
        }, 500);
    }

    /**
     * The counter makes failures alternate: the first entry bumps it to 1 and reconnects at once,
     * the next entry resets it to 0 and shows the dialog, so two failures in a row reach the user
     * and a single failure does not. hideHelp also turns polling back on so reconnect requests are
     * not dropped.
     */
    private void startPromptForReconnect() {
        hideHelp();
        // Skip the prompt once and reconnect straight away.
        if(numSkippedPromptForReconnect < 1) {
            numSkippedPromptForReconnect++;
            fireEvent(LocalEvent.ProceedWithReconnect);
            return;
        }
        numSkippedPromptForReconnect = 0;

        analytics.sendEvent("State", State.PromptForReconnect.name(), null, null);
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                startPromptForReconnectInUIThread();
            }
        });
    }

    /**
     * Checks for an active network to choose the message, and hides any progress dialog left over
     * from loading or connecting. The dialog cannot be cancelled, so the user must press a button,
     * and each button fires ProceedWithReconnect.
     */
    private void startPromptForReconnectInUIThread() {
        ConnectivityManager cm = (ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        boolean connected = info != null && info.isConnectedOrConnecting();
        GameController.hideIndeterminateProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
        if (connected) {
            analytics.sendEvent("", "startPromptForReconnectDialog", null, null);
            builder.setMessage(R.string.reconnect_prompt).setCancelable(false).setPositiveButton(R.string.reconnect_button_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    analytics.sendEvent("", "proceedWithReconnect", null, null);
                    fireEvent(LocalEvent.ProceedWithReconnect);
                }
            }).setNeutralButton(R.string.menu_feedback, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    analytics.sendEvent("", "sendFeedbackFromReconnect", null, null);
                    sendFeedback();
                    fireEvent(LocalEvent.ProceedWithReconnect);
                }
            });
        } else {
            analytics.sendEvent("", "startNoNetworkReconnectDialog", null, null);
            builder.setMessage(R.string.no_network_prompt).setCancelable(false).setPositiveButton(R.string.reconnect_button_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    analytics.sendEvent("", "proceedWithReconnectFromNoNetwork", null, null);
                    fireEvent(LocalEvent.ProceedWithReconnect);
                }
            });
        }
        AndroidUtils.show(builder.create());
    }

    /**
     * Fires Exit through the update-thread queue; every state that handles Exit moves to Exited,
     * whose entry runs exit().
     */
    public void exitGame() {
        analytics.sendEvent("", LocalEvent.Exit.name(), null, null);
        fireEvent(LocalEvent.Exit);
    }

    /**
     * Entry action of Suspended: only the client link is closed, and Resume later goes back
     * through LoadConfig for a fresh config and connection.
     */
    private void disconnect() {
        GameController.hideIndeterminateProgressDialog();
        client.disconnect();
    }

    /**
     * finish is posted asynchronously to the UI thread so the activity is not torn down while the
     * update thread is still running this action.
     */
    private void exit() {
        analytics.sendEvent("StateEvent", LocalEvent.Exit.name(), null, null);
        GameController.hideIndeterminateProgressDialog();
        client.disconnect();
        AndroidUtils.runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                gameActivity.finish();
            }
        });
    }

    /**
     * Entry action of LoginPrompt. It clears userId and shows the intro screen, and if a logout
     * asked for Google sign-in it consumes the flag and triggers the same handler as the sign-in
     * button.
     */
    private void startLoginOrRegisterPrompt() {
        userId = 0L;
        gameActivity.displayIntroScreen();
        if (autoFireLoginWithGoogle) {
            autoFireLoginWithGoogle = false;
            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    gameActivity.onSignInWithGoogleClick();
                }
            });
        }
    }

    /**
     * clearLogin nulls both keys, so after a logout the next connect lands in LoginPrompt instead
     * of trying a token login.
     */
    private boolean hasLoginTokenInfo() {
        String acctType = userPreferences.getString(KEY_OAUTH2_ACCT_TYPE, null);
        String acctName = userPreferences.getString(KEY_OAUTH2_ACCT_NAME, null);
        return (acctType != null && acctName != null);
    }

    /**
     * If the id is not a valid string resource, the exception's message is shown instead, so a bad
     * id still yields some toast text.
     */
    public void displayMessage(int messageId) {
        analytics.sendEvent("", "displayMessage", null, null);
        String message;
        try {
            message = context.getString(messageId);
        } catch (Exception e) {
            // guard against passing in an invalid message id
            message = e.getMessage();
        }
        displayMessage(message);
    }

    /**
     * Shown as a short, non-error toast; toast drops null or empty text.
     */
    public void displayMessage(String text) {
        toast(text, false);
    }

    /**
     * Calls machine.fireEvent directly instead of the posting fireEvent, so the Suspend event is
     * not deferred to the update thread.
     */
    public void suspend() {
        analytics.sendEvent("StateEvent", LocalEvent.Suspend.name(), null, null);
        hideHelp();
        machine.fireEvent(LocalEvent.Suspend);
    }

    /**
     * Each link is null-checked because this can run before the activity or its scene exists.
     * Polling is switched on unconditionally so that any events queued meanwhile are delivered
     * again.
     */
    private void hideHelp() {
        if (gameActivity != null
                && gameActivity.getMainScene() != null
                && gameActivity.getMainScene().getHelpOverlay() != null) {
            gameActivity.getMainScene().getHelpOverlay().hide();
        }
        enableGameQueuePolling(true);
    }

    /**
     * Polling is re-enabled before Resume is posted so the requests sent during the reconnect and
     * login are not dropped by send.
     */
    public void resume() {
        analytics.sendEvent("StateEvent", LocalEvent.Resume.name(), null, null);
        enableGameQueuePolling(true);
        fireEvent(LocalEvent.Resume);
    }

    /**
     * True only when the machine's current state is exactly LoginPrompt.
     */
    public boolean isStateLoginOrRegisterPrompt() {
        return machine.getCurrentState().equals(State.LoginPrompt);
    }

    /**
     * The guest account name is a token encoding the device UUID with the app signature, and the
     * account type selects the guest provider, so the same device maps to the same guest across
     * runs.
     */
    public void loginAsGuest() {
        analytics.sendEvent("", "loginAsGuest", null, null);
        loginWithOAuth2("com.zendedex.spoker.guest", encodeDeviceUUIDToToken(getAppSignature(), getDeviceUUID()));
    }

    /**
     * The pair is stored before retrieval so that, after any later reconnect, hasLoginTokenInfo
     * sends the machine to LoginWithToken with this account. The retrieval starts straight away,
     * without a machine event.
     */
    public void loginWithOAuth2(String acctType, String acctName) {
        analytics.sendEvent("State", State.LoginWithToken.name(), null, null);
        userPreferences.setString(KEY_OAUTH2_ACCT_TYPE, acctType);
        userPreferences.setString(KEY_OAUTH2_ACCT_NAME, acctName);
        startOAuth2AuthTokenRetrieval();
    }

    /**
     * With nothing stored, the "?" defaults fail the provider lookup and take the failure path.
     * oauth2TokenAcquired is cleared first so a failed retrieval later invalidates all tokens, not
     * a stale one. The provider calls either the failure runnable or the token callback.
     */
    private void startOAuth2AuthTokenRetrieval() {
        GameController.showIndeterminateProgressDialog(context.getString(R.string.state_logging_in));
        userId = 0L;
        String acctType = userPreferences.getString(KEY_OAUTH2_ACCT_TYPE, "?");
        String acctName = userPreferences.getString(KEY_OAUTH2_ACCT_NAME, "?");
        final BaseOAuth2Provider provider = BaseOAuth2Provider.findProvider(acctType);
        if (provider == null) {
            Log.e(TAG, "OAuth2 Provider " + acctType + " not found");
            onOAuth2AuthFailure();
            return;
        }
        oauth2TokenAcquired = null;
        provider.startAuthTokenRetrieval(acctName, gameActivity, new Runnable() {
            @Override
            public void run() {
                onOAuth2AuthFailure();
            }
        }, new BaseOAuth2Provider.TokenAcquiredCallback() {
            @Override
            public void acquiredToken(String authToken) {
                onOAuth2TokenAcquired(provider, authToken);
            }
        });
    }

    /**
     * The token is kept for later invalidation, then a Firebase Messaging registration token is
     * requested; the login request is sent from the completion listener whether or not that
     * request succeeded, with a null token on failure.
     */
    private void onOAuth2TokenAcquired(final BaseOAuth2Provider provider, final String oauth2Token) {
        oauth2TokenAcquired = oauth2Token;
        analytics.sendEvent("State", "OAuth2LoginTokenAcquired", null, null);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token;
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                token = null;
            } else {
                token = task.getResult();
                Log.i(TAG, "FCM Token acquired");
            }
            completeOAuth2TokenAcquired(provider, oauth2Token, token);
        });
    }

    /**
     * The LoginRequest carries the device UUID, provider account type, OAuth2 token and locale,
     * plus the registration token only when one was obtained. LoginPrompt and LoginWithToken react
     * to server types 31 and 134 with onLoginSuccess and onLoginFailure.
     */
    private void completeOAuth2TokenAcquired(final BaseOAuth2Provider provider, final String oauth2Token, final String fcmRegistrationToken) {
        PokerProtobuf.LoginRequest.Builder builder = PokerProtobuf.LoginRequest.newBuilder().
                setDeviceUID(getDeviceUUID()).
                setAuthAcctType(provider.getAccountType()).
                setAuthToken(oauth2Token).
                setLocaleTag(getLocaleTag());

        if (fcmRegistrationToken != null) {
            builder.setGcmRegistrationId(fcmRegistrationToken);
        }

        EventProtobuf.Event event = EventProtobuf.Event.newBuilder()
                .setType(30)
                .setAppType(1000)
                .setExtension(PokerProtobuf.loginRequest, builder.build())
                .build();
        send(event);
    }

    /**
     * Clears the stored account and returns to the intro screen without firing a machine event, so
     * the machine's state does not change here.
     */
    private void onOAuth2AuthFailure() {
        analytics.sendEvent("State", "OAuth2LoginFailure", null, null);
        GameController.hideIndeterminateProgressDialog();
        displayMessage(R.string.auth_failed);
        clearLogin();
        gameActivity.displayIntroScreen();
    }

    /**
     * The token is invalidated before the account keys are cleared because invalidateOAuth2Token
     * looks up the provider by the stored account type; clearing first would leave only the "?"
     * default and skip the invalidation. In Connected, server type 84 runs onLogoutSuccess and
     * returns to IntroScreen.
     */
    private void clearLogin() {
        GameController.hideIndeterminateProgressDialog();
        invalidateOAuth2Token();
        userPreferences.setString(KEY_OAUTH2_ACCT_NAME, null);
        userPreferences.setString(KEY_OAUTH2_ACCT_TYPE, null);
        userId = 0L;
        send(EventUtils.buildEvent(83, 1000));
    }

    /**
     * Without a provider nothing is invalidated, and oauth2TokenAcquired keeps its value.
     */
    private void invalidateOAuth2Token() {
        String acctType = userPreferences.getString(KEY_OAUTH2_ACCT_TYPE, "?");
        BaseOAuth2Provider provider = BaseOAuth2Provider.findProvider(acctType);
        if (provider == null) {
            analytics.sendEvent("App", "OAuth2ProviderNotFound", acctType, null);
            Log.e(TAG, "OAuth2 Provider " + acctType + " not found");
            return;
        }
        FilteredLog.d(TAG, "Invalidating OAuth2 token - " + (oauth2TokenAcquired == null ? "all" : "specific"));
        analytics.sendEvent("App", "", null, null);
        provider.invalidateAuthToken(gameActivity, oauth2TokenAcquired);
        oauth2TokenAcquired = null;
    }

    public void logout() {
        analytics.sendEvent("", "logout", null, null);
        clearLogin();
    }

    /**
     * The flag is set after clearLogin so that the next LoginPrompt entry, reached after the
     * logout and reconnect, opens Google sign-in.
     */
    public void logoutAndStartLoginWithGoogle() {
        analytics.sendEvent("", "logoutAndStartLoginWithGoogle", null, null);
        clearLogin();
        autoFireLoginWithGoogle = true;
    }

    /**
     * Runs on the transition into IntroScreen, whose entry restarts the timer, so a logout is
     * followed by a fresh config load and connection.
     */
    private void onLogoutSuccess() {
        client.disconnect();
    }

    /**
     * Entry action of InGame: requests the data the home screen needs; answers of types 88 and 124
     * are stored by the two join-parameter handlers.
     */
    private void onInGameEntry() {
        requestJoinParameters();
        requestMyProfile(true);
        requestLeaderboardDefinitions();
    }

    /**
     * Cash-table and tournament parameters are requested separately and answered by separate
     * events.
     */
    private void requestJoinParameters() {
        send(EventUtils.buildEvent(87, 1000));
        send(EventUtils.buildEvent(123, 1000));
    }

    /**
     * Replaced whenever a new response of this type arrives while in InGame.
     */
    private void onJoinParametersResponse() {
        joinParams = getCurrentEvent().getExtension(PokerProtobuf.joinParametersResponse);
    }

    public PokerProtobuf.JoinParametersResponse getJoinParams() {
        return joinParams;
    }

    private void onTournamentJoinParametersResponse() {
        tournamentJoinParams = getCurrentEvent().getExtension(PokerProtobuf.tournamentJoinParametersResponse);
    }

    public PokerProtobuf.TournamentJoinParametersResponse getTournamentJoinParams() {
        return tournamentJoinParams;
    }

    public void requestSkuDetails() {
        send(EventUtils.buildEvent(107, 1000));
    }

    /**
     * The client is returned even when not ready, with only an error log, so callers check isReady
     * themselves.
     */
    public BillingClient getBillingClient() {
        BillingClient billingClient = gameActivity.getBillingClient();
        if (!billingClient.isReady()) {
            FilteredLog.e(TAG, "IAB not ready yet");
        }
        return billingClient;
    }

    /**
     * The billing flow starts 300 ms later on the UI thread, after the progress dialog appears.
     */
    public void purchaseItem(final SkuDetails details) {
        GameController.showIndeterminateProgressDialog(context.getString(R.string.get_chips_purchase_in_process));

        // Launch the purchase flow shortly after showing the progress dialog.
        AndroidUtils.runOnUIThreadDelayed(new Runnable() {
            @Override
            public void run() {
                launchPurchaseFlowFromUIThread(details);
            }
        }, 300);
    }

    private void launchPurchaseFlowFromUIThread(final SkuDetails details) {
        if (!getBillingClient().isReady()) {
            return;
        }
        analytics.sendEvent("", "purchaseStarted", details.getSku(), null);
        getBillingClient().launchBillingFlow(gameActivity, BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build());
    }

    /**
     * The progress dialog from purchaseItem is hidden for every result. A cancellation gets its
     * own message, and any other failure adds a debug line with the response code.
     */
    public void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases) {
        GameController.hideIndeterminateProgressDialog();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //Claim purchases only after a consume success callback
        } else {
            String message;
            String debugMessage = null;
            if(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                message = context.getString(R.string.purchase_error_purchase_cancelled);
                analytics.sendEvent("", "purchaseCancelled", null, null);
            } else {
                message = context.getString(R.string.purchase_error_purchase_general_error1);
                debugMessage = context.getString(R.string.purchase_error_purchase_general_error2, result.getResponseCode());
                analytics.sendEvent("", "purchaseFailed", String.valueOf(result.getResponseCode()), null);
            }
            gameActivity.getMainScene().showSimpleConfirmDialog(R.string.purchase_error_title, message, debugMessage, R.string.dialog_ok_button_label);
        }
    }

    /**
     * Starts the purchase claim chain: query owned in-app purchases and send them to the server
     * unconsumed (type 109); in InGame, type 110 runs onRecordUnclaimedPurchasesSuccess, which
     * queries again and consumes; once every consume succeeds, type 111 tells the server all
     * purchases are claimed.
     */
    public void processUnclaimedPurchases() {
        queryPurchases(false);
    }

    /**
     * The consume flag picks the second step: false records purchases with the server, true
     * consumes them.
     */
    private void queryPurchases(final boolean consume) {
        if (!getBillingClient().isReady()) {
            return;
        }
        Purchase.PurchasesResult purchasesResult = getBillingClient().queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode = purchasesResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            processQueryPurchasesResponse(purchasesResult.getPurchasesList(), consume);
        } else {
            FilteredLog.e(TAG, "queryPurchases failed, " + purchasesResult.getBillingResult().getDebugMessage() + " code=" + responseCode);
            analytics.sendEvent("App", "failedToQueryPurchases", null, null);
        }
    }

    /**
     * Nothing owned means nothing is pending, so the claim is sent at once.
     */
    private void processQueryPurchasesResponse(List<Purchase> purchases, final boolean consume) {
        if (purchases == null || purchases.isEmpty()) {
            // Report to server that all recent purchases have been claimed.
            claimAllPurchases();
        } else {
            if (consume) {
                consumePurchases(purchases);
            } else {
                recordUnconsumedPurchases(purchases);
            }
        }
    }

    /**
     * Each purchase is sent with its original JSON and signature.
     */
    private void recordUnconsumedPurchases(List<Purchase> purchases) {
        PokerProtobuf.IapPurchases.Builder builder = PokerProtobuf.IapPurchases.newBuilder();
        for (Purchase purchase : purchases) {
            builder.addGooglePurchases(PokerProtobuf.GoogleIapPurchase.newBuilder()
                    .setOriginalPurchaseJson(purchase.getOriginalJson())
                    .setSignature(purchase.getSignature()));
        }
        send(EventUtils.buildEvent(109, 1000, PokerProtobuf.iapPurchases, builder));
    }

    private void onRecordUnclaimedPurchasesSuccess() {
        queryPurchases(true);
    }

    /**
     * Consume callbacks arrive asynchronously, so an AtomicInteger counts the outstanding ones and
     * the claim goes out only when it reaches zero. With 3 purchases, three OK callbacks take it
     * from 3 to 0 and send the claim; a failed consume never decrements it, so no claim is sent
     * from that pass.
     */
    private void consumePurchases(List<Purchase> purchases) {
        if (!getBillingClient().isReady()) {
            return;
        }
        final AtomicInteger pendingPurchaseCount = new AtomicInteger(purchases.size());
        for (final Purchase purchase : purchases) {
            ConsumeParams cParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            getBillingClient().consumeAsync(cParams, (billingResult, expectingNull) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    trackConsumedPurchases(purchase);
                    if (pendingPurchaseCount.decrementAndGet() == 0) {
                        claimAllPurchases();
                    }
                }
            });
        }
    }

    /**
     * Reports a consumed purchase to analytics, with its order id as transaction id and its SKU as
     * item id and name.
     */
    private void trackConsumedPurchases(final Purchase purchase) {
        final String sku = purchase.getSku();

        // Handle verified purchase
        final String transactionId = purchase.getOrderId();
        Double retailValue = 0.0;
        String retailValueCurrencyCode = "???";

        analytics.sendTransaction(transactionId, retailValue, retailValueCurrencyCode);
        analytics.sendItem(transactionId, sku, sku, retailValue, 1L, retailValueCurrencyCode);
        analytics.sendEvent("", "purchaseSuccess", sku, null);

        FilteredLog.w(TAG, "Recording analytics for purchase: tid=" + transactionId + "" +
                sku + " amount=" + retailValue + " curr=" + retailValueCurrencyCode);
    }

    private void claimAllPurchases() {
        send(EventUtils.buildEvent(111, 1000));
    }

    /**
     * The three profile requests share event type 90 and differ only in the field set: player id,
     * friend id, or neither for the user's own profile.
     */
    public void requestTablePlayerProfile(long playerId, boolean shortForm) {
        EventProtobuf.Event event = EventUtils.buildEvent(90,
                1000,
                PokerProtobuf.profileRequest,
                PokerProtobuf.ProfileRequest.newBuilder().setPlayerId(playerId).setShortForm(shortForm).build());
        send(event);
    }

    public void requestFriendProfile(long friendId, boolean shortForm) {
        EventProtobuf.Event event = EventUtils.buildEvent(90,
                1000,
                PokerProtobuf.profileRequest,
                PokerProtobuf.ProfileRequest.newBuilder().setFriendId(friendId).setShortForm(shortForm).build());
        send(event);
    }

    public void requestMyProfile(boolean shortForm) {
        EventProtobuf.Event event = EventUtils.buildEvent(90,
                1000,
                PokerProtobuf.profileRequest,
                PokerProtobuf.ProfileRequest.newBuilder().setShortForm(shortForm).build());
        send(event);
    }

    public void makeTableFriendRequest(long playerId) {
        analytics.sendEvent("", "makeTableFriendRequest", null, null);
        EventProtobuf.Event event = EventUtils.buildEvent(95,
                1000,
                PokerProtobuf.makeFriendRequest,
                PokerProtobuf.MakeFriendRequest.newBuilder().setPlayerId(playerId).build());
        send(event);
    }

    public void removeFriend(long friendId) {
        analytics.sendEvent("", "removeFriend", null, null);
        EventProtobuf.Event event = EventUtils.buildEvent(98,
                1000,
                PokerProtobuf.removeFriendInfo,
                PokerProtobuf.RemoveFriendInfo.newBuilder().setFriendId(friendId).build());
        send(event);

    }

    /**
     * Accept and reject share one request body and differ only in the event type passed to
     * acceptRejectFriendRequest.
     */
    public void acceptFriendRequest(String encryptedToken) {
        analytics.sendEvent("", "acceptFriendRequest", null, null);
        acceptRejectFriendRequest(96, encryptedToken);
    }

    public void rejectFriendRequest(String encryptedToken) {
        analytics.sendEvent("", "rejectFriendRequest", null, null);
        acceptRejectFriendRequest(97, encryptedToken);
    }

    private void acceptRejectFriendRequest(int eventType, String encryptedToken) {
        EventProtobuf.Event event = EventUtils.buildEvent(eventType,
                1000,
                PokerProtobuf.acceptRejectFriendRequest,
                PokerProtobuf.AcceptRejectFriendRequest.newBuilder().setFriendRequestToken(encryptedToken).build());
        send(event);
    }

    public void requestFriendIdList() {
        send(EventUtils.buildEvent(100, 1000));
    }

    public void requestFriendNewsFeed() {
        send(EventUtils.buildEvent(103, 1000));
    }

    /**
     * The platform type is sent so the server can select the news for this platform.
     */
    public void requestGeneralNewsFeed() {
        EventProtobuf.Event event = EventUtils.buildEvent(125,
                1000,
                PokerProtobuf.generalNewsFeedRequest,
                PokerProtobuf.GeneralNewsFeedRequest.newBuilder().setPlatformType(PokerProtobuf.PlatformType.ANDROID_GOOGLE_PLAY));
        send(event);
    }

    /**
     * Locale.getCountry returns an empty string for language-only locales, so the country is set
     * only when present: en_US gives en and US, while fr gives only fr.
     */
    private PokerProtobuf.LocaleTag getLocaleTag() {
        Locale locale = Locale.getDefault();
        PokerProtobuf.LocaleTag.Builder builder = PokerProtobuf.LocaleTag.newBuilder().
                setLanguageCode(locale.getLanguage());
        if (!locale.getCountry().isEmpty()) {
            builder.setCountryCode(locale.getCountry());
        }
        return builder.build();
    }

    public void requestLeaderboardDefinitions() {
        send(EventUtils.buildEvent(129, 1000));
    }

    public void requestLeaderboard(PokerProtobuf.LeaderBoardRequest leaderBoardRequest) {
        send(EventUtils.buildEvent(131,
                1000,
                PokerProtobuf.leaderBoardRequest,
                leaderBoardRequest));
    }

    /**
     * The confirmation toast is shown right after sending, without waiting for any server reply.
     */
    public void inviteFriendToPlay(long friendId) {
        analytics.sendEvent("", "inviteFriendToPlayAtTable", null, null);
        send(EventUtils.buildEvent(113,
                1000,
                PokerProtobuf.inviteFriendToPlayRequest,
                PokerProtobuf.InviteFriendToPlayRequest.newBuilder().setFriendId(friendId)));
        displayMessage(R.string.friend_invite_sent);
    }

    public void changeProfile(PokerProtobuf.ProfileChangeRequest changeRequest) {
        EventProtobuf.Event event = EventUtils.buildEvent(105,
                1000,
                PokerProtobuf.profileChangeRequest,
                changeRequest);
        send(event);
    }

    /**
     * The analytics label is voice when a voice payload is set, cannedText when chatMsg is set,
     * otherwise text.
     */
    public void sendChat(PokerProtobuf.ChatMessage chatMessage) {
        analytics.sendEvent("", "sendChat", chatMessage.hasChatVoice() ? "voice" : chatMessage.hasChatMsg() ? "cannedText" : "text", null);
        EventProtobuf.Event event = EventUtils.buildEvent(115,
                1000,
                PokerProtobuf.chatMessage,
                chatMessage);
        send(event);
    }

    private void logInboundEvent(EventProtobuf.Event event) {
        if (event != null && FilteredLog.isLoggable(TAG, Log.DEBUG)) {
            FilteredLog.d(TAG, "<- " + format(event));
        }
    }

    /**
     * The log line comes before the checks so that dropped events still show in debug logs. An
     * event is dropped without error while polling is disabled or the client is not connected.
     */
    private void send(EventProtobuf.Event event) {
        if (event != null && FilteredLog.isLoggable(TAG, Log.DEBUG)) {
            FilteredLog.d(TAG, "-> " + format(event));
        }

        // This is to help with transient cases where the machine transitions through or
        // into the Connected state quickly, even though to the user the game is not in that state.
        if (!gameQueuePollingEnabled) {
            FilteredLog.d(TAG, "Game queue polling not enabled. Event send ignored");
            return;
        }

        if (client.isConnected()) {
            client.send(event);
        } else {
            FilteredLog.d(TAG, "Client not connected. Event send ignored");
        }
    }

    public void playNow() {
        send(EventProtobuf.Event.newBuilder()
                .setType(36)
                .setAppType(1000)
                .build());
    }

    public void joinTable(PokerProtobuf.JoinRequest joinRequest) {
        EventProtobuf.Event event = EventUtils.buildEvent(89,
                1000,
                PokerProtobuf.joinRequest,
                joinRequest);
        send(event);
    }

    public void joinTournamentTable(PokerProtobuf.TournamentJoinRequest joinRequest) {
        EventProtobuf.Event event = EventUtils.buildEvent(121,
                1000,
                PokerProtobuf.tournamentJoinRequest,
                joinRequest);
        send(event);
    }

    /**
     * The screen is kept on once seated; leaveTable turns that off again.
     */
    public void sitIn(int seatIdx, long buyInAmount) {
        analytics.sendEvent("", "", "buyIn-" + ChipUtils.getChipRangeString(buyInAmount), buyInAmount);
        send(EventUtils.buildEvent(39, 1000,
                PokerProtobuf.sitRequest, PokerProtobuf.SitRequest.newBuilder().setBuyInAmount(buyInAmount).setSeatIdx(seatIdx)));
        keepDisplayOn(true);
    }

    /**
     * Local event 82 moves TableScreen back to HomeScreen; since fireEvent is deferred, the leave
     * request (type 81) is sent before that transition runs.
     */
    public void leaveTable() {
        analytics.sendEvent("", "leaveTable", null, null);
        fireEvent(82);
        send(EventUtils.buildEvent(81, 1000));
        keepDisplayOn(false);
    }

    /**
     * The betting actions send bare events, except bet and raise, which carry the amount and the
     * raise-to total.
     */
    public void fold() {
        analytics.sendEvent("PokerAction", "fold", null, null);
        send(EventUtils.buildEvent(41,
                1000));
    }

    public void allIn() {
        analytics.sendEvent("PokerAction", "allIn", null, null);
        send(EventUtils.buildEvent(44,
                1000));
    }

    public void bet(int amount) {
        analytics.sendEvent("PokerAction", "", "chips-" + ChipUtils.getChipRangeString(amount), (long) amount);
        send(EventUtils.buildEvent(45,
                1000,
                PokerProtobuf.betRequest,
                PokerProtobuf.BetRequest.newBuilder().setAmount(amount)));
    }

    public void raise(int raiseTo) {
        analytics.sendEvent("PokerAction", "raise", "chips-" + ChipUtils.getChipRangeString(raiseTo), (long) raiseTo);
        send(EventUtils.buildEvent(46,
                1000,
                PokerProtobuf.raiseRequest,
                PokerProtobuf.RaiseRequest.newBuilder().setRaiseToAmount(raiseTo)));
    }

    public void call() {
        analytics.sendEvent("PokerAction", "call", null, null);
        send(EventUtils.buildEvent(43,
                1000));
    }

    public void check() {
        analytics.sendEvent("PokerAction", "check", null, null);
        send(EventUtils.buildEvent(42,
                1000));
    }

    /**
     * Called right after login so the server sends the player's current state again.
     */
    public void resendPlayerState() {
        send(EventUtils.buildEvent(80,
                1000));
    }

    /**
     * setFlags with FLAG_KEEP_SCREEN_ON as mask changes only that bit: value equal to the flag
     * sets it, 0 clears it.
     */
    public void keepDisplayOn(final boolean keepDisplayOn) {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (gameActivity != null) {
                    gameActivity.getWindow().setFlags(keepDisplayOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * The URL comes from the app config attribute configUrl, with the constant as fallback. A
     * non-200 reply fires OnError, which LoadConfig turns into PromptForReconnect.
     */
    private void loadConfig() {
        FilteredLog.d(TAG, "loadConfig()");
        GameController.showIndeterminateProgressDialog(context.getString(R.string.state_connecting));
        new HttpAccessor().getInBackground(AppConfig.getInstance().getAttributeString("configUrl", CONFIG_URL), new HttpAccessor.GetRequestResult() {
            @Override
            public void onRequestComplete(int statusCode, String result) {
                GameController.hideIndeterminateProgressDialog();
                if (statusCode != 200) {
                    analytics.sendEvent("App", "loadConfigFailed", "statusCode-" + statusCode, null);
                    FilteredLog.e(TAG, "Failed to retrieve config: " + statusCode);
                    displayMessage(R.string.config_load_error);
                    fireEvent(LocalEvent.OnError);
                    return;
                }
                parseConfig(result);
            }
        });
    }

    /**
     * Each of the four environment objects must exist, or parsing throws and OnError is fired. The
     * environment is the first of prod, beta and alpha whose version list contains this build's
     * version code. With no match, an older build is refused and a newer one falls back to dev
     * with verbose logging and the test trust store.
     */
    private void parseConfig(String configData) {
        AndroidUtils.getAppVersionCode(context, 0);

        Env prodEnv = null;
        Env betaEnv = null;
        Env alphaEnv = null;
        Env devEnv = null;
        try {
            JSONObject config = new JSONObject(configData);

            prodEnv = parseEnvironment(config, "prod");
            betaEnv = parseEnvironment(config, "beta");
            alphaEnv = parseEnvironment(config, "alpha");
            devEnv = parseEnvironment(config, "dev");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing config", e);
            analytics.sendEvent("App", "parseConfigFailed", null, null);
            displayMessage(R.string.config_load_error);
            fireEvent(LocalEvent.OnError);
            return;
        }

        Env appEnv = null;
        String password = TRUST_STORE_PASSWORD;
        int androidVersionCode = AndroidUtils.getAppVersionCode(context, 0);
        // Collects the highest version listed across the scanned environments. Version 40 against
        // prod [41, 42], beta [39] and an empty alpha matches none, the maximum is 42, and 40 < 42
        // shows the defunct dialog; version 50 against the same lists falls back to dev.
        AtomicInteger maxAndroidVersionCode = new AtomicInteger(0);
        appEnv = findEnvironment(prodEnv, androidVersionCode, maxAndroidVersionCode);
        if (appEnv == null) {
            appEnv = findEnvironment(betaEnv, androidVersionCode, maxAndroidVersionCode);
            if (appEnv == null) {
                appEnv = findEnvironment(alphaEnv, androidVersionCode, maxAndroidVersionCode);
            }
        }
        String trustStoreAssetName;
        if (appEnv == null) {
            if (androidVersionCode < maxAndroidVersionCode.get()) {
                Log.e(TAG, "Version no longer supported " + androidVersionCode + " maxVersion=" + maxAndroidVersionCode.get());
                showDefunctVersionDialog();
                return;
            }
            appEnv = devEnv;
            FilteredLog.setLevel(Log.VERBOSE);
            trustStoreAssetName = "conf/test-truststore.bks";
            password = TRUST_STORE_DEV_PASSWORD;
        } else {
            trustStoreAssetName = "conf/sptruststore.bks";
        }

        // The chosen name is kept for isProd, the version string and invite texts, and saved in
        // preferences.
        envName = appEnv.environmentName;
        userPreferences.setString(KEY_LAST_ENVIRONMENT_NAME, envName);

        // Trust store setup runs only for environments with use_ssl; on failure it has already
        // fired OnError, so parsing stops.
        if (appEnv.useSSL && !setupClientSSL(password, trustStoreAssetName)) {
            return; // error handled in setupClientSSL
        }

        // We retrieve a host redirect from the first server in the list, which tells us which server to use.
        GameController.showIndeterminateProgressDialog(context.getString(R.string.state_connecting));
        // The first listed server answers with the game host to use, which loadConfigStage2
        // parses.
        String hostURL = "http://" + appEnv.servers[0]
                + "/host";
        new HttpAccessor().getInBackground(hostURL, new HttpAccessor.GetRequestResult() {
            @Override
            public void onRequestComplete(int statusCode, String result) {
                GameController.hideIndeterminateProgressDialog();
                if (statusCode != 200) {
                    analytics.sendEvent("App", "getServerHostFailed", "statusCode-" + statusCode, null);
                    FilteredLog.e(TAG, "Failed to retrieve host redirect: " + statusCode);
                    displayMessage(R.string.config_load_error);
                    fireEvent(LocalEvent.OnError);
                    return;
                }
                loadConfigStage2(result);
            }
        });

    }

    /**
     * The reply is trimmed, and an empty or null reply fires OnError. A trailing :port is split
     * off at the last colon, so name:9000 becomes host name on port 9000, while a reply without a
     * colon keeps port 443. A non-numeric suffix makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void loadConfigStage2(String result) {
        String host = result == null ? "" : result.trim();
        if (host.isEmpty()) {
            FilteredLog.e(TAG, "Host redirect is empty");
            fireEvent(LocalEvent.OnError);
            return;
        }
        FilteredLog.i(TAG, "Using server " + host);
        int port = 443;
        int portIdx = host.lastIndexOf(':');
        if (portIdx != -1) {
            port = Integer.valueOf(host.substring(portIdx + 1));
            host = host.substring(0, portIdx);
        }
        // The client gets exactly one server, and ConfigLoaded moves LoadConfig on to Connecting.
        client.setServers(new SyriousMPClient.Server[] { new SyriousMPClient.Server(host, port) });
        fireEvent(LocalEvent.ConfigLoaded);
    }

    /**
     * The asset is read fully into memory once and its stream closed in finally. The generator
     * hands out a new ByteArrayInputStream over the same bytes on each call, so the client can
     * read the trust store more than once.
     */
    private boolean setupClientSSL(String password, String trustStoreAssetName) {
        final byte[] trustStoreBytes;
        InputStream trustStoreIn = null;
        try {
            trustStoreIn = context.getAssets().open(trustStoreAssetName);
            trustStoreBytes = AndroidUtils.readStreamToBytes(trustStoreIn, 1024);
        } catch (IOException e) {
            Log.e(TAG, "Error loading trust store " + trustStoreAssetName, e);
            displayMessage(R.string.config_load_error);
            fireEvent(LocalEvent.OnError);
            return false;
        } finally {
            if (trustStoreIn != null) {
                try {
                    trustStoreIn.close();
                } catch (IOException ignore) {
                }
            }
        }

        client.setUseSSL(true);
        client.setTrustStoreStreamGenerator(new SyriousMPClient.TrustStoreStreamGenerator() {
            @Override
            public InputStream getTrustStoreStream() {
                return new ByteArrayInputStream(trustStoreBytes);
            }
        });
        client.setTrustStoreFormat("");
        client.setTrustStoreProtocol("");
        client.setTrustStorePassword(password);
        return true;
    }

    /**
     * Returns env if its version list contains androidVersionCode, else null, while raising
     * maxAndroidVersionCode to any larger version seen. It stops at a match, so the maximum only
     * covers versions scanned up to that point. An environment with no versions returns null and
     * leaves the maximum unchanged.
     */
    private Env findEnvironment(Env env, int androidVersionCode, AtomicInteger maxAndroidVersionCode) {
        for (int v : env.androidVersions) {
            if (v > maxAndroidVersionCode.get()) {
                maxAndroidVersionCode.set(v);
            }
            if (v == androidVersionCode) {
                return env;
            }
        }
        return null;
    }

    /**
     * Arrays default to empty so a missing JSON array leaves an empty list, not null.
     */
    private static final class Env {
        int[] androidVersions = new int[0];
        String[] servers = new String[0];
        boolean useSSL;
        boolean useChartboost;
        String environmentName;
    }

    /**
     * getJSONObject throws when the environment key is missing, while the other fields are
     * optional: use_ssl defaults to false and use_cb to true. A non-numeric version entry makes
     * getInt throw, which parseConfig treats as a config error.
     */
    private Env parseEnvironment(JSONObject config, String envName) throws Exception {
        Env env = new Env();

        JSONObject envObject = config.getJSONObject(envName);

        env.environmentName = envName;

        JSONArray androidVersions = envObject.optJSONArray("android_versions");
        if (androidVersions != null) {
            env.androidVersions = new int[androidVersions.length()];
            for (int i = 0; i < env.androidVersions.length; i++) {
                env.androidVersions[i] = androidVersions.getInt(i);
            }
        }

        env.useSSL = envObject.optBoolean("use_ssl", false);

        JSONArray servers = envObject.optJSONArray("servers");
        if (servers != null) {
            env.servers = new String[servers.length()];
            for (int i = 0; i < env.servers.length; i++) {
                env.servers[i] = servers.getString(i);
            }
        }

        env.useChartboost = envObject.optBoolean("use_cb", true);
        return env;
    }

    /**
     * The dialog cannot be cancelled. Its button fires OnError, which LoadConfig turns into
     * PromptForReconnect, and then opens the store listing.
     */
    private void showDefunctVersionDialog() {
        analytics.sendEvent("", "showDefunctVersionDialog", "defunctVersion-" + AndroidUtils.getAppVersionCode(context, 0), 0L);
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.show(new AlertDialog.Builder(gameActivity).setMessage(R.string.defunct_version_error).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fireEvent(LocalEvent.OnError);
                                upgradeViaGooglePlay();
                            }
                        })
                        .create());
            }
        });
    }

    /**
     * The message text is a string resource rendered as HTML. Maybe later has no listener and only
     * dismisses.
     */
    public void showGuestUpgradeDialog() {
        analytics.sendEvent("", "showGuestUpgradeDialog", null, null);
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.show(new AlertDialog.Builder(gameActivity).setTitle(R.string.guest_upgrade_title)
                        .setMessage(Html.fromHtml(context.getString(R.string.guest_upgrade_text))).setCancelable(false)
                        .setPositiveButton(R.string.protect_me, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendEvent("", "guestUpgradeProtectMeClick", null, null);
                                upgradeGuestAccountToSignInWithGoogle();
                            }
                        })
                        .setNegativeButton(R.string.maybe_later, null)
                        .create());
            }
        });
    }

    /**
     * The button runs on the UI thread, so the logout is queued for the update thread to keep
     * login state changes there.
     */
    private void upgradeGuestAccountToSignInWithGoogle() {
        GameController.getInstance().queueEventForUpdateThread(new Runnable() {
            @Override
            public void run() {
                logoutAndStartLoginWithGoogle();
            }
        });
    }

    /**
     * Tries the store app's market URI first and falls back to the web listing when no activity
     * handles it.
     */
    private void upgradeViaGooglePlay() {
        if (gameActivity == null) {
            return;
        }
        try {
            gameActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            FilteredLog.e(TAG, "Google Play store handler not found. Trying browser...");
            gameActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Built and shown on the calling thread, unlike the other dialogs here, which go through
     * runOnUIThread.
     */
    public void showFirstVoiceChatNotice() {
        final AlertDialog dialog = new AlertDialog.Builder(gameActivity).setMessage(R.string.first_time_voice_chat_notice)
                .setCancelable(false)
                .setPositiveButton(R.string.friendly_acknowledge_notice_button, null)
                .create();
        AndroidUtils.show(dialog);
    }

    /**
     * Shown only while the stored count is 0, and the count is incremented first, so the dialog
     * appears once per install. Otherwise the continuation runs at once on the calling thread.
     */
    public void conditionallyShowFirstTimePlayNowHelpDialog(Runnable noHelpContinuationFunction) {
        int currentCount = getHelpSuggestionCount(KEY_TABLE_HELP_SUGGESTION_COUNT);
        if (currentCount == 0) {
            analytics.sendEvent("", "showFirstTimePlayNowHelpDialog", null, null);
            incrementHelpSuggestionCount(KEY_TABLE_HELP_SUGGESTION_COUNT, currentCount);
            showFirstTimePlayNowHelpDialog(noHelpContinuationFunction);
        } else {
            noHelpContinuationFunction.run();
        }
    }

    /**
     * Yes opens the table help instead of running the continuation; Maybe later runs the
     * continuation.
     */
    private void showFirstTimePlayNowHelpDialog(final Runnable noHelpContinuationFunction) {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.show(new AlertDialog.Builder(gameActivity).setTitle(R.string.table_help_suggestion_dialog_title)
                        .setMessage(context.getString(R.string.table_help_suggestion_dialog_text))
                        .setCancelable(false)
                        .setPositiveButton(R.string.table_help_suggestion_dialog_positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendEvent("", "firstTimePlayNowHelpDialog-Yes", null, null);
                                gameActivity.getMainScene().getTableLayer().onTableHelp();   // continuation
                            }
                        })
                        .setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendEvent("", "firstTimePlayNowHelpDialog-No", null, null);
                                noHelpContinuationFunction.run();     // continuation
                            }
                        })
                        .create());
            }
        });
    }

    /**
     * With the maximum of 2, stored counts 0 and 1 return true and 2 returns false.
     */
    public boolean shouldShowHomeHelpSuggestion() {
        return getHelpSuggestionCount(KEY_HOME_HELP_SUGGESTION_COUNT) < MAX_NUM_HOME_HELP_SUGGESTIONS;
    }

    public void incrementHomeHelpSuggestionCount() {
        incrementHelpSuggestionCount(KEY_HOME_HELP_SUGGESTION_COUNT, getHelpSuggestionCount(KEY_HOME_HELP_SUGGESTION_COUNT));
    }

    private void incrementHelpSuggestionCount(String key, int currentCount) {
        userPreferences.setInt(key, currentCount + 1);
    }

    private int getHelpSuggestionCount(String key) {
        return userPreferences.getInt(key, 0);
    }

    public void markHomeHelpSuggestionsComplete() {
        userPreferences.setInt(KEY_HOME_HELP_SUGGESTION_COUNT, MAX_NUM_HOME_HELP_SUGGESTIONS);
    }

    /**
     * Writing 1 makes the table help count non-zero, so the first-time dialog is skipped from then
     * on.
     */
    public void markTableHelpSuggestionsComplete() {
        userPreferences.setInt(KEY_TABLE_HELP_SUGGESTION_COUNT, 1);
    }

    /**
     * Entry action of Connecting. The work runs on the update thread: an already connected client
     * fires the Connected event directly instead of reconnecting, so the machine still advances.
     * userId is cleared either way.
     */
    private void connect() {
        FilteredLog.d(TAG, "connect()");
        GameController.showIndeterminateProgressDialog(context.getString(R.string.state_connecting));
        // The actual connect runs later on the update thread.
        GameController.getInstance().getRenderer().queueEventForUpdateThread(new Runnable() {
            @Override
            public void run() {
                FilteredLog.d(TAG, "connectAfterGCMRegistration()");
                if (client.isConnected()) {
                    FilteredLog.d(TAG, "Already connected. Proceeding as Connected.");
                    fireEvent(LocalEvent.Connected);
                } else {
                    client.connect();
                }
                userId = 0;
            }
        });
    }

    /**
     * Persists the client's session id so a later controller can pass it back to the client's
     * constructor.
     */
    private void onConnectedEntry() {
        GameController.hideIndeterminateProgressDialog();
        userPreferences.setLong(KEY_SESSION_ID, client.getSessionId());
    }

    /**
     * Restores the UUID from the preference token, then from the external file, and otherwise
     * makes a random one. If either copy was missing or could not be decoded, both are rewritten
     * with the current UUID: with the preference cleared but a valid file, the file's UUID is used
     * and written back to the preference.
     */
    private String getDeviceUUID() {
        if (deviceUUID != null) {
            return deviceUUID;
        }
        final String appSig = getAppSignature();
        String userPrefsValue = userPreferences.getString(KEY_DEVICE_UUID_TOKEN, null);
        deviceUUID = decodeDeviceUUIDFromToken(appSig, userPrefsValue);
        boolean prefExists = (deviceUUID != null);
        File deviceUUIDExternalFile = getDeviceUUIDExternalFile();
        boolean fileExists = deviceUUIDExternalFile.exists();
        if (deviceUUID == null && fileExists) {
            String fileValue = readDeviceUUIDExternalFile();
            deviceUUID = decodeDeviceUUIDFromToken(appSig, fileValue);
            // fileExists now means the file decoded, so an unreadable file gets rewritten below.
            fileExists = (deviceUUID != null);
        }
        if (deviceUUID == null) {
            deviceUUID = UUID.randomUUID().toString();
        }
        if (!prefExists || !fileExists) {
            String encodedValueToSave = encodeDeviceUUIDToToken(appSig, deviceUUID);
            userPreferences.setString(KEY_DEVICE_UUID_TOKEN, encodedValueToSave);
            writeDeviceUUIDExternalFile(encodedValueToSave);
        }
        return deviceUUID;
    }

    /**
     * Checked exceptions are rethrown unchecked, so an encoding failure ends the calling login or
     * UUID lookup.
     */
    private String encodeDeviceUUIDToToken(String appSig, String uuid) {
        try {
            return EncodingUtils.encodeDeviceUUIDToToken(appSig, uuid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any decode failure, including a null token from a missing preference or file, yields null so
     * the caller falls back to the next source.
     */
    private String decodeDeviceUUIDFromToken(String appSig, String token) {
        try {
            return EncodingUtils.decodeDeviceUUIDFromToken(appSig, token);
        } catch (Exception ignore) {
            // Ignore -- we're not obligated to reuse the same value, and we can sign a new one.
            FilteredLog.d(TAG, "failed", ignore);
            return null;
        }
    }

    /**
     * Without a signature no device token can be encoded or decoded, so this throws instead of
     * returning null.
     */
    private String getAppSignature() {
        String appSignature = AndroidUtils.getAppSignature(context);
        if (appSignature == null) {
            throw new RuntimeException("");
        }
        return appSignature;
    }

    /**
     * Only the first line is read, matching the single token written by
     * writeDeviceUUIDExternalFile; read errors yield null.
     */
    private String readDeviceUUIDExternalFile() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(getDeviceUUIDExternalFile()));
            return in.readLine();
        } catch (IOException ioe) {
            FilteredLog.w(TAG, "Error reading id file");
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private void writeDeviceUUIDExternalFile(String token) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(getDeviceUUIDExternalFile()));
            out.write(token);
        } catch (IOException ioe) {
            FilteredLog.w(TAG, "Error writing id file");
        } finally {
            closeQuietly(out);
        }
    }

    private void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * The file sits in a fixed directory under external storage's Android/data, not in one named
     * after this package.
     */
    private File getDeviceUUIDExternalFile() {
        File sgDataDir = getExternalAndroidDataDir("com.zendedex.data/files");
        return new File(sgDataDir, "sptoken");
    }

    public String getEnvironmentName() {
        return envName;
    }

    public boolean isProd() {
        return envName.equals("prod");
    }

    /**
     * Outside prod the environment name is appended, so version 1.2 in beta reads "1.2 (beta)".
     */
    public String getExtendedAppVersionName() {
        String appVersion = AndroidUtils.getAppVersionName(context, "?.?");
        if (!isProd()) {
            appVersion += " (" + envName + ")";
        }
        return appVersion;
    }

    /**
     * Used as the body start of feedback and appeal mails, combining app label, extended version,
     * user id and device build fields.
     */
    public String getSupportInfo() {
        return "\n" + AndroidUtils.getAppLabel(context, "Acme Poker.") + " " + getExtendedAppVersionName() +
                "" +
                getUserId() +
                "; Build: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DISPLAY + "\n\n";
    }

    /**
     * Returns the protobuf argument of the event the machine is handling, or null when it was
     * fired without arguments, as with local event 82. Callers cast without a check, so they must
     * only run for server events.
     */
    private EventProtobuf.Event getCurrentEvent() {
        Object[] args = machine.getEventArgs();
        if (args.length == 0) {
            return null;
        }
        return (EventProtobuf.Event) args[0];
    }

    /**
     * Entry action of LoginWithToken: retrieves a token for the stored account.
     */
    private void loginWithToken() {
        FilteredLog.d(TAG, "loginWithToken()");
        startOAuth2AuthTokenRetrieval();
    }

    /**
     * Reads the login response from the current event to set userId and guest status, then asks
     * for player state and starts the purchase claim chain. Pending invite and offline friend
     * codes are taken from the activity and acted on. A warning dialog appears only when the
     * response's warnedAt time differs from the one saved in preferences, so each warning is shown
     * once.
     */
    private void onLoginSuccess() {
        FilteredLog.d(TAG, "onLoginSuccess()");
        GameController.hideIndeterminateProgressDialog();
        PokerProtobuf.LoginResponse resp = getCurrentEvent().getExtension(PokerProtobuf.loginResponse);
        userId = resp.getUserId();
        isGuest = resp.getIsDeviceGuest();
        if (resp.hasOfflineFriendInviteInfo()) {
            offlineFriendInviteInfo = resp.getOfflineFriendInviteInfo();
        }
        FilteredLog.d(TAG, "Login Succeeded");
        if (resp.getNewUserCreated()) {
            analytics.sendEvent("App", "loginNewUserCreated", null, null);
        }
        if(resp.getUpgradedFromDeviceGuest()) {
            analytics.sendEvent("App", "loginUpgradedFromDeviceGuest", null, null);
        }
        resendPlayerState();
        processUnclaimedPurchases();

        String inviteCode = gameActivity.getAndClearInviteToPlayCode();

        if (inviteCode != null) {
            acceptInviteToPlay(inviteCode);
        }

        String offlineRequestCode = gameActivity.getAndClearOfflineFriendRequestCode();

        if (offlineRequestCode != null) {
            acceptOfflineFriendRequest(offlineRequestCode);
        }

        if (resp.getIsWarned()) {
            UserPreferences prefs = PokerApp.getUserPreferences();
            long lastWarnedAt = prefs.getLong("login.warnedAtTime", 0L);
            long warnedAtTime = resp.getWarnedAtMillis();
            if (lastWarnedAt != warnedAtTime) {
                prefs.setLong("login.warnedAtTime", warnedAtTime);
                AndroidUtils.runOnUIThread(new Runnable() {
                    public void run() {
                        showWarningDialog(resp);
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread; the neutral button opens the terms of service.
     */
    private void showWarningDialog(PokerProtobuf.LoginResponse resp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
        analytics.sendEvent("", "showWarningDialog", null, null);
        builder.setTitle(R.string.account_warned_dialog_title).
                setMessage(resp.getWarningReason()).
                setCancelable(false).
                setPositiveButton(R.string.dialog_ok_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.sendEvent("", "okFromWarningDialog", null, null);
                    }
                })
                .setNeutralButton(R.string.view_tos_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.sendEvent("", "viewTOSFromWarningDialog", null, null);
                        showTermsOfService();
                    }
                });
        AndroidUtils.show(builder.create());
    }

    /**
     * Only the token is invalidated; the stored account stays, so the next connect tries a token
     * login again. From LoginWithToken the machine moves to LoginPrompt. A suspension gets a
     * dialog; otherwise the server's reason, or a default message when empty, is shown as an error
     * toast.
     */
    private void onLoginFailure() {
        FilteredLog.d(TAG, "onLoginFailure()");
        GameController.hideIndeterminateProgressDialog();
        invalidateOAuth2Token();
        gameActivity.displayIntroScreen();
        final PokerProtobuf.LoginFailure failure = getCurrentEvent().getExtension(PokerProtobuf.loginFailure);
        if (failure.getIsSuspended()) {
            AndroidUtils.runOnUIThread(new Runnable() {
                public void run() {
                    showSuspensionDialog(failure);
                }
            });
        } else {
            String reason = failure.getReason();
            toast(reason.isEmpty() ? (context.getString(R.string.MESSAGE_LOGIN_FAILED)) : reason, true);
        }
    }

    /**
     * The appeal button opens a support mail that includes the failure reason and user id.
     */
    private void showSuspensionDialog(final PokerProtobuf.LoginFailure failure) {
        AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
        analytics.sendEvent("", "showSuspensionDialog", null, null);
        builder.setTitle(R.string.account_suspended_dialog_title).
                setMessage(failure.getReason()).
                setCancelable(false).
                setPositiveButton(R.string.dialog_ok_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.sendEvent("", "okFromSuspensionDialog", null, null);
                    }
                })
                .setNeutralButton(R.string.view_tos_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.sendEvent("", "viewTOSFromSuspensionDialog", null, null);
                        showTermsOfService();
                    }
                })
                .setNegativeButton(R.string.appeal_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.sendEvent("", "sendAppealFromSuspensionDialog", null, null);
                        sendAppealEmail(failure);
                    }
                });
        AndroidUtils.show(builder.create());
    }

    public void showTermsOfService() {
        new WebViewOverlay(context).show("http://games.example/terms_of_service");
    }

    private void acceptOfflineFriendRequest(String code) {
        analytics.sendEvent("", "acceptOfflineFriendRequest", null, null);
        send(EventUtils.buildEvent(114, 1000,
                PokerProtobuf.acceptOfflineFriendRequestInfo,
                PokerProtobuf.AcceptOfflineFriendRequestInfo.newBuilder().setOfflineFriendRequestCode(code)));
    }

    /**
     * leaveTable runs first for the case where a table is already joined, which also moves the
     * machine back to HomeScreen and clears the keep-screen-on flag; the join request then carries
     * the invite code.
     */
    public void acceptInviteToPlay(String inviteCode) {
        analytics.sendEvent("", "acceptInviteToPlay", null, null);
        leaveTable(); // For the case where we're already at a table
        send(EventUtils.buildEvent(89, 1000,
                PokerProtobuf.joinRequest,
                PokerProtobuf.JoinRequest.newBuilder().setInviteCode(inviteCode)));
    }

    public long getUserId() {
        return userId;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public GameActivity getGameActivity() {
        return gameActivity;
    }

    /**
     * Needs the invite info from the login response; without it only a notice is shown. The share
     * text has a group-join line and an install line when a group URL exists, otherwise an
     * install-only line, and ends with the accept-friend link, all sent through the system share
     * chooser.
     */
    public void addOfflineFriend() {
        if (offlineFriendInviteInfo == null) {
            displayMessage(R.string.friend_list_invite_info_not_ready_yet);
            return;
        }
        analytics.sendEvent("", "addOfflineFriend", null, null);
        StringBuilder text = new StringBuilder(1000);
        text.append(context.getString(R.string.offline_invite_summary));
        if (offlineFriendInviteInfo.hasJoinGroupUrl()) {
            text.append(String.format(context.getString(R.string.offline_invite_join_group), envName, offlineFriendInviteInfo.getJoinGroupUrl()));
            text.append(String.format(context.getString(R.string.offline_invite_install_app_with_group), offlineFriendInviteInfo.getInstallAppUrl()));
        } else {
            text.append(String.format(context.getString(R.string.offline_invite_install_app_without_group), offlineFriendInviteInfo.getInstallAppUrl()));
        }
        text.append(String.format(context.getString(R.string.offline_invite_accept_friend), offlineFriendInviteInfo.getAcceptFriendUrl()));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.offline_invite_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent choosable = Intent.createChooser(sendIntent, context.getString(R.string.offline_invite_method_chooser_title));
        try {
            gameActivity.startActivity(choosable);
        } catch (ActivityNotFoundException e) {
            PokerApp.getController().displayMessage(R.string.feedback_error);
        }
    }

    public void sendFeedback() {
        analytics.sendEvent("", "sendFeedback", null, null);
        sendSupportEmail("Acme Poker Feedback", getSupportInfo());
    }

    private void sendAppealEmail(PokerProtobuf.LoginFailure failure) {
        analytics.sendEvent("", "sendAppeal", null, null);
        sendSupportEmail("Acme Poker Suspension Appeal",
                getSupportInfo() + failure.getReason() + " " + failure.getUserId() + "\n\n" + context.getString(R.string.appeal_email_text));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves the
     * recipient empty. With no mail app, an error toast is shown instead.
     */
    private void sendSupportEmail(String subject, String bodyText) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        try {
            gameActivity.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            PokerApp.getController().displayMessage(R.string.feedback_error);
        }
    }

    private File getAppExternalDir(String subdirPath) {
        return getExternalAndroidDataDir(context.getPackageName() + "/" + subdirPath);
    }

    /**
     * A failed mkdirs is only logged and the directory is still returned, so the later file access
     * fails with an IOException that its caller handles.
     */
    private File getExternalAndroidDataDir(String subdirPath) {
        File dataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + subdirPath);
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                FilteredLog.e(TAG, "Failed to create data directory: " + dataDir);
            }
        }
        return dataDir;
    }

    public void setLotteryGrantNotificationAlarm() {
        setLotteryGrantNotificationAlarm(context);
    }

    /**
     * Cancelling with an equal PendingIntent first ensures only one schedule exists. The alarm
     * repeats inexactly every 24 hours (86,400,000 ms) on the elapsed-realtime clock, first firing
     * one interval from now, and ELAPSED_REALTIME does not wake the device.
     */
    public static void setLotteryGrantNotificationAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ALARM_TYPE_KEY, AlarmReceiver.ALARM_FREE_CHIPS_READY);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);

        int alarmType = AlarmManager.ELAPSED_REALTIME;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long alarmInterval = TimeUnit.MILLISECONDS.convert(24L, TimeUnit.HOURS);

        alarmManager.setInexactRepeating(alarmType, elapsedRealtime + alarmInterval, alarmInterval, alarmIntent);
    }

    /**
     * Entry action of HomeScreen: the own-profile request refreshes data each time the home screen
     * is shown.
     */
    private void showHomeScreen() {
        FilteredLog.d(TAG, "startHomeScreen()");
        gameActivity.displayHomeScreen();
        requestMyProfile(true);
    }

    private void showTableScreen() {
        FilteredLog.d(TAG, "startTableScreen()");
        gameActivity.displayTableScreen();
    }

    /**
     * Pings go out at most every 5 s and samples expire after 120 s, so 24 slots hold a full
     * window. The average is used only once 6 samples are live, a 1000 ms average counts as laggy,
     * and lag notices are spaced more than 30 s apart.
     */
    private static final class PingStats {
        private static final long PING_INTERVAL_MILLIS = 5000L;
        private static final long PING_SAMPLING_WINDOW_MILLIS = 120000L;
        private static final int MAX_PING_SAMPLES = 24;
        private static final int MIN_SAMPLES_FOR_AVG = 6;
        private static final long LAGGY_CONNECTION_THRESHOLD = 1000L;
        private static final long TIME_BETWEEN_NOTIFICATIONS = 30000L;

        long lastPingTime = 0L;
        PingSample[] samples = new PingSample[MAX_PING_SAMPLES];
        {
            // Every slot is filled up front, so onPingResponse never finds a null sample.
            for (int i = 0; i < samples.length; i++) {
                samples[i] = new PingSample();
            }
        }
        long lastNotificationTime = 0L;
    }

    /**
     * A timestamp of 0 marks a free slot; lag is the round trip in milliseconds.
     */
    private static final class PingSample {
        long lag;
        long timestamp;
    }

    /**
     * lastPingTime is updated before send, so a ping dropped by send still waits a full interval
     * before the next attempt.
     */
    private void checkToSendPing() {
        long now = System.currentTimeMillis();
        if (client.isConnected() && (now - pingStats.lastPingTime >= PingStats.PING_INTERVAL_MILLIS)) {
            pingStats.lastPingTime = now;
            EventProtobuf.Event event = EventProtobuf.Event.newBuilder().
                    setType(5).
                    setAppType(1).
                    setPingInfo(EventProtobuf.PingInfo.newBuilder().
                            setClientPingTimestamp(now)).
                    build();
            send(event);
        }
    }

    /**
     * Lag is now minus the timestamp the server echoed back. One pass expires old samples, stores
     * the new lag in the first free slot and sums the live ones. Lags 900, 1100, 1200, 1000, 1000
     * and 1200 give 6400 / 6 = 1066 ms, which warns if 30 s have passed and reports 1000 to
     * analytics after rounding down to hundreds.
     */
    private void onPingResponse() {
        long now = System.currentTimeMillis();
        EventProtobuf.Event event = getCurrentEvent();
        EventProtobuf.PingInfo pingInfo = event.getPingInfo();
        long lag = now - pingInfo.getClientPingTimestamp();

        boolean foundSliceIdx = false;
        long avgLagOverWindow = 0L;
        int samplesInLastWindow = 0;
        for (int i = 0; i < pingStats.samples.length; i++) {
            PingSample sample = pingStats.samples[i];
            if (sample.timestamp > 0 && (now - sample.timestamp >= PingStats.PING_SAMPLING_WINDOW_MILLIS)) { // expired
                sample.timestamp = 0L;
            }
            if (!foundSliceIdx && (sample.timestamp == 0L)) {
                sample.lag = lag;
                sample.timestamp = now;
                foundSliceIdx = true;
            }
            if (sample.timestamp > 0L) {
                avgLagOverWindow += sample.lag;
                samplesInLastWindow++;
            }
        }
        // With all slots live, the new lag is not stored but the average is still computed.
        if (!foundSliceIdx) {
            FilteredLog.e(TAG, "Hmmm. Ran out of space to store ping sample");
        }
        if (samplesInLastWindow < PingStats.MIN_SAMPLES_FOR_AVG) {
            return;
        }
        avgLagOverWindow /= samplesInLastWindow;

        if (avgLagOverWindow >= PingStats.LAGGY_CONNECTION_THRESHOLD
                && (now - pingStats.lastNotificationTime > PingStats.TIME_BETWEEN_NOTIFICATIONS)) {
            long lagAvgRelevantDigits = avgLagOverWindow / 100L;
            lagAvgRelevantDigits *= 100L;
            analytics.sendEvent("App", "lagNotice", lagAvgRelevantDigits + "", avgLagOverWindow);

            FilteredLog.w(TAG, "Ping SLOW CONNECTION: " + "avgLagOverWindow=" + avgLagOverWindow + "");
            toast(context.getString(R.string.slow_connection), false);
            pingStats.lastNotificationTime = now;
        }

    }

    /**
     * A message of type 1000 closes the connection instead of being shown; other messages are
     * formatted and shown as a toast.
     */
    private void showMessage(boolean isError) {
        FilteredLog.d(TAG, "showMessage()");
        EventProtobuf.Event event = getCurrentEvent();
        EventProtobuf.I18NMessage message = event.getI18NMessage();
        if (message.getMessageType() == 1000) {
            FilteredLog.d(TAG, "Got MESSAGE_NOT_LOGGED_IN. Forcing a disconnect.");
            disconnect();
        } else {
            String msgText = new PokerMessageFormatter(context).format(message);
            toast(msgText, isError);
        }
    }

    /**
     * The event argument is the exception passed by the listener's onError; without an argument
     * only the progress dialog is hidden.
     */
    private void showLocalError() {
        analytics.sendEvent("", "showLocalError", null, null);
        GameController.hideIndeterminateProgressDialog();
        if (machine.getEventArgs().length == 0) {
            return;
        }
        Exception e = (Exception) machine.getEventArgs()[0];
        FilteredLog.d(TAG, "showError()", e);
        toast(context.getString(R.string.general_error), true);
    }

    /**
     * Null or empty text is ignored. The previous toast is cancelled first so only the newest one
     * is visible, and errors stay for the long duration. All view work runs on the UI thread with
     * the application context.
     */
    public void toast(String message, boolean isError) {
        if (message == null || message.length() == 0) {
            return;
        }
        final String messageToToast = message;
        final boolean isErrorToToast = isError;
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (lastToast != null) {
                    lastToast.cancel();
                    lastToast = null;
                }

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.message_toast, null);
                TextView text = layout.findViewById(R.id.text);
                text.setText(messageToToast);

                lastToast = new Toast(context.getApplicationContext());
                lastToast.setGravity(Gravity.TOP, 0, 0);
                lastToast.setDuration(isErrorToToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                lastToast.setView(layout);
                lastToast.show();
            }
        });
    }

    public String format(MessageLite msgLite) {
        return client.getProtobufFormatter().format(msgLite);
    }

    /**
     * Reverses the scrambling of a key embedded in the code: swaps characters
     * by a fixed index permutation, then XORs each character with 3.
     */
    private static String unscrambleKey(String scrambledKey) {
        // Works on a char array so characters can be swapped in place.
        char[] keyChars = scrambledKey.toCharArray();
        int kLen = keyChars.length;

        // Each index from last to first is swapped with (i * 3011) mod kLen, which is always a
        // valid index. With length 4: i = 3 swaps with 1, i = 2 with itself, i = 1 with 3 and i =
        // 0 with itself. Swaps move characters that later steps read again, so the order of the
        // steps matters.
        for (int i = kLen - 1; i >= 0; --i) {
            int cIdx = (i * 3011) % kLen;
            char ch = keyChars[i];
            keyChars[i] = keyChars[cIdx];
            keyChars[cIdx] = ch;
        }

        // XOR with 3 flips the two lowest bits of each char, so 'a' (97) becomes 'b' (98).
        for (int i = 0; i < kLen; ++i) {
            keyChars[i] ^= 3;
        }

        return new String(keyChars);
    }

    /**
     * Connected contains LoginPrompt, LoginWithToken and InGame; InGame contains HomeScreen and
     * TableScreen; the other states are top-level.
     */
    private enum State {
        IntroScreen,
        LoadConfig,
        Connecting,
        Connected,
        LoginPrompt,
        LoginWithToken,
        InGame,
        Suspended,
        PromptForReconnect,
        HomeScreen,
        TableScreen,
        Exited
    }

    /**
     * Events raised by the client itself; server events reach the machine as their integer type
     * instead.
     */
    private enum LocalEvent {
        TimerFired,
        ConfigLoaded,
        Connected,
        Disconnected,
        ProceedWithReconnect,
        OnError,
        Suspend,
        Resume,
        Exit

    }

}
