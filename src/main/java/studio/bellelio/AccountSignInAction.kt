package studio.bellelio

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun accountSignInAction(
    signingIn: Boolean, vm: Studio,
    email: MutableState<String>, pass: MutableState<String>
) {
    val body = obj("email" to email.value, "password" to pass.value)
    if (signingIn) {
        // The whole login response goes to session; a reply that isn't a JSON object makes the
        // cast throw.
        vm.session(vm.api.call("/v1/login", "POST", body) as JSONObject)
    } else {
        // Registering needs a session, so a guest one is opened first when there is no token;
        // the state returned by the server is then adopted.
        if (vm.api.token.isEmpty()) vm.guest(false)
        vm.adopt((vm.api.call("/v1/register", "POST", body) as JSONObject).getJSONObject("state"))
        // Registration always ends on the name screen with the reward popup hidden.
        vm.rewardPopup = false
        vm.screen = "name"
    }
}
