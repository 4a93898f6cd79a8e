/*
 * Method signature as Gradle inputs: class name, method name, return type and ordered parameter
 * types; changing any one changes the snapshot.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class MethodRef {
  @get:Input public abstract val className: Property<String>

  @get:Input public abstract val methodName: Property<String>

  @get:Input public abstract val returnType: Property<String>

  @get:Input public abstract val parameterTypes: ListProperty<String>
}
