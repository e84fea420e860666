/*
 * Submits bug reports to the FenriLor API as multipart uploads through Retrofit and OkHttp,
 * reporting the outcome as a Result. The client, its logging interceptor and the Gson instance are
 * built once, when ApiClient is constructed from FenriLorConfig. submitBugReport copies the
 * screenshot from its content URI into a cache temp file, asks the SDK logger for a log file, and
 * packs both with the description and JSON metadata into one POST. Temp files are deleted after
 * the call or when an exception is caught, and server errors are turned into exception messages.
 */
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
 * Client for communicating with FenriLor API using generated Retrofit client and models.
 */
class ApiClient(
  private val config: FenriLorConfig,
  baseUrl: String = FenriLorConfig.API_URL
) {

  /**
   * This one Gson instance serializes the metadata and parses error bodies; pretty printing means
   * the metadata JSON is sent indented across several lines.
   */
  private val gson: Gson = GsonBuilder()
    .setPrettyPrinting()
    .create()

    /**
     * Writes get 60 seconds, twice the connect and read limits, because each request carries file
     * uploads.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .apply {
      if (config.enableSdkLogging) {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
          // BODY level logs whole request and response bodies, including the description and
          // metadata, so it is only enabled when SDK logging is on.
          level = HttpLoggingInterceptor.Level.BODY
          // Keep the API key out of the HTTP log
          redactHeader("Authorization")
        }
        addInterceptor(loggingInterceptor)
      }
    }
    .build()

  /**
   * Retrofit rejects a base URL that does not end in "/", and the relative "reports" path is
   * resolved against it.
   */
  private val retrofit: Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create(gson))
    .build()

  private val apiService: ApiService = retrofit.create(ApiService::class.java)

  /**
   * Submit a bug report to the FenriLor API
   * @param description Bug description text
   * @param screenshotUri Optional URI to screenshot file
   * @param metadata Additional metadata about the bug report
   * @return Result with SubmitBugReport201Response on success, or Exception on failure
   */
  suspend fun submitBugReport(
    description: String,
    screenshotUri: Uri?,
    metadata: Map<String, Any>
  ): Result<SubmitBugReport201Response> {
    // Declared here so the catch can delete the temp files too.
    var screenshotFile: File? = null
    var logFile: File? = null
    return try {
      FenriLorSDK.internalSdkLog("Submitting bug report...")
      FenriLorSDK.internalSdkLog("Description: $description")
      FenriLorSDK.internalSdkLog("Screenshot URI: $screenshotUri")

      // Prepare screenshot file
      screenshotFile = prepareScreenshotFile(config.context, screenshotUri)
      
      // Detect MIME type for the screenshot
      val mimeType = screenshotFile?.let { detectImageMimeType(it) } ?: "image/png"
      // The MIME type falls back to image/png when detection returns null or no screenshot exists.
      FenriLorSDK.internalSdkLog("Detected screenshot MIME type: $mimeType")
      
      val screenshotPart = screenshotFile?.let { file ->
        val requestFile = file.asRequestBody(mimeType.toMediaTypeOrNull())
        MultipartBody.Part.createFormData("screenshot", file.name, requestFile)
      }

      // Get log file
      logFile = FenriLorSDK.logger.writeLogsToFile(config.context)
      // Retrofit skips a null part, so a missing screenshot or log file is simply left out of the
      // multipart body.
      val logFilePart = logFile?.let { file ->
        val requestFile = file.asRequestBody("text/plain".toMediaTypeOrNull())
        MultipartBody.Part.createFormData("logFile", file.name, requestFile)
      }
      if (logFile != null) {
        FenriLorSDK.internalSdkLog("Log file prepared: ${logFile.absolutePath} (${logFile.length()} bytes)")
      } else {
        FenriLorSDK.internalSdkLog("No logs to send")
      }

      // Convert description to RequestBody
      val descriptionBody = description.toRequestBody("text/plain".toMediaTypeOrNull())

      // Convert metadata to RequestBody (as JSON string)
      val metadataJson = gson.toJson(metadata)
      // For example, mapOf("os" to 14) becomes an indented {"os": 14} object sent as the metadata
      // part.
      val metadataBody = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())

      FenriLorSDK.internalSdkLog("Sending request to ${FenriLorConfig.API_URL}/reports")

      // Make the API call
      val response = apiService.submitBugReport(
        authorization = "Bearer ${config.apiKey}",
        screenshot = screenshotPart,
        logFile = logFilePart,
        description = descriptionBody,
        metadata = metadataBody
      )

      // Clean up temporary files
      screenshotFile?.delete()
      // Deleting before the response is checked means both the success and the error branches
      // leave no temp files behind.
      logFile?.delete()

      // isSuccessful covers any 2xx status.
      if (response.isSuccessful) {
        val responseBody = response.body()
        if (responseBody != null) {
          FenriLorSDK.internalSdkLog("Bug report submitted successfully")
          if (responseBody.issueUrls.isNotEmpty()) {
            FenriLorSDK.internalSdkLog("Issue URLs: ${responseBody.issueUrls.joinToString(", ")}")
          }
          Result.success(responseBody)
        } else {
          FenriLorSDK.internalSdkLog("Empty response body", isError = true)
          // A 2xx response with no parseable body is still reported as a failure.
          Result.failure(Exception("Empty response from server"))
        }
      } else {
        val errorBody = response.errorBody()?.string()
        FenriLorSDK.internalSdkLog("API error: ${response.code()} - $errorBody", isError = true)
        
        // If the error body cannot be parsed into an Error, the catch falls back to a localized
        // message containing the HTTP status code.
        val errorMessage = try {
          val errorResponse = gson.fromJson(errorBody, Error::class.java)
          errorResponse.message
        } catch (e: Exception) {
          config.context.getString(R.string.fenrilor_error_submit_failed_with_code, response.code())
        }
        
        Result.failure(Exception(errorMessage))
      }
    } catch (e: Exception) {
      FenriLorSDK.internalSdkLog("Exception submitting bug report: ${e.message}", isError = true)
      // Deleting here covers exceptions thrown before or during the call, when the earlier cleanup
      // never ran.
      screenshotFile?.delete()
      logFile?.delete()
      // Cancellation is rethrown after cleanup so the caller's coroutine is cancelled instead of
      // receiving a failed Result.
      if (e is CancellationException) throw e
      e.printStackTrace()
      Result.failure(e)
    }
  }

  /**
   * Prepare screenshot file from URI
   */
  private fun prepareScreenshotFile(context: Context, uri: Uri?): File? {
    if (uri == null) return null

    return try {
      // A provider that yields no stream makes the report go out without a screenshot.
      val inputStream = context.contentResolver.openInputStream(uri) ?: return null
      // The file lives in the app cache directory until submitBugReport deletes it.
      val tempFile = File.createTempFile("screenshot_", ".tmp", context.cacheDir)
      
      FileOutputStream(tempFile).use { output ->
        inputStream.use { input ->
          input.copyTo(output)
        }
      }
      
      FenriLorSDK.internalSdkLog("Screenshot file prepared: ${tempFile.absolutePath} (${tempFile.length()} bytes)")
      tempFile
    } catch (e: Exception) {
      FenriLorSDK.internalSdkLog("Error preparing screenshot file: ${e.message}", isError = true)
      null
    }
  }


  /**
   * Detect MIME type from file by checking magic bytes
   */
  private fun detectImageMimeType(file: File): String? {
    return try {
      FileInputStream(file).use { input ->
        val header = ByteArray(8)
        // bytesRead is below 8 for a short file and -1 for an empty one, so it is passed on
        // together with the buffer.
        val bytesRead = input.read(header)
        detectImageMimeTypeFromBytes(header, bytesRead)
      }
    } catch (e: Exception) {
      FenriLorSDK.internalSdkLog("Error detecting image MIME type: ${e.message}", isError = true)
      // Default to PNG if detection fails
      "image/png"
    }
  }

  /**
   * Validate API key without making API calls
   */
  fun validateApiKey(): Boolean {
    // The check is purely local: "fb_1234567" has length 10 and fails, while "fb_12345678" passes.
    return config.apiKey.startsWith("fb_") && config.apiKey.length > 10
  }
}
