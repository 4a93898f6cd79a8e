package com.solratra.gradle.instrumentor.util

/**
 * Log levels (ordered lowest to highest)
 */
enum class LogLevel {
  /**
   * NONE must stay first: as the lowest level, it makes CSQLogger print nothing.
   */
  NONE,
  ERROR,
  INFO,
  DEBUG,
  TRACE
}
