/*
 * Foreground service that sends queued tasks one at a time on a single worker thread. Each start
 * command puts the service in the foreground and wakes the worker. The worker takes the oldest
 * unblocked task, sends it, then removes it or records the failure and broadcasts the change. It
 * then waits up to 10 seconds, or until a new start or an available network wakes it. When no
 * unblocked task remains, the service stops itself; onDestroy signals the worker through
 * stopRequested and the shared sleeper monitor.
 */
package com.zenvilin.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

public class PushService extends Service {

    static final String CHANNEL = "zenvilin_push";
    static final String ACTION_WAKE = "com.zenvilin.push.WAKE";
    static final String ACTION_OUTBOX_CHANGED = "com.zenvilin.push.OUTBOX_CHANGED";
    static final int NOTIFICATION_ID = 2197;

    /**
     * Monitor the worker waits on between attempts; wake and onDestroy notify it to end the wait
     * early.
     */
    private final Object sleeper = new Object();
    /**
     * volatile because it is set outside the worker thread and read by the loop.
     */
    private volatile boolean stopRequested = false;
    private Thread worker;
    /**
     * The newest start id; the worker stops the service only for the start it has last seen.
     */
    private volatile int lastStartId;
    private NetCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        registerNetwork();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService in PushScheduler requires the service to call startForeground
        // soon after starting. The intent is never read, so a sticky restart with a null intent
        // behaves the same.
        startInForeground(OutboxStore.read(this).size());
        lastStartId = startId;
        wake();
        return START_STICKY;
    }

    // synchronized because onStartCommand calls it on the main thread and the network callback on
    // its own, and each must see the worker that the other started.
    private synchronized void wake() {
        synchronized (sleeper) {
            sleeper.notifyAll();
        }
        // A new worker starts only when none is alive; otherwise the notify above is enough to
        // make the existing loop attempt again at once.
        if (worker == null || !worker.isAlive()) {
            stopRequested = false;
            worker = new Thread(this::runLoop, "zenvilin-outbox");
            worker.start();
        }
    }

    private void runLoop() {
        int seen = 0;
        while (!stopRequested) {
            seen = lastStartId;
            OutboxStore.Item next = null;
            // read returns tasks sorted by creation time, so the first unblocked candidate is the
            // oldest sendable task.
            for (OutboxStore.Item candidate : OutboxStore.read(this)) {
                if (!candidate.blocked) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            // The task's own endpoint wins; a blank one falls back to the default looked up now,
            // so setServer also affects tasks already queued without one.
            String endpoint = next.server == null ? "" : next.server.trim();
            if (endpoint.isEmpty()) {
                endpoint = OutboxStore.server(this);
            }
            ServerClient.Result result;
            // With no endpoint, the task is not blocked; it counts an attempt and is tried again
            // after the next wait.
            if (endpoint.isEmpty()) {
                result = ServerClient.Result.retry("未设置终端地址，任务留在发件箱");
            } else if (next.isImage()) {
                result = ServerClient.pushImage(endpoint, new File(next.imagePath), next.mime, next.id);
            } else {
                result = ServerClient.pushText(endpoint, next.text, next.id);
            }
            if (result.ok) {
                OutboxStore.remove(this, next.id);
            } else {
                OutboxStore.markFailure(this, next.id, result.message, result.permanent);
            }
            broadcast();
            // The count includes blocked tasks, which stay in the outbox until they are retried or
            // removed.
            updateNotification(OutboxStore.read(this).size());

            // Blocked tasks alone don't keep the loop running; for example, if only a permanently
            // failed task is left, the loop exits and the service stops.
            boolean pendingRetry = false;
            for (OutboxStore.Item item : OutboxStore.read(this)) {
                if (!item.blocked) {
                    pendingRetry = true;
                    break;
                }
            }
            if (!pendingRetry) {
                break;
            }
            synchronized (sleeper) {
                try {
                    // The 10-second pause ends early when a network becomes available or a new
                    // start arrives, through wake or onDestroy.
                    sleeper.wait(10_000L);
                } catch (InterruptedException ignored) {
                    // service stop wakes the loop
                }
            }
        }
        synchronized (this) {
            // From here wake starts a new worker. A start that came after the last read found this
            // one alive, so it is handed to a new worker instead of being stopped with the service.
            worker = null;
            if (!stopRequested && seen != lastStartId) {
                wake();
                return;
            }
        }
        // Skipped when onDestroy ended the loop, so stopSelf runs only when nothing is sendable;
        // stopSelfResult leaves the service running for a start that has not reached it yet.
        if (!stopRequested) {
            updateNotification(0);
            stopSelfResult(seen);
        }
    }

    private void broadcast() {
        Intent intent = new Intent(ACTION_OUTBOX_CHANGED);
        // Setting the package keeps the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void startInForeground(int pending) {
        Notification notification = buildNotification(pending);
        // From API 29 the typed overload declares the foreground service as data sync.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void updateNotification(int pending) {
        // A zero count leaves the notification untouched; the empty-outbox text appears only if
        // the service starts while the outbox is empty.
        if (pending <= 0) {
            return;
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(pending));
        }
    }

    private Notification buildNotification(int pending) {
        Intent activity = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings back an existing
        // MainActivity instead of stacking a new one.
        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, activity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("ZenviLin 推送")
                .setContentText(pending > 0 ? pending + " 个任务待发送，正在自动重试…" : "发件箱为空")
                .setContentIntent(contentIntent)
                .setOngoing(pending > 0)
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    private void createChannel() {
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Recreating a channel with the same id has no effect, so calling this on every onCreate
        // is harmless; low importance makes the notification silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "ZenviLin 推送发件箱", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("待发送任务会自动重试，直到终端确认收到");
        manager.createNotificationChannel(channel);
    }

    private void registerNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            networkCallback = new NetCallback(this);
            // onAvailable fires when the default network connects, which wakes the worker. If
            // registration fails, the 10-second wait still retries on its own.
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
            // Polling remains active.
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before waking the worker, so the loop sees it and exits instead of
        // sending again.
        stopRequested = true;
        synchronized (sleeper) {
            sleeper.notifyAll();
        }
        if (worker != null) {
            worker.interrupt();
        }
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && networkCallback != null) {
                // Unregistering stops the callback from waking a destroyed service.
                manager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A static nested class holding an explicit reference, so each callback calls the service that
     * registered it.
     */
    static class NetCallback extends ConnectivityManager.NetworkCallback {
        private final PushService service;

        NetCallback(PushService service) {
            this.service = service;
        }

        @Override
        public void onAvailable(Network network) {
            service.wake();
        }
    }
}
