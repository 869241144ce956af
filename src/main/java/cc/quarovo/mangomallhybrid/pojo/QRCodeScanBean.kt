/*
 * Holds scanned code data with a customer's email and id, read by Gson from snake_case JSON keys.
 */
package cc.quarovo.mangomallhybrid.pojo

import com.google.gson.annotations.SerializedName

data class QRCodeScanBean(
    @SerializedName("code_data")
    val codeData:String,
    @SerializedName("customer_email")
    val customerEmail:String,
    @SerializedName("customer_id")
    val customerId:String
)
