/*
 * Holds one process-wide Mintegral SDK initialization and fans its outcome out to listeners. A
 * call to init before success registers its listener and starts SDK initialization. A call after
 * success answers the listener at once. The SDK callback snapshots and clears the pending
 * listeners under the lock, then notifies them outside it. Each listener is therefore told of a
 * result once, and listener code never runs while the lock is held.
 */
package com.yandex.mobile.ads.mediation.base

import android.content.Context

import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

internal object MintegralInitializer {

    private val lock = Any()
    private val listeners = mutableListOf<MintegralInitializerListener>()
    @Volatile
    private var initialized = false

    private val initCallback = object : SDKInitStatusListener {
        override fun onInitFail(errorMsg: String?) {
            val activeListeners = synchronized(lock) {
                // Failure leaves the flag false, so the next init call starts the SDK again.
                initialized = false
                listeners.toList().also { listeners.clear() }
            }
            activeListeners.forEach { it.onInitializeFailure(errorMsg) }
        }

        override fun onInitSuccess() {
            val activeListeners = synchronized(lock) {
                initialized = true
                listeners.toList().also { listeners.clear() }
            }
            activeListeners.forEach { it.onInitializeSuccess() }
        }
    }

    fun init(appContext: Context, appId: String, appKey: String, consent: Boolean?, listener: MintegralInitializerListener) {
        // A listener already pending is not added twice, so it gets one callback per result.
        val shouldInitialize = synchronized(lock) {
            (!initialized).also { if (it && !listeners.contains(listener)) listeners.add(listener) }
        }

        if (shouldInitialize) {
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            sdk.getMBConfigurationMap(appId, appKey).also {
                // Only an explicit true sends 1; false and null both send 0.
                sdk.setConsentStatus(appContext, if (consent == true) 1 else 0)
                sdk.init(it, appContext, initCallback)
            }
        } else {
            listener.onInitializeSuccess()
        }
    }

    fun removeListener(listener: MintegralInitializerListener) {
        synchronized(lock) {
            listeners.remove(listener)
        }
    }

    /**
     * Drops pending listeners without notifying them and forces the next init to start the SDK
     * again.
     */
    fun reset() {
        synchronized(lock) {
            listeners.clear()
            initialized = false
        }
    }

    interface MintegralInitializerListener {

        fun onInitializeSuccess()

        fun onInitializeFailure(errorMsg: String?)
    }
}
