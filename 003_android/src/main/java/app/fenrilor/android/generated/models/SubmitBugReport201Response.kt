package app.fenrilor.android.generated.models

import com.google.gson.annotations.SerializedName

/**
 * Body of a 201 from `POST reports`: the URLs of the issues the report created.
 */
data class SubmitBugReport201Response(
  @SerializedName(value = "issueUrls")
  val issueUrls: List<String> = emptyList(),
)
