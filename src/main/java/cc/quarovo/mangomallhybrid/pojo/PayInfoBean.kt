/*
 * Holds payment parameters that Gson binds from lowercase JSON keys to camelCase properties.
 */
package cc.quarovo.mangomallhybrid.pojo

import com.google.gson.annotations.SerializedName

/**
 * Since package is a Kotlin keyword, that JSON key is bound to packageValue.
 */
data class PayInfoBean(
    @SerializedName("appid")
    val appId:String,
    @SerializedName("partnerid")
    val partnerId:String,
    @SerializedName("prepayid")
    val prepayId:String,
    @SerializedName("package")
    val packageValue:String,
    @SerializedName("noncestr")
    val nonceStr:String,
    @SerializedName("timestamp")
    val timeStamp:String,
    val sign:String
)
