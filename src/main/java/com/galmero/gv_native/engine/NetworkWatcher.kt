/*
 * Network callback that rereads the state through MediaUtils when a network becomes available,
 * changes capabilities or is lost. It calls onChanged only when the new state differs from the
 * shared lastState holder.
 */
package com.galmero.gv_native.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// 网络变更观测：可用/能力变化/丢失时重读当前状态，有变化才回调
class NetworkWatcher(
    private val context: Context,
    private val lastState: kotlin.jvm.internal.Ref.ObjectRef<Map<String, Any?>?>,
    private val onChanged: (Map<String, Any?>) -> Unit,
) : ConnectivityManager.NetworkCallback() {
    private fun publish() {
        val st = MediaUtils.readNetworkState(context)
        // Because the holder is updated before onChanged runs, repeated callbacks that report the
        // same state stay silent.
        if (st != lastState.element) { lastState.element = st; onChanged(st) }
    }

    override fun onAvailable(network: Network) = publish()
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = publish()
    override fun onLost(network: Network) = publish()
}
