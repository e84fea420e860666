/*
 * Sends bug reports to the backend as multipart uploads and reads a branding flag from the same
 * API, all through one Retrofit service built from the SDK config. A submission reads each
 * screenshot URI into a cache temp file, downsampling and recompressing it to JPEG when it
 * decodes. It then sniffs the file's MIME type, adds the logger's log file, and sends these with
 * the description, metadata JSON and optional type and severity. Temp files are deleted once the
 * call returns or fails. Failures come back as a Result rather than being thrown, except coroutine
 * cancellation.
 */
package app.fenrilor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.fenrilor.android.error.FenriLorException
import app.fenrilor.android.error.ErrorMapper
import app.fenrilor.android.generated.models.SubmitBugReport201Response
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds its Gson, OkHttp client and Retrofit service eagerly at construction, so the base URL is
 * checked once here rather than on each call.
 */
internal class ApiClient(
    private val config: FenriLorConfig,
    // The system property "fenrilor.apiUrl" points the SDK at another server, such as a local stand-in.
    baseUrl: String = System.getProperty("fenrilor.apiUrl") ?: FenriLorConfig.API_URL
) {
    /**
     * The same instance serialises outgoing metadata, which pretty printing sends indented, and
     * parses error bodies.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    /**
     * Writes get 60 s, twice the connect and read limits, which leaves room for streaming
     * screenshot and log parts.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .apply {
            // Only in debug mode is full request and response body logging attached.
            if (config.debug) {
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                }
                addInterceptor(loggingInterceptor)
            }
        }
        .build()

    /**
     * Retrofit requires the base URL to end with a slash, which the "reports" path logged at
     * submission relies on when appended.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private val apiService = retrofit.create(ApiService::class.java)

    suspend fun submitBugReport(
        description: String,
        screenshotUris: List<Uri>,
        metadata: Map<String, Any?>,
        type: String? = null,
        severity: String? = null
    ): Result<SubmitBugReport201Response> {
        // Both are declared outside the try so every catch branch can delete whatever temp files
        // were created before the failure.
        val screenshotFiles = mutableListOf<File>()
        var logFile: File? = null
        try {
            FenriLorSDK.internalSdkLog("Submitting bug report...")
            FenriLorSDK.internalSdkLog("Description: $description")
            FenriLorSDK.internalSdkLog("Screenshot URIs: $screenshotUris")

            // Convert screenshot URIs to MultipartBody.Part
            val screenshotParts = screenshotUris.mapNotNull { uri ->
                val file = prepareScreenshotFile(config.context, uri) ?: return@mapNotNull null
                // The file is recorded before the request is built, so a later exception still
                // cleans it up.
                screenshotFiles.add(file)

                val mimeType = detectImageMimeType(file).also {
                    FenriLorSDK.internalSdkLog("Detected screenshot MIME type: $it")
                }
                val requestFile = file.asRequestBody(mimeType.toMediaTypeOrNull())
                // Every file goes under the same form field "screenshot", so the request carries
                // one part per usable screenshot in list order; URIs that fail to load are dropped
                // rather than failing the report.
                MultipartBody.Part.createFormData("screenshot", file.name, requestFile)
            }

            logFile = FenriLorSDK.logger.writeLogsToFile(config.context)
            // A null log file yields a null part, passed through to the service as such.
            val logFilePart = logFile?.let {
                val requestFile = it.asRequestBody("text/plain".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("logFile", it.name, requestFile)
            }

            if (logFile != null) {
                FenriLorSDK.internalSdkLog("Log file prepared: ${logFile.absolutePath} (${logFile.length()} bytes)")
            } else {
                FenriLorSDK.internalSdkLog("No logs to send")
            }

            // Create request parts
            val descriptionPart = description.toRequestBody("text/plain".toMediaTypeOrNull())
            val metadataJson = gson.toJson(metadata)
            val metadataPart = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())
            val textPlain = "text/plain".toMediaTypeOrNull()
            // Type and severity stay null when not given instead of being sent as empty strings.
            val typePart = type?.toRequestBody(textPlain)
            val severityPart = severity?.toRequestBody(textPlain)

            FenriLorSDK.internalSdkLog("Sending request to ${retrofit.baseUrl()}reports")

            // Make API call
            val authHeader = "Bearer ${config.apiKey}"
            val response = apiService.submitBugReport(
                authHeader,
                screenshotParts,
                logFilePart,
                descriptionPart,
                metadataPart,
                typePart,
                severityPart
            )

            // Cleanup temporary files
            screenshotFiles.forEach { it.delete() }
            // This runs only when the call returned a response; thrown errors are cleaned up in
            // the catch blocks.
            logFile?.delete()

            return if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    FenriLorSDK.internalSdkLog("Bug report submitted successfully")
                    if (body.issueUrls.isNotEmpty()) {
                        FenriLorSDK.internalSdkLog("Issue URLs: ${body.issueUrls.joinToString(", ")}")
                    }
                    Result.success(body)
                } else {
                    FenriLorSDK.internalSdkLog("Empty response body", isError = true)
                    Result.failure(Exception("Empty response from server"))
                }
            } else {
                // The error body is read once into a string, since it can be consumed only once,
                // then both logged and parsed.
                val errorBody = response.errorBody()?.string()
                FenriLorSDK.internalSdkLog("API error: ${response.code()} - $errorBody", isError = true)
                // When the body is missing or not JSON, parsed is null and the mapper gets only
                // the status code.
                val parsed = parseErrorBody(errorBody)
                Result.failure(
                    FenriLorException(
                        ErrorMapper.fromHttp(response.code(), parsed?.code, parsed?.message)
                    )
                )
            }

        } catch (e: FenriLorException) {
            // FenriLorException is returned as is, without extra logging or re-wrapping.
            screenshotFiles.forEach { runCatching { it.delete() } }
            runCatching { logFile?.delete() }
            return Result.failure(e)
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Exception submitting bug report: ${e.message}", isError = true)
            screenshotFiles.forEach { runCatching { it.delete() } }
            runCatching { logFile?.delete() }
            // Cancellation is rethrown after cleanup so the coroutine stops instead of reporting a
            // failed Result.
            if (e is CancellationException) throw e
            return Result.failure(FenriLorException(ErrorMapper.fromThrowable(e)))
        }
    }

    /**
     * Fetch public SDK config. Returns showBranding (default false on any error).
     */
    suspend fun fetchShowBranding(): Boolean {
        try {
            val authHeader = "Bearer ${config.apiKey}"
            // Uses the same bearer header as report submission; a successful response with no body
            // also yields false.
            val response = apiService.getSdkConfig(authHeader)
            return if (response.isSuccessful) {
                response.body()?.showBranding ?: false
            } else {
                FenriLorSDK.internalSdkLog(
                    "Config fetch failed: ${response.code()}; defaulting to hiding branding",
                    isError = true
                )
                false
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Config fetch error: ${e.message}; defaulting to hiding branding", isError = true)
            return false
        }
    }

    /**
     * Gson fills these from matching JSON field names; only code and message are passed on to the
     * error mapper.
     */
    private data class ParsedError(
        val error: String? = null,
        val message: String? = null,
        val statusCode: Int? = null,
        val code: String? = null,
    )

    private fun parseErrorBody(body: String?): ParsedError? {
        /**
         * Null, empty and whitespace bodies skip parsing entirely.
         */
        if (body.isNullOrBlank()) return null
        return runCatching { gson.fromJson(body, ParsedError::class.java) }.getOrNull()
    }

    private fun prepareScreenshotFile(context: Context, uri: Uri): File? {
        return try {
            // A provider that returns no stream makes the screenshot count as unavailable, giving
            // null.
            val rawBytes = context.contentResolver.openInputStream(uri)
                ?.use { it.readBytes() } ?: return null

            val tempFile = File.createTempFile("screenshot_", ".tmp", context.cacheDir)

            // Try to downsample + recompress, but never drop the screenshot.
            val compressed = tryCompressScreenshot(rawBytes, tempFile)
            if (!compressed) {
                // When recompression fails, the original bytes are stored unchanged, so the MIME
                // sniffing later still sees their real format.
                tempFile.writeBytes(rawBytes)
            }

            FenriLorSDK.internalSdkLog(
                "Screenshot file prepared: ${tempFile.absolutePath} (${tempFile.length()} bytes, compressed=$compressed)"
            )
            tempFile
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error preparing screenshot file: ${e.message}", isError = true)
            null
        }
    }

    private fun tryCompressScreenshot(bytes: ByteArray, destination: File): Boolean {
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // With inJustDecodeBounds only the size is read; bytes that are not a decodable image
            // leave non-positive dimensions and fall back to raw bytes.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return false

            val decodeOptions = BitmapFactory.Options().apply {
                // inSampleSize is sized from MAX_SCREENSHOT_DIMENSION_PX (2000), so a 4000x3000 capture
                // is decoded at reduced resolution before the JPEG pass at quality 85.
                inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, MAX_SCREENSHOT_DIMENSION_PX)
            }
            // The result is whatever compress reports: true means the destination now holds a
            // JPEG.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: return false
            try {
                FileOutputStream(destination).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_JPEG_QUALITY, it)
                }
            } finally {
                // Native pixel memory is freed even when writing the file throws.
                bitmap.recycle()
            }
        } catch (e: Throwable) {
            FenriLorSDK.internalSdkLog("Screenshot compression failed: ${e.message}; falling back to raw bytes")
            false
        }
    }

    private fun detectImageMimeType(file: File): String {
        return try {
            val bytes = FileInputStream(file).use { input ->
                val buf = ByteArray(8)
                // read may return fewer than 8 bytes, or -1 for an empty file; the byte checks use
                // this count, so short reads fall through to PNG.
                val read = input.read(buf)
                buf to read
            }
            detectImageMimeTypeFromBytes(bytes.first, bytes.second)
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error detecting image MIME type: ${e.message}", isError = true)
            "image/png"
        }
    }
}

