package com.melneza.realbond.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A product as the server sends it; Gson fills the fields by their JSON keys.
 */
class ProductModel : Serializable {

    @SerializedName("title")
    var title: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("image_url")
    var image_url: String? = null

    /**
     * The amount is kept as text, and the product popup shows it after a rupee sign, as "₹ 720".
     */
    @SerializedName("amount")
    var amount: String? = null

    @SerializedName("description")
    var description: String? = null
}
