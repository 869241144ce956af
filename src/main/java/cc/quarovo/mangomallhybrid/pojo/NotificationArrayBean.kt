/*
 * Holds a labelled, identified list of topics; select defaults to false.
 */
package cc.quarovo.mangomallhybrid.pojo

data class NotificationArrayBean(
    var topic:List<String>,
    var label:String,
    val id:String,
    val select:Boolean  = false
)
