package cc.quarovo.mangomallhybrid.pojo

import com.google.gson.annotations.SerializedName

/**
 * The service check: the current and lowest Android versions the shop serves, and its update prompt.
 */
data class ServiceCheckBean(
    @SerializedName("VERSION_ANDROID_CUR") val versionAndroidCur: String?,
    @SerializedName("VERSION_ANDROID_MIN") val versionAndroidMin: String?,
    @SerializedName("ANDROID_update_url") val androidUpdateUrl: String?,
    val update_action: String?,
    val update_message: String?,
    val update_dismiss: String?
)
