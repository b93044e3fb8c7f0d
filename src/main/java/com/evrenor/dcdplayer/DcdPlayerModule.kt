/*
 * Bridges JavaScript to a DcdPlayer server. start builds one for a port and root folder and starts
 * it. The notify methods hand JavaScript's replies to that server as plain hash maps. sendToJs
 * emits a map as a DcdPlayerRequest device event. Until start has run there is no player, so stop
 * and the notify calls do nothing.
 */
package com.evrenor.dcdplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

/**
 * Lets JavaScript start and stop the DcdPlayer server and answer the requests it forwards.
 */
class DcdPlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val EVENT_NAME = "DcdPlayerRequest"

        fun sendToJs(ctx: ReactContext, params: WritableMap) {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENT_NAME, params)
        }
    }

    private var player: DcdPlayer? = null

    override fun getName() = "DcdPlayer"

    @ReactMethod
    fun start(port: Int, root: String) {
        // A later start replaces the reference, so stop and the notify calls reach only the newest
        // player.
        player = DcdPlayer(reactApplicationContext, port, File(root)).also { it.start() }
    }

    @ReactMethod
    fun stop() {
        player?.stop()
    }

    @ReactMethod
    fun notifyLoadRemoteSco(params: ReadableMap) {
        player?.notifyLoadRemoteSco(params.toHashMap())
    }

    @ReactMethod
    fun notifyCommitCmd(params: ReadableMap) {
        player?.notifyCommitCmd(params.toHashMap())
    }

    @ReactMethod
    fun notifyFinishCmd(params: ReadableMap) {
        player?.notifyFinishCmd(params.toHashMap())
    }
}
