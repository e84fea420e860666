package app.fenrilor.android

import android.content.Context
import android.net.Uri
import app.fenrilor.android.generated.models.Error
import app.fenrilor.android.generated.models.SubmitBugReport201Response
import com.google.gson.Gson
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
 * API client for FenriLor SDK
 */
class ApiClient(
    private val config: FenriLorConfig,
    baseUrl: String = FenriLorConfig.API_URL
) {
    /**
     * Pretty printing also shapes the metadata JSON sent in the request and is the same instance
     * used to parse error bodies.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private val okHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        // Writes get a longer window than reads because the request body may carry a screenshot
        // and a log file.
        writeTimeout(60, TimeUnit.SECONDS)

        // Add logging interceptor in debug mode
        if (config.debug) {
            // BODY level logs full request and response payloads, so it is only installed when
            // config.debug is set.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                // Keep the API key out of the logs
                redactHeader("Authorization")
            }
            addInterceptor(loggingInterceptor)
        }
    }.build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private val apiService: ApiService = retrofit.create(ApiService::class.java)

    /**
     * Submit a bug report to the API
     * @param description The bug description text
     * @param screenshotUri Optional screenshot URI
     * @param metadata Device and app metadata
     * @return Result containing SubmitBugReport201Response on success
     */
    suspend fun submitBugReport(
        description: String,
        screenshotUri: Uri?,
        metadata: Map<String, Any>
    ): Result<SubmitBugReport201Response> {
        // Every failure, including network and parsing exceptions, is returned as Result.failure
        // rather than thrown to the caller; only cancellation is rethrown. Both temp files are
        // declared here so the catch can delete them.
        var screenshotFile: File? = null
        var logFile: File? = null
        return try {
            FenriLorSDK.internalSdkLog("Submitting bug report...")
            FenriLorSDK.internalSdkLog("Description: $description")
            FenriLorSDK.internalSdkLog("Screenshot URI: $screenshotUri")

            // Prepare screenshot file
            screenshotFile = prepareScreenshotFile(config.context, screenshotUri)

            // Detect the actual image type from file content
            val detectedMimeType = screenshotFile?.let { detectImageMimeType(it) } ?: "image/png"
            FenriLorSDK.internalSdkLog("Detected screenshot MIME type: $detectedMimeType")

            // When there is no screenshot the part is null, and Retrofit leaves a null @Part out
            // of the multipart request.
            val screenshotPart = screenshotFile?.let { file ->
                val requestFile = file.asRequestBody(detectedMimeType.toMediaTypeOrNull())
                MultipartBody.Part.createFormData("screenshot", file.name, requestFile)
            }

            // Prepare log file
            logFile = FenriLorSDK.logger.writeLogsToFile(config.context)
            val logFilePart = logFile?.let { file ->
                val requestFile = file.asRequestBody("text/plain".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("logFile", file.name, requestFile)
            }

            // The log file is captured before upload so its path and size can be logged; null
            // means the logger had nothing to write.
            if (logFile != null) {
                FenriLorSDK.internalSdkLog("Log file prepared: ${logFile.absolutePath} (${logFile.length()} bytes)")
            } else {
                FenriLorSDK.internalSdkLog("No logs to send")
            }

            // Create description part
            val descriptionPart = description.toRequestBody("text/plain".toMediaTypeOrNull())

            // Create metadata part (as JSON string)
            val metadataJson = gson.toJson(metadata)
            // Metadata travels as one JSON string part, so nested maps and lists are serialized by
            // Gson rather than sent as separate fields.
            val metadataPart = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())

            // Make API call
            FenriLorSDK.internalSdkLog("Sending request to ${FenriLorConfig.API_URL}/reports")
            val response = apiService.submitBugReport(
                authorization = "Bearer ${config.apiKey}",
                screenshot = screenshotPart,
                logFile = logFilePart,
                description = descriptionPart,
                metadata = metadataPart
            )

            // Clean up temporary files
            screenshotFile?.delete()
            logFile?.delete()

            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx response with no body is still reported as a failure.
                if (body != null) {
                    FenriLorSDK.internalSdkLog("Bug report submitted successfully")
                    body.issueUrls.let { urls ->
                        if (urls.isNotEmpty()) {
                            FenriLorSDK.internalSdkLog("Issue URLs: ${urls.joinToString(", ")}")
                        }
                    }
                    Result.success(body)
                } else {
                    FenriLorSDK.internalSdkLog("Empty response body", isError = true)
                    Result.failure(Exception("Empty response from server"))
                }
            } else {
                // errorBody().string() consumes the body, so it can be read only once; it is kept
                // for both the log and the parse.
                val errorBody = response.errorBody()?.string()
                FenriLorSDK.internalSdkLog("API error: ${response.code()} - $errorBody", isError = true)

                // Parse error message from response
                val errorMessage = try {
                    // A null or blank errorBody makes fromJson return null, and the resulting
                    // NullPointerException falls through to the localized fallback message.
                    val error = gson.fromJson(errorBody, Error::class.java)
                    error.message
                } catch (e: Exception) {
                    config.context.getString(R.string.fenrilor_error_submit_failed_with_code, response.code())
                }

                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Exception submitting bug report: ${e.message}", isError = true)
            screenshotFile?.delete()
            logFile?.delete()
            if (e is CancellationException) throw e
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Prepare a screenshot file from URI for upload
     */
    private fun prepareScreenshotFile(context: Context, uri: Uri?): File? {
        // No URI means the report is sent without a screenshot part.
        if (uri == null) return null

        return try {
            val contentResolver = context.contentResolver
            // openInputStream returns null for some providers; that is treated the same as having
            // no screenshot.
            val inputStream = contentResolver.openInputStream(uri) ?: return null

            // Create a temporary file in the cache directory
            val tempFile = File.createTempFile("screenshot_", ".tmp", context.cacheDir)

            // Copy the URI content to the temporary file
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.use { input ->
                    input.copyTo(outputStream)
                }
            }

            // The temp file lives in the cache directory so it is removed by the caller after
            // upload, or by the system under storage pressure.
            FenriLorSDK.internalSdkLog("Screenshot file prepared: ${tempFile.absolutePath} (${tempFile.length()} bytes)")
            tempFile
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error preparing screenshot file: ${e.message}", isError = true)
            null
        }
    }

    /**
     * Detect image MIME type from file content (magic bytes)
     */
    private fun detectImageMimeType(file: File): String? {
        return try {
            FileInputStream(file).use { inputStream ->
                val bytes = ByteArray(8)
                // Fewer than 8 bytes may be read for short files; bytesRead is passed on so only
                // the filled prefix is examined.
                val bytesRead = inputStream.read(bytes)
                detectImageMimeTypeFromBytes(bytes, bytesRead)
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error detecting image MIME type: ${e.message}", isError = true)
            "image/png" // Default fallback
        }
    }

}
