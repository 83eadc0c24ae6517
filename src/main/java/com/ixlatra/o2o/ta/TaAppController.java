/*
 * Acts as the application object for the "ta" app. On creation it sets up the request manager,
 * LeanCloud push and instant messaging, a login/logout receiver, a one-stream sound pool and a
 * gate of allowed notification ids. Login and logout broadcasts drive initAVIMClient and
 * releaseAVIMClient, which open or close the messaging client and subscribe or unsubscribe push
 * channels. Incoming IM messages go through the nested handler, which parses arrangement status
 * updates, updates ArrangementManager, raises notifications through the singleton and
 * re-broadcasts app-local intents. Notifications show only for ids added with enableNotification,
 * and onCreate clears all four, so a caller must enable an id before its notify method has any
 * effect.
 */
package com.ixlatra.o2o.ta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.entity.ArrangementAVIMMessage;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.entity.O2OAVIMMessage;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementPickingDetail;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TaAppController extends AppController {

    /**
     * The ids are consecutive: 1000 for a new picking arrangement, then 1001, 1002 and 1003. Each
     * also serves as the NotificationManager id, so posting the same kind again replaces the
     * earlier notification.
     */
    public static final int NOTIFICATION_NEW_PICKING = 1000;
    public static final int NOTIFICATION_NEW_SEARCHING = NOTIFICATION_NEW_PICKING + 1;
    public static final int NOTIFICATION_PICKING_SUCCESS = NOTIFICATION_NEW_SEARCHING + 1;
    public static final int NOTIFICATION_PICKING_FAIL = NOTIFICATION_PICKING_SUCCESS + 1;

    private SoundPool mSoundPool;
    private BroadcastReceiver mReceiver;
    private AVIMClient mImClient;
    private String mUserChannel;
    /**
     * Holds the ids currently allowed to post; it is filled only by enableNotification and emptied
     * only by disableNotification.
     */
    private HashSet<Integer> mNotificationIds;

    /**
     * Casts the base singleton, so this only works when the running application object is this
     * class.
     */
    public static TaAppController getInstance() {
        return (TaAppController) AppController.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAppType = "ta";
        mNotificationIds = new HashSet<Integer>();
        mSoundPool = new SoundPool(1, 7,5);
        // Loads the single alert sound. notifyNewPickingArrange plays it by sound id 1, which
        // relies on this being the only sound loaded into the pool.
        mSoundPool.load(this, R.raw.new_order_sound, 1);
        initializeRequestManager();
        initializeLeanCloud();
        setBroadcastReceiver();
        // Starts with every notification id disabled and cancels any still showing, so nothing is
        // posted until a screen calls enableNotification.
        disableAllNotification();
    }

    // This method is for use in emulated process environments. It will never be called on a
    //   production Android device, where processes are removed by simply killing them; no user
    //   code (including this callback) is executed when doing so.
    @Override
    public void onTerminate() {
        super.onTerminate();

        // The field is cleared after unregistering, so a repeated call skips unregisterReceiver,
        // which throws for a receiver that is no longer registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void initializeRequestManager() {
        TaJsonRequestManager requestManager = TaJsonRequestManager.getInstance();
        requestManager.initialize(null);
        // Hands the singleton to the base class only after initialize has set its app name.
        initializeRequestManager(requestManager);
    }

    private void initializeLeanCloud() {
        // Selects one of two LeanCloud app id/key pairs by environment. initialize must run before
        // any PushService or AVIM call below.
        if (AppController.isInSimulateEnvironment()) {
            AVOSCloud.initialize(this,"YOUR_SIMULATE_APP_ID","YOUR_SIMULATE_APP_KEY");
        } else {
            AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
        }

        // Subscribes the general channels at startup whether or not a user is logged in; a tapped
        // push on any of them opens MainActivity.
        PushService.subscribe(this, "android", MainActivity.class);
        PushService.subscribe(this, "ta", MainActivity.class);
        PushService.subscribe(this, "ta_1.0", MainActivity.class);
        // Persists the current channel set on the installation record in the background.
        AVInstallation.getCurrentInstallation().saveInBackground();
        // Every IM message that no more specific handler claims goes to TaAVIMMessageHandler.
        AVIMMessageManager.registerDefaultMessageHandler(new TaAVIMMessageHandler());
        initAVIMClient();
    }

    /**
     * Opens the IM client only when a user is logged in and has a message key; otherwise it does
     * nothing and leaves mImClient and mUserChannel unchanged. It runs at startup and on each
     * "login" broadcast.
     */
    private void initAVIMClient() {
        String messageKey = UserLocale.getInstance().getMessageKey();
        if (UserLocale.getInstance().isLogined() && !TextUtils.isEmpty(messageKey)) {
            // The message key serves as both the IM client id and the user's own push channel.
            mImClient = AVIMClient.getInstance(messageKey);
            mImClient.open(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient client, AVException e) {
                    // do nothing now
                }
            });

            // Remembered so that releaseAVIMClient knows which channel to leave.
            mUserChannel = messageKey;
            PushService.subscribe(this, mUserChannel, MainActivity.class);
            // A logout also left the general channels, so a login in the same process takes them again.
            PushService.subscribe(this, "android", MainActivity.class);
            PushService.subscribe(this, "ta", MainActivity.class);
            PushService.subscribe(this, "ta_1.0", MainActivity.class);
            AVInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    /**
     * Closes the IM client if one was opened. Channels are left only when a user channel is
     * recorded, so a logout before any login unsubscribes nothing.
     */
    private void releaseAVIMClient() {
        if (mImClient != null) {
            mImClient.close(new AVIMClientCallback() {
                @Override public void done(AVIMClient client, AVException e) {
                    // do nothing now
                }
            });
        }
        if (!TextUtils.isEmpty(mUserChannel)) {
            PushService.unsubscribe(this, mUserChannel);
            PushService.unsubscribe(this, "android");
            PushService.unsubscribe(this, "ta");
            PushService.unsubscribe(this, "ta_1.0");
            AVInstallation.getCurrentInstallation().saveInBackground();
            // Clearing the channel makes a repeated logout a no-op for push.
            mUserChannel = null;
        }
    }

    /**
     * Listens for the app's own "login" and "logout" actions. The filter admits only these two, so
     * no other action reaches onReceive.
     */
    private void setBroadcastReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action.equals("login")) {
                        initAVIMClient();
                    } else if (action.equals("logout")) {
                        releaseAVIMClient();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("login");
        filter.addAction("logout");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Cancels each of the four notifications and removes it from the allowed set.
     */
    public void disableAllNotification() {
        disableNotification(NOTIFICATION_NEW_PICKING);
        disableNotification(NOTIFICATION_NEW_SEARCHING);
        disableNotification(NOTIFICATION_PICKING_SUCCESS);
        disableNotification(NOTIFICATION_PICKING_FAIL);
    }

    /**
     * Only marks the id as allowed; nothing is shown until the matching notify method runs.
     */
    public void enableNotification(int notificationId) {
        mNotificationIds.add(notificationId);
    }

    /**
     * cancel runs even when the id was never enabled, which clears any notification already
     * showing.
     */
    public void disableNotification(int notificationId) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
        mNotificationIds.remove(notificationId);
    }

    /**
     * This is the only notify method that also plays the sound. play uses left and right volume 1,
     * priority 0, no loop and normal rate.
     */
    public void notifyNewPickingArrange() {
        if (mNotificationIds.contains(NOTIFICATION_NEW_PICKING)) {
            showNotification(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.notification_new_picking_arrangement),
                    NOTIFICATION_NEW_PICKING);
            mSoundPool.play(1, 1, 1, 0, 0, 1);
        }
    }

    public void notifyNewSearchArrange() {
        if (mNotificationIds.contains(NOTIFICATION_NEW_SEARCHING)) {
            showNotification(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.notification_new_search_arrangement),
                    NOTIFICATION_NEW_SEARCHING);
        }
    }

    public void notifyGrabSuccessed() {
        if(mNotificationIds.contains(NOTIFICATION_PICKING_SUCCESS)) {
            showNotification(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.notification_to_pick_successed),
                    NOTIFICATION_PICKING_SUCCESS);
        }
    }

    public void notifyGrabFail() {
        if(mNotificationIds.contains(NOTIFICATION_PICKING_FAIL)) {
            showNotification(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.notification_to_pick_failed),
                    NOTIFICATION_PICKING_FAIL);
        }
    }

    /**
     * Builds a launcher-style intent for MainActivity with NEW_TASK and RESET_TASK_IF_NEEDED, so a
     * tap starts the app the way the launcher does. Request code 0 with FLAG_UPDATE_CURRENT makes
     * every notification share one PendingIntent. The caller supplies the ticker and the message,
     * the title is always the app name, and DEFAULT_ALL adds the default sound, vibration and
     * lights.
     */
    public void showNotification(String ticker, String message, int id) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(this, MainActivity.class));
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        intent.setFlags(flag);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify = new Notification();
        notify.icon = R.drawable.bar_launcher;
        notify.tickerText = ticker;
        notify.when = System.currentTimeMillis();
        notify.defaults = Notification.DEFAULT_ALL;
        notify.setLatestEventInfo(this, getResources().getString(R.string.app_name), message, pi);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notify);
    }

    /**
     * Being static, the handler reaches the app only through the singletons, not through an outer
     * instance.
     */
    static class TaAVIMMessageHandler extends AVIMMessageHandler {
        @Override
        public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
            // Empty content is ignored. Content that is not JSON throws JSONException, which is
            // printed, and the message is dropped.
            String msgContent = message.getContent();
            if (!TextUtils.isEmpty(msgContent)) {
                try {
                    JSONObject res = new JSONObject(msgContent);
                    O2OAVIMMessage rmsg = O2OAVIMMessage.fromJSON(res);
                    // Only arrangement messages are acted on. Other O2OAVIMMessage kinds, and
                    // arrangement types not matched below, fall through without effect.
                    if (rmsg instanceof ArrangementAVIMMessage) {
                        ArrangementAVIMMessage msg = (ArrangementAVIMMessage)rmsg;
                        String type = msg.getType();
                        int arrangementId = msg.getArrangementId();
                        if (type.equals(ArrangementStatus.NEW.getValue())) {
                            // For NEW, the id goes to ArrangementManager and no notification is
                            // raised here.
                            ArrangementManager.getInstance().newPickingArrangementArrived(arrangementId);
                        } else if (type.equals(ArrangementStatus.PICKING_FAILED.getValue()) ||
                                type.equals(ArrangementStatus.CANCEL.getValue())) {
                            // A failed pick or a cancellation removes the arrangement locally,
                            // then raises the grab-fail notice and broadcasts with chooseOther
                            // false.
                            ArrangementManager.getInstance().removeArrangement(arrangementId);
                            TaAppController.getInstance().notifyGrabFail();
                            broadcastArrangementInvalidated(arrangementId, false);
                        } else if (type.equals(ArrangementStatus.CHOOSING_SUCCESS.getValue())) {
                            // For CHOOSING_SUCCESS the data field carries the message key of the
                            // chosen user, and comparing it with ours decides the outcome.
                            // Example: data "k2" against our "k1" removes the arrangement,
                            // notifies failure and broadcasts with chooseOther true.
                            String messageKey = msg.getData();
                            if (!messageKey.equals(UserLocale.getInstance().getMessageKey())) {
                                ArrangementManager.getInstance().removeArrangement(arrangementId);
                                TaAppController.getInstance().notifyGrabFail();
                                broadcastArrangementInvalidated(arrangementId, true);
                            } else {
                                ArrangementPickingDetail arrangement = ArrangementManager.getInstance().getPickingArrangement(arrangementId);
                                // If the arrangement is no longer held locally, the success
                                // message produces no notification or broadcast.
                                if (arrangement != null) {
                                    arrangement.getInfo().choosed();
                                    TaAppController.getInstance().notifyGrabSuccessed();
                                    broadcastArrangementGrabSuccessed(arrangementId);
                                }
                            }
                        } else if (type.equals(ArrangementStatus.DISPATCHING.getValue()) ||
                                type.equals(ArrangementStatus.PICKING.getValue()) ||
                                type.equals(ArrangementStatus.CHOOSING.getValue())) {
                            // For these three statuses the data field is the count as a decimal
                            // string. A non-numeric value throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            int taCount = Integer.parseInt(msg.getData());
                            broadcastTaCountChanged(arrangementId, taCount);
                        } else if (type.equals(ArrangementStatus.CONTACT_TIMEOUT.getValue())) {
                            broadcastContactTimeout(arrangementId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each broadcast goes through the application context as a plain intent with an action and
         * extras, and reaches any receiver registered for that action.
         */
        private void broadcastArrangementInvalidated(int arrangementId, boolean chooseOther) {
            Intent intent = new Intent();
            intent.setAction("new_arrangement_invalidated");
            intent.putExtra("arrangementId", arrangementId);
            intent.putExtra("chooseOther", chooseOther);
            AppController.getInstance().sendBroadcast(intent);
        }

        private void broadcastArrangementGrabSuccessed(int arrangementId) {
            Intent intent = new Intent();
            intent.setAction("arrangement_choosing_successed");
            intent.putExtra("arrangementId", arrangementId);
            AppController.getInstance().sendBroadcast(intent);
        }

        private void broadcastTaCountChanged(int arrangementId, int taCount) {
            Intent intent = new Intent();
            intent.setAction("grab_ta_count_changed");
            intent.putExtra("arrangementId", arrangementId);
            intent.putExtra("taCount", taCount);
            AppController.getInstance().sendBroadcast(intent);
        }

        private void broadcastContactTimeout(int arrangementId) {
            Intent intent = new Intent();
            intent.setAction("arrangement_contact_timeout");
            intent.putExtra("arrangementId", arrangementId);
            AppController.getInstance().sendBroadcast(intent);
        }
    }
}
