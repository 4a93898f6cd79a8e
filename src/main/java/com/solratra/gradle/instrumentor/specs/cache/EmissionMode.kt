/*
 * Four emission choices as Gradle input values, with no behaviour here.
 */
package com.solratra.gradle.instrumentor.specs.cache

public enum class EmissionMode {
  REPLACE,

  OBSERVE_BEFORE,

  OBSERVE_AFTER_SUCCESS,

  OBSERVE_BEFORE_AND_AFTER_SUCCESS,
}
