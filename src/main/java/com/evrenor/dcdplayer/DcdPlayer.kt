/*
 * Runs a localhost HTTP server that serves files under a root directory and answers an LMS
 * protocol by relaying requests to the React Native JavaScript side. Every request enters serve,
 * which parses the body and dispatches by HTTP method and first path segment: static paths go to
 * SimpleWebServer, while lms and scormcmd calls build a map, send it through
 * DcdPlayerModule.sendToJs, then suspend on a named channel. JavaScript replies by calling the
 * matching notify method, which sends a typed response into that channel and wakes the waiting
 * request, which then returns it as Klaxon JSON.
 */
package com.evrenor.dcdplayer

import android.util.Log
import com.beust.klaxon.Klaxon
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.SimpleWebServer
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

@Suppress("UNCHECKED_CAST")
class DcdPlayer(private val ctx: ReactContext, port: Int, root: File) : SimpleWebServer("localhost", port, root, true) {
    companion object {
        const val E_INTERNAL_REQUEST = "request"
        const val E_SCOID = "scoId"
        const val E_CMI = "cmi"
        /**
         * One shared Klaxon instance serializes every response data class into the reply body.
         */
        val KLAXON = Klaxon()
    }

    // Requests forwarded to JS block on these until the matching notify* call delivers the reply
    private var channels: HashMap<String, Channel<Any>> = HashMap()

    /**
     * Only these three names are ever looked up; each Channel() has default rendezvous capacity,
     * so a send and its receive wait for each other.
     */
    init {
        channels["LoadRemoteSco"] = Channel()
        channels["Commit"] = Channel()
        channels["Finish"] = Channel()
    }

    /**
     * A field such as "cmi[core.lesson_status]" becomes the key "core.lesson_status"; only the
     * first value of a repeated field is kept.
     */
    private fun extractCmi(session: IHTTPSession): WritableMap {
        val cmi = Arguments.createMap()

        for ((key, value) in session.parameters) {
            if (key.startsWith("cmi")) {
                val cmiKey = key.removePrefix("cmi[").removeSuffix("]")
                val cmiValue = value.first()
                cmi.putString(cmiKey, cmiValue)
            }
        }

        return cmi
    }

