/*
 * Holds one shared Back label lambda whose RowScope receiver suits row-content slots such as
 * button bodies.
 */
package studio.bellelio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCompanionTour {
  internal val backLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Back")
  }
}
