/*
 * Keeps push-topic subscriptions in line with the topic groups stored in the local database.
 * syncTopicsWithDb reads those groups on a background coroutine, and processTopics splits them by
 * their select flag. checkLocalAndServiceData then adds topics recorded as subscribed last time
 * but absent now, and syncTopicLists subscribes or unsubscribes each topic through HMS or FCM. FCM
 * completion callbacks feed updateDbTopic, which keeps a JSON list of successfully subscribed
 * topics in SharedPrefs.topicList, the state the next diff reads. isTopicStopped separately checks
 * whether an incoming message's sender topic is missing from a given local list.
 */
package cc.quarovo.mangomallhybrid.util

import cc.quarovo.mangomallhybrid.MobikulApplication
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import helper.LogUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import push.HmsPushUtil

object TopicRegisterUtil {
    /**
     * 判斷主題訊息的主題是否已不在本地的主題清單中
     */
    @JvmStatic
    fun isTopicStopped(localTopicData: List<String>, from: String?): Boolean {
        // A null sender is never treated as stopped. Only senders of the form "/topics/<name>" are
        // checked.
        if (from == null) return false
        try {
            if (from.isNotEmpty() && from.startsWith("/topics/")) {
                // Drops the eight-character "/topics/" prefix, so "/topics/news" gives "news".
                val topic = from.substring(8)
                LogUtil.info("remoteMessage Info , message had stop => $topic")
                // True only when the topic is absent from the local list. Exceptions are logged
                // and fall through to false.
                if (!localTopicData.contains(topic)) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.message?.let {
                LogUtil.error(it, e)
            }
        }
        return false
    }

    @JvmStatic
    fun syncTopicsWithDb(db: AppDataBase) {
        // Runs on GlobalScope, so the work is tied to no lifecycle and the caller returns before
        // any subscription starts.
        GlobalScope.launch {
            val notTypeJsonTopicList = db.topicRegisterDao().fetch()
            notTypeJsonTopicList?.topicsDefaultArrayList?.let {
                processTopics(it)
            }
        }
    }

    private fun processTopics(topicsFetch: List<NotificationArrayBean>?) {
        // Each bean's topic is a collection, so a whole group goes into one list. select must be
        // exactly true to subscribe; false or null sends the group to the unsubscribe list.
        topicsFetch?.let {topicsList ->
            // 保存要訂閱的主題
            val subscribeTopicList = mutableListOf<String>()

            // 保存要清除的主題
            var unsubscribeTopicList = mutableListOf<String>()
            topicsList.indices.forEach { index ->
                val topic = topicsList[index].topic

                // 整理要訂閱的主體，好進行訂閱
                if (topicsList[index].select == true)
                    subscribeTopicList.addAll(topic)
                else unsubscribeTopicList.addAll(topic)
            }
            syncTopicLists(subscribeTopicList, unsubscribeTopicList)
        }
    }

    /**
     * 整理退訂清單後，進行訂閱與退訂
     *
     * @param subscribeTopicList 訂閱的主題
     * @param unsubscribeTopicList 要退訂的主題
     */
    private fun syncTopicLists(
        subscribeTopicList: List<String>?,
        unsubscribeTopicList: MutableList<String>
    ) {
        // Must run first, because it appends stale topics from the previous success record to
        // unsubscribeTopicList before the unsubscribe loop below reads it.
        checkLocalAndServiceData(subscribeTopicList, unsubscribeTopicList)
        subscribeTopicList?.let {
            if (it.isNotEmpty()) {
                it.forEach {topic ->
                    subscribeTopic(topic)
                }
            }
        }

        if (unsubscribeTopicList.isNotEmpty()) {
            unsubscribeTopicList.forEach {topic ->
                unsubscribeTopic(topic)
            }
        }
    }

    /**
     * 比對前次訂閱成功的主題與此次要訂閱的主題，
     * 將前次有、此次沒有的主題加入退訂清單
     */
    private fun checkLocalAndServiceData(subTopicList: List<String>?, unSubTopicList: MutableList<String>) {
        var difference: List<String>?
        //FCM歷史訂閱資料，格式：Json arrayString
        val lastRecord: String? = SharedPrefs.instance.topicList

        var preSubscribeTopic: List<String> = mutableListOf()
        if (!lastRecord.isNullOrEmpty()) {
            // The record is the JSON array written by updateDbTopic, such as ["a","b"].
            preSubscribeTopic = Gson().fromJson(lastRecord, object : TypeToken<List<String>?>() {}.type)
            LogUtil.debug("TopicRegisterUtil", "different preSuccessTopic: $preSubscribeTopic")
        }
        //如果前次紀錄為空則結束
        if (preSubscribeTopic.isEmpty()) return

        //驗證與歷史訂閱主題有無不同
        if (Gson().toJson(subTopicList) == lastRecord) {
            // This string match is order-sensitive. Current ["b","a"] against a record of
            // ["a","b"] does not match and goes on to the diff, which then finds nothing.
            return
        }
        //此次無訂閱主題，則前次紀錄的都為要清除的
        if (subTopicList.isNullOrEmpty()) {
            // With nothing to subscribe, every previously recorded topic is queued for
            // unsubscribing, skipping ones already queued.
            preSubscribeTopic.forEach {
                if (!unSubTopicList.contains(it))
                    unSubTopicList.add(it)
            }
            return
        }
        //若前後次紀錄有所不同則找出不同的地方
        difference = diffTopics(subTopicList, preSubscribeTopic)
        LogUtil.debug("TopicRegisterUtil", "different : $difference")
        if (difference.isNullOrEmpty()) {
            return
        }
        // Adds topics recorded last time but absent now. Previous ["a","b"] and current ["b","c"]
        // add "a"; the new "c" is left to the subscribe loop.
        unSubTopicList.addAll(difference)
        LogUtil.debug("TopicRegisterUtil", "different unsubscribeTopicList: $unSubTopicList")
    }

    /**
     * 使用hashmap，不需要兩個陣列順序一致
     */
    private fun diffTopics(currentList: List<String>, preList: List<String>): List<String> {
        // Returns the entries of preList that do not appear in currentList, regardless of either
        // list's order.
        val result: MutableList<String> = ArrayList()
        val mergeList = ArrayList<String>()
        var key: String
        val map = HashMap<String, Int>(currentList.size + preList.size)
        mergeList.addAll(currentList)
        mergeList.addAll(preList)

        for (idx in mergeList.indices) {
            // Every distinct topic from either list starts at 1, however often it repeats.
            map[mergeList[idx]] = 1
        }

        for (idx in currentList.indices) {
            key = currentList[idx]
            // Each occurrence in currentList raises its count, so current topics end at 2 or more
            // and only topics found solely in preList stay at 1. Current [a,b] and previous [b,c]
            // give a=2, b=2, c=1, so the result is [c].
            if (map[key] != null) map[key] = map[key]!! + 1 else map[key] = 1
        }

        // Result order follows HashMap iteration, not the input order.
        for ((key1, value) in map) {
            if (value == 1) {
                result.add(key1)
            }
        }
        return result
    }

    /**
     * 進行退訂
     */
    fun unsubscribeTopic(topic: String) {
        // On HMS devices the topic goes through HmsPushUtil, and nothing here updates the stored
        // record. Only the FCM path reaches updateDbTopic.
        if (HmsPushUtil.isHMS(MobikulApplication.appContext)) {
            HmsPushUtil.unsubscribe(MobikulApplication.appContext, topic)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.toString())
                .addOnCompleteListener {
                    // The task finishes asynchronously. The record changes only if it succeeded.
                    onUnsubscribeComplete(topic, it)
                }
        }
    }

