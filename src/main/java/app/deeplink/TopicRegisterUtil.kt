/*
 * Keeps push-topic subscriptions in line with the selections stored in the local database, while
 * PreferenceStore holds a JSON list of topics whose last request succeeded. localTopicRegister
 * loads the selections in a coroutine. syncTopics splits them into subscribe and unsubscribe
 * lists, and updateTopics adds recorded topics that are no longer selected before it sends each
 * request. Firebase completion callbacks call updateLocalTopic to add or remove the topic in that
 * record, which the next sync compares against. isUnsubscribedTopic separately checks a message
 * destination against a given topic list.
 */
package app.deeplink

import app.notification.NotificationTopics
import cc.quarovo.mangomallhybrid.MobikulApplication
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object TopicRegisterUtil {

    private const val TAG = "TopicRegisterUtil"

    /**
     * 判斷 topic 是否為「已退訂」 , 若不為空且以 /topics/開始 ,
     * 抓出來再判斷是否為 預設訂閱清單以外 , 若是 , 判定為已退訂
     */
    @JvmStatic
    fun isUnsubscribedTopic(localTopicData: List<String>, to: String?): Boolean {
        // Stays false for null input, for destinations without the prefix and on any exception.
        // For example, "/topics/news" with localTopicData ["sale"] loses its 8-character prefix to
        // become "news", which is absent, so the result is true.
        var unSubscribeTopic: Boolean = false

        if(to == null){
            return unSubscribeTopic
        }

        try{
            if (!to.isNullOrEmpty() && to.startsWith("/topics/")) {
                val target = to.substring(8)
                Logger.verbose("remoteMessage Info , message had stop => $target")

                // 以 /topics/ 開頭的 topic , 且不存在於預設清單中 , 就算退訂了
                if ( !localTopicData.contains(target)) {
                    unSubscribeTopic = true
                }
            }
        }catch (e: Exception) {
            e.message?.let { Logger.exception(it, e) }
        }

        return unSubscribeTopic
    }

    /**
     * 上次訂閱成功的紀錄
     * 若紀錄為空 or 和當前訂閱清單一致, 不處理
     * 若不一致, 將紀錄中多出來的 topic 加入退訂清單
     * */
    fun collectUnsubscribeTopics(subscribeTopicList: List<String>?, unsubscribeTopicList: MutableList<String>) {
        // Reads the JSON of topics whose last request succeeded; an empty record leaves nothing to
        // undo.
        val preSuccessTopic = PreferenceStore.obtain().getRegisterTopic()
        var preSuccessTopicList : List<String> = arrayListOf()

        if(!preSuccessTopic.isNullOrEmpty()){
            preSuccessTopicList = Gson().fromJson(preSuccessTopic, PreSuccessTopicType().type)
            Logger.logError(TAG, "different preSuccessTopic: " + preSuccessTopicList)
        }

        if(preSuccessTopicList.isNullOrEmpty()){
            return
        }

        // Compares raw JSON strings, so the same topics in a different order still go on to the
        // diff below.
        if (Gson().toJson(subscribeTopicList) == preSuccessTopic) {
            return
        }

        // With nothing selected, every recorded topic is queued for unsubscription unless it is
        // already queued.
        if(subscribeTopicList.isNullOrEmpty() ) {
            preSuccessTopicList.forEach {
                if (!unsubscribeTopicList.contains(it)) {
                    unsubscribeTopicList.add(it)
                }
            }
            return
        }

        // Finds recorded topics missing from the selection. For example, subscribe ["b"] and
        // recorded ["a","b"] give ["a"], which is appended with no duplicate check.
        val symmetricTopic : List<String> = symmetricDifference(subscribeTopicList,preSuccessTopicList)
        Logger.logError(TAG, "different : " + symmetricTopic.toString())

        if(symmetricTopic.isNullOrEmpty()){
            return
        }

        // 退訂的清單
        unsubscribeTopicList.addAll(symmetricTopic)

        Logger.logError(TAG, "different unsubscribeTopicList: " + unsubscribeTopicList)
    }


    // 只出現一次的 topic (在 listB 中但不在 listA 中)
    fun symmetricDifference(listA: List<String>,listB: List<String>): List<String> {
        // Returns the distinct elements of listB that are absent from listA, in HashMap order.
        // Every union element starts at 1 and each listA element rises to at least 2, so A [a,b]
        // and B [b,c] give counts a=2, b=2, c=1, and the result is [c].
        val counts = HashMap<String, Int>(listA.size + listB.size)
        val symmetricDiff = mutableListOf<String>()
        val unionList = mutableListOf<String>()
        unionList.addAll(listA)
        unionList.addAll(listB)

        for (e in unionList) {
            counts[e] = 1
        }

        for (e in listA) {
            val getValue: Int? = if (counts.containsKey(e)) {
                counts[e]
            } else {
                null
            }
           
            if (getValue != null) {
                counts[e] = counts[e]!! + 1
            } else {
                counts[e] = 1
            }
        }

        for ((key, value) in counts) {
            if (value == 1) {
                symmetricDiff.add(key)
            }
        }

        return symmetricDiff
    }


    /**
     * 比較目前訂閱topic & 本地端維護的成功紀錄,
     * 判斷是要subscribe or unsubscribe topic
     * */
    fun syncTopics(topicsList: List<NotificationArrayBean>?) {
          // A null or empty list does nothing, so no recorded topic is unsubscribed on this path.
          if(!topicsList.isNullOrEmpty()) {
              var subscribeTopicList: MutableList<String> = mutableListOf()
              var unsubscribeTopicList: MutableList<String> = mutableListOf()
              val len = topicsList.size
              var oneTopic: NotificationArrayBean
              var topics: List<String>

              for (i in 0 until len) {
                  oneTopic = topicsList[i]
                  topics = oneTopic.topic
                  // All of a bean's topics go to one side according to its select flag.
                  if (oneTopic.select) {
                      subscribeTopicList.addAll(topics)
                  } else {
                      unsubscribeTopicList.addAll(topics)
                  }
              }
              updateTopics(subscribeTopicList, unsubscribeTopicList)
          }
    }

    /**
     * 檢查上次訂閱結果
     * 訂閱 & 退訂 topic
     * */
    fun updateTopics(subscribeTopicList: List<String>?,
                                 unsubscribeTopicList: MutableList<String>) {
           // Must run before the requests so that recorded but deselected topics join the
           // unsubscribe list. The requests then finish asynchronously in no set order.
           collectUnsubscribeTopics(subscribeTopicList, unsubscribeTopicList)
           subscribeTopicList?.forEach {
               subscribeTopic(it)
           }
           unsubscribeTopicList.forEach{
               unsubscribeTopic(it)
           }
    }

    fun subscribeTopic(topic: String) {
        // Only the FirebaseMessaging branch reports back in this code, so only its outcomes reach
        // updateLocalTopic.
        if (NotificationTopics.isSupported(MobikulApplication.mApplication)) {
            NotificationTopics.subscribeTopic(MobikulApplication.mApplication, topic)
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task -> onTopicSubscribed(topic, task) }
        }
    }

    fun unsubscribeTopic(topic: String) {
        if (NotificationTopics.isSupported(MobikulApplication.mApplication)) {
            NotificationTopics.unsubscribeTopic(MobikulApplication.mApplication, topic)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener { task -> onTopicUnsubscribed(topic, task) }
        }
    }

    private fun onTopicSubscribed(topic: String, task: Task<Void>) {
        // A failed subscribe is not recorded, and it is requested again at the next sync because
        // every selected topic is resubscribed.
        if (task.isSuccessful) {
            Logger.logError(TAG, "=====>  註冊  $topic  Success...")
            updateLocalTopic(true, topic)
        } else {
            Logger.logError(TAG, "=====>  註冊  $topic Failed...")
        }
    }

    private fun onTopicUnsubscribed(topic: String, task: Task<Void>){
        // A failed unsubscribe keeps the topic in the record, so collectUnsubscribeTopics queues
        // it again next time if it is still unselected.
        if (task.isSuccessful) {
            Logger.logError(TAG, "=====>  解除註冊  $topic  Success...")
            updateLocalTopic(false, topic)
        } else {
            Logger.logError(TAG, "=====>  解除註冊  $topic Failed...")
        }
    }

    /**
     * 更新本地注册成功的Topic记录（方便退订记录！）
     */
    @Synchronized
    fun updateLocalTopic(subscribe: Boolean, topic: String) {
         // Synchronized so that concurrent callers cannot interleave this read-modify-write of the
         // stored JSON and lose an update. The record is saved only when it changes.
         var successTopicList : MutableList<String> = arrayListOf()
         val preSuccessTopic = PreferenceStore.obtain().getRegisterTopic()
         if(!preSuccessTopic.isNullOrEmpty()){
             successTopicList = Gson().fromJson(preSuccessTopic, LocalSuccessTopicType().type)
             Logger.logError(TAG, "${if (subscribe) "subscribe" else "unsubscribe"} success topic (before) ==> :  " + PreferenceStore.obtain().getRegisterTopic())
         }
         if (subscribe) {
             if(!successTopicList.contains(topic)){
                 successTopicList.add(topic)
                 val result = Gson().toJson(successTopicList)
                 PreferenceStore.obtain().saveRegisterTopic(result)
                 Logger.logError(TAG, "subscribe success topic (after) ==> :  " + PreferenceStore.obtain().getRegisterTopic())
             }else{
                 Logger.logError(TAG, "subscribe success topic :   $topic 已存在DB中了，不需要記錄")
             }
         } else {
             if(successTopicList.contains(topic)){
                 // Removes the first match, and the subscribe branch never adds duplicates, so it
                 // is the only one.
                 successTopicList.remove(topic)
                 val result = Gson().toJson(successTopicList)
                 PreferenceStore.obtain().saveRegisterTopic(result)
                 Logger.logError(TAG, "unsubscribe success topic (after) ==> :  " + PreferenceStore.obtain().getRegisterTopic())
             }else{
                 Logger.logError(TAG, "unsubscribe success topic :   $topic 不存在DB中，不需要刪除")
             }
         }
     }

    /**
     * 本地端 訂閱清單比對
     * */
    @JvmStatic
    fun localTopicRegister(db: AppDataBase){
        // Runs on GlobalScope's default dispatcher, off the caller's thread. A missing row or a
        // null list leaves subscriptions untouched.
        GlobalScope.launch {
            val topic = db.getTopicDao().getTopic()
            if (topic != null) {
                val topicsList: List<NotificationArrayBean>? = topic.topicsDefaultArrayList
                syncTopics(topicsList)
            }
        }
    }

}
