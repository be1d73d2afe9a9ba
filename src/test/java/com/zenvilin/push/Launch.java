/*
 * Starts the app in Robolectric, the Android host on these machines, and plays the host's part:
 * it opens MainActivity with a share built from -Dshare (text) or -Dimage (a file), types
 * -Dserver into the address field, presses "保存并测试", starts each service that the app asks to
 * start, and prints the screen and the notification once the outbox is empty or 30 s have passed.
 * Left out of the default test run; the README gives its command.
 */
package com.zenvilin.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        String image = System.getProperty("image", "");
        String share = System.getProperty("share", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!image.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType(image.endsWith(".png") ? "image/png" : "image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        } else if (!share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        print("toast", ShadowToast.getTextOfLatestToast());
        ((EditText) Harness.texts(screen).stream().filter(v -> v instanceof EditText).findFirst().get())
                .setText(System.getProperty("server", "http://127.0.0.1:2197"));
        Harness.click(screen, "保存并测试");
        Harness.waitFor(() -> Harness.find(screen, "正在连接") == null);

        Application app = activity.getApplication();
        ServiceController<PushService> sender = null;
        int startId = 0;
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                sender = sender == null ? Robolectric.buildService(PushService.class, next).create()
                        : sender.withIntent(next);
                sender.startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (OutboxStore.read(app).isEmpty()) break;
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView view : Harness.texts(screen)) print("screen", view.getText());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            print("notification", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(String where, CharSequence text) {
        System.out.println(where + " | " + text);
    }
}
