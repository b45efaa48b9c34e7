/*
 * Covers moving around the app: the tabs and wallet, discover's filters and sorts, the chats list,
 * the arcade recruit card and the profile's links. It also covers where back goes from each
 * screen, the naming and login back paths, and a failed call's notice. Layout checks compare the
 * boundsInRoot of text nodes: the same row means an equal top, and "earlier" means a smaller top
 * or left. When a test changes the server's account, it runs vm.refresh() inside vm.job on the UI
 * thread so the screens pick up the change.
 */
package studio.bellelio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTest : AppTest() {
    /**
     * Reads the bounds of the single node with that text; the fetch fails if no node matches, or
     * more than one.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tabsShowTheirTitlesAndTheWalletShowsTheCoins() {
        discover()
        waitFor("$walletCoin 100")
        click("Chats"); waitFor("Conversations")
        click("Arcade"); waitFor("The arcade")
        click("Settings"); waitFor("Guest account")
        click("Discover")
        assertEquals("discover", vm.screen)
        // The account screen's tab uses the settings icon.
        assertEquals(R.drawable.tab_settings, tabIcon("account"))
    }

    @Test
    fun discoverFiltersSortsAndOpensAProfile() {
        discover()
        waitFor("Holmes")
        // These two sit on the same row, within half a pixel; Misato starts a lower row.
        assertEquals(top("Motoko"), top("Faye"), 0.5f)
        assertTrue(top("Misato") > top("Motoko"))
        compose.onNodeWithText("Clear filters").assertDoesNotExist()
        click("World"); click("Victorian London")
        waitFor("Clear filters")
        // Filtering to Victorian London drops Motoko but keeps Holmes.
        compose.waitUntil { !shown("Motoko") }
        assertTrue(shown("Holmes"))
        click("Gender"); click("Woman")
        // Adding the Woman filter leaves no companion to show.
        waitFor("No matches. Try clearing a filter.")
        click("Featured"); click("Name")
        click("Clear filters")
        waitFor("Motoko")
        compose.onNodeWithText("Clear filters").assertDoesNotExist()
        // Name order: Faye comes before Holmes on its row and above Misato.
        assertTrue(top("Faye") < top("Misato") && left("Faye") < left("Holmes"))
        click("Faye")
        waitFor("Start chat")
        assertEquals("profile", vm.screen)
        assertEquals("faye", vm.chosen)
    }

    @Test
    fun newestAndAffinitySortDescending() {
        discover()
        // Holmes's affinity of 9 should put it first once Affinity sorting is chosen.
        server.accounts.single().bond("holmes").affinity = 9
        compose.runOnUiThread { vm.job { vm.refresh() } }
        idle()
        click("Featured"); click("Newest")
        waitFor("Newest")
        // Newest order puts Faye ahead of Motoko and Misato.
        assertTrue(top("Faye") < top("Motoko") && left("Faye") < left("Misato"))
        click("Newest"); click("Affinity")
        waitFor("Affinity")
        assertTrue(top("Holmes") < top("Faye") && left("Holmes") < left("Motoko"))
    }

    @Test
    fun chatsListOnlyCompanionsWithAChat() {
        discover()
        server.accounts.single().bond("faye").apply {
            history += JSONObject().put("op", "a").put("body", "Hi").put("reply", "Hello").put("gain", 1)
            // Last activity five minutes back shows as "5m ago".
            lastActive = Instant.now().minusSeconds(300)
        }
        compose.runOnUiThread { vm.job { vm.refresh() } }
        click("Chats")
        waitFor("5m ago")
        assertTrue(!shown("Motoko"))
        click("Faye")
        waitFor("Deal me in", substring = true)
        assertEquals("chat", vm.screen)
    }

    @Test
    fun arcadeShowsTheRecruitCardAndOpensTheArcadeMenu() {
        discover()
        click("Arcade")
        waitFor("Pick a companion")
        waitFor("Day 1 of 7", substring = true)
        click("Misato")
        waitFor("Play match three")
        assertEquals("arcadeHero", vm.screen)
    }

    @Test
    fun profileShowsThePortraitAndOpensChatGalleryAndArcade() {
        discover()
        click("Holmes")
        waitFor("♥ 0")
        waitFor("A consulting detective", substring = true)
        click("Gallery"); waitFor("First glimpse")
        click("‹ Back"); click("Arcade"); waitFor("Play hidden objects")
        click("‹ Back"); click("Start chat")
        waitFor("You have been travelling", substring = true)
    }

    @Test
    fun backFollowsTheParentOfEachScreen() {
        discover()
        // Lists the screen that back should reach from each screen. vm.chosen is set before each
        // jump so the screen has a companion to show.
        val expected = mapOf("chat" to "profile", "gallery" to "profile", "arcadeHero" to "profile", "profile" to "discover",
            "daily" to "discover", "login" to "account", "register" to "account", "account" to "discover")
        expected.forEach { (from, to) ->
            compose.runOnUiThread { vm.chosen = "faye"; vm.screen = from }
            compose.waitForIdle()
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            // The from-screen is the failure message, naming the screen whose back went wrong.
            assertEquals(from, to, vm.screen)
        }
        // From a game, back goes to daily when the game has a dailyDate, and to arcadeHero
        // otherwise.
        compose.runOnUiThread { vm.game = JSONObject().put("dailyDate", "2026-01-01"); vm.screen = "game" }
        compose.waitForIdle()
        compose.runOnUiThread { back(vm) }
        assertEquals("daily", vm.screen)
        compose.runOnUiThread { vm.game = JSONObject(); vm.screen = "game" }
        compose.runOnUiThread { back(vm) }
        assertEquals("arcadeHero", vm.screen)
        compose.runOnUiThread { vm.chosen = "faye"; vm.screen = "chat" }
        click("‹ Back")
        assertEquals("profile", vm.screen)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals("discover", vm.screen)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Back from discover finishes the activity.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun theNameScreenSkipsNamingOnBackAndLoginReturnsToWelcomeWithoutASession() {
        consent()
        click("Log in")
        // Back from login returns to welcome without opening a session.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Create account")
        assertEquals("welcome", vm.screen)
        server.accounts += stubs.StandInServer.Account("me@bellelio.example", "secret12")
        signIn("me@bellelio.example", "secret12")
        waitFor("What should we call you?")
        // Back on the naming step skips it, yet the server still marks the account as named.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Skip tour")
        assertTrue(server.accounts.single().named)
    }

    @Test
    fun aFailedCallShowsItsMessageUntilOk() {
        discover()
        click("Claim ›")
        waitFor("Claim 10 credits")
        idle()
        // Today is marked as claimed after the screen has loaded, so the claim that follows fails.
        server.accounts.single().apply { day = 1; claimedOn = server.today() }
        click("Claim 10 credits")
        waitFor("Today's reward is already claimed.")
        click("OK")
        gone("Today's reward is already claimed.")
        // OK empties vm.notice.
        assertEquals("", vm.notice)
    }
}
