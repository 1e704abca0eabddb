/*
 * Runs a chat screen for one conversation, or for a target user before any conversation exists.
 * The first page of history loads on create, and later pages load on demand. Every server reply
 * goes through merge, which folds messages into an id-sorted map, updates request state and
 * rebuilds the whole message list. While the screen is resumed a self-rescheduling poll fetches
 * messages newer than the highest known id. Sending keeps the draft and a nonce in the store, so a
 * failed send can be retried with the same nonce. owner, conversation and otherId must be set
 * before draftKey is used, and polling runs only between onResume and onPause.
 */
package org.garlevik.buildermarket;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends NativeActivity {
  /**
   * after is the highest loaded message id and is used as the poll cursor and the read marker;
   * oldest is the lowest and is used as the cursor for earlier pages. Zero means nothing is loaded
   * yet.
   */
  private int owner, conversation, otherId, after = 0, oldest = 0;
  private boolean active = false, busy = false;
  private boolean canSend = false, sending = false;
  /**
   * Replaced in onCreate by any nonce saved for this draft; it is renewed only after a successful
   * send or when the body being sent changes.
   */
  private String nonce = ApiClient.nonce();
  private String requestState = "";
  /**
   * Keyed by message id, so iteration and rendering follow ascending id order, and a message that
   * arrives again overwrites its earlier copy.
   */
  private final TreeMap<Integer, JSONObject> items = new TreeMap<>();
  private TextInputEditText draft;
  private LinearLayout messages, requestBox;
  /** The Earlier messages button last added by loadOlder. */
  private View earlier;
  private TextView typing, sendState;
  private MaterialButton send;
  private long typedAt;
  private int failures;
  /**
   * Before a conversation exists, drafts are keyed by the target user; afterwards by the
   * conversation id, so the same draft key changes once a conversation id arrives.
   */
  private String draftKey() {
    return "draft_" + owner + "_" + (conversation > 0 ? conversation : "target_" + otherId);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    owner = api.userId(); conversation = getIntent().getIntExtra("conversation", 0); otherId = getIntent().getIntExtra("target", 0);
    // Without a signed-in user, or with neither a conversation nor a target, the screen closes
    // before any views exist; onPause checks draft for null because of this early return.
    if (owner == 0 || (conversation <= 0 && otherId <= 0)) { finish(); return; }
    // Restores the nonce saved by an earlier send attempt, so a message that failed before the
    // screen closed is resent under the same nonce.
    nonce = api.store.get(draftKey() + "_nonce", ApiClient.nonce());
    reset(getIntent().getStringExtra("name") == null ? "Conversation" : getIntent().getStringExtra("name")); content.setBackgroundColor(0xff121116); scroll.setBackgroundColor(0xff121116);
    content.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12));
    requestBox = NativeUi.column(this); host.addView(requestBox, 0);
    messages = NativeUi.column(this); content.addView(messages);
    typing = NativeUi.text(this, "", 14, 0xffbdb5c5, false); typing.setPadding(NativeUi.dp(this, 18), NativeUi.dp(this, 4), NativeUi.dp(this, 18), NativeUi.dp(this, 4)); typing.setVisibility(View.GONE); host.addView(typing);
    LinearLayout composer = NativeUi.row(this); composer.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 10), NativeUi.dp(this, 12), NativeUi.dp(this, 10)); composer.setGravity(Gravity.BOTTOM); composer.setBackgroundColor(0xff211d25);
    draft = NativeUi.input(this, "Message…", true); draft.setTextSize(16); draft.setGravity(Gravity.TOP | Gravity.START); draft.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3000)}); draft.setMinLines(1); draft.setMaxLines(5); GradientDrawable fieldBg = NativeUi.background(0xff302934, 24, this); fieldBg.setStroke(NativeUi.dp(this, 1), 0xff5b4a60); draft.setBackground(fieldBg); draft.setPadding(NativeUi.dp(this, 18), NativeUi.dp(this, 13), NativeUi.dp(this, 18), NativeUi.dp(this, 13)); draft.setText(api.store.get(draftKey(), "")); composer.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    send = NativeUi.button(this, "", this::send, true); send.setContentDescription("Send message"); send.setIconResource(R.drawable.ic_send); send.setIconTint(ColorStateList.valueOf(0xffffffff)); send.setIconSize(NativeUi.dp(this, 23)); send.setIconPadding(0); send.setPadding(NativeUi.dp(this, 13), 0, NativeUi.dp(this, 13), 0); send.setMinWidth(0); send.setMinimumWidth(0); send.setCornerRadius(NativeUi.dp(this, 24)); send.setInsetTop(0); send.setInsetBottom(0); send.setEnabled(false); LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 48)); sendParams.leftMargin = NativeUi.dp(this, 8); composer.addView(send, sendParams);
    sendState = NativeUi.text(this, "", 12, 0xffbdb5c5, false); sendState.setPadding(NativeUi.dp(this, 18), NativeUi.dp(this, 5), NativeUi.dp(this, 18), NativeUi.dp(this, 5)); sendState.setVisibility(View.GONE); host.addView(sendState); host.addView(composer);
    // Every edit stamps typedAt for the typing signal, saves the draft, and re-evaluates whether
    // Send can be enabled. loadOlder(0) then asks for the newest page.
    draft.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { typedAt = SystemClock.elapsedRealtime(); } public void afterTextChanged(Editable s) { api.store.put(draftKey(), s.toString()); send.setEnabled(canSend && !sending && s.toString().trim().length() > 0); } });    loadOlder(0);
  }

  /**
   * A beforeMessage of 0 requests the newest page, and only that page scrolls to the bottom after
   * merging.
   */
  private void loadOlder(int beforeMessage) {
    loading();
    request(() -> api.get("messages", ApiClient.params("conversation", String.valueOf(conversation), "target", String.valueOf(otherId), "before", String.valueOf(beforeMessage))), result -> {
      loaded(); merge(result, beforeMessage == 0);
      // The listener set here replaces the button's own click action, so a tap removes the button
      // and then requests the page before oldest. Each page that reports more adds a new button at
      // index 1 of content, in place of any button already shown.
      if (result.optBoolean("more")) { content.removeView(earlier); View more = NativeUi.button(this, "Earlier messages", () -> loadOlder(oldest), false); earlier = more; content.addView(more, 1); more.setOnClickListener(v -> { content.removeView(more); loadOlder(oldest); }); }
    });
  }

  /**
   * Runs on the main thread because it touches views, and throws if the reply has no items array.
   * The caller either surfaces the exception or ignores it.
   */
  private void merge(JSONObject result, boolean scrollToBottom) throws Exception {
    // A new conversation id moves the draft from the target key to the conversation key.
    if (conversation == 0 && result.optInt("conversation") > 0) { String oldDraftKey = draftKey(); conversation = result.optInt("conversation"); api.store.put(draftKey(), draft.getText().toString()); api.store.put(oldDraftKey, ""); }
    NativeUi.applyIdentity(heading, result.optString("name", "Conversation"), result);
    // The request box is rebuilt only when the state changes, so polls that repeat the same state
    // do not recreate its buttons.
    canSend = result.optBoolean("can_send"); otherId = result.optInt("other_id", otherId); String nextRequestState = result.optString("request_state", "primary"); if (!nextRequestState.equals(requestState)) { requestState = nextRequestState; renderRequest(); } send.setEnabled(canSend && !sending && draft.length() > 0);
    JSONArray rows = result.getJSONArray("items");
    for (int i = 0; i < rows.length(); i++) {
      // Example: rows with ids 40, 41 and 42 on an empty screen give after 42 and oldest 40; a
      // later page with ids 30 to 39 lowers oldest to 30 and leaves after unchanged.
      JSONObject item = rows.getJSONObject(i); int id = item.getInt("id"); items.put(id, item); after = Math.max(after, id); oldest = oldest == 0 ? id : Math.min(oldest, id);
    }
    // Removed ids are rewritten in place with a placeholder body, and ids that are not loaded are
    // skipped.
    JSONArray removed = result.optJSONArray("removed");
    if (removed != null) {
      for (int i = 0; i < removed.length(); i++) {
        JSONObject item = items.get(removed.optInt(i));
        if (item != null) item.put("body", "Message removed after review.").put("status", "hidden");
      }
    }
    render();
    // The row shows while the other side is typing or while sending is not allowed. Its text
    // prefers the typing indicator, then explains the request state.
    typing.setVisibility(!result.optBoolean("typing") && canSend ? View.GONE : View.VISIBLE);
    typing.setText(result.optBoolean("typing") ? "● ● ●  Typing…" : !canSend ? nextRequestState.equals("outgoing") ? "Request sent. Waiting for acceptance." : nextRequestState.equals("incoming") ? "Accept this request to reply." : "Messaging is unavailable for this conversation." : "");
    if (scrollToBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    int readUpTo = after;
    // readUpTo is captured before the background task starts. The read marker is posted only while
    // the screen is active and focused and the list cannot scroll further down. Its failures are
    // ignored.
    if (active && hasWindowFocus() && !scroll.canScrollVertically(1) && readUpTo > 0) { io.execute(() -> { try { api.post("workspace_action", ApiClient.params("action", "message_read", "conversation", String.valueOf(conversation), "message", String.valueOf(readUpTo))); } catch (Exception ignored) { } }); }
  }

  /**
   * primary shows nothing; new_request shows a plain hint; any other state shows a boxed heading.
   * Only incoming adds Accept, Decline and Block. Block asks for confirmation and closes the
   * screen once the action succeeds.
   */
  private void renderRequest() { requestBox.removeAllViews(); requestBox.setPadding(0, 0, 0, 0); requestBox.setBackground(null); if (requestState.equals("primary")) return; if (requestState.equals("new_request")) { requestBox.setPadding(NativeUi.dp(this, 14), NativeUi.dp(this, 10), NativeUi.dp(this, 14), NativeUi.dp(this, 10)); requestBox.addView(NativeUi.text(this, "Your first message goes to Requests. Continue chatting once accepted.", 13, 0xffbdb5c5, false)); return; } requestBox.setPadding(NativeUi.dp(this, 14), NativeUi.dp(this, 10), NativeUi.dp(this, 14), NativeUi.dp(this, 10)); requestBox.setBackground(NativeUi.background(0xff382330, 16, this)); requestBox.addView(NativeUi.text(this, requestState.equals("incoming") ? "Message request" : requestState.equals("outgoing") ? "Waiting for acceptance" : "Request closed", 17, 0xfff4f4f6, true)); if (requestState.equals("incoming")) { requestBox.addView(NativeUi.text(this, "Accept to move this conversation into Primary.", 13, 0xffbdb5c5, false)); LinearLayout actions = NativeUi.row(this); actions.addView(NativeUi.button(this, "Accept", () -> requestDecision("message_accept"), true), new LinearLayout.LayoutParams(0, NativeUi.dp(this, 48), 1)); actions.addView(NativeUi.button(this, "Decline", () -> requestDecision("message_decline"), false), new LinearLayout.LayoutParams(0, NativeUi.dp(this, 48), 1)); actions.addView(NativeUi.button(this, "Block", () -> new MaterialAlertDialogBuilder(this).setTitle("Block this builder?").setNegativeButton("Cancel", null).setPositiveButton("Block", (d, w) -> submit("action", ApiClient.params("action", "block", "target", String.valueOf(otherId)), values -> finish())).show(), false), new LinearLayout.LayoutParams(0, NativeUi.dp(this, 48), 1)); requestBox.addView(actions); } }

  /**
   * Any reply reloads the newest page, so canSend and request_state come back from the server
   * rather than being set here.
   */
  private void requestDecision(String decision) {
    submit("workspace_action", ApiClient.params("action", decision, "conversation", String.valueOf(conversation)), result -> loadOlder(0));
  }

  /**
   * Parses "yyyy-MM-dd HH:mm:ss" as UTC and formats it in the device locale and time zone. A value
   * that fails to parse comes back unchanged, so it shows as written and forms its own day group.
   */
  private String localTime(String raw, String pattern) {
    try {
      SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
      source.setTimeZone(TimeZone.getTimeZone("UTC"));
      return new SimpleDateFormat(pattern, Locale.getDefault()).format(source.parse(raw));
    } catch (Exception ignored) {
      return raw;
    }
  }

  /**
   * Rebuilds every row on each call. The starter card appears only when no messages are loaded.
   */
  private void render() {
    messages.removeAllViews();
    if (items.isEmpty()) {
      LinearLayout starter = NativeUi.column(this);
      starter.setGravity(Gravity.CENTER);
      starter.setPadding(NativeUi.dp(this, 24), NativeUi.dp(this, 32), NativeUi.dp(this, 24), NativeUi.dp(this, 32));
      starter.addView(NativeUi.avatar(this, heading.getText().toString()), new LinearLayout.LayoutParams(NativeUi.dp(this, 56), NativeUi.dp(this, 56)));
      NativeUi.gap(starter, 16);
      starter.addView(NativeUi.text(this, "Start a conversation", 21, 0xfff4f4f6, true));
      TextView hint = NativeUi.text(this, "Say hello, share an idea or ask about their work.", 14, 0xffbdb5c5, false);
      hint.setGravity(Gravity.CENTER);
      starter.addView(hint);
      messages.addView(starter);
    }
    // A day marker is added whenever the formatted day differs from the one before, so the
    // grouping follows id order rather than timestamp order.
    String previousDay = "";
    for (JSONObject item : items.values()) {
      String day = localTime(item.optString("created_at"), "EEE, d MMM");
      if (!day.equals(previousDay)) { TextView marker = NativeUi.text(this, day, 12, 0xffbdb5c5, true); marker.setGravity(Gravity.CENTER); marker.setPadding(0, NativeUi.dp(this, 12), 0, NativeUi.dp(this, 8)); messages.addView(marker); previousDay = day; }
      // A message counts as mine when its sender_id equals the owner captured in onCreate, which
      // sets its alignment, colour, corner shape and the Sent suffix.
      boolean mine = item.optInt("sender_id") == owner;
      LinearLayout row = NativeUi.row(this); row.setGravity(mine ? Gravity.END : Gravity.START);
      LinearLayout bubble = NativeUi.column(this); bubble.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 9), NativeUi.dp(this, 12), NativeUi.dp(this, 7));
      GradientDrawable background = NativeUi.background(mine ? 0xff582a40 : 0xff25232d, 16, this); float radius = NativeUi.dp(this, 16), tail = NativeUi.dp(this, 4);
      // The small corner points toward the sender's side.
      background.setCornerRadii(mine ? new float[] {radius, radius, tail, tail, radius, radius, radius, radius} : new float[] {tail, tail, radius, radius, radius, radius, radius, radius});
      bubble.setBackground(background); bubble.setElevation(NativeUi.dp(this, 1));
      TextView body = NativeUi.text(this, item.optString("body"), 16, 0xfff4f4f6, false); body.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * .72f)); body.setTextIsSelectable(true); bubble.addView(body);
      TextView stamp = NativeUi.text(this, localTime(item.optString("created_at"), "HH:mm") + (mine ? " · Sent" : ""), 10, 0xffbdb5c5, false); stamp.setGravity(Gravity.END); bubble.addView(stamp);
      // The bubble wraps its content; the 36dp margin sits on the side away from the sender.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(mine ? NativeUi.dp(this, 36) : 0, NativeUi.dp(this, 3), mine ? 0 : NativeUi.dp(this, 36), NativeUi.dp(this, 3));
      row.addView(bubble, params); messages.addView(row);
      bubble.setOnLongClickListener(v -> {
        String[] options = mine ? new String[] {"Quote in reply", "Copy text"} : new String[] {"Quote in reply", "Copy text", "Report message"};
        new MaterialAlertDialogBuilder(this).setTitle("Message").setItems(options, (d, which) -> {
          String text = item.optString("body");
          if (which == 0) {
            // Quotes are capped at 160 characters plus an ellipsis and placed above the existing
            // draft. The cursor then moves to the end so typing continues below the quote.
            String quoted = text.length() > 160 ? text.substring(0, 160) + "…" : text;
            draft.setText("> " + quoted + "\n\n" + draft.getText());
            draft.requestFocus();
            draft.setSelection(draft.length());
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(draft, InputMethodManager.SHOW_IMPLICIT);
          } else if (which == 1) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("BM message", text));
            toast("Message copied");
          } else {
            // Reports carry the message id as a string together with the note the user entered.
            reason("Report message", note -> submit("workspace_action", ApiClient.params("action", "message_report", "conversation", String.valueOf(conversation), "message", item.optString("id"), "reason", note), ok -> toast("Report received")));
          }
        }).show();
        return true;
      });
    }
  }

  /**
   * While a send is in flight, both the field and the button stay disabled, so the text cannot
   * change under it.
   */
  private void send() {
    String text = draft.getText().toString().trim();
    if (text.isEmpty() || !canSend || sending) return;
    sending = true;
    send.setEnabled(false);
    draft.setEnabled(false);
    sendState.setText("Sending…");
    sendState.setTextColor(0xffbdb5c5);
    sendState.setVisibility(View.VISIBLE);
    sendState.setOnClickListener(null);
    // The trimmed text and the nonce are stored before the request, so both survive if the screen
    // closes mid-send.
    api.store.put(draftKey(), text);
    api.store.put(draftKey() + "_nonce", nonce);
    // A retry of the same body reuses the nonce; a changed body gets a fresh one.
    String pendingBody = api.store.get(draftKey() + "_sending_body", "");
    if (!pendingBody.isEmpty() && !pendingBody.equals(text)) { api.store.put(draftKey() + "_sending_body", ""); nonce = ApiClient.nonce(); api.store.put(draftKey() + "_nonce", nonce); }
    api.store.put(draftKey() + "_sending_body", text);
    // Captured so that nonce changes made later on the main thread do not alter this request.
    String submissionNonce = nonce;
    io.execute(() -> {
      try {
        String oldDraftKey = draftKey();
        JSONObject result = api.post("workspace_action", ApiClient.params("action", "message_send", "conversation", String.valueOf(conversation), "target", String.valueOf(otherId), "body", text, "nonce", submissionNonce));
        handler.post(() -> {
          if (isFinishing() || isDestroyed()) return;
          // The first send to a target creates the conversation. The old target-keyed entries are
          // cleared, and draftKey now returns the conversation key.
          if (conversation == 0) { conversation = result.optInt("conversation"); api.store.put(oldDraftKey, ""); api.store.put(oldDraftKey + "_sending_body", ""); }
          // The field is cleared only if it still holds exactly the sent text.
          if (draft.getText().toString().trim().equals(text)) draft.setText("");
          api.store.put(draftKey(), draft.getText().toString()); api.store.put(draftKey() + "_sending_body", ""); nonce = ApiClient.nonce(); api.store.put(draftKey() + "_nonce", nonce);
          // The poll is rescheduled for 1.1 seconds so the sent message appears soon, and removing
          // it first prevents two pending polls; a poll still in flight reschedules itself.
          sending = false; draft.setEnabled(true); sendState.setText("Sent"); sendState.setTextColor(0xffbdb5c5); send.setEnabled(canSend && !sending && draft.length() > 0); handler.removeCallbacks(poll); if (!busy) handler.postDelayed(poll, 1100);
        });
      } catch (Exception failure) {
        // The stored body and nonce are left in place, so tapping retry sends the same text under
        // the same nonce.
        handler.post(() -> { sending = false; draft.setEnabled(true); send.setEnabled(canSend && draft.length() > 0); sendState.setText("Not sent · Tap to retry. Your message is saved."); sendState.setTextColor(0xffffb5c8); sendState.setOnClickListener(v -> send()); });
      }
    });
  }

  /**
   * Reschedules itself in its finally block while active. The busy flag stops overlapping
   * requests, and a change of signed-in user stops polling altogether.
   */
  private final Runnable poll = new Runnable() { @Override public void run() {
    if (!active || busy || api.userId() != owner) return;
    // With no conversation id yet, it only checks again in 5 seconds and sends nothing.
    if (conversation <= 0) { handler.postDelayed(this, 5000); return; }
    busy = true;
    // Reported as typing only while the draft is non-empty and the last keystroke was less than 6
    // seconds ago.
    boolean typingNow = draft.length() > 0 && SystemClock.elapsedRealtime() - typedAt < 6000;
    StringBuilder known = new StringBuilder();
    // Builds a comma-separated list of loaded ids, newest first, and stops adding once it passes
    // 2000 characters.
    for (Integer id : items.descendingKeySet()) { if (known.length() > 2000) break; if (known.length() > 0) known.append(','); known.append(id); }
    // reading records whether the list was at the bottom, so merge scrolls only in that case.
    // Delays: success waits 5 seconds, or 1.1 if more remain; failures wait 10, 20, then 40
    // seconds. A 401 or 404 clears active, which stops further rescheduling.
    int since = after; boolean reading = !scroll.canScrollVertically(1);
    // Failures back off exponentially up to 40 seconds.
    io.execute(() -> { long next = 5000; try { JSONObject update = api.messages(conversation, since, known.toString(), typingNow); failures = 0; handler.post(() -> { if (active) { try { merge(update, reading); notice.setVisibility(View.GONE); } catch (Exception ignored) { } } }); if (update.optBoolean("more")) next = 1100; } catch (Exception failure) { failures++; next = Math.min(60000, 5000 * (1L << Math.min(failures, 3))); handler.post(() -> { if (active) { typing.setText(""); notice.setVisibility(View.VISIBLE); notice.setText("Connection paused. Retrying automatically…"); } }); if (failure instanceof ApiClient.Failure && (((ApiClient.Failure) failure).status == 401 || ((ApiClient.Failure) failure).status == 404)) { active = false; handler.post(() -> error("This conversation is no longer available. Please sign in again.")); } } finally { busy = false; if (active) handler.postDelayed(poll, next); } });
  } };

  /**
   * Polling starts 5 seconds after the screen resumes.
   */
  @Override protected void onResume() { super.onResume(); active = true; handler.postDelayed(poll, 5000); }
  /**
   * Removes any pending poll and saves the current draft before the screen leaves the foreground.
   */
  @Override protected void onPause() { active = false; handler.removeCallbacks(poll); if (draft != null) api.store.put(draftKey(), draft.getText().toString()); super.onPause(); }
}
