package studio.bellelio

internal suspend fun chatSaveDraft(vm: Studio, draftKey: String, value: String, newOp: String) {
    // The draft and its op go in one write, under "notes" and "notes-op" for key "notes".
    vm.cache.write(CacheEntry(draftKey, value), CacheEntry("$draftKey-op", newOp))
}
