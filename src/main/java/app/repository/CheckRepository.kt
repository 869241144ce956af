/*
 * Wraps the service check call in a flow that emits one value on the IO dispatcher; a thrown error
 * becomes a MangoResult.Error that MangoErrorHolder has sorted.
 */
package app.repository

import app.api.CheckService
import app.error.MangoErrorHolder
import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.pojo.MangoResult
import cc.quarovo.mangomallhybrid.pojo.ServiceCheckBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CheckRepository(private val appDataBase: AppDataBase, private val checkService: CheckService) {

    /** One result: the server's answer, or the error that stopped it. */
    fun fetchServiceCheck(): Flow<MangoResult<ServiceCheckBean>> = flow {
        val result = try {
            MangoResult.Success(checkService.checkService())
        } catch (e: Exception) {
            MangoResult.Error(MangoErrorHolder.handle(e))
        }
        // Emitting after the try keeps exceptions thrown by the collector from being caught and
        // turned into a second emit.
        emit(result)
    }.flowOn(Dispatchers.IO)
}
