package cc.quarovo.mangomallhybrid.pojo

/**
 * For handling upgrade API.
 */
data class UpgradeBean(
    var forceUpdate:Boolean = false,
    var message:String?= null,
    var url:String? = null,
    var action:String? = null,
    var dismiss:String? = null
)
