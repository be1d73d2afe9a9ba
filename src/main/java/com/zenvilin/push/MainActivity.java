/*
 * Main screen for setting the push terminal address, testing it, and managing the local outbox of
 * shared links and images. Shares that arrive as SEND, SEND_MULTIPLE or VIEW intents become outbox
 * items through OutboxStore, and PushScheduler is then started to deliver them. The address is
 * kept both in this activity's preferences and in OutboxStore, and a successful connection test
 * also starts the scheduler. The outbox list is redrawn on create, on resume, after each user
 * action, and whenever an OUTBOX_CHANGED broadcast arrives while the activity is resumed.
 */
package com.zenvilin.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Preference file and key that hold the last saved, normalized terminal address, used to
     * refill the input on launch.
     */
    private static final String PREFS = "zenvilin_push";
    private static final String KEY_SERVER = "server";

    private EditText serverInput; private TextView statusView; private Button testButton;
    private TextView outboxSummary; private LinearLayout outboxList;
    /**
     * Keeps register and unregister paired across onResume and onPause, so the receiver is never
     * registered twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Created once per activity instance and reused for every register/unregister cycle.
     */
    private final OutboxReceiver outboxReceiver = new OutboxReceiver(this);

    /**
     * buildUi must run first, because the address restore, intent handling, connection test and
     * rendering all use the view fields it assigns.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); buildUi();
        String saved = prefs().getString(KEY_SERVER, "");
        if (saved != null && !saved.isEmpty()) serverInput.setText(saved);
        // On recreation (for example rotation) the same launch intent comes back, so it is handled
        // only on a fresh start to avoid queuing the share twice.
        if (savedInstanceState == null) handleIntent(getIntent());
        PushScheduler.schedule(this); askNotificationPermission();
        // Quiet test at launch: no progress text and the button stays enabled, only the final
        // status is shown.
        if (!serverInput.getText().toString().trim().isEmpty()) testConnection(false);
        renderOutbox();
    }
    /**
     * setIntent makes later getIntent calls return the newest share rather than the one that first
     * launched the activity.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }
    @Override protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(PushService.ACTION_OUTBOX_CHANGED);
            // The RECEIVER_NOT_EXPORTED flag exists from API 33 and stops broadcasts from other
            // apps reaching this receiver; older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(outboxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(outboxReceiver, filter);
            receiverRegistered = true;
        }
        // Broadcasts sent while paused are missed, so the list is rebuilt from storage on every
        // resume.
        renderOutbox();
    }
    @Override protected void onPause() {
        if (receiverRegistered) {
            // Any exception from unregistering is swallowed, and the flag is cleared either way.
            try { unregisterReceiver(outboxReceiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Builds the whole layout in code: address row with test button, status line, outbox header
     * with retry-all and clear buttons, summary, item list and a usage hint.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.parseColor("#0d1117"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(18), dp(18), dp(28)); scroll.addView(root);
        TextView title = new TextView(this); title.setText("ZenviLin 推送"); title.setTextSize(24); title.setTypeface(Typeface.DEFAULT_BOLD); title.setTextColor(Color.parseColor("#e6edf3")); root.addView(title);
        TextView subtitle = new TextView(this); subtitle.setText("从 B站 App 分享视频、图文或评论图片到这里；任务会先写入本地发件箱，推送成功才删除。" ); subtitle.setTextSize(13); subtitle.setTextColor(Color.parseColor("#8b949e")); subtitle.setPadding(0, dp(6), 0, dp(14)); root.addView(subtitle);
        TextView serverLabel = new TextView(this); serverLabel.setText("终端地址"); serverLabel.setTextSize(13); serverLabel.setTextColor(Color.parseColor("#c9d1d9")); root.addView(serverLabel);
        LinearLayout serverRow = new LinearLayout(this); serverRow.setOrientation(LinearLayout.HORIZONTAL); serverRow.setGravity(Gravity.CENTER_VERTICAL); serverRow.setPadding(0, dp(6), 0, 0);
        serverInput = new EditText(this); serverInput.setHint("http://192.168.1.50:2197"); serverInput.setSingleLine(true); serverInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI); serverInput.setTextSize(13); serverInput.setTextColor(Color.parseColor("#e6edf3")); serverInput.setHintTextColor(Color.parseColor("#6e7681")); serverInput.setBackgroundColor(Color.parseColor("#161b22")); serverInput.setPadding(dp(10), dp(8), dp(10), dp(8));
        serverRow.addView(serverInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        testButton = new Button(this); testButton.setText("保存并测试"); testButton.setTextSize(12); testButton.setOnClickListener(v -> saveAndTest());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.leftMargin = dp(8); serverRow.addView(testButton, bp); root.addView(serverRow);
        statusView = new TextView(this); statusView.setText("未测试"); statusView.setTextSize(13); statusView.setPadding(0, dp(8), 0, dp(4)); statusView.setTextColor(Color.parseColor("#8b949e")); root.addView(statusView);
        TextView tip = new TextView(this); tip.setText("必须显示“已连接”才会推送；连不上时任务会留在发件箱，网络恢复后自动重试。"); tip.setTextSize(12); tip.setTextColor(Color.parseColor("#6e7681")); tip.setPadding(0, 0, 0, dp(16)); root.addView(tip);
        LinearLayout outboxHeader = new LinearLayout(this); outboxHeader.setOrientation(LinearLayout.HORIZONTAL); outboxHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView outboxTitle = new TextView(this); outboxTitle.setText("发件箱"); outboxTitle.setTextSize(18); outboxTitle.setTypeface(Typeface.DEFAULT_BOLD); outboxTitle.setTextColor(Color.parseColor("#e6edf3")); outboxHeader.addView(outboxTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button retryAll = new Button(this); retryAll.setText("全部重试"); retryAll.setTextSize(11); retryAll.setOnClickListener(v -> retryAll()); outboxHeader.addView(retryAll);
        Button clearBtn = new Button(this); clearBtn.setText("清空"); clearBtn.setTextSize(11); clearBtn.setOnClickListener(v -> confirmClear()); outboxHeader.addView(clearBtn);
        root.addView(outboxHeader);
        outboxSummary = new TextView(this); outboxSummary.setTextSize(12); outboxSummary.setTextColor(Color.parseColor("#8b949e")); outboxSummary.setPadding(0, dp(4), 0, dp(6)); root.addView(outboxSummary);
        outboxList = new LinearLayout(this); outboxList.setOrientation(LinearLayout.VERTICAL); root.addView(outboxList);
        TextView tail = new TextView(this); tail.setText("提示：B站 App → 分享 → 选择「ZenviLin 推送」。评论图片请用图片分享；视频/图文用链接分享。"); tail.setTextSize(12); tail.setTextColor(Color.parseColor("#6e7681")); tail.setPadding(0, dp(18), 0, 0); root.addView(tail);
        setContentView(scroll);
    }

    /**
     * An empty result from normalize means the text was rejected, and nothing is saved. Otherwise
     * the normalized form is written back to the field and stored in preferences and OutboxStore,
     * queued items are rebound to the new address, and a visible test runs.
     */
    private void saveAndTest() {
        String server = ServerClient.normalize(serverInput.getText().toString());
        if (server.isEmpty()) { toast("终端地址无效，请填 http://IP:2197"); return; }
        serverInput.setText(server); prefs().edit().putString(KEY_SERVER, server).apply();
        OutboxStore.setServer(this, server); OutboxStore.updateServerForAll(this, server); testConnection(true);
    }
    private void testConnection(boolean shouldToast) {
        // Reads the field again instead of the saved preference, so an edited but unsaved address
        // is what gets tested.
        String server = ServerClient.normalize(serverInput.getText().toString()); if (server.isEmpty()) { setStatus("未设置终端地址", false); return; }
        // Only a visible test shows progress and disables the button; the result callback
        // re-enables it in every case.
        if (shouldToast) { setStatus("正在连接 " + server + " …", false); testButton.setEnabled(false); }
        // The network check runs on a separate named thread, and its result is applied on the UI
        // thread. A success starts the push scheduler right away so waiting items go out without
        // further action.
        new Thread(() -> { ServerClient.Result result = ServerClient.test(server); runOnUiThread(() -> { testButton.setEnabled(true); setStatus(result.ok ? result.message : "未连接 · " + result.message, result.ok); if (result.ok) { PushScheduler.start(this); renderOutbox(); } }); }, "zenvilin-test").start();
    }
    /**
     * Green for a successful result, red for everything else, including the interim connecting
     * message.
     */
    private void setStatus(String text, boolean ok){ statusView.setText(text); statusView.setTextColor(Color.parseColor(ok ? "#3fb950" : "#f85149")); }

    private void renderOutbox() {
        // Returns early when called before buildUi has created the list. Each call clears and
        // rebuilds the rows from storage.
        if (outboxList == null) return; outboxList.removeAllViews(); List<OutboxStore.Item> items = OutboxStore.read(this);
        int blocked = 0; for (OutboxStore.Item item : items) if (item.blocked) blocked++;
        // Example: 5 items of which 2 are blocked gives "5 个待发送（2 个需处理）"; with 0 blocked the
        // bracket is left out.
        outboxSummary.setText(items.isEmpty() ? "发件箱为空" : items.size() + " 个待发送" + (blocked > 0 ? "（" + blocked + " 个需处理）" : ""));
        if (items.isEmpty()) { TextView empty = new TextView(this); empty.setText("暂无待发送任务。分享成功后会立即出现在这里。"); empty.setTextSize(13); empty.setTextColor(Color.parseColor("#8b949e")); empty.setPadding(0, dp(8), 0, dp(8)); outboxList.addView(empty); return; }
        // At most 60 rows are drawn. With 75 items, 60 rows are shown and the note below reports
        // the other 15.
        int shown = 0; for (OutboxStore.Item item : items) { if (shown >= 60) break; shown++; outboxList.addView(itemView(item)); }
        if (items.size() > shown) { TextView more = new TextView(this); more.setText("还有 " + (items.size() - shown) + " 条未显示；全部重试/清空会作用于全部。"); more.setTextSize(12); more.setTextColor(Color.parseColor("#8b949e")); more.setPadding(0, dp(6), 0, 0); outboxList.addView(more); }
    }
    private View itemView(OutboxStore.Item item) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(10), dp(8), dp(10), dp(8)); row.setBackgroundColor(Color.parseColor("#161b22")); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(8); row.setLayoutParams(params);
        LinearLayout line1 = new LinearLayout(this); line1.setOrientation(LinearLayout.HORIZONTAL); line1.setGravity(Gravity.CENTER_VERTICAL);
        // Image items get a fixed label; other items show their label() text, cut to two lines.
        TextView label = new TextView(this); label.setText(item.isImage() ? "🖼 评论图片" : "🔗 " + item.label()); label.setTextSize(13); label.setTextColor(Color.parseColor("#e6edf3")); label.setMaxLines(2); line1.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Handlers capture only the item id, so they act on whatever OutboxStore holds under that
        // id at click time. A retry also starts the scheduler so the item is tried at once.
        Button retry = new Button(this); retry.setText("重试"); retry.setTextSize(10); retry.setOnClickListener(v -> { OutboxStore.retryOne(this, item.id); PushScheduler.start(this); renderOutbox(); }); line1.addView(retry);
        Button delete = new Button(this); delete.setText("删除"); delete.setTextSize(10); delete.setOnClickListener(v -> { OutboxStore.remove(this, item.id); renderOutbox(); }); line1.addView(delete); row.addView(line1);
        // An empty or null server shows as unbound. The attempt count and blocked marker come
        // straight from the stored item.
        TextView meta = new TextView(this); String server = item.server == null || item.server.isEmpty() ? "（未绑定终端）" : item.server; meta.setText(server + " · 已尝试 " + item.attempts + " 次" + (item.blocked ? " · 需手动处理" : "")); meta.setTextSize(11); meta.setTextColor(Color.parseColor("#8b949e")); meta.setPadding(0, dp(3), 0, 0); row.addView(meta);
        // The last error line is added only when there is error text.
        if (item.lastError != null && !item.lastError.isEmpty()) { TextView error = new TextView(this); error.setText(item.lastError); error.setTextSize(11); error.setTextColor(Color.parseColor("#f0883e")); error.setMaxLines(2); error.setPadding(0, dp(2), 0, 0); row.addView(error); }
        return row;
    }
    /**
     * Refuses with a toast on an empty outbox. Otherwise every item is requeued, the scheduler
     * started and the list redrawn.
     */
    private void retryAll(){ if (OutboxStore.read(this).isEmpty()) { toast("发件箱为空"); return; } OutboxStore.retryAll(this); PushScheduler.start(this); renderOutbox(); toast("已重新排队，正在重试"); }
    /**
     * Does nothing when the outbox is empty; otherwise clearing happens only after the dialog is
     * confirmed.
     */
    private void confirmClear(){ if (OutboxStore.read(this).isEmpty()) return; new AlertDialog.Builder(this).setTitle("清空发件箱").setMessage("会删除全部待发送任务和已缓存的评论图片，不可恢复。确定吗？").setPositiveButton("清空", (d, w) -> { OutboxStore.clear(this); renderOutbox(); }).setNegativeButton("取消", null).show(); }
    /**
     * A single image share is queued from EXTRA_STREAM. Any other SEND type, a missing type
     * included, is treated as text, and EXTRA_SUBJECT is used when EXTRA_TEXT is blank.
     * SEND_MULTIPLE queues each Uri, and VIEW queues the data URI as text.
     */
    private void handleIntent(Intent intent){ if (intent == null) return; String action = intent.getAction(); if (Intent.ACTION_SEND.equals(action)) { String type = intent.getType() == null ? "" : intent.getType(); if (type.startsWith("image/")) addImage(intent.getParcelableExtra(Intent.EXTRA_STREAM)); else { String text = intent.getStringExtra(Intent.EXTRA_TEXT); if (text == null || text.trim().isEmpty()) text = intent.getStringExtra(Intent.EXTRA_SUBJECT); addText(text); } } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) { ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM); if (uris != null) for (Uri uri : uris) addImage(uri); } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) addText(intent.getData().toString()); }
    /**
     * When OutboxStore has no address yet, the current field value is adopted even if unsaved, so
     * the new item is bound to it. If both are empty the item is stored with an empty server.
     */
    private void addText(String text){ if (text == null || text.trim().isEmpty()) { toast("没有读到分享内容"); return; } if (OutboxStore.server(this).isEmpty()) { String server = ServerClient.normalize(serverInput.getText().toString()); if (!server.isEmpty()) OutboxStore.setServer(this, server); } OutboxStore.addText(this, text, OutboxStore.server(this)); afterAdd("已加入发件箱"); }
    /**
     * Uses the same address fallback as addText; any failure while storing the image is shown in a
     * toast with the exception message.
     */
    private void addImage(Uri uri){ try { if (OutboxStore.server(this).isEmpty()) { String server = ServerClient.normalize(serverInput.getText().toString()); if (!server.isEmpty()) OutboxStore.setServer(this, server); } OutboxStore.addImage(this, uri, OutboxStore.server(this)); afterAdd("评论图片已加入发件箱"); } catch (Exception e) { toast("图片加入失败：" + e.getMessage()); } }
    /**
     * The list is redrawn and the scheduler started before the toast. The status line warns when
     * no address is entered, since the item then waits in the outbox.
     */
    private void afterAdd(String message){ renderOutbox(); PushScheduler.start(this); toast(message + "，正在推送…"); String server = ServerClient.normalize(serverInput.getText().toString()); if (server.isEmpty()) setStatus("未设置终端地址，任务会留在发件箱", false); }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions skip the
     * request.
     */
    private void askNotificationPermission(){ if (Build.VERSION.SDK_INT < 33) return; if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1); }
    private SharedPreferences prefs(){ return getSharedPreferences(PREFS, MODE_PRIVATE); }
    /**
     * Converts dp to pixels with truncation; for example, 18 at density 2.75 gives 49.5, which
     * becomes 49.
     */
    private int dp(int value){ return (int)(value * getResources().getDisplayMetrics().density); }
    private void toast(String text){ Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Holds the activity explicitly and redraws its outbox list on each broadcast. With no handler
     * given at registration, onReceive runs on the main thread, so touching views here is allowed.
     */
    static class OutboxReceiver extends BroadcastReceiver { private final MainActivity activity; OutboxReceiver(MainActivity activity){ this.activity = activity; } @Override public void onReceive(Context context, Intent intent){ activity.renderOutbox(); } }
}
