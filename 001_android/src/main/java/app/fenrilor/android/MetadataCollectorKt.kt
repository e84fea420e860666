/*
 * Turns manufacturer and model strings into one capitalized device name.
 */
@file:JvmName("MetadataCollectorKt")

package app.fenrilor.android

fun formatDeviceName(manufacturer: String, model: String): String {
    // Example: "abc" and "X1" give "Abc X1"; a model already starting with the brand is used
    // alone.
    if (model.startsWith(manufacturer, ignoreCase = true)) {
        return capitalizeWords(model)
    }
    return "${capitalizeWords(manufacturer)} $model"
}

fun capitalizeWords(str: String): String {
    return str.split(" ").joinToString(" ") { word ->
        if (word.isNotEmpty()) {
            word.first().uppercase() + word.substring(1)
        } else {
            word
        }
    }
}