    private fun handleOK(msg: String = "") = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, msg)

    private fun handleError(status: Response.Status, msg: String = "") = newFixedLengthResponse(status, MIME_PLAINTEXT, msg)

    private fun handleJson(json: String) = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, json)

    /**
     * With cb "f" and json {"a":1} the body is f({"a":1});.
     */
    private fun handleJsonp(cb: String?, json: String) = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "$cb(${json});")

    /**
     * Both this and handleScorms reuse SimpleWebServer's file serving relative to the root passed
     * to the constructor.
     */
    private fun handleDcd(session: IHTTPSession): Response = super.serve(session)

    private fun handleScorms(session: IHTTPSession): Response = super.serve(session)

    /**
     * The action comes from the r query parameter; a missing r or an unlisted action gives 501 Not
     * Implemented.
     */
    private suspend fun handleLms(session: IHTTPSession): Response {
        val qs = decodeParameters(session.queryParameterString)
        val request = qs["r"]?.first() ?: return handleError(Response.Status.NOT_IMPLEMENTED)

        return when (request) {
            "scormorg/scormapi/keepalive" -> handleOK()
            "scormorg/default/closePlayer" -> handleClosePlayer(session)
            "scormorg/scormapi/LoadRemoteSco" -> handleLoadRemoteSco(session)
            else -> handleError(Response.Status.NOT_IMPLEMENTED)
        }
    }

    private suspend fun handleLoadRemoteSco(session: IHTTPSession): Response {
        val qs = decodeParameters(session.queryParameterString)
        val callback = qs["jsoncallback"]?.first()

        val req = Arguments.createMap()
        req.putString(E_INTERNAL_REQUEST, "LoadRemoteSco")
        DcdPlayerModule.sendToJs(ctx, req)

        // Suspends here until notifyLoadRemoteSco sends the reply from JavaScript.
        val res = channels["LoadRemoteSco"]?.receive() as LoadRemoteScoCmdResponse

        return handleJsonp(callback, KLAXON.toJsonString(res))
    }

    private fun handleClosePlayer(session: IHTTPSession): Response = handleOK()

    private suspend fun handleScormCmd(session: IHTTPSession): Response {
        // A uri "/scormcmd/Commit" splits into "", "scormcmd", "Commit", so index 2 is the command
        // name.
        val scormCmd = session.uri.split("/")[2]

        return when(scormCmd) {
            "Finish" -> handleFinishCmd(session)
            "Commit" -> handleCommitCmd(session)
            else -> handleError(Response.Status.NOT_IMPLEMENTED)
        }
    }

    private suspend fun handleCommitCmd(session: IHTTPSession): Response {
        log("handleCommitCmd")

        val cmi = extractCmi(session)

        val req = Arguments.createMap()
        req.putString(E_INTERNAL_REQUEST, "Commit")
        req.putMap(E_CMI, cmi)
        // The id_item form field identifies the SCO; it is put as null when absent.
        req.putString(E_SCOID, session.parameters["id_item"]?.first())
        DcdPlayerModule.sendToJs(ctx, req)
        
        val res = channels["Commit"]?.receive() as CommitCmdResponse

        return handleJson(KLAXON.toJsonString(res))
    }

    private suspend fun handleFinishCmd(session: IHTTPSession): Response {
        val cmi = extractCmi(session)

        val req = Arguments.createMap()
        req.putString(E_INTERNAL_REQUEST, "Finish")
        req.putMap(E_CMI, cmi)
        req.putString(E_SCOID, session.parameters["id_item"]?.first())
        DcdPlayerModule.sendToJs(ctx, req)

        val res = channels["Finish"]?.receive() as FinishCmdResponse

        return handleJson(KLAXON.toJsonString(res))
    }

    /**
     * Index 1 is the first path segment, for example "lms" for "/lms"; the query string is not
     * part of session.uri.
     */
    private suspend fun doGet(session: IHTTPSession) = when(session.uri.split("/")[1]) {
        "downloaded" -> handleScorms(session)
        "dcd" -> handleDcd(session)
        "lms" -> handleLms(session)
        else -> handleError(Response.Status.NOT_IMPLEMENTED)
    }

    private suspend fun doPost(session: IHTTPSession) = when(session.uri.split("/")[1]) {
        "scormcmd" -> handleScormCmd(session)
        else -> handleError(Response.Status.NOT_IMPLEMENTED)
    }

    /**
     * runBlocking keeps NanoHTTPD's request thread blocked while a handler waits on a channel for
     * JavaScript. parseBody runs first so POST form fields are merged into session.parameters
     * before extractCmi reads them.
     */
    override fun serve(session: IHTTPSession): Response = runBlocking {
        val body = HashMap<String, String>()
        session.parseBody(body)

        val res = when(session.method) {
            Method.GET -> doGet(session)
            Method.POST -> doPost(session)
            else -> handleError(Response.Status.NOT_IMPLEMENTED)
        }

        // The numeric status is passed so log picks the level.
        log("${session.method}: ${session.uri} ${session.parameters}- ${res.status.requestStatus}", res.status.requestStatus)
        res
    }

    /**
     * Statuses 100 to 399 log as info and 400 to 599 as error; anything else, including the
     * default -1, logs as a warning.
     */
    private fun log(message: String, status: Int = -1) {
        when (status) {
            in 100..199 -> Log.i("DcdPlayer", message)
            in 200..299 -> Log.i("DcdPlayer", message)
            in 300..399 -> Log.i("DcdPlayer", message)
            in 400..499 -> Log.e("DcdPlayer", message)
            in 500..599 -> Log.e("DcdPlayer", message)
            else -> Log.w("DcdPlayer", message)
        }
    }

    data class LoadRemoteScoCmdResponse(
        val success: Boolean,
        val message: String?,
        val title: String?,
        val launchUrl: String?,
        val cmi: HashMap<String, String>?
    )

    data class CommitCmdResponse(
        val success: Boolean,
        val message: String
    )

    data class FinishCmdResponse(
        val success: Boolean,
        val message: String,
        val nextToPlay: String
    )

    /**
     * Builds the reply from the JavaScript params and blocks the caller until the waiting
     * handleLoadRemoteSco receives it; cmi entries are copied with String keys and values, and an
     * absent cmi yields an empty map.
     */
    fun notifyLoadRemoteSco(params: Map<String, Any?>) {
        runBlocking {
            channels["LoadRemoteSco"]?.send(LoadRemoteScoCmdResponse(
                params["success"] as Boolean,
                params["message"] as String?,
                params["title"] as String?,
                params["launchUrl"] as String?,
                HashMap<String, String>().also { kvs ->
                    val entries = (params["cmi"] as HashMap<*, *>?)?.entries
                    entries?.asSequence()?.forEach { kvs[it.key as String] = it.value as String }
                }
            ))
        }
    }

    /**
     * Sends to the Commit channel, blocking until handleCommitCmd receives the reply.
     */
    fun notifyCommitCmd(params: Map<String, Any?>) {
        runBlocking {
            channels["Commit"]?.send(CommitCmdResponse(
                params["success"] as Boolean,
                params["message"] as String
            ))
        }
    }

    /**
     * Sends to the Finish channel, blocking until handleFinishCmd receives; nextToPlay is cast as
     * a non-null String.
     */
    fun notifyFinishCmd(params: Map<String, Any?>) {
        runBlocking {
            channels["Finish"]?.send(FinishCmdResponse(
                params["success"] as Boolean,
                params["message"] as String,
                params["nextToPlay"] as String
            ))
        }
    }
}
