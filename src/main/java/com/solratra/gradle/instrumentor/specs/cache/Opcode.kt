/*
 * Enumerates three constants, two named after JVM field-read instructions GETFIELD and GETSTATIC.
 */
package com.solratra.gradle.instrumentor.specs.cache

enum class Opcode {
    GETFIELD,
    GETFIELD_LOADTHIS,
    GETSTATIC,
}
