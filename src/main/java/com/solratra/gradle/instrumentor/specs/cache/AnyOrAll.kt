/*
 * Two-valued choice, ALL or ANY, with no behaviour of its own.
 */
package com.solratra.gradle.instrumentor.specs.cache

public enum class AnyOrAll {
  ALL,

  ANY,
}
