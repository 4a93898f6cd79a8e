/*
 * Prints prefixed messages to standard output through one shared singleton, where setLogLevel
 * changes the threshold for all later calls and each message prints only when the current level is
 * at or above its own.
 */
package com.solratra.gradle.instrumentor.util

import com.solratra.gradle.instrumentor.util.LogLevel.DEBUG
import com.solratra.gradle.instrumentor.util.LogLevel.ERROR
import com.solratra.gradle.instrumentor.util.LogLevel.INFO
import com.solratra.gradle.instrumentor.util.LogLevel.TRACE

object CSQLogger {

  /**
   * Levels compare by LogLevel declaration order, so with this INFO default, error and info print
   * while debug and trace are dropped; NONE suppresses all output.
   */
  private var logLevel = INFO

  fun setLogLevel(level: LogLevel) {
    logLevel = level
  }

  fun error(msg: String) {
    if (logLevel >= ERROR) {
      println("CSQ Gradle Plugin (ERROR): $msg")
    }
  }

  fun info(msg: String) {
    if (logLevel >= INFO) {
      println("CSQ Gradle Plugin (INFO): $msg")
    }
  }

  fun debug(msg: String) {
    if (logLevel >= DEBUG) {
      println("CSQ Gradle Plugin (DEV): $msg")
    }
  }

  fun trace(msg: String) {
    if (logLevel >= TRACE) {
      println("CSQ Gradle Plugin (TRACE): $msg")
    }
  }
}
