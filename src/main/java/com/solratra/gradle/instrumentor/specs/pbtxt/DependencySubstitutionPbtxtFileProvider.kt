/*
 * Finds the instrumentation spec files of a dependency that Gradle substituted with a project, and
 * reads them as text-format protobuf. The lazily checked project identifier feeds
 * resolveInstrumentationDirectory, which both load methods call. That method looks for the project
 * directory in three places, in order: the current build's project tree, then an included build
 * whose name matches the longest prefix of the project path, then a sibling directory. A missing
 * directory gives an empty result, not an error. A substitution that did not select a project
 * throws the first time the identifier is read.
 */
package com.solratra.gradle.instrumentor.specs.pbtxt

import com.solratra.gradle.build.InstrumentationSpecProtos.InstrumentationSpecList
import com.solratra.gradle.instrumentor.compose.lifecycle.COMPOSE_LIFECYCLE_EXTENSION
import com.solratra.gradle.instrumentor.compose.lifecycle.ComposeLifecycleBundle
import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.google.protobuf.TextFormat
import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult

class DependencySubstitutionPbtxtFileProvider(
    resolvedDependencyResult: ResolvedDependencyResult,
    private val resolvedDependencyCoordinate: String,
    private val project: Project,
) : PbtxtFileProvider<ProjectComponentIdentifier> {
    // The substituted dependency must resolve to a project of the build; anything else is rejected.
    override val pbtxtFileProvider: ProjectComponentIdentifier? by lazy {
        // Being lazy, this check and its exception run on first access, which is the debug log in
        // either load method, not construction.
        when (val identifier = resolvedDependencyResult.selected.id) {
            is ProjectComponentIdentifier -> {
                CSQLogger.debug("$resolvedDependencyCoordinate has been substituted with ${resolvedDependencyResult.selected.id.displayName}.")
                identifier
            }

            else -> throw CSQGradleException("Unexpected dependency substitution: $resolvedDependencyCoordinate -> ${resolvedDependencyResult.selected.id.displayName}.")
        }
    }

    override fun loadInstrumentationSpecs(): InstrumentationSpecList {
        CSQLogger.debug("DependencySubstitutionPbtxtFileProvider.loadInstrumentationSpecs called: $pbtxtFileProvider")

        val instrumentationDirectory = resolveInstrumentationDirectory()
            ?: return InstrumentationSpecList.getDefaultInstance()

        // listFiles returns null for an unreadable or non-directory path; orEmpty turns that into
        // no files. Sorting by name fixes the merge order across machines.
        val pbtxtFiles = instrumentationDirectory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension == "pbtxt" }
            .sortedBy { it.name }

        val builder = InstrumentationSpecList.newBuilder()
        for (pbtxtFile in pbtxtFiles) {
            CSQLogger.debug("Loading from: ${pbtxtFile.absolutePath}")
            // Every file merges into the same builder, so repeated fields from all files are
            // concatenated, and a singular field set in a later file replaces the earlier value.
            pbtxtFile.bufferedReader().use { reader ->
                TextFormat.merge(reader, builder)
            }
        }

        return builder.build()
    }

    override fun loadComposeLifecycleBundles(): List<ComposeLifecycleBundle> {
        val instrumentationDirectory = resolveInstrumentationDirectory() ?: return emptyList()
        val bundleFiles = instrumentationDirectory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.endsWith(COMPOSE_LIFECYCLE_EXTENSION) }
            .sortedBy { it.name }

        // Each bundle file gets its own builder so bundles never mix. For a file named "abc"
        // followed by COMPOSE_LIFECYCLE_EXTENSION, the bundle name is "abc".
        return bundleFiles.map { bundleFile ->
            val builder = InstrumentationSpecList.newBuilder()
            bundleFile.bufferedReader().use { reader ->
                TextFormat.merge(reader, builder)
            }
            ComposeLifecycleBundle(
                bundleFile.name.removeSuffix(COMPOSE_LIFECYCLE_EXTENSION),
                builder.build(),
            )
        }
    }

    private fun resolveInstrumentationDirectory(): File? {
        val specProjectComponentId = pbtxtFileProvider ?: return null
        // The current-build lookup runs first; the included-build search, with its sibling
        // fallback, runs only when the project path is not in this build.
        val specProjectDirectory = specProjectComponentId.getProjectDirFromDependencySubstitution()
            ?: specProjectComponentId.getProjectDirFromIncludedBuild()

        if (specProjectDirectory == null) {
            CSQLogger.debug(
                "No project directory found for ${specProjectComponentId.displayName}. " +
                    "Skipping instrumentation resources for $resolvedDependencyCoordinate."
            )
            return null
        }

        // The spec files are expected at this fixed path relative to the resolved project
        // directory.
        val instrumentationDirectory = specProjectDirectory.resolve(
            "publishing/aarFiles/com/contentsquare/android/instrumentation"
        )

        if (!instrumentationDirectory.isDirectory) {
            CSQLogger.debug(
                "No instrumentation directory found for ${specProjectComponentId.displayName} " +
                    "at ${instrumentationDirectory.absolutePath}"
            )
            return null
        }

        CSQLogger.debug("Resolved instrumentation directory for $resolvedDependencyCoordinate to ${instrumentationDirectory.absolutePath}")
        return instrumentationDirectory
    }

    private fun ProjectComponentIdentifier.getProjectDirFromDependencySubstitution(): File? {
        // findProject returns null when the path is not in this build's project tree, for example
        // when it belongs to an included build.
        val internalProject = project.rootProject.findProject(projectPath)?.projectDir
        if (internalProject != null) {
            CSQLogger.info("Component $displayName root from dependency substitution: $internalProject")
            return internalProject
        }

        return null
    }

    private fun ProjectComponentIdentifier.getProjectDirFromIncludedBuild(): File? {
        // For displayName "project :lib:core", the prefix removal gives ":lib:core", and the split
        // with blank filtering gives ["lib", "core"].
        val componentPath = displayName.removePrefix("project ").trim()
        val componentPathParts = componentPath.split(":").filter { it.isNotBlank() }
        if (componentPathParts.isEmpty()) return null

        val visibleIncludedBuilds = project.gradle.includedBuilds.toList()

        CSQLogger.debug(
            "Resolving included-build project $displayName. Visible included builds: ${
                visibleIncludedBuilds.joinToString { "${it.name}=${it.projectDir}" }
            }"
        )

        // Pick the included build whose name segments match the longest prefix of the component path.
        val matchingIncludedBuild = visibleIncludedBuilds
            .mapNotNull { includedBuild ->
                val includedBuildPathParts = includedBuild.name
                    .removePrefix(":")
                    .split(":")
                    .filter { it.isNotBlank() }

                if (includedBuildPathParts.isEmpty()) return@mapNotNull null
                // An included build named "lib" matches ["lib", "core"] with a count of 1. A build
                // named "other" is dropped.
                if (componentPathParts.take(includedBuildPathParts.size) != includedBuildPathParts) return@mapNotNull null

                IncludedBuildMatch(includedBuild.projectDir, includedBuildPathParts.size)
            }
            .maxByOrNull { it.matchedSegmentCount }

        // Segments past the matched prefix are appended to the build's directory, so the "lib"
        // match yields <lib projectDir>/core.
        val resolvedFromIncludedBuild = matchingIncludedBuild?.let { match ->
            componentPathParts.drop(match.matchedSegmentCount)
                .fold(match.projectDir) { current, pathPart -> File(current, pathPart) }
        }

        if (resolvedFromIncludedBuild != null) {
            CSQLogger.info("Component $displayName root from included build: $resolvedFromIncludedBuild")
            return resolvedFromIncludedBuild
        }

        // This fallback assumes the first path segment names a directory that sits beside the root
        // project or an included build.
        val fallbackBuildName = componentPathParts.first()
        // The root project's parent directory comes first, so it wins over the included builds'
        // parents. distinct drops the repeats that appear when builds share one parent.
        val fallbackRoots = buildList {
            project.rootProject.projectDir.parentFile?.let(::add)
            visibleIncludedBuilds.forEach { includedBuild ->
                includedBuild.projectDir.parentFile?.let(::add)
            }
        }.distinct()

        val fallbackBuildRoot = fallbackRoots
            .map { File(it, fallbackBuildName) }
            .firstOrNull { it.exists() && it.isDirectory }

        if (fallbackBuildRoot != null) {
            // The first segment is already the directory name, so only the rest is appended,
            // giving <parent>/lib/core.
            val resolvedFromSibling = componentPathParts.drop(1)
                .fold(fallbackBuildRoot) { current, pathPart -> File(current, pathPart) }
            CSQLogger.info("Component $displayName root from sibling checkout fallback: $resolvedFromSibling")
            return resolvedFromSibling
        }

        return null
    }

    /**
     * Pairs a candidate build directory with the number of path segments it matched, for the
     * maxByOrNull choice above.
     */
    private data class IncludedBuildMatch(
        val projectDir: File,
        val matchedSegmentCount: Int,
    )
}
