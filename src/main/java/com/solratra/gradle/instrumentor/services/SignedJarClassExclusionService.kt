/*
 * Scans the candidate artifacts once, on the first `excludes` call, and keeps the class names of
 * every JAR that `SignedJarClassScanner` reports as signed. `excludes` then answers by set lookup.
 */
package com.solratra.gradle.instrumentor.services

import com.solratra.gradle.instrumentor.util.CSQLogger
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Classpath

abstract class SignedJarClassExclusionService : BuildService<SignedJarClassExclusionService.Parameters>, AutoCloseable {

    interface Parameters : BuildServiceParameters {
        @get:Classpath
        val candidateArtifacts: ConfigurableFileCollection
    }

    private val excludedClassNamesDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val candidates = parameters.candidateArtifacts.files

        // Entries that are not files, or lack a ".jar" extension in any case, are dropped;
        // duplicate class names from several JARs merge into one set entry.
        val found = candidates.asSequence()
            .filter { it.isFile && it.extension.equals("jar", ignoreCase = true) }
            .flatMap { artifact ->
                SignedJarClassScanner.classesInSignedJar(artifact).asSequence()
            }
            .toSet()

        CSQLogger.debug("Found ${found.size} classes in internally signed dependency JARs.")
        found
    }

    private val excludedClassNames: Set<String> by excludedClassNamesDelegate

    /**
     * Normalizes first, so "com/foo/Bar.class" and "com.foo.Bar" both match a stored
     * "com.foo.Bar".
     */
    fun excludes(className: String): Boolean =
        excludedClassNames.contains(SignedJarClassScanner.normalizeClassName(className))

    /**
     * There are no resources to release.
     */
    override fun close() {}
}
