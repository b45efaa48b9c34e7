/*
 * Exercises the weekly daily rewards: the entry card on discover and the arcade, claiming on a
 * given day, the popup for a returning account, and the daily match with its bonus round. It also
 * covers a day change while a round is open. returning() seeds a named account whose last claim
 * was yesterday and marks the tour as seen, so signing in lands straight on the reward popup.
 * server.shift moves the server's clock relative to real time.
 */
package studio.bellelio

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class DailyTest : AppTest() {
    /** A returning account on its [day] of the week, signed in through the app. */
    private fun returning(day: Int) {
        server.accounts += StandInServer.Account("me@bellelio.example", "secret12").apply {
            // day stores the day before the requested one, with yesterday's claim; for example,
            // returning(4) stores 3, so today's claim is day 4.
            named = true; this.day = day - 1; claimedOn = server.today().minusDays(1)
        }
        app.getSharedPreferences("studio", 0).edit().putBoolean("introSeen", true).commit()
        signIn("me@bellelio.example", "secret12")
        waitFor("Close")
        idle()
    }

    @Test
    fun theEntryCardOpensTheDailyScreen() {
        discover()
        waitFor("Day 1 of 7  ·  10 credits ready")
        click("Arcade")
        waitFor("Day 1 of 7  ·  10 credits ready")
        val before = server.calls.count { it.startsWith("GET /v1/state") }
        click("Claim ›")
        waitFor("Your week")
        assertEquals("daily", vm.screen)
        // Opening the daily screen also reloads state, which shows up as a new GET /v1/state call.
        compose.waitUntil(5_000) { tick(); server.calls.count { it.startsWith("GET /v1/state") } > before }
    }

    @Test
    fun claimingAddsTheCreditsAndTheWeekShowsPastTodayAndBonusDays() {
        returning(day = 4)
        click("Close")
        gone("Your week")
        click("Claim ›")
        waitFor("Day 4 · Today")
        waitFor("Day 3  ✓")
        waitFor("Day 7")
        click("Claim 25 credits")
        waitFor("✓ Claimed")
        // 125 is the 100 coins held before, plus day 4's 25.
        waitFor("$walletCoin 125")
        assertEquals(125, server.accounts.single().coins)
        click("‹ Back")
        waitFor("Day 4 of 7  ·  Claimed")
    }

    @Test
    fun aReturningUserSeesThePopupUntilClosed() {
        returning(day = 2)
        waitFor("+15 credits")
        assertTrue(vm.rewardPopup)
        click("Close")
        gone("+15 credits")
        assertEquals("discover", vm.screen)
    }

    @Test
    fun theDailyMatchAndItsBonusRound() {
        returning(day = 3)
        click("Close")
        click("Claim ›")
        // Day 3 grants a second free play, which becomes the bonus round below.
        waitFor("Your day 3 bonus includes a second free play.")
        click("Play daily game")
        waitFor("Daily Paper Keepsakes")
        endMatch(win = true)
        waitFor("Victory!")
        waitFor("+25 credits")
        click("Daily rewards")
        waitFor("Round 1 · +25 credits", substring = true)
        click("Play bonus game")
        waitFor("Daily Paper Keepsakes")
        endMatch(win = false)
        waitFor("Out of moves")
        click("Daily rewards")
        waitFor("Today's games complete")
        waitFor("Round 2 · Out of moves", substring = true)
    }

    @Test
    fun theRolloverRefreshesAndLeavesAnOldDailyRound() {
        // With the server's clock a day behind, the daily round starts on yesterday's date.
        server.shift = Duration.ofDays(-1)
        discover()
        click("Claim ›")
        click("Play daily game")
        waitFor("Daily Paper Keepsakes")
        idle()
        // Putting the clock back makes the day roll over. Within 90 seconds the app should leave
        // the round for the daily screen and hold today's dailyRewards.
        server.shift = Duration.ZERO
        waitFor("Your week", timeout = 90_000)
        assertEquals("daily", vm.screen)
        assertEquals(server.today().toString(), vm.state.getJSONObject("dailyRewards").getString("date"))
    }
}
