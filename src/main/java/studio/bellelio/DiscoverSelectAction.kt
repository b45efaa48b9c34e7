/*
 * Stores the hero's id as chosen, then opens the arcade hero screen, that chat, or, for any other
 * tab, the profile.
 */
package studio.bellelio

import org.json.JSONObject

internal fun discoverSelectAction(vm: Studio, hero: JSONObject, tab: String) {
    vm.chosen = hero.getString("id")
    if (tab == "arcade") vm.screen = "arcadeHero"
    else if (tab == "chats") vm.chat(vm.chosen) else vm.screen = "profile"
}
