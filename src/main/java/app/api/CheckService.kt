package app.api

import cc.quarovo.mangomallhybrid.pojo.ServiceCheckBean
import retrofit2.http.GET

/** The shop's service check: the app versions it serves and its update prompt. */
interface CheckService {
    @GET("hybrid/checkService")
    suspend fun checkService(): ServiceCheckBean
}
