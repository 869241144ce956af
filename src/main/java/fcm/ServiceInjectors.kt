package fcm

import cc.quarovo.mangomallhybrid.local.AppDataBase
import cc.quarovo.mangomallhybrid.notification.fcm.FCMMessageReceiverService

/** Members injection of the push service, implemented by the service component. */
interface ServiceMembersInjector {
    fun injectFcmService(service: FCMMessageReceiverService)
}

object FcmServiceMembersInjector {
    @JvmStatic
    fun injectDatabase(service: FCMMessageReceiverService, database: AppDataBase) {
        service.database = database
    }
}
