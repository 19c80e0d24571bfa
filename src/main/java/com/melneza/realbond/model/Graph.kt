/*
 * Holds one sales entry as nullable strings that Gson fills from matching JSON keys; Serializable
 * allows passing it in Intents.
 */
package com.melneza.realbond.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Graph : Serializable {

    @SerializedName("title")
    var title: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("sales")
    var sales: String? = null

    @SerializedName("sales_percentage")
    var sales_percentage: String? = null

    @SerializedName("image_url")
    var image_url: String? = null
}
