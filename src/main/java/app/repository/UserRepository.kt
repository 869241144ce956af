/*
 * Turns the topic config call into a flow that emits one value on the IO dispatcher. That value is
 * either a thrown error, a reply the server marks unsuccessful, or a usable reply.
 */
package app.repository

import app.api.UserServices
import app.error.MangoErrorHolder
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.UserTopicConfigBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class UserRepository(private val appDataBase: AppDataBase, private val userServices: UserServices) {

    /** One result; a reply whose success is not 1 is Failed with the server's message. */
    fun fetchTopicConfig(sessionId: String, customerId: String): Flow<MangoResult<UserTopicConfigBean>> = flow {
        val result = try {
            val response = userServices.getUserTopicConfig(sessionId, customerId)
            // For example, a reply with success 0 and message "x" becomes Failed("x"). Only
            // success 1 yields Success holding the whole reply.
            if (response.success != 1) MangoResult.Failed(response.message) else MangoResult.Success(response)
        } catch (e: Exception) {
            MangoResult.Error(MangoErrorHolder.handle(e))
        }
        // Emitting outside the try keeps the collector's own exceptions out of the catch.
        emit(result)
    }.flowOn(Dispatchers.IO)
}
