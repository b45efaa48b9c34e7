/*
 * Shows a companion's media: still artwork and avatars are decoded off the main thread into
 * Compose state, and a looping muted video plays through ExoPlayer. rememberArtwork feeds Art and
 * the Gallery, and PortraitFrame sizes each gallery page to the photo's shape. Gallery pages
 * through five entries, four photographs and one living portrait, each locked or opened. Two
 * integer state values, buying and viewing, hold -1 when idle, and otherwise hold the page index
 * that decides which dialog is shown.
 */
package studio.bellelio

import android.graphics.BitmapFactory
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Returns a State that starts at null and later holds the decoded image. Because it is keyed on
 * id, slot and the API token, a change in any of them discards the old state and starts a new
 * load.
 */
@Composable
fun rememberArtwork(vm: Studio, id: String, slot: String) = key(id, slot, vm.api.token) {
  produceState<ImageBitmap?>(null) { value = withContext(Dispatchers.IO) { loadArtwork(vm, id, slot) } }
}

/** A companion's round portrait, loaded from its [avatar] URL; initials until it arrives. */
@Composable
fun Avatar(name: String, avatar: String, size: Dp) {
  // Keyed on avatar, so a new URL reloads it. A bad URL, a network failure, or a stream
  // BitmapFactory cannot decode all end as null, which leaves ChatAvatar with no image.
  val image by produceState<ImageBitmap?>(null, avatar) {
    value = withContext(Dispatchers.IO) { runCatching { URL(avatar).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull() }
  }
  ChatAvatar(image, name, size)
}

/**
 * The plum background fills the box while the artwork is null, so the box keeps its size before
 * the image arrives.
 */
@Composable
fun Art(vm: Studio, id: String, slot: String, modifier: Modifier, scale: ContentScale = ContentScale.Fit, alignment: Alignment = Alignment.Center) {
  val image by rememberArtwork(vm, id, slot)
  Box(modifier.background(plum), contentAlignment = Alignment.Center) {
    image?.let {
      Image(it, "Companion artwork", Modifier.fillMaxSize(), contentScale = scale, alignment = alignment)
    }
  }
}

/**
 * Resolves the video URL each time vm.chosen changes, then builds one player for that URL. An
 * empty url means the URL is still loading or its lookup has failed.
 */
@Composable
fun Loop(vm: Studio) {
  val context = LocalContext.current
  var loadError by remember { mutableStateOf("") }
  var url by remember { mutableStateOf("") }
  LaunchedEffect(vm.chosen) {
    try {
      url = withContext(Dispatchers.IO) { resolveVideoUrl(vm) }
    } catch (error: Exception) {
      // An exception with no message leaves loadError empty, so the loading text stays on screen.
      loadError = error.message.orEmpty()
    }
  }
  if (url.isEmpty()) {
    Text(if (loadError.isEmpty()) "Loading portrait…" else loadError)
    return
  }
  // Remembered per url, so a new URL builds a new player. DisposableEffect keyed on the same
  // player releases the old one.
  val player = remember(url) {
    val source = DefaultHttpDataSource.Factory()
    // The token is only sent to the app's own API host.
    if (url.startsWith("${vm.api.base}/")) source.setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${vm.api.token}"))
    // The player repeats one item forever, is muted, and starts playing as soon as prepare has
    // buffered enough.
    ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(source)).build().apply {
      setMediaItem(MediaItem.fromUri(url))
      repeatMode = Player.REPEAT_MODE_ONE
      volume = 0f
      prepare()
      playWhenReady = true
    }
  }
  DisposableEffect(player) { onDispose { player.release() } }
  // The surface is fixed at a 9:16 portrait shape whatever the video's own size is.
  AndroidView({ ctx -> SurfaceView(ctx).also(player::setVideoSurfaceView) }, Modifier.fillMaxWidth().aspectRatio(9f / 16f))
}

/**
 * When there is no photo yet, the frame uses 2:3. The width cap is maxHeight times the ratio,
 * which keeps the height at or below 59% of the screen. For example, on a screen 800dp high the
 * cap is 472dp, so a 2:3 frame is at most about 315dp wide and 472dp tall.
 */
@Composable
fun PortraitFrame(photo: ImageBitmap?, content: @Composable BoxScope.() -> Unit) {
  val ratio = photo?.let { it.width.toFloat() / it.height } ?: 2f / 3f
  val maxHeight = LocalConfiguration.current.screenHeightDp.dp * .59f
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    Box(Modifier.widthIn(max = maxHeight * ratio).fillMaxWidth().aspectRatio(ratio).clip(rounded), contentAlignment = Alignment.TopStart, content = content)
  }
}

