package studio.bellelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dim = Color(0xFFBDB6C1)

@Composable
fun Account(vm: Studio) {
    var email by rememberSaveable { mutableStateOf("") }
    // Kept with plain remember, so the password is never written to saved instance state and is
    // cleared on rotation, unlike the email.
    var password by remember { mutableStateOf("") }
    // Held at this level because the account card sets it while the dialog is drawn after the
    // Column. It is not saveable, so rotation closes the dialog.
    var showGdpr by remember { mutableStateOf(false) }
    val screen = vm.screen

    // The next UTC midnight, shown in the device's zone with English weekday names whatever the
    // device locale. At UTC+2 it reads as the following day at 02:00, for example "Tue 02:00".
    val refreshDate = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        .atStartOfDay(ZoneOffset.UTC)
        .withZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH))

    // Auth screens get centered; the other screens start at the top.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, if (screen == "register" || screen == "login") Alignment.CenterVertically else Alignment.Top),
        horizontalAlignment = if (screen == "register" || screen == "login") Alignment.CenterHorizontally else Alignment.Start,
    ) {
        when (screen) {
            "welcome" -> Welcome(vm, { vm.screen = "register" }, { vm.screen = "login" })
            "account" -> {
                // Account page: profile card, then the settings.
                var signOutConfirm by rememberSaveable { mutableStateOf(false) }
                AccountCard(vm, refreshDate, { signOutConfirm = true }, { showGdpr = true })
                AddressSettings(vm)
                SupportSettings(vm)
                if (signOutConfirm) {
                    // The confirm button signs out first and then closes the dialog. Dismissing
                    // does nothing to the session.
                    AlertDialog(
                        onDismissRequest = { signOutConfirm = false },
                        title = { Text("Sign out?") },
                        text = {
                            Text("You’ll need your email and password to sign back in. Activities already uploaded stay on your account.")
                        },
                        confirmButton = {
                            TextButton(onClick = { vm.signOut(); signOutConfirm = false }) {
                                Text("Sign out", color = Color(0xFFEF5350))
                            }
                        },
                        dismissButton = { TextButton(onClick = { signOutConfirm = false }) { Text("Cancel") } },
                    )
                }
            }
            else -> {
                // This branch covers "login", "register" and any other screen value. Anything
                // other than "login" shows the create-account form.
                val isLogin = screen == "login"
                Title(if (isLogin) "Sign in" else "Create account")
                // A non-empty token on the sign-in screen means a session already exists. Signing
                // in replaces it, so the guest's progress would be left behind.
                if (isLogin && vm.api.token.isNotEmpty()) {
                    Text(
                        "Signing in opens that account. To keep this guest's progress, " +
                            "register it with a new email first.",
                        color = dim,
                    )
                }
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth())
                // Disabled while a request is in flight.
                val enabled = !vm.busy
                // Disabled while busy, so a second tap cannot send a duplicate auth request.
                Btn(
                    if (isLogin) "Sign in" else "Create account",
                    enabled,
                    Modifier.widthIn(max = 440.dp).fillMaxWidth().heightIn(min = 52.dp),
                    { vm.doAuth(isLogin, email, password) },
                )
            }
        }
    }
    if (showGdpr) {
        AlertDialog(
            onDismissRequest = { showGdpr = false },
            title = { Text("Delete Afterglow account?") },
            text = { Text("This permanently deletes your Afterglow account and account data. Strava will still have its own disconnect step.") },
            confirmButton = { TextButton(onClick = { vm.deleteAccountAndStrava(); showGdpr = false }) { Text("Delete & disconnect", color = Color(0xFFEF5350)) } },
            dismissButton = { TextButton(onClick = { showGdpr = false }) { Text("Cancel") } },
        )
    }
}
