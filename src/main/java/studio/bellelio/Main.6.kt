package studio.bellelio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val ink = Color(0xFFF6F3F6)
private val rose = Color(0xFFFB849A)
private val line = Color(0xFF3C3740)
private val tint = Color(0xFF2A272E)

/**
 * Returns a fresh state each call; callers must wrap it in remember, or the text resets to "" on
 * every recomposition.
 */
private fun emptyText(): MutableState<String> {
    return mutableStateOf("")
}

private fun currentText(state: MutableState<String>): String {
    return state.value
}

private fun currentOtherText(state: MutableState<String>): String {
    return state.value
}

private fun currentFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun goToRegister(studio: Studio) {
    studio.screen = "register"
}

private fun goToLogin(studio: Studio) {
    studio.screen = "login"
}

/**
 * Same rule as emptyText: without remember the flag falls back to false on each recomposition.
 */
private fun emptyFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun isSignOutShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSignOutShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showSignOut(state: MutableState<Boolean>) {
    setSignOutShown(state, true)
}

private fun showDelete(state: MutableState<Boolean>) {
    setFlag(state, true)
}

private fun hideSignOut(state: MutableState<Boolean>) {
    setSignOutShown(state, false)
}

@Composable
private fun signedOutNote(studio: Studio) {
    val email = studio.state.optString("email")
    // A blank email marks a guest profile, which gets the warning that it cannot be reopened after
    // sign-out; any non-blank email gets the reassurance.
    Text(if (email.isBlank()) "This guest profile cannot be reopened after sign-out. Register first to keep access to your conversations and coins." else "Your progress will be here when you sign in again.")
}

@Composable
private fun signOutLink(showSignOut: MutableState<Boolean>, studio: Studio) {
    Link("Sign out") { signOutAndLeave(studio, showSignOut) }
}

private fun signOutAndLeave(studio: Studio, showSignOut: MutableState<Boolean>) {
    // The dialog flag is cleared before leave() runs, so the confirmation is already closed even
    // if leave() throws or switches screens.
    setSignOutShown(showSignOut, false)
    studio.leave()
}

@Composable
private fun stayLink(showSignOut: MutableState<Boolean>) {
    Link("Stay") { closeSignOut(showSignOut) }
}

private fun closeSignOut(showSignOut: MutableState<Boolean>) {
    setSignOutShown(showSignOut, false)
}

private fun updateEmail(state: MutableState<String>, email: String) {
    setEmailText(state, email)
}

private fun updatePassword(state: MutableState<String>, password: String) {
    setPasswordText(state, password)
}

private fun submitAccount(studio: Studio, register: Boolean, email: MutableState<String>, password: MutableState<String>) {
    studio.job(accountJob(register, studio, email, password))
}

private fun dismissDelete(state: MutableState<Boolean>) {
    setFlag(state, false)
}

@Composable
private fun deleteLink(studio: Studio, showDelete: MutableState<Boolean>) {
    Link("Delete") { confirmDelete(studio, showDelete) }
}

private fun confirmDelete(studio: Studio, showDelete: MutableState<Boolean>) {
    // The confirmation closes before the delete job is queued, so it is no longer shown while the
    // job runs.
    setFlag(showDelete, false)
    studio.job(deleteAccountJob(studio))
}

@Composable
private fun cancelLink(showDelete: MutableState<Boolean>) {
    Link("Cancel") { cancelDelete(showDelete) }
}

private fun cancelDelete(state: MutableState<Boolean>) {
    setFlag(state, false)
}

@Composable
fun Choice(label: String, values: List<String>, selected: String, onChange: (String) -> Unit) {
    // Remembered so the menu stays open across recompositions; it starts closed.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // The border is highlighted once a value other than the defaults is picked.
        val isFilter = selected != "All" && selected != "Featured"
        OutlinedButton(onClick = { openChoice(expanded) }, colors = ButtonDefaults.outlinedButtonColors(containerColor = tint, contentColor = ink), border = BorderStroke(1.dp, if (isFilter) rose else line), contentPadding = PaddingValues(horizontal = 12.dp)) {
            choiceLabel(selected, label, this)
        }
        DropdownMenu(expanded = isChoiceOpen(expanded), onDismissRequest = { closeChoice(expanded) }) {
            choiceItems(values, onChange, expanded, this)
        }
    }
}
