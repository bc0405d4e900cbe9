/*
 * Receives what Firebase push delivers to the app: a new token goes to Codes.token, as Fcm.start
 * does with the token it fetches, and any incoming message queues a one-off check (Checks.soon),
 * which fetches whatever the message was about once the network is there.
 */
package com.garsatro.vpn

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Codes.token(this, token)

    override fun onMessageReceived(message: RemoteMessage) = Checks.soon(this)
}
