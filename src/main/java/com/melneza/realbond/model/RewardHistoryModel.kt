package com.melneza.realbond.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A reward entry: points, remarks and when it was made.
 */
class RewardHistoryModel : Serializable {

    @SerializedName("rp")
    var rp: String? = null

    @SerializedName("remarks")
    var remarks: String? = null

    /**
     * This is shown as sent, time included, as "2024-01-05 10:30".
     */
    @SerializedName("created_at")
    var created_at: String? = null
}
