package app.fenrilor.android

import com.google.gson.annotations.SerializedName

/**
 * Body of `GET config`: the organization's public SDK settings.
 */
data class SdkConfigResponse(
    @SerializedName("showBranding")
    val showBranding: Boolean = false,
)
