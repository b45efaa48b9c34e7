/*
 * Drives the settings screen under Robolectric by tapping visible texts, then checks what is
 * shown, what the server recorded (accounts, tokens, feedback) and what the app keeps (token,
 * cache, state). Most tests enter through settings(). The deletion and expiry tests change server
 * data right after discover(), so the change is in place before settings or the next request reads
 * it.
 */
package studio.bellelio

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class SettingsTest : AppTest() {
    /**
     * Waiting for "Guest account" makes each test's first click wait until the settings content
     * has drawn.
     */
    private fun settings() {
        discover()
        click("Settings")
        waitFor("Guest account")
    }

    /**
     * Requiring a set-text action limits the match to the editable field, not any other node
     * showing the same label.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun theGuestCardShowsTheBalancesAndLeadsToRegisterOrSignIn() {
        settings()
        waitFor("Replies left")
        waitFor("30")
        // The reset time after the dot varies, so only the prefix is matched.
        waitFor("Daily reset · ", substring = true)
        click("Save guest progress")
        assertEquals("register", vm.screen)
        click("‹ Back")
        click("I already have an account")
        assertEquals("login", vm.screen)
    }

    @Test
    fun addressPreferencesSaveOnlyWhatChanged() {
        settings()
        waitFor("Save preferences").assertIsNotEnabled()
        field("Name").performTextInput("Sam")
        field("Pronouns").performTextInput("they/them")
        // Forty-one characters is one past the 40 the field allows, so the replacement is refused,
        // none of it is shown, and "they/them" is what gets saved.
        field("Pronouns").performTextReplacement("x".repeat(41))
        compose.onAllNodesWithText("x".repeat(41)).assertCountEquals(0)
        click("Save preferences")
        // Polls up to 5 seconds for the save to reach the server's only account.
        compose.waitUntil(5_000) { tick(); server.accounts.single().name == "Sam" }
        assertEquals("they/them", server.accounts.single().pronouns)
        idle()
        // Once saved, the stored values become the new baseline, so the button is disabled again
        // until another edit.
        waitFor("Save preferences").assertIsNotEnabled()
        assertEquals("they/them", vm.state.getJSONObject("addressPreferences").getString("pronouns"))
    }

    @Test
    // At 400dp Robolectric's dialog window and the field's 280dp minimum width never settle.
    @Config(qualifiers = "w800dp-h1000dp")
    fun feedbackIsSentAndClosesItsDialog() {
        settings()
        click("Send feedback")
        waitFor("Send").assertIsNotEnabled()
        click("Cancel")
        gone("Message")
        click("Send feedback")
        field("Message").performTextInput("Lovely app")
        waitFor("Send").assertIsEnabled()
        click("Send")
        gone("Message")
        // A single entry shows that the cancelled dialog sent nothing.
        assertEquals(listOf("Lovely app"), server.feedback)
    }

    @Test
    fun linksOpenInTheBrowserUnlessTheyAreNotWebLinks() {
        settings()
        click("Privacy Policy")
        // nextStartedActivity returns and removes the oldest started intent, so each check reads
        // the intent from the click just before it.
        assertEquals("${server.base}/privacy", shadowOf(app).nextStartedActivity.dataString)
        click("Developer website ↗")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://bellelio.example", intent.dataString)
        // An ftp address, picked up by the refresh, gives the app a link that is not a web link.
        server.developerWebsite = "ftp://bellelio.example"
        compose.runOnUiThread { vm.job { vm.refresh() } }
        idle()
        click("Developer website ↗")
        waitFor("This link could not be opened.")
        // Null means nothing was started, because the earlier intents were already taken from the
        // queue.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun signOutAsksThenForgetsTheSession() {
        settings()
        click("Sign out of device")
        click("Cancel")
        assertEquals("account", vm.screen)
        click("Sign out of device")
        click("Sign out")
        waitFor("A spark starts", substring = true)
        // Signing out clears the app's token, the server's tokens and the cached catalog.
        assertEquals("", vm.api.token)
        assertTrue(server.tokens.isEmpty())
        assertNull(runBlocking { vm.cache.read("catalog") })
        waitFor("Create account").assertIsNotEnabled()
    }

    @Test
    fun deleteAccountAsksThenTheAccountCannotSignIn() {
        discover()
        // The account gets an email and password before settings opens, so the sign-in after
        // deletion has credentials to try.
        server.accounts.single().apply { email = "gone@bellelio.example"; password = "secret12"; named = true }
        click("Settings")
        click("Delete account")
        click("Cancel")
        assertEquals(1, server.accounts.size)
        click("Delete account")
        click("Delete & disconnect")
        waitFor("A spark starts", substring = true)
        assertTrue(server.accounts.isEmpty())
        consent()
        click("Log in")
        field("Email").performTextInput("gone@bellelio.example")
        field("Password").performTextInput("secret12")
        click("Sign in")
        // The deleted account's credentials get the same answer as unknown ones.
        waitFor("That email and password don't match an account.")
    }

    @Test
    fun anExpiredSessionReturnsToWelcomeWithTheServersMessage() {
        discover()
        // Clearing the server's tokens ends the app's session, and Claim then makes a request that
        // the server refuses.
        server.tokens.clear()
        click("Claim ›")
        waitFor("Your session has ended. Please sign in again.")
        assertEquals("welcome", vm.screen)
        assertEquals("", vm.api.token)
        // The states are compared as strings because JSONObject has no value equality, and an
        // empty object means the kept state was wiped.
        assertEquals(JSONObject().toString(), vm.state.toString())
    }
}
