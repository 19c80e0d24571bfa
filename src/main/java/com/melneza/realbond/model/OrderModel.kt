package com.melneza.realbond.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An order of one product; Gson fills the fields by their JSON keys.
 */
class OrderModel : Serializable {

    @SerializedName("product")
    var product: ProductModel? = null

    @SerializedName("customer_rp")
    var customer_rp: String? = null

    /**
     * The quantity is kept as the text the server sends and is not parsed to a number.
     */
    @SerializedName("qty")
    var qty: String? = null

    @SerializedName("created_at")
    var created_at: String? = null
}
