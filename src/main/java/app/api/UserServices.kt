/*
 * Declares two calls on the shop's hybrid API, which Retrofit turns into HTTP requests run inside
 * a coroutine: one posts a customer's token, the other reads push topics through query parameters.
 */
package app.api

import cc.quarovo.mangomallhybrid.pojo.RefreshAndroidTokenBean
import cc.quarovo.mangomallhybrid.pojo.UserTopicConfigBean
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserServices {
    /**
     * Sends customerId and token as a form-encoded POST body.
     */
    @FormUrlEncoded
    @POST("hybrid/refreshAndroidToken")
    suspend fun refreshAndroidToken(@Field("customerId") customerId: String, @Field("token") token: String): RefreshAndroidTokenBean

    /** The push topics of a customer, or the guest's when customerId is empty. */
    @GET("hybrid/topicConfig")
    suspend fun getUserTopicConfig(@Query("sessionId") sessionId: String, @Query("customerId") customerId: String): UserTopicConfigBean
}
