/*
 * Passes the chat id to the view model's reloadHistory, with no server call of its own.
 */
package studio.bellelio

internal suspend fun chatReloadHistory(vm: Studio, id: String) {
    vm.reloadHistory(id)
}
