/*
 * Plain data holder for an unread-badge reply: customer id, integer data (default 0), message and
 * success code.
 */
package cc.quarovo.mangomallhybrid.pojo

data class UnreadBadgerCountBeanItem(
    val customerId: String,
    val data: Int = 0,
    val message: String,
    val success: Int
)
