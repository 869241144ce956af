/*
 * Gson-mapped response carrying a customer id, JSON-renamed message-enable flag maps, topic groups
 * keyed by name, a status message and code, and a replaceable default notification list.
 */
package cc.quarovo.mangomallhybrid.pojo

import com.google.gson.annotations.SerializedName

data class UserTopicConfigBean(
	val customerId: String?,
	@SerializedName("PrivateMsg_enable") val privateMsgEnable: Map<String, String>,
	@SerializedName("TopicsMsg_enable") val topicsMsgEnable: Map<String, String>,
	val androidArray: Map<String, TopicBean>,
	val message: String,
	val success: Int,
	var topicsDefaultArrayList: List<NotificationArrayBean>,
) {


	data class TopicBean(
		val label: String,
		val topic: List<String>
	)
}
