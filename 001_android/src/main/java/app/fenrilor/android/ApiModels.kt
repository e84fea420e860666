package app.fenrilor.android
