package cc.quarovo.mangomallhybrid.notification.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import fcm.ServiceMembersInjector

/**
 * The Hilt entry base of the push service: its members are injected from the service component
 * before onCreate.
 */
abstract class Hilt_FCMMessageReceiverService : FirebaseMessagingService(), GeneratedComponentManager<Any> {

    private val componentManager by lazy { ServiceComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        (generatedComponent() as ServiceMembersInjector).injectFcmService(this as FCMMessageReceiverService)
        super.onCreate()
    }
}