    /**
     * 進行訂閱
     */
    fun subscribeTopic(topic: String) {
        if (HmsPushUtil.isHMS(MobikulApplication.appContext)) {
            HmsPushUtil.subscribe(MobikulApplication.appContext, topic)
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener {
                    onSubscribeComplete(topic, it)
                }
        }
    }

    private fun onUnsubscribeComplete(topic: String, it: Task<Void>) {
        if (it.isSuccessful) {
            LogUtil.debug("TopicRegisterUtil", "=====>  解除註冊  $topic  Success...")
            // Removing the topic from the success record keeps the next diff from queuing it for
            // unsubscribing again.
            updateDbTopic(false, topic = topic.toString())
        } else {
            LogUtil.debug("TopicRegisterUtil", "=====>  解除註冊  $topic Failed...")
        }
    }

    private fun onSubscribeComplete(topic: String, it: Task<Void>) {
        if (it.isSuccessful) {
            LogUtil.debug("TopicRegisterUtil", "=====>  註冊  $topic  Success...")
            // Recording each success is what later lets checkLocalAndServiceData find topics that
            // were dropped.
            updateDbTopic(true, topic.toString())
        } else {
            LogUtil.debug("TopicRegisterUtil", "=====>  註冊  $topic Failed...")
        }
    }

    /**
     * 更新本地記錄的訂閱成功主題
     */
    @Synchronized
    fun updateDbTopic(isSubscribe: Boolean, topic: String) {
        // @Synchronized on the object, so concurrent completion callbacks cannot interleave this
        // read, change and write of SharedPrefs.topicList and lose an update.
        val localSuccessTopic: String? = SharedPrefs.instance.topicList
        var localSuccessTopicList: MutableList<String> = mutableListOf()
        if (!localSuccessTopic.isNullOrEmpty()) {
            localSuccessTopicList = Gson().fromJson(localSuccessTopic, object : TypeToken<MutableList<String>>() {}.type)
            LogUtil.debug(
                "TopicRegisterUtil",
                "${if (isSubscribe) "subscribe" else "unsubscribe"} success topic (before) ==> :  ${SharedPrefs.instance.topicList}"
            )
        }
        if (isSubscribe) {
            // Existing topics are skipped, so this path adds each topic to the stored list at most
            // once.
            if (!localSuccessTopicList.contains(topic)) {
                localSuccessTopicList.add(topic)
                val newLocalSuccessTopicList = Gson().toJson(localSuccessTopicList)
                SharedPrefs.instance.topicList = newLocalSuccessTopicList
                LogUtil.debug("TopicRegisterUtil", "subscribe success topic (after) ==> :  ${SharedPrefs.instance.topicList}")
            } else {
                LogUtil.debug("TopicRegisterUtil", "subscribe success topic :   $topic 已存在DB中了，不需要記錄")
            }
            return
        }
        // remove drops the first match only. If the topic is absent, the stored value is left
        // unwritten.
        if (localSuccessTopicList.contains(topic)) {
            localSuccessTopicList.remove(topic)
            val newLocalSuccessTopicList = Gson().toJson(localSuccessTopicList)
            SharedPrefs.instance.topicList = newLocalSuccessTopicList
            LogUtil.debug("TopicRegisterUtil", "unsubscribe success topic (after) ==> :  ${SharedPrefs.instance.topicList}")
        } else {
            LogUtil.debug("TopicRegisterUtil", "unsubscribe success topic :   $topic 不存在DB中，不需要刪除")
        }
    }
}
