/*
 * Sends each start intent to the observer for its source and runs that observer off the calling
 * thread. onCreate maps every source action to its observer, so one observer can answer several
 * actions. onStartCommand reads the intent's action to choose NEW or DELETED. It finds the
 * observer by the intent's extra action and posts the work to a handler on the helper's shared
 * looper, where observers run one at a time in arrival order.
 */
package com.motorola.blur.datacollector.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.motorola.blur.datacollector.service.observer.AbstractObserver;
import com.motorola.blur.datacollector.service.observer.CallLogObserver;
import com.motorola.blur.datacollector.service.observer.EmailObserver;
import com.motorola.blur.datacollector.service.observer.MmsObserver;
import com.motorola.blur.datacollector.service.observer.SmsObserver;
import com.motorola.blur.datacollector.service.observer.VvmReceiverObserver;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;

import java.util.HashMap;

/**
 * Starts the observers. Each intent it is started with announces new or deleted items, and its
 * extra action names their source; the matching observer handles it on the helper's background
 * looper.
 */
public class BlurDataWatcherService extends Service {
    private static final String TAG = BlurDataWatcherService.class.getSimpleName();

    /**
     * Whether an intent announces new items or deleted ones.
     */
    public enum Mode {
        NEW, DELETED
    }

    /**
     * Set each time an observer has handled an intent.
     */
    public static long mLastTimeStamp = 0;

    /**
     * Keyed by source action, and several keys share one observer instance. Android calls onCreate
     * before any onStartCommand, so the map is full before the first lookup.
     */
    private final HashMap<String, AbstractObserver> mObservers = new HashMap<String, AbstractObserver>();
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the single looper from the helper. Every observer's work
        // therefore shares that one thread and never runs on the main thread.
        mHandler = new Handler(PhoenixCompliantHelper.MyLooper.singleton());
        final Context context = getApplicationContext();
        register(new CallLogObserver(context), PhoenixCompliantHelper.PHONE_CALLS_ADD_ENTRY);
        register(new SmsObserver(context), PhoenixCompliantHelper.MESSAGING_CONSTANTS_SMS_RECEIVED_ACTION,
                PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION,
                PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_SMS_DELETED_ACTION);
        register(new MmsObserver(context), PhoenixCompliantHelper.MESSAGING_CONSTANTS_MMS_RECEIVED_ACTION,
                PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_MMS_INSERTED_ACTION,
                PhoenixCompliantHelper.TELEPHONY_MMS_INTENTS_MMS_DELETED_ACTION);
        register(new VvmReceiverObserver(context), PhoenixCompliantHelper.VVMUTIL_VVM_RECEIVE_ACTION,
                PhoenixCompliantHelper.VVMUTIL_VVM_DELETE_ACTION);
        register(new EmailObserver(context), PhoenixCompliantHelper.EMAIL_INTENTS_INBOX_CHANGED_ACTION,
                PhoenixCompliantHelper.EMAIL_INTENTS_PENDING_MESSAGE_SEND,
                PhoenixCompliantHelper.EMAIL_INTENTS_MESSAGES_DELETED);
    }

    /**
     * If an action is already in the map, a later registration replaces the earlier observer.
     */
    private void register(AbstractObserver observer, String... actions) {
        for (String action : actions) {
            mObservers.put(action, observer);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Mode mode = null;
        if (PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_AVAILABLE.equals(intent.getAction())) {
            mode = Mode.NEW;
        } else if (PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_DELETED.equals(intent.getAction())) {
            mode = Mode.DELETED;
        }
        final AbstractObserver observer = mObservers.get(
                intent.getStringExtra(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_ACTION));
        // Either of two cases is logged and dropped without reaching any observer: an action that
        // is neither message-watcher action, or an extra naming no registered source.
        if (mode == null || observer == null) {
            Log.w(TAG, "No observer for intent " + intent);
        } else {
            // mode is assigned in two branches, so the anonymous Runnable cannot capture it. This
            // effectively final copy is what it captures.
            final Mode observerMode = mode;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.start(observerMode, intent);
                }
            });
        }
        // START_NOT_STICKY means that if the process is killed, Android does not restart the
        // service just to redeliver this intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }
}
