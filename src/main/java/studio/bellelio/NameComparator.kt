/*
 * Sorts JSON objects by their "name" string in ascending, case-sensitive order.
 */
package studio.bellelio

import kotlin.comparisons.compareValues

import org.json.JSONObject

class NameComparator :
    Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.optString("name"), b.optString("name"))
}
