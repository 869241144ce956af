/*
 * Converts topic lists to and from JSON text with Gson for Room.
 */
package converter

import androidx.room.TypeConverter
import cc.quarovo.mangomallhybrid.pojo.NotificationArrayBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Stores a topic list as its JSON text. */
class TopicConverter {
    private val gson = Gson()

    @TypeConverter
    fun listToString(list: List<NotificationArrayBean>?): String? = list?.let { gson.toJson(it) }

    /**
     * Null text reads back as an empty list, while listToString keeps a null list null.
     */
    @TypeConverter
    fun stringToList(value: String?): List<NotificationArrayBean> =
        if (value == null) emptyList()
        else gson.fromJson(value, object : TypeToken<List<NotificationArrayBean>>() {}.type)
}
