/*
 * Drives the arcade through its screens against the test server: the menu and its rules line,
 * match-three swaps and cascades, the win and loss endings with the motion and sound switches, and
 * hidden-object taps with zoom and a timeout. Each test comes in as a guest through discover and
 * reads the round from vm.game. It then edits the server's copy of the game through serverGame(),
 * so that the next move has a known outcome. The switch settings are checked straight from the
 * paper_keepsakes prefs.
 */
package studio.bellelio

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.click as touch
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArcadeTest : AppTest() {
    /**
     * Goes from discover to the named companion's profile, then to its arcade menu. Every click
     * waits for its text first, so the caller starts on the arcade menu.
     */
    private fun arcade(name: String = "Faye") {
        discover()
        click(name)
        click("Arcade")
    }


    /**
     * Takes the first toggleable node on the game screen as the reduced-motion switch; the
     * assertion confirms this through the pref it sets.
     */
    private fun reduceMotion() {
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(app.getSharedPreferences("paper_keepsakes", 0).getBoolean("reduced", false))
    }

    @Test
    fun theArcadeMenuShowsTheRulesAndStartsRounds() {
        discover()
        // Wins are changed after discover has already loaded state, so a refresh is needed before
        // the menu reads them; idle() waits until it has finished.
        server.accounts.single().wins = 5
        compose.runOnUiThread { vm.job { vm.refresh() } }
        idle()
        click("Faye")
        click("Arcade")
        waitFor("0 rewarded wins left today · 5 affinity per win.")
        waitFor("Velvet Lounge")
        click("Play match three")
        waitFor("MOVES LEFT")
        assertEquals("match", vm.game.getString("kind"))
        click("‹ Back")
        click("Play hidden objects")
        waitFor("0/5 found", substring = true)
    }

    @Test
    fun aSwapWithoutAMatchIsRejectedAndAMatchCascades() {
        arcade()
        click("Play match three")
        waitFor("0/18")
        waitFor("18")
        // Finds the first adjacent pair whose swap makes no run of three, judged locally from the
        // board the app holds.
        val bad = pairs.first { run(swapped(board(), it.first, it.second)) == null }
        swap(bad)
        waitFor("No match. Try another pair.")
        // The rejected swap still leaves turn at 1.
        assertEquals(1, vm.game.getInt("turn"))
        val good = matching()
        // Setting the target to the kind this swap clears makes the match count toward collected.
        serverGame().put("target", matchedKind(good))
        swap(good)
        // Two or more frames mean the swap set off a cascade; the counters are read only after
        // that.
        compose.waitUntil(10_000) { tick(); vm.game.getJSONArray("frames").length() >= 2 }
        // Moves fall from 18 to 17, so only the good swap spent a move.
        waitFor("17")
        val collected = vm.game.getInt("collected")
        assertTrue(collected >= 3)
        // A cascade can collect more than 18, but the counter text is capped at the goal of 18.
        waitFor("${collected.coerceAtMost(18)}/18")
    }

    @Test
    fun aWinShowsTheEnvelopeTheNoteAndTheReward() {
        arcade()
        click("Play match three")
        waitFor("0/18")
        // With collected at 17 and the target set to the matched kind, this single swap reaches
        // the goal.
        endMatch(win = true)
        click("Skip animation")
        waitFor("A note from Faye")
        waitFor("An ace up my sleeve, and you still won. Keep this one.")
        waitFor("+5 affinity")
        click("Play again")
        waitFor("0/18")
        click("‹ Back")
        // One rewarded win has been used, so the rules line now shows two left.
        waitFor("2 rewarded wins left today · 5 affinity per win.")
    }

    @Test
    fun aLossCountsTheKeepsakesAndTheSwitchesKeepTheirSetting() {
        arcade("Misato")
        click("Play match three")
        waitFor("0/18")
        reduceMotion()
        // Index 1 is taken as the sound switch; turning it off stores false under "sound".
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(!app.getSharedPreferences("paper_keepsakes", 0).getBoolean("sound", true))
        endMatch(win = false)
        waitFor("Out of moves")
        waitFor("of 18 keepsakes collected.", substring = true)
        click("Play again")
        waitFor("0/18")
        // The reduced-motion setting holds across a new round.
        assertTrue(app.getSharedPreferences("paper_keepsakes", 0).getBoolean("reduced", false))
        click("‹ Back")
        click("‹ Back")
        // The first back goes from the game to the arcade menu, and the second goes to the
        // profile.
        assertEquals("profile", vm.screen)
    }

    /**
     * Waits until the scene image, found by its content description, is in the tree before
     * anything touches it.
     */
    private fun scene(): androidx.compose.ui.test.SemanticsNodeInteraction {
        compose.waitUntil(10_000) { tick(); compose.onAllNodes(hasContentDescription("Companion artwork")).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription("Companion artwork")
    }
    /**
     * The coordinates are fractions of the scene's size, matching the game's points; for example,
     * (0.5, 0.5) taps the centre.
     */
    private fun tapAt(x: Double, y: Double) = scene().performTouchInput {
        touch(Offset((x * width).toFloat(), (y * height).toFloat()))
    }.also { compose.waitForIdle(); idle() }

    @Test
    fun hiddenObjectsFindsMissesHintsAndWins() {
        arcade()
        click("Play hidden objects")
        waitFor("0/5 found", substring = true)
        val targets = numbers(vm.game.getJSONArray("targets"))
        val points = vm.game.getJSONArray("points")
        val names = vm.game.getJSONArray("objects")
        waitFor(names.getString(targets[0]), substring = true)
        val deadline = vm.game.getDouble("deadline")
        // The first twelve points are where objects sit. A miss goes to a corner more than 0.07
        // from every point, or to the opposite corner if the first one is too close.
        val taken = (0 until 12).map { listOf(points.getJSONArray(it).getDouble(0), points.getJSONArray(it).getDouble(1)) }
        val empty = listOf(0.02, 0.02).takeIf { p -> taken.all { Math.hypot(it[0] - p[0], it[1] - p[1]) > 0.07 } } ?: listOf(0.98, 0.98)
        tapAt(empty[0], empty[1])
        // A miss takes two off the deadline.
        assertEquals(deadline - 2, vm.game.getDouble("deadline"), 0.001)
        click("Hint")
        // Hint marks the first target in vm.game, and the button disappears once it has been used.
        compose.waitUntil(5_000) { tick(); vm.game.getInt("hint") == targets[0] }
        gone("Hint")
        // Targets are tapped in order. The count text is checked only for the first four, because
        // the fifth ends the round.
        targets.forEachIndexed { i, t ->
            tapAt(taken[t][0], taken[t][1])
            if (i < 4) waitFor("${i + 1}/5 found", substring = true)
        }
        waitFor("Round complete")
        waitFor("+5 affinity")
        waitFor("Play again")
    }

    @Test
    fun zoomedTapsStillLandAndTimeRunsOut() {
        arcade()
        click("Play hidden objects")
        waitFor("0/5 found", substring = true)
        val t = numbers(vm.game.getJSONArray("targets"))[0]
        val p = vm.game.getJSONArray("points").getJSONArray(t)
        click("Zoom in")
        // Zoom doubles the scene and shows one quarter of it. right and low select the quarter
        // that holds the point, and Next area is pressed right + 2·low times. For example, a point
        // at (0.7, 0.3) needs one press, and its x becomes 2·0.7−1 = 0.4 of the width.
        val right = if (p.getDouble(0) >= 0.5) 1 else 0
        val low = if (p.getDouble(1) >= 0.5) 1 else 0
        repeat(right + 2 * low) { click("Next area") }
        // Positions count from the visible quarter of the doubled scene.
        scene().performTouchInput { touch(Offset(((2 * p.getDouble(0) - right) * width).toFloat(), ((2 * p.getDouble(1) - low) * height).toFloat())) }
        waitFor("1/5 found", substring = true)
        click("Zoom out")
        waitFor("Zoom in")
        // The deadline is moved to 2.5 seconds from now, so the round must run out within the
        // longer 15-second wait.
        serverGame().put("deadline", System.currentTimeMillis() / 1000.0 + 2.5)
        tapAt(0.5, 0.5)
        waitFor("Time for a rematch?", timeout = 15_000)
        assertEquals("lost", vm.game.getString("status"))
    }
}
