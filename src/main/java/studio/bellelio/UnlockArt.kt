/*
 * Requests unlocking art at an index, capped at that index's listed price, then adopts the reply.
 */
package studio.bellelio

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun unlockArt(studio: Studio, index: Int, prices: JSONArray) {
    studio.adopt(studio.api.call(
        "/v1/h/${studio.chosen}/unlock/$index?maximum_price=${prices.getInt(index)}",
        "POST",
    ) as JSONObject)
}
