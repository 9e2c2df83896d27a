/*
 * Listens for the system broadcast sent when system dialogs close and turns its reason extra into
 * home-key or recent-apps callbacks. The order of calls matters: setListener creates the receiver,
 * register acts only once it exists, and unregister drops it, so setListener has to run again
 * before registering again.
 */
package com.elneren.maxapplock.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {

    private Context context;
    private IntentFilter filter;
    private DialogListener listener;
    private SystemDialogReceiver receiver;


    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void register() {
        try {
            if (receiver != null) {
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
        // The receiver is created here rather than in the constructor, which is why register does
        // nothing before this call.
        receiver = new SystemDialogReceiver();
    }

    public void unregister() {
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                // Cleared so that a second unregister does nothing, instead of throwing for an
                // unknown receiver.
                receiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    class SystemDialogReceiver extends BroadcastReceiver {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts without a reason, and any reason other than the two checked below,
                // are ignored.
                if (reason != null) {
                    Log.e("onReceive", "action: " + action + ", reason: " + reason);
                    if (listener != null) {
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                            listener.onHomeKey();
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            listener.onRecentApps();
                        }
                    }
                }
            }
        }
    }


}
