/*
 * A CaptureKind carrying one required Gradle input, the integer argIndex.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class ArgIndexCaptureKind : CaptureKind {
  @get:Input public abstract val argIndex: Property<Int>
}
