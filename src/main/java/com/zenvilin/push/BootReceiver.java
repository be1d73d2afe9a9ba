/*
 * On every broadcast received, restarts pushing when the outbox still holds items, and always
 * re-arms the periodic scheduler.
 */
package com.zenvilin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!OutboxStore.read(context).isEmpty()) PushScheduler.start(context);
        PushScheduler.schedule(context);
    }
}
