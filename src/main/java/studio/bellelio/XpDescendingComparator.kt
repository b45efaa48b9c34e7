/*
 * Sorts JSON objects by integer "xp", highest first; missing fields count as zero.
 */
package studio.bellelio

import kotlin.comparisons.compareValues

import org.json.JSONObject

class XpDescendingComparator :
    Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.optInt("xp"), a.optInt("xp"))
}
