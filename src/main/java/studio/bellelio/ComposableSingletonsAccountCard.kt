/*
 * Keeps ready-made composable lambdas for an account card: two icons, plus three labels whose
 * RowScope receiver fits row-content slots such as button bodies. Each is built once as an object
 * field, so every use shares one instance.
 */
package studio.bellelio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsAccountCard {
  internal val coinIcon: @Composable () -> Unit = @Composable {
    // Sized in sp, this glyph follows the system font scale.
    Text("\uD83E\uDE99", fontSize = 23.sp)
  }

  internal val repliesIcon: @Composable () -> Unit = @Composable {
    // With a null content description, accessibility services skip this image.
    Image(painterResource(R.drawable.account_replies), null, Modifier.size(27.dp))
  }

  internal val switchAccountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Switch to an existing account")
  }

  internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Sign out")
  }

  internal val deleteAccountLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete account")
  }
}
