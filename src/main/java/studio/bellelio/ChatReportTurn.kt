/*
 * Reports a chat turn by posting its op with a fixed reason, then sets a notice; a turn without op
 * throws before either.
 */
package studio.bellelio

import org.json.JSONObject

internal suspend fun chatReportTurn(vm: Studio, id: String, turn: JSONObject) {
    vm.api.call("/v1/h/$id/reports", "POST",
        obj("op" to turn.getString("op"), "reason" to "Inappropriate reply"))
    vm.notice = "Report sent."
}
