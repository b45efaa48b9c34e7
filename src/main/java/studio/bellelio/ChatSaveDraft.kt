package studio.bellelio

internal suspend fun chatSaveDraft(vm: Studio, draftKey: String, value: String, newOp: String) {
    // The draft and its op go in one write, under draftKey and "$draftKey-op".
    vm.cache.write(CacheEntry(draftKey, value), CacheEntry("$draftKey-op", newOp))
}
