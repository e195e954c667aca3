/*
 * Decodes the node lookup answer into zones of nodes. Every field has a default, so absent keys
 * decode to empty strings and zeros instead of failing.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer of get_system_live_nodes: "data" maps each zone name to its nodes. Entries without
 * an ip and a base_url (the FSRC red-code entries) decode to empty nodes, which LocalNetCore skips.
 */
@Serializable
data class LookupRst(
    val data: Map<String, List<Node>> = emptyMap(),
) {
    @Serializable
    data class Node(
        val id: String = "",
        val ip: String = "",
        val port: Int = 0,
        @SerialName("base_url") val baseUrl: String = "",
        @SerialName("c_domain") val cDomain: String = "",
        @SerialName("c_host") val cHost: String = "",
        @SerialName("c_port") val cPort: Int = 0,
    ) {
        /**
         * Adds the map key the node was listed under as its zone, which the decoded node has no
         * field for.
         */
        fun toNode(zone: String): Lookup.Node = Lookup.Node(zone, id, ip, port, baseUrl, cDomain, cHost, cPort)
    }
}
