/*
 * A small stand-in of the FenriLor API for tests and the example run -- NOT the real server.
 * It runs on OkHttp's MockWebServer, bound to 127.0.0.1 only, and answers the two calls the SDK
 * makes: POST reports (multipart) and GET config, both with "Authorization: Bearer <apiKey>".
 * Reports it accepts are kept in memory so a test can look at what the SDK sent.
 */
package app.fenrilor.stubs

import com.google.gson.GsonBuilder
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.blackholeSink

class FenriLorApiStub(private val showBranding: Boolean = false) : Closeable {

    /** One screenshot part as received: its declared content type and its size in bytes. */
    data class Screenshot(val contentType: String?, val size: Long)

    /** One accepted report. [metadataJson] is the metadata part's text ("" if it was absent). */
    data class KeptReport(
        val id: Int,
        val description: String,
        val type: String?,
        val severity: String?,
        val metadataJson: String,
        val screenshots: List<Screenshot>,
        val logText: String?
    )

    private val server = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val kept = CopyOnWriteArrayList<KeptReport>()
    private val nextId = AtomicInteger(1)
    @Volatile private var baseUrl: String = ""

    /** A snapshot of the reports kept so far, in the order they arrived. */
    val reports: List<KeptReport>
        get() = kept.toList()

    /** Starts the server on loopback and returns its base URL, ending in "/". */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = server.url("/").toString()
        return baseUrl
    }

    override fun close() {
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath
        val route = when {
            request.method == "POST" && path == "/reports" -> ::submitReport
            request.method == "GET" && path == "/config" -> ::sdkConfig
            else -> return error(404, "Not Found", "No such endpoint: ${request.method} $path", "not_found")
        }
        if (!hasValidKey(request.getHeader("Authorization"))) {
            return error(401, "Unauthorized", "Missing or invalid API key", "invalid_api_key")
        }
        return route(request)
    }

    /** The header must be "Bearer fb_..." with a key longer than 10 characters, as the SDK checks. */
    private fun hasValidKey(header: String?): Boolean {
        if (header == null || !header.startsWith("Bearer ")) return false
        val key = header.removePrefix("Bearer ")
        return key.startsWith("fb_") && key.length > 10
    }

    private fun sdkConfig(request: RecordedRequest): MockResponse =
        json(200, mapOf("showBranding" to showBranding))

    private fun submitReport(request: RecordedRequest): MockResponse {
        val mediaType = request.getHeader("Content-Type")?.toMediaTypeOrNull()
        val boundary = mediaType?.parameter("boundary")
        if (mediaType?.type != "multipart" || boundary == null) {
            return error(400, "Bad Request", "Body must be multipart/form-data", "invalid_body")
        }

        var description: String? = null
        var type: String? = null
        var severity: String? = null
        var metadata = ""
        var logText: String? = null
        val screenshots = mutableListOf<Screenshot>()
        try {
            MultipartReader(request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    part.use {
                        when (partName(part.headers["Content-Disposition"])) {
                            "description" -> description = part.body.readUtf8()
                            "type" -> type = part.body.readUtf8()
                            "severity" -> severity = part.body.readUtf8()
                            "metadata" -> metadata = part.body.readUtf8()
                            "logFile" -> logText = part.body.readUtf8()
                            "screenshot" -> screenshots += Screenshot(
                                part.headers["Content-Type"],
                                part.body.readAll(blackholeSink())
                            )
                            else -> Unit // unknown parts are skipped by the reader
                        }
                    }
                }
            }
        } catch (e: IOException) {
            return error(400, "Bad Request", "Malformed multipart body (${e.javaClass.simpleName})", "invalid_body")
        }

        val text = description
        if (text.isNullOrBlank()) {
            return error(400, "Bad Request", "Description is required", "missing_description")
        }
        val id = nextId.getAndIncrement()
        kept += KeptReport(id, text, type, severity, metadata, screenshots.toList(), logText)
        return json(201, mapOf("issueUrls" to listOf("${baseUrl}reports/$id")))
    }

    /** Reads the name="..." parameter of a form-data Content-Disposition header. */
    private fun partName(disposition: String?): String? =
        disposition?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("name=") }
            ?.removePrefix("name=")
            ?.trim('"')

    private fun error(status: Int, error: String, message: String, code: String): MockResponse =
        json(status, mapOf("error" to error, "message" to message, "statusCode" to status, "code" to code))

    private fun json(status: Int, body: Any): MockResponse =
        MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(body))
}
