package studio.bellelio

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.StandInServer

/** Starts the stand-in, points the app's API setting at it, then starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StandInServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                prepare()
                try { base.evaluate() } finally { server.close() }
            }
        }
    }).around(compose)

    /** Runs before the activity starts. */
    open fun prepare() {
        // The factory keeps the first test's Application in a static field, which outlives it here.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("studio", 0).edit().putString("base", server.base).commit()
    }

    val vm: Studio get() = ViewModelProvider(compose.activity)[Studio::class.java]

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        try { compose.waitUntil(timeout) { tick(); compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println("Waiting for \"$text\" on ${vm.screen}, notice \"${vm.notice}\":\n" + compose.onAllNodes(isRoot()).printToString(100)); throw e }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    fun gone(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { tick(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Lets the main looper's clock, which Robolectric holds still, run on a little as a real one would. */
    fun tick() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    fun click(text: String) {
        waitFor(text)
        val button = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { tick(); compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(button)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun idle() = compose.waitUntil(10_000) { tick(); !vm.busy }

    fun consent() {
        click("I accept the Privacy Policy.")
        click("I confirm I am 18 or older.")
    }

    /** Opens a session for the stand-in's account as the app does after "Sign in". */
    fun signIn(email: String, password: String) = compose.runOnUiThread {
        vm.job { vm.session(vm.api.call("/v1/login", "POST", obj("email" to email, "password" to password)) as org.json.JSONObject) }
    }

    /** Ticks both consent rows and opens a guest session, landing on the tour. */
    fun guest() {
        consent()
        click("Guest")
        waitFor("Skip tour")
    }

    /** A guest past the tour, on discover. */
    fun discover() {
        guest()
        click("Skip tour")
        waitFor("Discover")
        idle()
    }

    fun serverGame() = server.games.getValue(vm.game.getString("id"))
    fun board() = numbers(vm.game.getJSONArray("board"))
    fun swapped(b: List<Int>, a: Int, c: Int) = b.toMutableList().also { it[a] = b[c]; it[c] = b[a] }
    fun run(b: List<Int>) = (0 until 64).firstOrNull { i ->
        (i % 8 <= 5 && b[i] == b[i + 1] && b[i] == b[i + 2]) || (i + 16 < 64 && b[i] == b[i + 8] && b[i] == b[i + 16])
    }
    val pairs = (0 until 64).flatMap { i -> listOfNotNull(if (i % 8 < 7) i to i + 1 else null, if (i < 56) i to i + 8 else null) }
    fun tap(i: Int) = compose.onNode(hasContentDescription("row ${i / 8 + 1}, column ${i % 8 + 1}", substring = true)).performClick()
    fun swap(pair: Pair<Int, Int>) { tap(pair.first); tap(pair.second); compose.waitForIdle(); idle() }
    fun matching() = pairs.first { run(swapped(board(), it.first, it.second)) != null }
    fun matchedKind(pair: Pair<Int, Int>) = swapped(board(), pair.first, pair.second).let { it[run(it)!!] }

    /** Ends the match round with its next move: the stand-in is set so that the move wins, or is the last. */
    fun endMatch(win: Boolean) {
        val good = matching()
        if (win) serverGame().put("target", matchedKind(good)).put("collected", 17)
        else serverGame().put("left", 1).put("target", (matchedKind(good) + 1) % 5)
        swap(good)
    }
}
