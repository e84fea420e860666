package app.fenrilor.android

/**
 * Log severity levels for the SDK's internal logging system.
 *
 * These levels categorize log messages by severity, allowing developers to filter
 * or understand the importance of different log entries.
 */
enum class LogLevel {
    /**
     * Verbose-level logs for detailed diagnostic information.
     *
     * This level is typically used for fine-grained debugging information
     * such as method entry/exit, loop iterations, and other highly detailed traces.
     */
    VERBOSE,
    
    /**
     * Debug-level logs for development and troubleshooting.
     *
     * This level is used for debugging information intended for developers,
     * such as variable values, state transitions, and flow control details.
     */
    DEBUG,
    
    /**
     * Info-level logs for general informational messages.
     *
     * These provide general information about the SDK's operation without
     * being overly detailed.
     */
    INFO,
    
    /**
     * Warning-level logs for potentially problematic situations.
     *
     * These indicate conditions that might lead to problems but don't necessarily
     * prevent the SDK from functioning.
     */
    WARN,
    
    /**
     * Error-level logs for error conditions.
     *
     * These indicate serious problems that have occurred.
     */
    ERROR
}
