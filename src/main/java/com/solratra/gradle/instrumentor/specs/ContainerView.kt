/*
 * Read-only view holding proto injection and replacement specs in string-keyed lists, plus a class
 * prefix blocklist; as a data class it gets value equality and copy().
 */
package com.solratra.gradle.instrumentor.specs

import com.solratra.gradle.build.InstrumentationSpecProtos

public data class ContainerView(
  val injectionSpecsGroupedByTargetNameMap:
  Map<String, List<InstrumentationSpecProtos.InstructionInjectionSpec>>,
  val replacementSpecsGroupedByNameAndDescriptor:
  Map<String, List<InstrumentationSpecProtos.InvocationReplacementSpec>>,
  val constructorReplacementSpecsGroupedByNameAndDescriptor:
  Map<String, List<InstrumentationSpecProtos.InvocationReplacementSpec>>,
  val injectionsClassPrefixBlocklist: List<String>,
)
