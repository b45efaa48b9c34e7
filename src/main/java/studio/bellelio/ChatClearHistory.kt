/*
 * Deletes the history of chat id on the server, then reloads it and refreshes.
 */
package studio.bellelio

internal suspend fun chatClearHistory(vm: Studio, id: String) {
    vm.api.call("/v1/h/$id/history", "DELETE")
    vm.reloadHistory(id)
    vm.refresh()
}
