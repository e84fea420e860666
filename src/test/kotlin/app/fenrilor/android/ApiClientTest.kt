/*
 * Checks the SDK's API client against a MockWebServer: what a successful report returns, the
 * message each kind of failure carries, how a large screenshot is shrunk and re-encoded in the
 * multipart upload, and what the branding lookup falls back to. Each test swaps the canned
 * responses held in two fields, and the dispatcher reads those fields on every request, so a
 * response set before a call is the one that call gets. The SDK is started only after the server's
 * URL is put into a system property, and it is shut down before the server stops.
 */
package app.fenrilor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.fenrilor.android.error.FenriLorException
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private var reportResponse = MockResponse()
    private var configResponse = MockResponse().setBody("""{"showBranding":true}""")

    @Before
    fun setUp() {
        // "/config" requests get configResponse and every other path gets reportResponse; because
        // the fields are read at dispatch time, reassigning them mid-test takes effect on the next
        // request.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/config") configResponse else reportResponse
        }
        // Port 0 lets the system pick a free port on the loopback address; the next line reads the
        // resulting URL back from the server.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("fenrilor.apiUrl", server.url("/").toString())
        // Started after the property is set, so the client it builds talks to the mock server.
        FenriLorSDK.start(config())
    }

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        server.shutdown()
        System.clearProperty("fenrilor.apiUrl")
    }

    private fun submit(uris: List<Uri> = emptyList()) = runBlocking {
        // runBlocking runs the suspending call inside a plain test; the description, custom data,
        // type "BUG" and severity "HIGH" are fixed, and only the attachments vary.
        FenriLorSDK.apiClient.submitBugReport("It broke", uris, mapOf("k" to "v"), "BUG", "HIGH")
    }

    private fun failureMessage(result: Result<*>): String =
        (result.exceptionOrNull() as FenriLorException).message!!

    @Test
    fun successReturnsTheIssueUrls() {
        reportResponse = MockResponse().setResponseCode(201).setBody("""{"issueUrls":["https://issues/1","https://issues/2"]}""")
        assertEquals(listOf("https://issues/1", "https://issues/2"), submit().getOrThrow().issueUrls)
    }

    @Test
    fun failuresCarryTheTextTheScreenShows() {
        reportResponse = MockResponse().setResponseCode(401)
            .setBody("""{"error":"Unauthorized","message":"Invalid API key","statusCode":401,"code":"invalid_api_key"}""")
        // A JSON error body wins: its "message" becomes the exception text, and its status and
        // code are kept on the error.
        val withBody = submit().exceptionOrNull() as FenriLorException
        assertEquals("Invalid API key", withBody.message)
        assertEquals(401, withBody.error.status)
        assertEquals("invalid_api_key", withBody.error.code)

        reportResponse = MockResponse().setResponseCode(500)
        // With no body, the message falls back to the localized template filled with the HTTP
        // status.
        assertEquals(app.getString(R.string.fenrilor_error_submit_failed_with_code, 500), failureMessage(submit()))

        reportResponse = MockResponse().setResponseCode(502).setBody("<html>gateway</html>")
        // A non-JSON body is handled the same as no body.
        assertEquals(app.getString(R.string.fenrilor_error_submit_failed_with_code, 502), failureMessage(submit()))

        server.shutdown()
        // With the server gone the request cannot connect, which maps to the network-error string
        // instead of a status-based one.
        assertEquals(app.getString(R.string.fenrilor_error_network), failureMessage(submit()))
    }

    @Test
    fun aLargeScreenshotIsSentDownscaledAsJpeg() {
        val png = File(app.cacheDir, "big.png")
        png.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        reportResponse = MockResponse().setResponseCode(201).setBody("""{"issueUrls":[]}""")

        assertTrue(submit(listOf(Uri.fromFile(png))).isSuccess)

        val request = server.takeRequest()
        // The boundary is taken from the request's Content-Type so MultipartReader can split the
        // body into its parts.
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                // Running out of parts without finding one named "screenshot" fails the test here.
                val part = reader.nextPart() ?: error("no screenshot part")
                if (part.headers["Content-Disposition"]!!.contains("name=\"screenshot\"")) {
                    assertEquals("image/jpeg", part.headers["Content-Type"])
                    val bytes = part.body.readByteArray()
                    // inJustDecodeBounds reads only the image size, without decoding the pixels.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    // A 4000 x 3000 PNG comes back as a 2000 x 1500 JPEG: half on each side, with
                    // the 4:3 ratio kept.
                    assertEquals(2000, opts.outWidth)
                    assertEquals(1500, opts.outHeight)
                    // A non-local return from the inline use block ends the test once the
                    // screenshot part has been checked.
                    return
                }
            }
        }
    }

    @Test
    fun brandingIsHiddenWhenTheConfigFetchFails() {
        configResponse = MockResponse().setResponseCode(500)
        // A 500 from /config yields false, so branding stays hidden when it cannot be confirmed.
        assertFalse(runBlocking { FenriLorSDK.apiClient.fetchShowBranding() })
    }
}
