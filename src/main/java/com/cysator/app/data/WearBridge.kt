package com.cysator.app.data

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Phone side of the Wear companion sync. Pushes the current navigation state to the
 * watch over the Wearable Data Layer (see /wheria/nav).
 */
object WearBridge {
    /**
     * The watch side must listen on this same path, or it never sees these updates.
     */
    private const val PATH = "/wheria/nav"

    fun push(
        context: Context,
        parked: Boolean,
        navigating: Boolean,
        vehicle: String,
        distance: Int,
        bearing: Double,
        floor: String,
    ) {
        // Sync is best effort: any failure, such as missing Play services, is dropped without
        // notice.
        runCatching {
            val req = PutDataMapRequest.create(PATH).apply {
                dataMap.putBoolean("parked", parked)
                dataMap.putBoolean("navigating", navigating)
                dataMap.putString("vehicle", vehicle)
                dataMap.putInt("distance", distance)
                dataMap.putDouble("bearing", bearing)
                dataMap.putString("floor", floor)
                // The timestamp makes every push differ, so the watch is told even when the other
                // values repeat.
                dataMap.putLong("ts", System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()
            // The application context is used so the client never holds on to a short-lived
            // caller.
            Wearable.getDataClient(context.applicationContext).putDataItem(req)
        }
    }
}
