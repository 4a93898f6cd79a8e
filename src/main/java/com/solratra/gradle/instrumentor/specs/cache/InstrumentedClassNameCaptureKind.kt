/*
 * Marker CaptureKind with no members; only its type distinguishes it.
 */
package com.solratra.gradle.instrumentor.specs.cache

public interface InstrumentedClassNameCaptureKind : CaptureKind
