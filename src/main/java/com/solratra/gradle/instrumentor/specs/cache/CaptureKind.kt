/*
 * Marker interface with no members, the nested value type of Capture.
 */
package com.solratra.gradle.instrumentor.specs.cache

public interface CaptureKind
