/*
 * Covers the path from first launch to discover: consent gating of the welcome buttons, the
 * privacy link, guest sessions, registration and sign-in with the server's errors, the naming step
 * and the tour. It also covers a restarted activity that keeps its session. Forms are filled
 * through the node that has both the label text and a set-text action. The introSeen pref in the
 * studio prefs decides whether a new session goes through the tour, and some tests set it to skip
 * straight past.
 */
package studio.bellelio

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

class OnboardingTest : AppTest() {
    /**
     * Requiring the set-text action picks the field rather than a button or title with the same
     * text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun form(email: String, password: String) {
        field("Email").performTextInput(email)
        field("Password").performTextInput(password)
    }

    @Test
    fun welcomeNeedsBothConsentsAndReadOpensThePolicy() {
        // All three buttons stay disabled until both boxes are ticked, and unticking either one
        // disables them again.
        listOf("Create account", "Guest", "Log in").forEach { waitFor(it).assertIsNotEnabled() }
        click("I accept the Privacy Policy.")
        waitFor("Guest").assertIsNotEnabled()
        click("I confirm I am 18 or older.")
        listOf("Create account", "Guest", "Log in").forEach { waitFor(it).assertIsEnabled() }
        click("I confirm I am 18 or older.")
        waitFor("Log in").assertIsNotEnabled()
        click("Read")
        // Read starts a VIEW intent for /privacy under the server base that prepare() stored.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${server.base}/privacy", intent.dataString)
    }

    @Test
    fun guestOpensASessionAndStartsTheTour() {
        guest()
        assertTrue(vm.api.token.isNotEmpty())
        // The session token is saved to prefs, and the server has issued exactly one token.
        assertEquals(vm.api.token, app.getSharedPreferences("studio", 0).getString("token", ""))
        assertEquals(1, server.tokens.size)
    }

    @Test
    fun createAccountRegistersAGuestAndAsksForAName() {
        consent()
        click("Create account")
        form("new@bellelio.example", "secret12")
        click("Create account")
        waitFor("What should we call you?")
        assertEquals("new@bellelio.example", server.accounts.single().email)
        click("Skip")
        click("Skip tour")
        idle()
        // The daily reward popup is closed through the model rather than through its Close button.
        vm.rewardPopup = false
        click("Settings")
        waitFor("new@bellelio.example")
        waitFor("Your account")
    }

    @Test
    fun aTakenEmailShowsTheServersError() {
        server.accounts += StandInServer.Account("taken@bellelio.example", "secret12")
        consent()
        click("Create account")
        form("taken@bellelio.example", "another1")
        click("Create account")
        waitFor("That email is already registered.")
        click("OK")
        waitFor("Create account")
    }

    @Test
    fun signInReplacesTheGuestAndAWrongPasswordStays() {
        server.accounts += StandInServer.Account("me@bellelio.example", "secret12").apply { named = true }
        discover()
        // Kept so the test can show that signing in replaces the guest session.
        val guestToken = vm.api.token
        click("Settings")
        click("I already have an account")
        waitFor("Signing in opens that account", substring = true)
        form("me@bellelio.example", "wrong")
        click("Sign in")
        waitFor("That email and password don't match an account.")
        click("OK")
        waitFor("Sign in")
        // The field is cleared first, so the new password replaces the wrong one instead of adding
        // to it.
        field("Password").performTextClearance()
        field("Password").performTextInput("secret12")
        click("Sign in")
        waitFor("Daily rewards")
        assertNotEquals(guestToken, vm.api.token)
        assertEquals("me@bellelio.example", vm.state.getString("email"))
    }

    @Test
    fun preferredNameIsTrimmedCheckedAndSkippable() {
        server.accounts += StandInServer.Account("me@bellelio.example", "secret12")
        consent()
        click("Log in")
        form("me@bellelio.example", "secret12")
        click("Sign in")
        waitFor("What should we call you?")
        val name = field("Name")
        // Read before saving; a new account's name is expected to be empty.
        val before = vm.state.getJSONObject("addressPreferences").getString("name")
        name.performTextReplacement("   ")
        waitFor("Save").assertIsNotEnabled()
        // A 61-character name never appears, so the field refuses that length.
        name.performTextReplacement("x".repeat(61))
        compose.onNode(hasText("x".repeat(61))).assertDoesNotExist()
        name.performTextReplacement("Ada")
        click("Shuffle")
        // Shuffle replaces the typed name.
        compose.onNode(hasText("Ada") and hasSetTextAction()).assertDoesNotExist()
        // Surrounding spaces are trimmed before the name is saved.
        name.performTextReplacement("  Robin  ")
        click("Save")
        waitFor("Skip tour")
        assertEquals("", before)
        assertEquals("Robin", server.accounts.single().name)
        assertTrue(server.accounts.single().named)
    }

    @Test
    fun skippingTheNameSendsNoName() {
        server.accounts += StandInServer.Account("me@bellelio.example", "secret12").apply { name = "Kept" }
        // With introSeen set there is no tour, so Skip leads straight to discover.
        app.getSharedPreferences("studio", 0).edit().putBoolean("introSeen", true).commit()
        consent()
        click("Log in")
        form("me@bellelio.example", "secret12")
        click("Sign in")
        click("Skip")
        waitFor("Daily rewards")
        // Skipping keeps the name the server already had.
        assertEquals("Kept", server.accounts.single().name)
    }

    @Test
    fun tourStepsAndTheBackKey() {
        guest()
        waitFor("Step 1 of 4")
        click("Next")
        waitFor("Step 2 of 4")
        click("Back")
        waitFor("Step 1 of 4")
        click("Next"); click("Next"); click("Next")
        waitFor("Step 4 of 4")
        click("Explore Discover")
        waitFor("Daily rewards")
        assertTrue(vm.api.prefs.getBoolean("introSeen", false))
    }

    @Test
    fun backOnTheFirstStepEndsTheTourAndAGuestAfterItGoesToDiscover() {
        guest()
        // Back on step 1 ends the tour. After forget() a new guest session opens on discover with
        // no tour.
        Espresso.pressBack()
        waitFor("Daily rewards")
        vm.job { vm.forget() }
        consent()
        click("Guest")
        waitFor("Daily rewards")
        compose.onNodeWithText("Skip tour").assertDoesNotExist()
    }

    @Test
    fun aKeptSessionShowsTheCachedCatalogThenTheServersState() {
        discover()
        val token = vm.api.token
        server.accounts.single().coins = 777
        // The first recreate keeps the view model. Clearing its store and recreating again builds
        // a fresh one, as after a restart, which has to find the token in prefs.
        compose.activityRule.scenario.recreate()
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        waitFor("Close")
        assertEquals(token, vm.api.token)
        // Coins reach 777 only once the server's state replaces the cached values.
        compose.waitUntil(10_000) { vm.state.optInt("coins") == 777 }
        waitFor("Daily rewards")
        assertEquals("discover", vm.screen)
    }
}
