package studio.bellelio

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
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
        catch (e: Throwable) { println("DEBUG same=${vm.api.prefs === app.getSharedPreferences("studio", 0)} vmapp=${System.identityHashCode(vm.getApplication())} app=${System.identityHashCode(app)} tok=${vm.api.token} base=${vm.api.base} server=${server.base} screen=${runCatching { vm.screen }} notice=${runCatching { vm.notice }}\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(100)); throw e }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    fun gone(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { tick(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Lets the main looper's clock, which Robolectric holds still, run on a little as a real one would. */
    fun tick() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    fun click(text: String) {
        waitFor(text)
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun idle() = compose.waitUntil(10_000) { tick(); !vm.busy }

    /** Ticks both consent rows and opens a guest session, landing on the tour. */
    fun guest() {
        click("I accept the Privacy Policy.")
        click("I confirm I am 18 or older.")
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
}
