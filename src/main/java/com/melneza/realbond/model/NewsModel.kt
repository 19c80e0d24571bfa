package com.melneza.realbond.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A bulletin as the server sends it; Gson fills the fields by their JSON keys.
 */
class NewsModel : Serializable {

    /**
     * Every field is nullable, so a key missing from the JSON leaves it null.
     */
    @SerializedName("title")
    var title: String? = null

    @SerializedName("details")
    var details: String? = null

    @SerializedName("image_url")
    var image_url: String? = null
}
