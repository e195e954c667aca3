/*
 * A named option group; only groups whose name contains "size" are read by the menu module.
 */
package com.dorsazo.callnum.chowbus

import com.google.gson.annotations.SerializedName as JsonName

data class CustomizedProperty(
    @JsonName("name") val name: String,
    @JsonName("foreign_name") val foreignName: String,
    @JsonName("customized_options") val customizedOptions: List<CustomizedOption>?
)
