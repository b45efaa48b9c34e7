/*
 * Walks through a companion's five-page gallery: page titles and art loading, locks that can be
 * paid off with coins, the full-screen photograph and the looping portrait video. gallery() sets
 * affinity on the server and refreshes before opening, so the lock texts follow from that value.
 * server.calls records each request as method, path and token. The tests match against it to show
 * that art was fetched with the session's token.
 */
package studio.bellelio

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GalleryTest : AppTest() {
    private fun gallery(affinity: Int = 0) {
        discover()
        server.accounts.single().bond("faye").affinity = affinity
        compose.runOnUiThread { vm.job { vm.refresh() } }
        idle()
        click("Faye")
        click("Gallery")
        waitFor("1 / 5")
    }

    @Test
    fun fivePagesWithTheirArt() {
        gallery()
        waitFor("First glimpse")
        waitFor("Previous").assertIsNotEnabled()
        waitFor("Open photograph")
        // The first page's art is requested with the current session token.
        compose.waitUntil(10_000) { tick(); server.calls.any { it == "GET /v1/art/faye/0 ${vm.api.token}" } }
        listOf("Off duty", "After hours", "Just for you", "Living portrait").forEachIndexed { i, title ->
            click("Next")
            waitFor("${i + 2} / 5")
            waitFor(title)
        }
        waitFor("Next").assertIsNotEnabled()
        waitFor("Previous").assertIsEnabled()
        waitFor("Reach 100 affinity or unlock for 300 coins.")
        // With the token cleared, page art no longer loads, while cover and scene art still do.
        runBlocking {
            assertNotNull(loadArtwork(vm, "faye", "0"))
            assertNotNull(loadArtwork(vm, "faye", "cover"))
            vm.api.token = ""
            assertNull(loadArtwork(vm, "faye", "0"))
            assertNotNull(loadArtwork(vm, "faye", "scene"))
        }
    }

    @Test
    fun unlockSpendsCoinsOrShowsTheServersError() {
        gallery()
        click("Next")
        waitFor("Reach 5 affinity or unlock for 60 coins.")
        click("Unlock early")
        // The dialog quotes the price and the balance; Cancel leaves the coins at 100.
        waitFor("Spend 60 coins. Your balance is 100.")
        click("Cancel")
        assertEquals(100, server.accounts.single().coins)
        click("Unlock early")
        click("Unlock")
        waitFor("Open photograph")
        assertEquals(40, server.accounts.single().coins)
        // The request may carry a query string or go straight to the token, so both prefixes are
        // accepted.
        assertTrue(server.calls.any { it.startsWith("POST /v1/h/faye/unlock/1?") || it.startsWith("POST /v1/h/faye/unlock/1 ") })
        click("Next"); click("Next"); click("Next")
        waitFor("5 / 5")
        click("Unlock early")
        click("Unlock")
        // An unlock the balance can't cover shows the server's message and moves no coins.
        waitFor("Not enough coins: 300 needed, 40 held.")
        assertEquals(40, server.accounts.single().coins)
    }

    @Test
    fun aPhotographOpensFullScreenAndCloses() {
        gallery()
        click("Open photograph")
        waitFor("Close")
        click("Close")
        gone("Close")
        waitFor("1 / 5")
    }

    @Test
    fun theLivingPortraitPlaysFromTheResolvedUrl() {
        // Affinity 100 is the threshold for the last page, so the portrait opens without paying.
        gallery(affinity = 100)
        repeat(4) { click("Next") }
        click("Play seamless loop")
        waitFor("Close")
        assertEquals("${server.base}/v1/art/faye/4", resolveVideoUrl(vm))
        // Two or more requests for the video URL, each carrying the token.
        compose.waitUntil(10_000) { tick(); server.calls.count { it == "GET /v1/art/faye/4 ${vm.api.token}" } >= 2 }
        click("Close")
        gone("Close")
    }
}
