/*
 * Holds one partial failure as a type and message pair, read by Gson from the JSON keys "type" and
 * "message".
 */
package app.fenrilor.android.generated.models

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 1)
data class PartialFailure(
  @SerializedName(value = "type")
  val type: String,
  @SerializedName(value = "message")
  val message: String,
)
