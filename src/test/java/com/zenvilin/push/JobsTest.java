/*
 * Drives the app end to end in Robolectric. Each test seeds the outbox or the preferences, then
 * opens MainActivity with an intent or calls a service or receiver directly. It then checks the
 * screen, toasts, stored items, started services and what the loopback terminal received. JUnit
 * builds a new instance for each test, so each test gets its own Harness, stopped afterwards, and
 * received and status never carry over.
 */
package com.zenvilin.push;

import static com.zenvilin.push.Harness.click;
import static com.zenvilin.push.Harness.find;
import static com.zenvilin.push.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job in JOBS.md, through the app's own classes, then their error paths. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Harness terminal;
    private ActivityController<MainActivity> controller;

    public JobsTest() throws Exception {
        terminal = new Harness();
    }

    @After
    public void stop() {
        terminal.close();
    }

    private View launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views exist before the test searches them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get().getWindow().getDecorView();
    }

    private View launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void type(View screen, String text) {
        // This sets the text of every EditText found, not just the first.
        for (TextView view : Harness.texts(screen)) if (view instanceof EditText) view.setText(text);
    }

    private Class<?> startedService() {
        // This takes the next started-service intent off the queue, so a second call after a
        // single start returns null.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : shadowOf(started).getIntentClass();
    }

    private File image(String name, int bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void job1SaveAndTestNormalizesSavesRebindsAndConnects() throws Exception {
        // An item already bound to another address lets the test see it rebound to the new address
        // after saving.
        OutboxStore.addText(app, "queued", "http://old:2197");
        View screen = launch();
        type(screen, "  " + terminal.url().substring("http://".length()) + "/ ");
        click(screen, "保存并测试");
        waitFor(() -> find(screen, "已连接") != null);
        String server = terminal.url();
        assertEquals(server, find(screen, "http://").getText().toString());
        assertEquals(Color.parseColor("#3fb950"), find(screen, "已连接 " + server).getCurrentTextColor());
        assertEquals(server, app.getSharedPreferences("zenvilin_push", Context.MODE_PRIVATE).getString("server", ""));
        assertEquals(server, OutboxStore.server(app));
        assertEquals(server, OutboxStore.read(app).get(0).server);
        assertEquals(PushService.class, startedService());

        // An ftp address makes normalize return "", so the save is refused with a toast and the
        // earlier address stays saved.
        type(screen, "ftp://pc");
        click(screen, "保存并测试");
        assertEquals("终端地址无效，请填 http://IP:2197", ShadowToast.getTextOfLatestToast());
        assertEquals(server, OutboxStore.server(app));
    }

    @Test
    public void job1FailedTestShowsTheReasonInRedAndStartsNothing() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port nothing listens on, so the test
        // request is refused at connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        View screen = launch();
        type(screen, "127.0.0.1:" + port);
        click(screen, "保存并测试");
        waitFor(() -> find(screen, "未连接") != null);
        TextView status = find(screen, "未连接");
        // The reason after the dot is the message ServerClient.send gives for a ConnectException.
        assertEquals("未连接 · 连接被拒绝", status.getText().toString());
        assertEquals(Color.parseColor("#f85149"), status.getCurrentTextColor());
        assertNull(startedService());
    }

    @Test
    public void job2LaunchRestoresTestsSchedulesAsksAndDraws() throws Exception {
        // commit writes synchronously, so the address is stored before the activity reads it on
        // launch.
        app.getSharedPreferences("zenvilin_push", Context.MODE_PRIVATE).edit().putString("server", terminal.url()).commit();
        View screen = launch();
        MainActivity activity = controller.get();
        assertEquals("ZenviLin 推送", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertNotNull(find(screen, "ZenviLin 推送"));
        assertNotNull(find(screen, terminal.url()));
        assertNotNull(find(screen, "发件箱为空"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(PushJobService.class.getName(), scheduler.getPendingJob(2197).getService().getClassName());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // The saved address is tested on launch without any click, so the first request the
        // terminal logs must be its GET /ping.
        waitFor(() -> find(screen, "已连接 " + terminal.url()) != null);
        assertTrue(terminal.received.get(0).startsWith("GET /ping"));
    }

    @Test
    public void job3ShareTextFallsBackToSubjectAndRefusesBlank() {
        OutboxStore.setServer(app, terminal.url());
        // With a blank EXTRA_TEXT, the subject becomes the queued text, and the item takes the
        // saved address as its server.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, " ").putExtra(Intent.EXTRA_SUBJECT, "标题 https://b23.tv/x"));
        List<OutboxStore.Item> items = OutboxStore.read(app);
        assertEquals("标题 https://b23.tv/x", items.get(0).text);
        assertEquals(terminal.url(), items.get(0).server);
        assertEquals(PushService.class, startedService());

        // A second share with only blank text reaches the running activity and is refused with a
        // toast, adding nothing.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        assertEquals("没有读到分享内容", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OutboxStore.read(app).size());
    }

    @Test
    public void job4ShareImagesCopiesEachAndRefusesEmpty() throws Exception {
        // The two files hold 10 and 20 bytes. Items are read back oldest first, so items.get(1) is
        // the copy of the 20-byte file.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(image("a.png", 10)), Uri.fromFile(image("b.png", 20))));
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        List<OutboxStore.Item> items = OutboxStore.read(app);
        assertEquals(2, items.size());
        for (OutboxStore.Item item : items) {
            // Each item points at a copy inside filesDir/outbox, not at the shared file in the
            // cache.
            assertEquals(new File(app.getFilesDir(), "outbox"), new File(item.imagePath).getParentFile());
        }
        assertEquals(20, new File(items.get(1).imagePath).length());
        assertEquals(PushService.class, startedService());

        // A zero-byte image is refused with a toast, and the outbox folder still holds the same
        // two copies.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("c.png", 0))));
        assertEquals("图片加入失败：分享的图片为空", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new File(app.getFilesDir(), "outbox").list().length);
    }

    @Test
    public void job5OpenLinkQueuesItAsText() {
        // A link opened with ACTION_VIEW is queued unchanged as plain text.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bilibili.com/video/BV1")));
        assertEquals("https://www.bilibili.com/video/BV1", OutboxStore.read(app).get(0).text);
    }

    @Test
    public void job6OutboxListsRowsUpToSixtyAndRedrawsOnBroadcast() {
        // There are 61 items: item 0 has no server and the other 60 are bound, one more than the
        // list draws.
        for (int i = 0; i < 61; i++) OutboxStore.addText(app, "item " + i, i == 0 ? "" : "http://pc:2197");
        String first = OutboxStore.read(app).get(0).id;
        // A permanent failure blocks item 0, which gives the one item counted as needing attention
        // in the summary and the 需手动处理 tail on its row.
        OutboxStore.markFailure(app, first, "终端拒绝 · HTTP 404", true);
        View screen = launch();
        assertEquals("61 个待发送（1 个需处理）", find(screen, "61 个").getText().toString());
        assertEquals("（未绑定终端） · 已尝试 1 次 · 需手动处理", find(screen, "（未绑定终端）").getText().toString());
        assertNotNull(find(screen, "终端拒绝 · HTTP 404"));
        // Only 60 rows are drawn, counted by their delete buttons, and a line reports the 61 − 60
        // = 1 item left out.
        assertEquals(60, Harness.texts(screen).stream().filter(v -> v.getText().toString().equals("删除")).count());
        assertNotNull(find(screen, "还有 1 条未显示"));

        OutboxStore.clear(app);
        // setPackage makes the broadcast explicit to the app. Idling the looper then delivers it,
        // so the list redraws as empty.
        app.sendBroadcast(new Intent(PushService.ACTION_OUTBOX_CHANGED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(find(screen, "发件箱为空"));
    }

    @Test
    public void job7RowRetryResetsAndDeleteRemovesImage() throws Exception {
        OutboxStore.Item item = OutboxStore.addImage(app, Uri.fromFile(image("a.png", 10)), "http://pc:2197");
        // Two permanent failures leave the item blocked with attempts at 2, so the row's retry
        // must clear both.
        OutboxStore.markFailure(app, item.id, "bad", true);
        OutboxStore.markFailure(app, item.id, "bad", true);
        View screen = launch();
        click(screen, "重试");
        OutboxStore.Item retried = OutboxStore.read(app).get(0);
        assertFalse(retried.blocked);
        assertEquals(0, retried.attempts);
        assertEquals(PushService.class, startedService());
        // Deleting the only row removes its copied image from disk as well as the item.
        click(screen, "删除");
        assertTrue(OutboxStore.read(app).isEmpty());
        assertFalse(new File(item.imagePath).exists());
        assertNotNull(find(screen, "发件箱为空"));
    }

    @Test
    public void job8RetryAllAndClearAfterConfirm() throws Exception {
        View screen = launch();
        // With nothing queued, retry-all only shows a toast.
        click(screen, "全部重试");
        assertEquals("发件箱为空", ShadowToast.getTextOfLatestToast());

        // The image is created first, so it is items.get(0) in the reads that follow.
        OutboxStore.Item image = OutboxStore.addImage(app, Uri.fromFile(image("a.png", 10)), "");
        OutboxStore.addText(app, "text", "");
        OutboxStore.markFailure(app, image.id, "bad", true);
        click(screen, "全部重试");
        assertFalse(OutboxStore.read(app).get(0).blocked);
        // Clear only opens a confirmation dialog. The two items remain until the dialog's positive
        // button is pressed.
        click(screen, "清空");
        assertEquals(2, OutboxStore.read(app).size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(OutboxStore.read(app).isEmpty());
        assertFalse(new File(image.imagePath).exists());
    }

    @Test
    public void job9SenderPushesTextAndImageThenStops() throws Exception {
        OutboxStore.setServer(app, terminal.url());
        // The text holds a newline and double quotes, and both must reach the terminal escaped
        // inside the JSON body.
        OutboxStore.addText(app, "第一条\n\"引号\"", "");
        OutboxStore.Item image = OutboxStore.addImage(app, Uri.fromFile(image("a.png", 3)), terminal.url());
        ServiceController<PushService> sender = Harness.runSender();
        assertTrue(OutboxStore.read(app).isEmpty());
        assertEquals(2, terminal.received.size());
        assertTrue(terminal.received.get(0).startsWith("POST /push/text application/json; charset=utf-8 {"));
        assertTrue(terminal.received.get(0).contains("\"text\":\"第一条\\n\\\"引号\\\"\""));
        // The image is sent as the raw file bytes, here three zero bytes. The id goes in the query
        // string and image/jpeg is the Content-Type.
        assertEquals("POST /push/image?id=" + image.id + " image/jpeg \0\0\0", terminal.received.get(1));
        assertFalse(new File(image.imagePath).exists());
        assertEquals(PushService.ACTION_OUTBOX_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification notification = shadowOf(sender.get()).getLastForegroundNotification();
        assertEquals("2 个任务待发送，正在自动重试…", notification.extras.getString(Notification.EXTRA_TEXT));
        sender.destroy();
    }

    @Test
    public void job10PeriodicJobRestartsSenderOnlyWhileQueued() {
        PushJobService job = Robolectric.buildService(PushJobService.class).create().get();
        // With an empty outbox, onStartJob returns false and starts no sender.
        assertFalse(job.onStartJob(null));
        assertNull(startedService());
        OutboxStore.addText(app, "text", "");
        // Once an item is queued, the same job start launches PushService.
        job.onStartJob(null);
        assertEquals(PushService.class, startedService());
    }

    @Test
    public void job11BootRestartsSenderWhenQueuedAndReschedules() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        OutboxStore.addText(app, "text", "");
        // The receiver is called directly with a boot intent. With one item queued, it must start
        // the sender and leave job 2197 pending.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PushService.class, startedService());
        assertNotNull(scheduler.getPendingJob(2197));
    }
}
