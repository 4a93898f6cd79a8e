/*
 * Field access description as four Gradle inputs, an Opcode value, owner, field name and field
 * descriptor; none is marked optional, so all must be set.
 */
package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

public abstract class FieldInformation {
  @get:Input public abstract val opcode: Property<Opcode>

  @get:Input public abstract val owner: Property<String>

  @get:Input public abstract val fieldName: Property<String>

  @get:Input public abstract val fieldDescriptor: Property<String>
}
