package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager

/**
 * Core service of the SDK, allows other services to register to changes in network
 * and add callback when app component provider changes.
 */
public interface CoreService : Service {
    /**
     * Registers a network callback that will be called when network connection changes.
     *
     * @param callback A network callback to register.
     */
    public fun addNetworkCallback(callback: ConnectivityManager.NetworkCallback)

    /**
     * Unregisters a network callback.
     *
     * @param callback A network callback to unregister.
     */
    public fun removeNetworkCallback(callback: ConnectivityManager.NetworkCallback)

    /**
     * Registers a callback that will be called when the app component provider changes.
     *
     * @param callback A callback to register.
     */
    public fun addAppComponentCallback(callback: () -> Unit)

    /**
     * Fetches the bidder token, or null if none is available.
     */
    public suspend fun fetchBidderToken(): String?
}
