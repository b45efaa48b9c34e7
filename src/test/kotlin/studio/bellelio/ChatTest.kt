/*
 * Checks the chat screen end to end: the replies-left header, the greeting shown above older
 * history, and a send with its typing line and affinity gain. It also covers a draft that survives
 * leaving the screen or a failed send, clearing history behind a confirmation, and reporting a
 * reply. Tests seed and inspect the server's history for each companion through bond(). They reach
 * the message box as the only node that has a set-text action.
 */
package studio.bellelio

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * Assumes the chat screen has exactly one editable field.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    private fun openChat(name: String = "Faye") {
        discover()
        click(name)
        click("Start chat")
        idle()
    }

    private fun send(text: String) {
        field.performTextInput(text)
        click("Send")
    }

    @Test
    fun openingAChatShowsTheHeaderGreetingAndHistory() {
        discover()
        val me = server.accounts.single()
        me.bond("faye").history += org.json.JSONObject().put("op", "old").put("body", "Earlier words").put("reply", "Earlier answer").put("gain", 1)
        click("Faye")
        click("Start chat")
        waitFor("AI COMPANION  ·  30 REPLIES LEFT")
        waitFor("Earlier answer")
        // The greeting's top edge must be above the older history's, so the greeting comes first.
        assertTrue(compose.onNode(hasText("Deal me in. What are we betting tonight?")).fetchSemanticsNode().boundsInRoot.top <
            compose.onNode(hasText("Earlier words")).fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun sendShowsTheTypingLineThenTheReply() {
        openChat()
        waitFor("Send").assertIsNotEnabled()
        // Text made only of spaces keeps Send disabled.
        field.performTextInput("   ")
        waitFor("Send").assertIsNotEnabled()
        send("  Tell me about your ship  ")
        waitFor("Faye is typing")
        waitFor("Tell me about your ship")
        // After sending, the field is empty and the text stays only in the bubble.
        compose.onNode(hasText("Tell me about your ship") and hasSetTextAction()).assertDoesNotExist()
        waitFor("+1 AFFINITY")
        waitFor("Tell me about your ship\"? Tell me more", substring = true)
        waitFor("AI COMPANION  ·  29 REPLIES LEFT")
        // The server receives the body trimmed of its surrounding spaces.
        assertEquals("Tell me about your ship", server.accounts.single().bond("faye").history.single().getString("body"))
        gone("Faye is typing")
    }

    @Test
    fun theDraftIsKeptUntilASendSucceeds() {
        openChat()
        field.performTextInput("Half a thought")
        compose.waitForIdle()
        click("‹ Back")
        click("Start chat")
        waitFor("Half a thought")
        // With no replies left the send fails. The draft must still be there after the error is
        // dismissed.
        server.accounts.single().remaining = 0
        click("Send")
        waitFor("No replies left today.")
        click("OK")
        waitFor("Half a thought")
        server.accounts.single().remaining = 5
        click("Send")
        waitFor("+1 AFFINITY")
        idle()
        click("‹ Back")
        click("Start chat")
        idle()
        // After a successful send, even a reopened chat has no draft.
        compose.onNode(hasText("Half a thought") and hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun clearHistoryAsksFirst() {
        openChat()
        send("Hello there")
        waitFor("+1 AFFINITY")
        idle()
        click("Clear history")
        click("Cancel")
        // Cancel leaves the history in place.
        waitFor("+1 AFFINITY")
        click("Clear history")
        click("Clear")
        gone("+1 AFFINITY")
        assertTrue(server.accounts.single().bond("faye").history.isEmpty())
    }

    @Test
    fun reportSendsTheReply() {
        openChat()
        send("Hello there")
        waitFor("+1 AFFINITY")
        idle()
        click("Report")
        waitFor("Report sent.")
        val op = server.accounts.single().bond("faye").history.single().getString("op")
        // The report carries the op id of the reply it is about.
        assertEquals(op, server.reports.single().getString("op"))
    }
}
