/*
 * Finds the AAR of one resolved external dependency and reads text-format instrumentation specs
 * packed inside it. The archive is chosen once, at construction, by group and module name. Both
 * loaders reopen it on each call and parse only entries under the shared path prefix. Regular
 * specs are merged into one list, while compose lifecycle entries are each parsed into their own
 * named bundle.
 */
package com.solratra.gradle.instrumentor.specs.pbtxt

import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.compose.lifecycle.COMPOSE_LIFECYCLE_EXTENSION
import com.solratra.gradle.instrumentor.compose.lifecycle.ComposeLifecycleBundle
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.google.protobuf.TextFormat
import java.io.File
import java.util.Collections
import java.util.jar.JarFile
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult

internal class AarPbtxtFileProvider(
    resolvedArtifacts: Set<ResolvedArtifactResult>,
    resolvedAutocaptureDepGroup: String,
    resolvedAutocaptureDepName: String
) : PbtxtFileProvider<File> {
    /**
     * Null when no artifact matches. If several match, the first in the set's iteration order is
     * used.
     */
    override val pbtxtFileProvider: File? = resolvedArtifacts
        .filter {
            val componentIdentifier = it.id.componentIdentifier
            // Project dependencies and other non-module identifiers are skipped, so only an
            // external module with exactly this group and name counts.
            componentIdentifier is ModuleComponentIdentifier &&
                componentIdentifier.group == resolvedAutocaptureDepGroup &&
                componentIdentifier.module == resolvedAutocaptureDepName
        }
        .map { it.file }
        .firstOrNull()

    override fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList {
        CSQLogger.debug("AarPbtxtFileProvider.loadInstrumentationSpecs called: $pbtxtFileProvider")
        val builder = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
        // Without an AAR the builder is never filled, so an empty spec list is returned instead of
        // an error.
        pbtxtFileProvider?.let {
            JarFile(it).use {
                // Entries are merged in the archive's stored order. Repeated fields accumulate, so
                // every matching file adds to the one list.
                Collections.list(it.entries())
                    .filter {
                        it.name.startsWith(ENTRY_PREFIX) && it.name.endsWith(".pbtxt")
                    }
                    .forEach { entry ->
                        CSQLogger.debug("Loading from: ${entry.name}")
                        it.getInputStream(entry).use { file ->
                            TextFormat.merge(file.bufferedReader(), builder)
                        }
                    }
            }
        }
        return builder.build()
    }

    /**
     * Enumerate every `<name>.compose-lifecycle` text-format SpecList entry in this AAR, sorted by
     * entry name. Each returned bundle carries its name (basename minus `.compose-lifecycle`) and
     * the parsed payload. Returns an empty list when there is no AAR.
     */
    override fun loadComposeLifecycleBundles(): List<ComposeLifecycleBundle> {
        val aar = pbtxtFileProvider ?: return emptyList()
        // toList runs inside use so the lazy sequence is fully read before the jar is closed.
        return JarFile(aar).use { jar ->
            jar.entries().asSequence()
                .filter {
                    !it.isDirectory &&
                        it.name.startsWith(ENTRY_PREFIX) &&
                        it.name.endsWith(COMPOSE_LIFECYCLE_EXTENSION)
                }
                .sortedBy { it.name }
                .map { entry ->
                    val specBuilder = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
                    jar.getInputStream(entry).use { input ->
                        TextFormat.merge(input.bufferedReader(), specBuilder)
                    }
                    // For an entry "dir/sub/foo" plus the extension, the bundle name is "foo".
                    val name = entry.name.substringAfterLast('/')
                        .removeSuffix(COMPOSE_LIFECYCLE_EXTENSION)
                    ComposeLifecycleBundle(name, specBuilder.build())
                }
                .toList()
        }
    }

    companion object {
        internal const val ENTRY_PREFIX = "com/contentsquare/android/instrumentation"
    }
}
