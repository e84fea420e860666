/*
 * Declares the two Retrofit endpoints: a multipart bug-report upload and an SDK config fetch. Both
 * are suspend functions that take an Authorization header value and return the raw Response, so
 * callers must check the status and body themselves.
 */
package app.fenrilor.android

import app.fenrilor.android.generated.models.SubmitBugReport201Response
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit service interface for the FenriLor API
 */
interface ApiService {
    /**
     * Screenshots arrive as prebuilt parts, and Retrofit omits the nullable logFile, type and
     * severity parts when they are null.
     */
    @Multipart
    @POST("reports")
    suspend fun submitBugReport(
        @Header("Authorization") authorization: String,
        @Part screenshots: List<MultipartBody.Part>,
        @Part logFile: MultipartBody.Part?,
        @Part("description") description: RequestBody,
        @Part("metadata") metadata: RequestBody,
        @Part("type") type: RequestBody?,
        @Part("severity") severity: RequestBody?
    ): Response<SubmitBugReport201Response>

    @GET("config")
    suspend fun getSdkConfig(
        @Header("Authorization") authorization: String
    ): Response<SdkConfigResponse>
}
