/*
 * Tests the wallet's free-coin offer. watch() follows the path from the wallet coin button to the
 * intent launched for RewardVideoActivity and checks that it carries the current ad ticket. Each
 * video test then builds that activity from the intent with Robolectric, lets it finish or closes
 * it, passes its result back to the main activity by hand, and checks the coins the server holds.
 */
package studio.bellelio

import android.app.Activity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WalletTest : AppTest() {
    private fun watch(): android.content.Intent {
        discover()
        click("$walletCoin 100")
        waitFor("Get free coins")
        click("Watch video")
        // Waits up to 10 seconds for the reward-ad screen before reading the started intent.
        compose.waitUntil(10_000) { tick(); vm.screen == "rewardAd" }
        compose.waitForIdle()
        // The intent is the one queued by a start-for-result call.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(RewardVideoActivity::class.java.name, intent.component!!.className)
        assertEquals(vm.adTicket, intent.getStringExtra("ticket"))
        return intent
    }

    @Test
    fun theWalletOffersFreeCoinsUntilNotNow() {
        discover()
        click("$walletCoin 100")
        waitFor("Watch a short video to add coins to your wallet.")
        click("Not now")
        gone("Get free coins")
        assertEquals("discover", vm.screen)
    }

    @Test
    fun aWatchedVideoAddsFiftyCoins() {
        val intent = watch()
        val player = Robolectric.buildActivity(RewardVideoActivity::class.java, intent).setup()
        // Waits up to a minute, because the player finishes on its own only after playback.
        compose.waitUntil(60_000) { tick(); player.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).resultCode)
        // Robolectric does not route the player's result back, so receiveResult delivers it to the
        // main activity.
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor("50 credits added to your balance")
        // The starting 100 coins plus the 50 reward gives 150.
        assertEquals(150, server.accounts.single().coins)
        assertTrue(server.calls.any { it.startsWith("GET /v1/ads/${vm.adTicket}/video") })
        click("Done")
        gone("50 credits added to your balance")
        waitFor("$walletCoin 150")
    }

    @Test
    fun closingThePlayerEarlyGivesNothing() {
        val intent = watch()
        val player = Robolectric.buildActivity(RewardVideoActivity::class.java, intent).setup()
        compose.onNode(hasContentDescription("Close player")).performClick()
        compose.waitForIdle()
        assertTrue(player.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player.get()).resultCode)
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        compose.waitUntil(5_000) { tick(); vm.screen == "discover" }
        // Closing early leaves the balance at the starting 100.
        assertEquals(100, server.accounts.single().coins)
    }
}
