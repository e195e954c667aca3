/*
 * A single-method callback that receives a whole org.json array on each dispatch.
 */
package app.httpcache

import org.json.JSONArray

/**
 * Receives each product list StarbucksContentProvider dispatches.
 */
interface JsonListener {
    fun onJson(json: JSONArray)
}
