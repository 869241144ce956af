/*
 * Supplies the app database by delegating to AppDataBase.getDatabase.
 */
package app.di

import android.content.Context
import cc.quarovo.mangomallhybrid.local.AppDataBase

object DatabaseModule {
    fun provideDatabase(context: Context): AppDataBase =
        AppDataBase.getDatabase(context)
}
