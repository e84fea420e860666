package app.fenrilor.android

// The submit response model is generated in app.fenrilor.android.generated.models
