/*
 * Runs a rewarded video ad from start to reward. RewardAd opens RewardVideoActivity for the
 * current ticket, and the activity streams that ticket's video with ExoPlayer. The activity
 * answers RESULT_OK only when playback reaches its end. On that result collectReward posts to the
 * ticket's finish endpoint, hands the reply to vm.adopt, moves to the "discover" screen and sets
 * showAdCreditReceipt. Any other result goes straight back to "discover" with no request.
 * VideoScreen draws the player's surface, a countdown and a progress bar from values it polls
 * while the activity is resumed.
 */
package studio.bellelio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.TextureView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Starts the video once per ticket and turns the activity's result into a reward call or a return
 * to "discover".
 */
@Composable
fun RewardAd(vm: Studio) {
    val context = LocalContext.current
    val ticketKey = vm.adTicket
    // Both flags are keyed to the ticket, so each new ad starts fresh.
    val launched = rememberSaveable(ticketKey) { mutableStateOf(false) }
    val done = rememberSaveable(ticketKey) { mutableStateOf(false) }
    // Closing the player or pressing back finishes the activity without setResult, so the result
    // is RESULT_CANCELED and the else branch runs.
    val play = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            done.value = true
            collectReward(vm, ticketKey)
        } else vm.screen = "discover"
    }
    LaunchedEffect(ticketKey) {
        // The launched flag is saveable, so a recomposition or restored state that reruns this
        // effect does not open a second player for the same ticket. It is set before launch, so a
        // rerun during the launch also sees it.
        if (!launched.value) {
            launched.value = true
            play.launch(Intent(context, RewardVideoActivity::class.java).putExtra("ticket", ticketKey))
        }
    }
    // After a completed video, offer a button to collect the reward again.
    if (done.value) ScrollPage { Btn("Collect 50 credits", !vm.busy) { collectReward(vm, ticketKey) } }
}

/**
 * The screen switch and the receipt flag follow the request, so they are reached only if the call
 * and the JSONObject cast both succeed. If they fail, the page stays put and the collect button
 * can be tried again.
 */
private fun collectReward(vm: Studio, ticketKey: String) {
    vm.job {
        vm.adopt(vm.api.call("/v1/ads/$ticketKey/finish", "POST") as JSONObject)
        vm.screen = "discover"
        vm.showAdCreditReceipt = true
    }
}

/**
 * A modal dialog that calls onDismiss both on a tap outside or back, and on its Done button. The
 * amount shown is fixed text, not read from the server reply.
 */
@Composable
fun AdCreditReceipt(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(28.dp)
        Column(
            Modifier.widthIn(max = 360.dp).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(blush, plum, plum)), shape)
                .border(1.dp, line, shape)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Box(
                Modifier.size(72.dp).background(Color(0xFF493326), CircleShape)
                    .border(1.dp, Color(0xFFD8AA59), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("🪙", fontSize = 38.sp)
            }
            Text(
                "50 credits added to your balance",
                color = ink,
                fontSize = 28.sp, fontFamily = FontFamily.SansSerif, lineHeight = 33.sp,
                textAlign = TextAlign.Center
            )
            Btn("Done", modifier = Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}

/**
 * Holds no player logic of its own: the activity passes in the player, its aspect ratio, the
 * failed flag and close. The composable redraws whenever the activity changes these.
 */
@Composable
internal fun VideoScreen(player: ExoPlayer, aspect: Float, failed: Boolean, lifecycle: Lifecycle, close: () -> Unit) {
    var playbackMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Poll duration and position while the screen is resumed.
    LaunchedEffect(player, failed) {
        // The loop pauses while the activity is below RESUMED and restarts on resume. The effect
        // is keyed on failed, so an error cancels the loop and polling stops.
        if (!failed) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Until the length is known, duration is negative (C.TIME_UNSET), so it is clamped
                // to 0 and the label shows "Loading…".
                durationMs = player.duration.coerceAtLeast(0L)
                playbackMs = player.currentPosition.coerceAtLeast(0L)
                delay(200)
            }
        }
    }
    // Rounds up to whole seconds, so 65,500 ms left gives (65,500 + 999) / 1,000 = 66, shown as
    // "1:06 left". The label reads 0:00 only when the position reaches the duration.
    val secondsLeft = ((durationMs - playbackMs).coerceAtLeast(0L) + 999) / 1_000
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Largest width that keeps the video's aspect ratio inside the screen.
        val videoWidth = minOf(maxWidth, maxHeight * aspect)
        // The factory runs once, so the TextureView is attached to the player only one time. Later
        // aspect changes resize it through the modifier.
        AndroidView(factory = { c -> TextureView(c).also(player::setVideoTextureView) },
            modifier = Modifier.align(Alignment.Center).size(videoWidth, videoWidth / aspect))
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().displayCutoutPadding().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(close, colors = ButtonDefaults.textButtonColors(
                containerColor = Color.Black.copy(alpha = 0.82f), contentColor = Color.White)) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Close player")
            }
            if (!failed) Text(
                if (durationMs > 0) "${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')} left" else "Loading…",
                modifier = Modifier.background(Color.Black.copy(alpha = 0.82f), RoundedCornerShape(18.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
        }
        if (failed) Text("Couldn't play the video. Close the player and try again.",
            modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.82f)).padding(12.dp), color = Color.White)
        // Waiting for a positive duration keeps the progress fraction from dividing by zero.
        if (durationMs > 0 && !failed) {
            LinearProgressIndicator(progress = { (playbackMs.toFloat() / durationMs).coerceIn(0f, 1f) },
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                color = Color(0xFFF4D399), trackColor = Color.Black.copy(alpha = 0.82f))
        }
    }
}

/** Plays the video of the ticket it is started with, and answers RESULT_OK once playback ends. */
class RewardVideoActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before the listener and the content use it, and released in onDestroy.
     */
    private lateinit var player: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are snapshot states captured by both the listener and the content lambda. Player
        // callbacks therefore recompose VideoScreen without extra wiring.
        var failed by mutableStateOf(false)
        var aspect by mutableFloatStateOf(16f / 9f)
        player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // This is the only path that sets RESULT_OK. The result is set before finish so
                // the caller receives it.
                if (state == Player.STATE_ENDED) { setResult(RESULT_OK); finish() }
            }
            // After an error the user can only close the player, which returns RESULT_CANCELED.
            override fun onPlayerError(error: PlaybackException) { failed = true }
            override fun onVideoSizeChanged(size: VideoSize) {
                // Multiplying by the pixel ratio corrects for non-square pixels. For example,
                // 1440×1080 with a ratio of 4/3 gives 1440 × 1.333 / 1080 ≈ 1.78. Zero sizes are
                // ignored, so the 16:9 default stays in place.
                if (size.width > 0 && size.height > 0) aspect = size.width * size.pixelWidthHeightRatio / size.height
            }
        })
        player.setMediaItem(MediaItem.fromUri("${Api(application).base}/v1/ads/${intent.getStringExtra("ticket")}/video"))
        player.prepare()
        // Playback begins on its own as soon as enough is buffered.
        player.playWhenReady = true
        setContent { VideoScreen(player, aspect, failed, lifecycle, ::finish) }
    }

    override fun onDestroy() {
        // Releasing the player before super.onDestroy frees its decoder and network resources
        // while the activity is still valid.
        player.release()
        super.onDestroy()
    }
}
