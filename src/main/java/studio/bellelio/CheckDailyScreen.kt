package studio.bellelio

/** Refreshes, then sends a daily game whose rewards aren't dated for that day to the daily screen. */
suspend fun checkDailyScreen(vm: Studio) {
    vm.refresh()
    if (vm.screen == "game") {
        val daily = vm.game.has("dailyDate")
        // With no dailyRewards or no date, the right side is null, so any dated game counts.
        val outdated = daily && vm.game.optString("dailyDate") != vm.state.optJSONObject("dailyRewards")?.optString("date")
        if (outdated) vm.screen = "daily"
    }
}
