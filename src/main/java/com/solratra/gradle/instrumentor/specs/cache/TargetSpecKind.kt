package com.solratra.gradle.instrumentor.specs.cache

/** See sub-types for further descriptions. */
interface TargetSpecKind {}
