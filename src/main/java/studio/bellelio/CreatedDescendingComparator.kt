/*
 * Sorts JSON objects by integer "created", highest first; missing fields count as zero.
 */
package studio.bellelio

import kotlin.comparisons.compareValues

import org.json.JSONObject

class CreatedDescendingComparator :
    Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(b.optInt("created"), a.optInt("created"))
}
