/*
 * Sends a DELETE to /v1/account, then calls forget on the view model.
 */
package studio.bellelio

internal suspend fun accountDeleteAction(vm: Studio) {
    vm.api.call("/v1/account", "DELETE")
    vm.forget()
}
