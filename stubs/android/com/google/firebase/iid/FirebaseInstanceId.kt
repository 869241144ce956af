package com.google.firebase.iid

import java.util.UUID

/**
 * Stand-in for Firebase's instance id: one random id for this app installation.
 */
class FirebaseInstanceId private constructor() {

    val id: String = UUID.randomUUID().toString().replace("-", "").take(22)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
