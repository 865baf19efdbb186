/*
 * Restarts FileObserverService when it receives a broadcast, such as the one that service sends
 * from onDestroy. From Android O on it uses startForegroundService, which background service
 * starts require there.
 */
package de.pririrel.driveonweb.services.dow.background_services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class Restarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(
                    context,
                    FileObserverService::class.java
                )
            )
        } else {
            context.startService(Intent(context, FileObserverService::class.java))
        }
    }
}
