/*
 * Renders an account summary card from the view model's state. A gradient header shows a title, an
 * optional email, coin and reply counts and the reset text, and an action area sits below it.
 * Guests, marked by a blank email, also get buttons that change vm.screen to the register or login
 * screen. Every user gets sign-out and delete buttons, which call callbacks supplied by the
 * caller. Every action button is disabled while vm.busy is true, and AccountMetric draws each
 * count tile as a single accessibility item.
 */
package studio.bellelio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AccountCard(vm: Studio, nextReset: String, onSignOut: () -> Unit, onDelete: () -> Unit) {
    // The email is read once so that the title, the email line and the guest-only actions all make
    // the same guest check.
    val email = vm.state.optString("email")
    Surface(shape = rounded, color = plum, border = BorderStroke(1.dp, line)) {
        Column(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(rewardGradient)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A blank email means the user is on a guest account
                Text(
                    if (email.isBlank()) "Guest account" else "Your account",
                    color = Color.White,
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Bold,
                    fontSize = 24.sp,
                )
                // Guests have no email line, so their header goes straight from the title to the
                // metrics.
                if (email.isNotBlank()) Text(email, color = Color(0xFFF6DFE6), fontSize = 15.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both tiles use weight(1f), so they share the row width equally whatever
                    // their digit counts; on a 300dp row with 10dp spacing, each tile gets 145dp.
                    AccountMetric("Coins", vm.state.optInt("coins"), Modifier.weight(1f)) {
                        Icon(Icons.Outlined.MonetizationOn, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                    AccountMetric("Replies left", vm.state.optInt("remaining"), Modifier.weight(1f)) {
                        Icon(Icons.Outlined.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
                Text("Daily reset · $nextReset", color = Color(0xFFF6DFE6), fontSize = 13.sp)
            }
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                if (email.isBlank()) {
                    // Navigation works by assigning a screen name string to vm.screen; saving
                    // guest progress goes to "register", and the text button below goes to
                    // "login".
                    Btn("Save guest progress", enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { vm.screen = "register" }
                    TextButton({ vm.screen = "login" }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) {
                        Icon(Icons.Outlined.Key, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("I already have an account", fontSize = 15.sp)
                    }
                    // The divider appears only with the guest actions, separating them from the
                    // sign-out and delete row.
                    HorizontalDivider(color = line)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(onSignOut, modifier = Modifier.weight(1f), enabled = !vm.busy) {
                        Icon(Icons.Outlined.PhoneAndroid, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Sign out of device", fontSize = 15.sp)
                    }
                    // The theme's error colour marks deletion as destructive; onDelete runs
                    // directly on tap, because this card shows no confirmation of its own.
                    TextButton(
                        onDelete,
                        modifier = Modifier.weight(1f),
                        enabled = !vm.busy,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) {
                        Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("Delete account", fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws one count tile; the Int is shown through toString, so a negative value keeps its minus
 * sign, and the icon slot is drawn before the number.
 */
@Composable
private fun AccountMetric(
    label: String,
    value: Int,
    modifier: Modifier,
    icon: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so its weight sizes the tile before the translucent
    // background and the inner padding are applied.
    Column(
        modifier
            .semantics(mergeDescendants = true) {}
            .background(Color.White.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Text(value.toString(), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 23.sp)
        }
        Text(label, color = Color(0xFFF6DFE6), fontSize = 14.sp)
    }
}
