/*
 * Holds a customer id, message and integer success value, every field nullable.
 */
package cc.quarovo.mangomallhybrid.pojo

data class RefreshAndroidTokenBean(
    val customerId:String?,
    val message:String?,
    val success:Int?
)
