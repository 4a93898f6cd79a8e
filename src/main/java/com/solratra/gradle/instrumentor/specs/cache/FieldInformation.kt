package com.solratra.gradle.instrumentor.specs.cache

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * Managed type: Gradle supplies these abstract getters, so create instances through ObjectFactory.
 */
public abstract class FieldInformation {
  @Input public abstract fun getOpcode(): Property<Opcode>

  @Input public abstract fun getOwner(): Property<String>

  @Input public abstract fun getFieldName(): Property<String>

  @Input public abstract fun getFieldDescriptor(): Property<String>
}
