package app.fenrilor.android

/**
 * Identity predicate for boolean flows: passes the value through unchanged.
 */
private suspend fun passBoolean(value: Boolean): Boolean = value