/**
 * Upper bound for the longest edge after sampling, before JPEG encoding.
 */
private const val MAX_SCREENSHOT_DIMENSION_PX = 2000
/**
 * JPEG quality on Bitmap.compress's 0 to 100 scale.
 */
private const val SCREENSHOT_JPEG_QUALITY = 85

/** Smallest power of two by which the longest edge must be divided to stay within [maxDimension]px. */
internal fun computeSampleSize(width: Int, height: Int, maxDimension: Int): Int {
    var sample = 1
    val longestEdge = maxOf(width, height)
    // Integer division decides the stop: for a longest edge of 4500 and limit 2000, 4500 > 2000
    // gives 2, 2250 > 2000 gives 4, and 1125 stops at 4.
    while (longestEdge / sample > maxDimension) sample *= 2
    return sample
}

/**
 * Detects image MIME type from the JPEG/PNG signature in its leading bytes.
 */
internal fun detectImageMimeTypeFromBytes(bytes: ByteArray, bytesRead: Int): String = when {
    // Only two bytes are needed for JPEG, so a two-byte read can still match.
    bytesRead >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
    // At least eight bytes must have been read, though only the first four are compared.
    bytesRead >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
        bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
    else -> "image/png" // Default to PNG (lossless, prioritize image quality)
}
