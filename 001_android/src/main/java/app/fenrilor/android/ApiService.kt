package app.fenrilor.android

import app.fenrilor.android.generated.models.SubmitBugReport201Response
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit API interface for FenriLor API using generated client.
 */
interface ApiService {
  
  /**
   * Submit a bug report to the FenriLor API
   * @param authorization Bearer token for authentication
   * @param screenshot Multipart file part for screenshot (optional)
   * @param logFile Multipart file part for log file (optional)
   * @param description Bug description as RequestBody
   * @param metadata JSON metadata as RequestBody
   * @return Response wrapping SubmitBugReport201Response on success
   */
  @Multipart
  @POST("reports")
  suspend fun submitBugReport(
    @Header("Authorization") authorization: String,
    @Part screenshot: MultipartBody.Part?,
    @Part logFile: MultipartBody.Part?,
    @Part("description") description: RequestBody,
    @Part("metadata") metadata: RequestBody
  ): Response<SubmitBugReport201Response>
}
