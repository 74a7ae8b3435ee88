/*
 * Stand-in for Firebase Cloud Messaging: a real token needs Google Play services and Google's push
 * servers, which are not here. Only what the app calls: getInstance() and the token, made once per run.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val installToken = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance() = FirebaseMessaging()
    }
}
