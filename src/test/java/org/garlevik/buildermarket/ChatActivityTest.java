/*
 * Tests the chat screen in six situations: first contact that creates a conversation, paged
 * history with polling, retrying a failed send, accepting a message request, the long-press menu,
 * and closing when there is nothing to show. Tests change server conversations mid-run and move
 * the clock forward to trigger timed work such as polling. Drafts are read from the API store
 * under per-conversation keys such as draft_1_target_4.
 */
package org.garlevik.buildermarket;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatActivityTest extends AppTest {
    private ChatActivity open(Intent intent) { return start(ChatActivity.class, intent); }

    /**
     * type settles after setting the text, so work the screen does on a text change, such as
     * saving the draft checked right after, has run before the next step.
     */
    private void type(ChatActivity chat, String text) { input(chat, "Message…").setText(text); settle(); }

    @Test public void theFirstMessageToABuilderCreatesTheConversation() throws Exception {
        signIn();
        ChatActivity chat = open(new Intent().putExtra("target", StandInServer.TIMBER).putExtra("name", "Lilongwe Timber"));
        waitForText(chat, "Your first message goes to Requests. Continue chatting once accepted.");
        type(chat, "Hello, do you sell pine?");
        // The typed text is stored as a draft before any send.
        assertEquals("Hello, do you sell pine?", api().store.get("draft_1_target_4", ""));
        click(chat, "Send message");
        waitForText(chat, "Sent");
        // The new conversation's id is not known in advance, so it is found as the one whose b
        // side is the builder just messaged.
        int conversation = server.conversations.values().stream().filter(c -> c.b == StandInServer.TIMBER).findFirst().get().id;
        assertEquals("Hello, do you sell pine?", server.conversations.get(conversation).messages.get(0).body);
        // The "x" default makes this pass only when the stored draft is the empty string, not when
        // the key is absent.
        assertEquals("", api().store.get("draft_1_target_4", "x"));
        // Moving the clock on by 1100 ms is what lets the request notice appear and the next
        // messages fetch name the new conversation.
        advance(1100);
        waitForText(chat, "Request sent. Waiting for acceptance.");
        assertEquals(String.valueOf(conversation), last("messages").optString("conversation"));
    }

    @Test public void historyLoadsNewestFirstWithEarlierPagesAndPollsInNewMessages() throws Exception {
        signIn();
        ChatActivity chat = open(new Intent().putExtra("conversation", 1));
        waitForText(chat, "Friday works.");
        // Only the newest page loads at first, so an older message stays hidden until Earlier
        // messages is tapped.
        assertFalse(screen(chat).contains("Hello Maya!"));
        click(chat, "Earlier messages");
        waitForText(chat, "Hello Maya!");
        // A message added on the server side appears after five seconds of clock time with no user
        // action, which shows the screen polls.
        server.message(server.conversations.get(1), StandInServer.CHIFUNDO, "Leaving now", "2026-12-18 11:00:00");
        advance(5000);
        waitForText(chat, "Leaving now");
    }

    @Test public void aFailedSendKeepsTheDraftAndNonceForTheRetry() throws Exception {
        signIn();
        ChatActivity chat = open(new Intent().putExtra("conversation", 1));
        waitForText(chat, "Friday works.");
        // Making the conversation pending, with the other person as requester, causes the send to
        // be refused, so the failure path runs.
        server.conversations.get(1).state = "pending"; server.conversations.get(1).requester = StandInServer.CHIFUNDO;
        type(chat, "See you then");
        click(chat, "Send message");
        waitForText(chat, "Not sent · Tap to retry. Your message is saved.");
        assertEquals("See you then", input(chat, "Message…").getText().toString());
        // Restoring the primary state lets the retry through.
        server.conversations.get(1).state = "primary";
        click(chat, "Not sent · Tap to retry. Your message is saved.");
        waitForText(chat, "Sent");
        // Two message_send actions arrive, the last with the first attempt's nonce, and exactly
        // one stored message has the retried body.
        assertEquals(2, server.received("workspace_action").stream().filter(f -> "message_send".equals(f.optString("action"))).count());
        assertEquals(server.received("workspace_action").get(0).optString("nonce"), last("workspace_action").optString("nonce"));
        assertEquals(1, server.conversations.get(1).messages.stream().filter(m -> m.body.equals("See you then")).count());
    }

    @Test public void anIncomingRequestIsAcceptedBeforeReplying() throws Exception {
        signIn();
        ChatActivity chat = open(new Intent().putExtra("conversation", 2));
        waitForText(chat, "Message request");
        assertTrue(screen(chat).contains("Decline") && screen(chat).contains("Block") && screen(chat).contains("Accept this request to reply."));
        type(chat, "Sure");
        // While the request is not accepted, the send button stays disabled even with text in the
        // box.
        assertFalse(find(chat, "Send message").isEnabled());
        click(chat, "Accept");
        // The test waits for the request banner to go away rather than a fixed time, since
        // accepting goes through the server.
        until("accepted", () -> !screen(chat).contains("Message request"));
        assertEquals("message_accept", last("workspace_action").optString("action"));
        assertTrue(find(chat, "Send message").isEnabled());
    }

    @Test public void aLongPressQuotesCopiesAndReports() throws Exception {
        signIn();
        ChatActivity chat = open(new Intent().putExtra("conversation", 1));
        waitForText(chat, "Yes, one left.");
        longPress(chat, "Yes, one left."); choose("Quote in reply");
        assertEquals("> Yes, one left.\n\n", input(chat, "Message…").getText().toString());
        longPress(chat, "Yes, one left."); choose("Copy text");
        assertEquals("Yes, one left.", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        longPress(chat, "Can you deliver on Friday?");
        // This message's menu has two entries, unlike the menu above, which also offered Report
        // message.
        assertEquals(2, ((androidx.appcompat.app.AlertDialog) dialog()).getListView().getCount());
        dialog().dismiss();
        longPress(chat, "Yes, one left."); choose("Report message");
        input(dialogView(), "Report message").setText("Spam");
        press(DialogInterface.BUTTON_POSITIVE);
        until("report", () -> server.received("workspace_action").stream().anyMatch(f -> "message_report".equals(f.optString("action"))));
        assertEquals("Spam", last("workspace_action").optString("reason"));
        // The reported message is the third one in conversation 1 on the server, and the report
        // form must carry its id.
        int id = server.conversations.get(1).messages.get(2).id;
        assertEquals(String.valueOf(id), last("workspace_action").optString("message"));
    }

    @Test public void theScreenClosesWithoutAUserOrSomeoneToTalkTo() throws Exception {
        // Without sign-in the screen finishes at once; after sign-in, an intent with neither
        // conversation nor target also finishes it.
        assertTrue(open(new Intent().putExtra("conversation", 1)).isFinishing());
        signIn();
        assertTrue(open(new Intent()).isFinishing());
    }
}
