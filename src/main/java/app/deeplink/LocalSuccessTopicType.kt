/*
 * Gson type token letting updateLocalTopic read stored topics into a mutable list.
 */
package app.deeplink

import com.google.gson.reflect.TypeToken

internal class LocalSuccessTopicType : TypeToken<MutableList<String?>?>()
