/*
 * Constructs repositories, each pairing the app database with one API service; every call returns
 * a new repository rather than reusing an earlier one.
 */
package app.di

import app.api.CheckService
import app.api.ScannerService
import app.api.UserServices
import app.repository.CheckRepository
import app.repository.ScanRepository
import app.repository.UserRepository
import cc.quarovo.mangomallhybrid.local.AppDataBase

object RepositoryModule {
    fun scanRepository(appDataBase: AppDataBase, scanServices: ScannerService) =
        ScanRepository(appDataBase, scanServices)

    fun checkRepository(appDataBase: AppDataBase, checkService: CheckService) =
        CheckRepository(appDataBase, checkService)

    fun userRepository(appDataBase: AppDataBase, userServices: UserServices) =
        UserRepository(appDataBase, userServices)
}
