/*
 * Exposes two record lists, products and policies, to PosModule queries and refreshes them from
 * pushed data. Products come from JSON arrays sent through the static dispatch method and from a
 * cached array read at subscribe time; policies come from the policy array inside payloads
 * delivered by PolicyHelper. Both lists are rebuilt and copied under the instance lock, and each
 * rebuild is followed by notifyDataChanged with the list's name. Subscription happens only after
 * onStart accepts the environment prefix.
 */
package app.httpcache

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import app.im.ImClient
import app.im.ImMessageListener
import app.pos.PosModule
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import com.dorsazo.callnum.starbucks.StarbucksCallnum
import com.dorsazo.data.PosRecord
import org.json.JSONArray
import org.json.JSONObject

class StarbucksContentProvider : PosModule("newStarbucks", 1, "dmb_store_price") {
    companion object {
        private const val TAG = "StarPos"
        /**
         * Shared by all instances; dispatch reaches every listener registered by a subscribed
         * provider.
         */
        private val listeners = ArrayList<JsonListener>()
        private fun register(listener: JsonListener) {
            listeners.add(listener)
        }

        private fun unregister(listener: JsonListener) {
            listeners.remove(listener)
        }

        fun dispatch(json: JSONArray) {
            listeners.forEach { it.onJson(json) }
        }
    }

    private var policy: JSONObject? = null
    private val products = mutableListOf<PosRecord>()
    private val policies = mutableListOf<PosRecord>()

    private class CommandListener : ImMessageListener {
        override fun onNewMsg(from: String, msg: String) {
            val temp = ImClient.parseControlMessage(msg)
            if (temp == null) {
                return
            }

            // Only the sold-out command is acted on; it makes PolicyHelper check again right away.
            when (temp.optString("cmd")) {
                "dmb_prodsoldout_data_ch" -> PolicyHelper.instance.onProductSoldOut()
            }
        }

        override fun onStateChanged(state: Int) {
        }
    }

    private val commandListener = CommandListener()

    private val policyListener = object : PolicyHelper.PolicyListener {
        override fun onError(error: String?) {
            val msg = "policyRecheckResult error ~ $error"
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, null, msg)
            }
        }

        override fun onUpdate(price: String?) {
            if (price == null) {
                return
            }
            try {
                // Input that is not a JSON object throws here and is only logged, leaving the
                // previous policies in place.
                policy = JSONObject(price)
                val msg = "policyInfoChange ~ policy:$policy"
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, null, msg)
                }
                val policy2 = policy ?: return

                // Without a policy array nothing is rebuilt or notified. Each entry becomes a
                // record keyed by its index, so the third entry gets id 2.
                policy2.optJSONArray("policy")?.run {
                    val list = this
                    synchronized(this@StarbucksContentProvider) {
                        policies.clear()
                        for (i in 0 until list.length()) {
                            val item = list.optJSONObject(i)
                            policies.add(PosRecord(i.toString(), item))
                        }
                    }

                    notifyDataChanged("policy")
                }
            } catch (e: Exception) {
                val msg = "policyInfoChange error ~ $e"
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.e(TAG, null, msg)
                }
            }
        }
    }

    override fun queryData(request: Uri): HashMap<String, MutableList<PosRecord>> {
        val type = request.getQueryParameter("type")
        val map = HashMap<String, MutableList<PosRecord>>()
        // An absent or empty type returns snapshots of both lists.
        if (TextUtils.isEmpty(type)) {
            synchronized(this) {
                map["product"] = ArrayList(products)
                map["policy"] = ArrayList(policies)
            }
        } else {
            synchronized(this) {
                // Type is a comma-separated list and unknown names are skipped, so
                // type=product,foo returns only the product key.
                for (s in type!!.split(",")) {
                    var list: MutableList<PosRecord>? = null
                    if ("product" == s) {
                        list = ArrayList(products)
                    } else if ("policy" == s) {
                        list = ArrayList(policies)
                    }
                    map[s] = list ?: continue
                }
            }
        }

        return map
    }

    private val jsonListener = object : JsonListener {
        override fun onJson(json: JSONArray) {
            updateProducts(json)
        }
    }

    override fun onConfigUpdated(config: JSONObject) {
        // Restarting removes the old listeners before registering them again, so they are not
        // added twice.
        onStop()
        onStart(config)
    }

    override fun onStart(config: JSONObject) {
        val flavor = StarbucksCallnum.getEnvPrefix()
        // A null prefix leaves the module inactive without logging.
        if (flavor == null) {
            return
        }

        if (!flavor.startsWith("starbucks")) {
            val msg = "non-starbucks env[$flavor], ignore..."
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, null, msg)
            }
            return
        }

        // Subscription runs on the main task runner, not on the caller's thread.
        App.mainTask.postTask(Func0Task { subscribe() })
    }

    override fun onStop() {
        PolicyHelper.instance.stop()
        ImClient.getInstance().removeListener(commandListener)
        unregister(jsonListener)
    }

    private fun subscribe() {
        PolicyHelper.instance.start(policyListener)
        ImClient.getInstance().addListener(commandListener)
        register(jsonListener)
        // Seeds products from the already available price array so queries need not wait for the
        // next dispatch.
        val jsonArray: JSONArray? = StarbucksCallnum.priceJson
        if (jsonArray != null) {
            updateProducts(jsonArray)
        }
    }

    /**
     * Replaces the whole product list; entries that are not JSON objects are stored with a null
     * item.
     */
    private fun updateProducts(array: JSONArray) {
        synchronized(this) {
            products.clear()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                products.add(PosRecord(i.toString(), item))
            }
        }

        notifyDataChanged("product")
    }

}