@Composable
fun Gallery(vm: Studio) {
  // Pages 0 to 3 are photographs and page 4 is the living portrait. opened, prices and thresholds
  // are all indexed by page number.
  val hero = vm.hero
  var buying by remember { mutableIntStateOf(-1) }
  var viewing by remember { mutableIntStateOf(-1) }
  val opened = numbers(hero.getJSONArray("opened"))
  val prices = hero.getJSONArray("prices")
  val thresholds = hero.getJSONArray("thresholds")
  ScrollPage {
    Tag(hero.getString("name").uppercase())
    Title("Gallery")
    val pager = rememberPagerState(pageCount = { 5 })
    val scope = rememberCoroutineScope()
    HorizontalPager(pager, Modifier.fillMaxWidth(), pageSpacing = 12.dp) { page ->
      Panel {
        var chosenPhoto: ImageBitmap? = null
        // Only opened photo pages load artwork. The bitmap is also passed to PortraitFrame, so the
        // frame takes the photo's aspect ratio once it has loaded.
        if (page in opened && page < 4) {
          val media = rememberArtwork(vm, vm.chosen, page.toString())
          chosenPhoto = media.value
        }
        PortraitFrame(chosenPhoto) {
          if (page !in opened) {
            Box(Modifier.fillMaxSize().background(tint), contentAlignment = Alignment.Center) {
              Text("🔒", fontSize = 36.sp)
            }
          } else if (page == 4) {
            Box(Modifier.fillMaxSize().background(tint).clickable { viewing = page }, contentAlignment = Alignment.Center) {
              Text("▶", fontSize = 40.sp)
            }
          } else {
            val image = chosenPhoto
            if (image != null) {
              Image(image, "Gallery photograph", Modifier.fillMaxSize().clickable { viewing = page }, contentScale = ContentScale.Fit)
            } else {
              // An opened photo that has not decoded yet shows a tinted placeholder of the same
              // size.
              Spacer(Modifier.fillMaxSize().background(tint))
            }
          }
        }
        // The list covers pages 0 to 3 only, because page 4 takes the first branch.
        Title(if (page == 4) "Living portrait" else listOf("First glimpse", "Off duty", "After hours", "Just for you")[page], 22)
        if (page in opened) {
          val label = if (page == 4) "Play seamless loop" else "Open photograph"
          Link(label) { viewing = page }
        } else {
          Text("Reach ${thresholds.getInt(page)} affinity or unlock for ${prices.getInt(page)} coins.", color = dim)
          Btn("Unlock early", enabled = !vm.busy) { buying = page }
        }
      }
    }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
      // The enabled checks keep the Previous and Next buttons from scrolling below page 0 or past
      // page 4.
      TextButton(onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } }, enabled = pager.currentPage > 0) { Text("Previous") }
      Text("${pager.currentPage + 1} / 5")
      TextButton(onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }, enabled = pager.currentPage < 4) { Text("Next") }
    }
  }
  if (buying >= 0) AlertDialog(
    { buying = -1 }, title = { Text("Unlock photograph") }, text = { Text("Spend ${prices.getInt(buying)} coins. Your balance is ${vm.state.getInt("coins")}.") },
    confirmButton = { Link("Unlock") { val photo = buying; buying = -1; vm.job { unlockArt(vm, photo, prices) } } },
    dismissButton = { Link("Cancel") { buying = -1 } })
  // Full width is turned off so the viewer can cover the whole screen. This call to
  // rememberArtwork sits at its own place in the composition, so it starts its own load instead of
  // reusing the pager's image.
  if (viewing in 0..3) Dialog({ viewing = -1 }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(Modifier.fillMaxSize().background(paper).systemBarsPadding().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      val image by rememberArtwork(vm, vm.chosen, viewing.toString())
      Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
        image?.let { Image(it, "Gallery photograph", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
      }
      TextButton(onClick = { viewing = -1 }) { Text("Close") }
    }
  }
  // Loop leaves the composition when this dialog closes, and its DisposableEffect then releases
  // the player.
  if (viewing == 4) AlertDialog({ viewing = -1 }, text = { Loop(vm) }, confirmButton = { Link("Close") { viewing = -1 } })
}
