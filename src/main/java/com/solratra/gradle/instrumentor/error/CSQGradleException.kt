package com.solratra.gradle.instrumentor.error

import org.gradle.api.GradleException

// appends the cause's message, if any, to the exception message
class CSQGradleException : GradleException {
    constructor(message: String) : super(message)
    /**
     * The message is left unchanged when the cause is null or has no message.
     */
    constructor(message: String, cause: Throwable?) : super(
        message + (if (cause?.message != null) ": " + cause.message else ""),
        cause
    )
}
