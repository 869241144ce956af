/*
 * Gson type token letting collectUnsubscribeTopics read the stored topic list.
 */
package app.deeplink

import com.google.gson.reflect.TypeToken

internal class PreSuccessTopicType : TypeToken<List<String?>?>()
