/*
 * Gradle plugin for Android projects that, for every variant, gathers instrumentation specs from
 * the resolved runtime classpath and hands them to three bytecode class-transform factories
 * through shared build services. Before packaging, it also rewrites the variant's resource JAR so
 * that it carries class-name mappings. apply first rejects conflicting legacy plugins, sets the
 * log level, registers the csq DSL and checks the Android Gradle Plugin version. The spec list is
 * a local variable that an afterResolve hook on the runtime classpath fills in; the fingerprint
 * and specs-service providers read it lazily, so they see whatever list exists when they are
 * queried. Configuration, specs, transform data and signed-JAR exclusion each live in a named
 * shared service per project and variant.
 */
package com.solratra.gradle.instrumentor

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.CommonExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.compose.lifecycle.ComposeLifecycleBundleSelector
import com.solratra.gradle.instrumentor.config.CSQConfigExtension
import com.solratra.gradle.instrumentor.config.CSQVariantDslExtension
import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.services.ConfigService
import com.solratra.gradle.instrumentor.services.InstrumentationSpecsService
import com.solratra.gradle.instrumentor.services.SignedJarClassExclusionService
import com.solratra.gradle.instrumentor.services.TransformDataService
import com.solratra.gradle.instrumentor.specs.InstrumentationSpecsContainer
import com.solratra.gradle.instrumentor.specs.instrumentationSpecsFingerprint
import com.solratra.gradle.instrumentor.specs.cache.toGradle
import com.solratra.gradle.instrumentor.specs.pbtxt.AarPbtxtFileProvider
import com.solratra.gradle.instrumentor.specs.pbtxt.CustomSpecsPbtxtFileProvider
import com.solratra.gradle.instrumentor.specs.pbtxt.DependencySubstitutionPbtxtFileProvider
import com.solratra.gradle.instrumentor.specs.pbtxt.PbtxtFileProvider
import com.solratra.gradle.instrumentor.transform.inspector.InjectionClassInspectorFactory
import com.solratra.gradle.instrumentor.transform.inspector.InspectorParams
import com.solratra.gradle.instrumentor.transform.inspector.LambdaClassInspectorFactory
import com.solratra.gradle.instrumentor.transform.inspector.ReplacementClassInspectorFactory
import com.solratra.gradle.instrumentor.transform.instrumentor.ReplacementMethodInstrumentor
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.LogLevel
import com.google.common.io.ByteStreams
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.component.ModuleComponentSelector
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider

/**
 * Holds no fields of its own; all per-variant state lives in local variables captured by callbacks
 * and in the named shared services registered in apply.
 */
class CSQPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Runs before anything else, so a conflicting legacy plugin fails the build before any
        // DSL, service or transform is registered.
        rejectLegacyPlugins(project)

        // The empty default means an unset property selects INFO; matching ignores case, so
        // -Dcsq.logging=DEBUG selects DEBUG.
        val csqLogLevel = System.getProperty(CSQ_LOG_LEVEL_SYSTEM_PROP, "")
        when (csqLogLevel.lowercase(Locale.ROOT)) {
            "none" -> CSQLogger.setLogLevel(LogLevel.NONE)
            "error" -> CSQLogger.setLogLevel(LogLevel.ERROR)
            "info", "" -> CSQLogger.setLogLevel(LogLevel.INFO)
            "debug" -> CSQLogger.setLogLevel(LogLevel.DEBUG)
            "trace" -> CSQLogger.setLogLevel(LogLevel.TRACE)
            else -> {
                // Any other value, for example verbose, also falls back to INFO, and the notice is
                // logged after INFO has been set.
                CSQLogger.setLogLevel(LogLevel.INFO)
                CSQLogger.info("Unknown log level ($CSQ_LOG_LEVEL_SYSTEM_PROP=$csqLogLevel). Defaulting to INFO.")
            }
        }

        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // Adds a csq block to the android extension, to build types and to product flavors; each
        // variant then gets a CSQVariantDslExtension built from that variant's config, which the
        // config service reads later.
        androidComponents.registerExtension(
            DslExtension
                .Builder("csq")
                .extendProjectWith(CSQConfigExtension::class.java)
                .extendBuildTypeWith(CSQConfigExtension::class.java)
                .extendProductFlavorWith(CSQConfigExtension::class.java)
                .build()
        ) { project.objects.newInstance(CSQVariantDslExtension::class.java, it) }

        // Checked after the DSL is registered; a project on 8.0 compares lower than 8.1 and fails
        // here, while 8.1 or newer continues.
        if (androidComponents.pluginVersion < MIN_SUPPORTED_AGP_VERSION) {
            throw CSQGradleException("CSQ requires $MIN_SUPPORTED_AGP_VERSION or higher. Project uses ${androidComponents.pluginVersion}")
        }

        // The project-level csq block is read from this extension when the config service is
        // registered.
        val androidCommon = project.extensions.getByType(CommonExtension::class.java)
        // Computed once per project and shared by every transform registration of every variant.
        val instrumentorImplementationClasspath = instrumentorImplementationClasspath(project)

        androidComponents.onVariants { variant ->
            val runtimeClasspathName = "${variant.name}RuntimeClasspath"
            val config = project.configurations.find { it.name == runtimeClasspathName }
            if (config == null) {
                CSQLogger.error("$runtimeClasspathName configuration not found. CSQ is unable to resolve dependencies for ${variant.name}. The CSQ instrumentor will not run.")
                return@onVariants
            }
            CSQLogger.debug("Located $config for ${project.path}:${variant.name}.")

            // Created before the transforms are registered because all three registrations below
            // receive this same context.
            val signedJarExclusion = createSignedJarExclusionContext(project, config, variant.name)
            config.configureCsqNavigationCompatibilityDependencyInjection(project, variant.name)

            // Empty until the runtime classpath resolves, then replaced as a whole by the
            // afterResolve hook; the providers below read it lazily, so anything evaluated before
            // resolution sees no specs.
            var instrumentationSpecsContainers: List<InstrumentationSpecsContainer> = listOf()
            val incoming = config.incoming
            incoming.afterResolve {
                val customSpecsPbtxtFileProvider = CustomSpecsPbtxtFileProvider(variant)
                // A custom specs provider wins outright: when its pbtxtFileProvider is non-null,
                // only that provider is used and no dependency is scanned; otherwise the providers
                // come from the resolved dependency graph.
                val pbtxtFileProviders = customSpecsPbtxtFileProvider.pbtxtFileProvider?.let { listOf(customSpecsPbtxtFileProvider) } ?: getPbtxtProviders(it, project)
                val flatSpecContainers = pbtxtFileProviders.map {
                    InstrumentationSpecsContainer(it.loadInstrumentationSpecs())
                }
                // Compose lifecycle bundles from all providers are matched against the resolved artifact files.
                val lifecycleBundles = pbtxtFileProviders.flatMap { it.loadComposeLifecycleBundles() }
                // With no bundles there is no extra container; otherwise the selector receives
                // every artifact file that resolves, because the lenient view skips the ones that
                // cannot be resolved.
                val lifecycleContainer = if (lifecycleBundles.isEmpty()) {
                    null
                } else {
                    val lifecycleArtifacts = it.artifactView { it.setLenient(true) }
                        .artifacts
                        .artifacts
                        .map { it.file }
                    ComposeLifecycleBundleSelector.select(
                        lifecycleBundles,
                        lifecycleArtifacts,
                        isAndroidStudioGradleSync(project),
                    )
                }
                // Flat spec containers keep provider order, and the lifecycle container, when
                // present, always goes last.
                instrumentationSpecsContainers = flatSpecContainers + listOfNotNull(lifecycleContainer)
            }

            // Evaluated on demand, so it fingerprints the list as it stands at that moment; every
            // transform receives it as a parameter.
            val instrumentationSpecsFingerprintProvider = project.provider { instrumentationSpecsContainers.instrumentationSpecsFingerprint() }

            // The service name combines project path and variant, e.g. csq:appdebugConfigService
            // for :app and debug. A later registerIfAbsent with the same name returns the existing
            // service without running this block again.
            val configService = project.gradle.sharedServices.registerIfAbsent("csq${project.path}${variant.name}ConfigService", ConfigService::class.java) {
                it.parameters.projectExtension.set((androidCommon as ExtensionAware).extensions.getByType(CSQConfigExtension::class.java))
                // The variant extension is optional; when it is absent the parameter stays unset
                // and only the project-level block is supplied.
                variant.getExtension(CSQVariantDslExtension::class.java)?.let { variantExtension ->
                    it.parameters.variantExtensions.set(variantExtension)
                }
            }

            val specsService = project.gradle.sharedServices.registerIfAbsent("csq${project.path}${variant.name}SpecsService", InstrumentationSpecsService::class.java) {
                // This parameter is a provider, so the containers are converted with toGradle only
                // when the service reads it, using the list as it stands at that time.
                it.parameters.instrumentationSpecsContainers.set(project.provider { instrumentationSpecsContainers.map { it.toGradle(project) } })
                it.parameters.projectPath.set(project.path)
                it.parameters.variantName.set(variant.name)
            }

            // Registered without parameters; the same instance is handed to all three transforms.
            val transformDataService = project.gradle.sharedServices.registerIfAbsent("csq${project.path}${variant.name}TransformDataService", TransformDataService::class.java) {
            }

            // All three registrations are configured the same way apart from the factory class;
            // each one reads csqEnabled from the config service lazily, when the parameter is
            // queried.
            @Suppress("UnstableApiUsage")
            variant.instrumentation.transformClassesWith(InjectionClassInspectorFactory::class.java, InstrumentationScope.ALL) { params ->
                params.csqInstrumentationEnabled.set(project.provider { configService.get().csqEnabled })
                params.instrumentationSpecsService.set(specsService)
                params.transformDataService.set(transformDataService)
                params.instrumentationSpecsFingerprint.set(instrumentationSpecsFingerprintProvider)
                params.instrumentorImplementationClasspath.setFrom(instrumentorImplementationClasspath)
                configureSignedJarExclusion(params, signedJarExclusion)
            }

            @Suppress("UnstableApiUsage")
            variant.instrumentation.transformClassesWith(ReplacementClassInspectorFactory::class.java, InstrumentationScope.ALL) { params ->
                params.csqInstrumentationEnabled.set(project.provider { configService.get().csqEnabled })
                params.instrumentationSpecsService.set(specsService)
                params.transformDataService.set(transformDataService)
                params.instrumentationSpecsFingerprint.set(instrumentationSpecsFingerprintProvider)
                params.instrumentorImplementationClasspath.setFrom(instrumentorImplementationClasspath)
                configureSignedJarExclusion(params, signedJarExclusion)
            }

            @Suppress("UnstableApiUsage")
            variant.instrumentation.transformClassesWith(LambdaClassInspectorFactory::class.java, InstrumentationScope.ALL) { params ->
                params.csqInstrumentationEnabled.set(project.provider { configService.get().csqEnabled })
                params.instrumentationSpecsService.set(specsService)
                params.transformDataService.set(transformDataService)
                params.instrumentationSpecsFingerprint.set(instrumentationSpecsFingerprintProvider)
                params.instrumentorImplementationClasspath.setFrom(instrumentorImplementationClasspath)
                configureSignedJarExclusion(params, signedJarExclusion)
            }

            // Frames are recomputed only for classes that an inspector instruments; other classes
            // are left as they were read.
            @Suppress("UnstableApiUsage")
            variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)

            // The packaging tasks are looked up with findByPath, which only finds tasks that
            // already exist, so the lookup waits until the project has been evaluated.
            project.afterEvaluate {
                // Uppercases only the first character, so debug becomes Debug and freeDebug
                // becomes FreeDebug; an empty or already capitalised name is returned unchanged.
                fun String.capitalizeUS(): String = replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                }

                val capitalisedVariantName = variant.name.capitalizeUS()

                // For debug this yields packageDebug and buildDebugPreBundle; a name with no
                // matching task is skipped without any message.
                val packageTasks = arrayOf("package${capitalisedVariantName}", "build${capitalisedVariantName}PreBundle")
                packageTasks.forEach { packageTaskName ->
                    val packageTask = project.tasks.findByPath(packageTaskName)
                    if (packageTask != null) {
                        // The mapping-file provider is obtained at configuration time but only
                        // queried inside the action, when the task runs.
                        val variantMappingFile = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
                        packageTask.doFirst(object : Action<Task> {
                            override fun execute(t: Task) {
                                // Rewrites the task's resource JAR so that it also carries the class mappings entry.
                                // When several JARs are inputs, the one containing the marker entry is used.

                                val jar = t.inputs.files.filter { it.extension.lowercase(Locale.ROOT) == JAR_EXT }.onEach {
                                    CSQLogger.debug("Found the following JAR input for packaging task: ${it.absolutePath}.")
                                }.run {
                                    // A single JAR input is taken as is, without checking it for
                                    // the marker entry. With two or more inputs, or none, only
                                    // JARs containing MAGIC_ENTRY_NAME are kept, and singleFile
                                    // then fails the task unless exactly one remains.
                                    if (this.files.size == 1) {
                                        this
                                    } else {
                                        CSQLogger.debug("Multiple JAR files found for packaging task inputs. Inspecting files for one that contains $MAGIC_ENTRY_NAME JAR entry.")
                                        this.filter {
                                            JarFile(it).use { jf ->
                                                jf.stream().anyMatch { entry ->
                                                    entry.name == MAGIC_ENTRY_NAME
                                                }
                                            }
                                        }
                                    }
                                }
                                    .singleFile

                                // The new contents go to a temporary file first, so the input JAR
                                // is never read and written at the same time; the file is then
                                // moved over the original.
                                val tmpResourcesJar = Files.createTempFile(null, JAR_EXT).toFile()

                                JarFile(jar).use { fromJarFile ->
                                    val toJarOs = when (val manifest = fromJarFile.manifest) {
                                        null -> JarOutputStream(FileOutputStream(tmpResourcesJar))
                                        else -> JarOutputStream(FileOutputStream(tmpResourcesJar), manifest)
                                    }
                                    // Closing the output stream here completes the temporary JAR
                                    // before the move below runs.
                                    toJarOs.use {
                                        copyJarEntries(fromJarFile, it)
                                        // Appended after the copied entries; if no mapping file is
                                        // available, no class mappings entry is written, and any
                                        // old one was already dropped during the copy.
                                        addClassMappingsEntry(variant.name, variantMappingFile, it)
                                    }
                                }

                                // Move from tmp to jar.
                                Files.move(tmpResourcesJar.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Returns one provider per other project in the graph, followed by one per external module
     * whose requested group starts with either listed prefix. Dependency results that did not
     * resolve are ignored.
     */
    internal fun getPbtxtProviders(resolvableDependencies: ResolvableDependencies, project: Project): List<PbtxtFileProvider<*>> {
        val allDependencies = resolvableDependencies.resolutionResult.allDependencies
        val resolvedDependencyResults = allDependencies.filterIsInstance<ResolvedDependencyResult>()

        val projectCandidates = resolvedDependencyResults.mapNotNull { dependencyResult ->
            val sid = dependencyResult.selected.id as? ProjectComponentIdentifier
            when {
                // Results that select a module rather than a project, and results that select the
                // current project itself, produce no candidate.
                sid == null -> null
                sid.projectPath == project.path -> null
                else -> ProjectDependencyCandidate(
                    dependencyResult = dependencyResult,
                    selectedProjectKey = sid.displayName
                )
            }
        }

        // Each selected project contributes a single provider, however many dependencies lead to it.
        val projectPbtxtFileProviders = projectCandidates
            .distinctBy { it.selectedProjectKey }
            .map { candidate ->
                DependencySubstitutionPbtxtFileProvider(
                    candidate.dependencyResult,
                    getRequestedDependencyCoordinate(candidate.dependencyResult),
                    project
                )
            }

        // Results whose selected component is a project are left to the project providers above.
        // Duplicates collapse on the selected component's display name, so two paths to the same
        // module give one provider.
        val aarPbtxtFileProviders = resolvedDependencyResults
            .filter { dependencyResult ->
                val requested = dependencyResult.requested
                // The match uses the requested coordinates, so a module requested under one of
                // these groups counts even when resolution selected something else.
                requested is ModuleComponentSelector && (requested.group.startsWith("io.heap") || requested.group.startsWith("com.contentsquare"))
            }
            .filterNot { it.selected.id is ProjectComponentIdentifier }
            .distinctBy { it.selected.id.displayName }
            .mapNotNull { rdr ->
                val requested = rdr.requested
                if (requested is ModuleComponentSelector) {
                    // Lenient artifact view: artifacts that cannot be resolved are skipped instead of failing.
                    val artifacts = resolvableDependencies
                        .artifactView { it.setLenient(true) }
                        .artifacts
                        .artifacts
                    // Each provider receives the whole lenient artifact set of the configuration,
                    // together with the group and module it should look for.
                    AarPbtxtFileProvider(artifacts, requested.group, requested.module)
                } else {
                    null
                }
            }

        return projectPbtxtFileProviders + aarPbtxtFileProviders
    }

    /**
     * For a requested com.example:lib:1.2 this returns com.example:lib, dropping the version; for
     * any other selector, such as a project request, it falls back to the selected component's
     * display name.
     */
    private fun getRequestedDependencyCoordinate(dependencyResult: ResolvedDependencyResult): String {
        val requested = dependencyResult.requested
        return if (requested is ModuleComponentSelector) {
            "${requested.group}:${requested.module}"
        } else {
            dependencyResult.selected.id.displayName
        }
    }

    /**
     * Copies every entry except the two skipped below. Each entry is created as a fresh JarEntry
     * carrying only the name, so the source's timestamps and stored sizes are not carried over;
     * directory entries are written with no body.
     */
    internal fun copyJarEntries(fromJar: JarFile, toJarOs: JarOutputStream) {
        for (orig in fromJar.stream()) {
            // The existing class mappings entry is replaced by addClassMappingsEntry, and the
            // manifest was already written by the stream constructor.
            if (orig.name == HEAP_CLASS_MAPPINGS_JAR_ENTRY || orig.name == JarFile.MANIFEST_NAME) {
                continue
            }

            val copy = JarEntry(orig.name)
            toJarOs.putNextEntry(copy)
            if (!orig.isDirectory) {
                fromJar.getInputStream(orig).use {
                    ByteStreams.copy(it, toJarOs)
                }
            }
            toJarOs.closeEntry()
        }
    }

    /**
     * Writes the class mappings entry from the variant's mapping file; when the provider has no
     * value, no entry is created at all.
     */
    internal fun addClassMappingsEntry(variantName: String, variantMappingFile: Provider<RegularFile>, toJarOs: JarOutputStream) {
        if (!variantMappingFile.isPresent) {
            CSQLogger.info("No mapping.txt file found for $variantName.")
            return
        }
        toJarOs.putNextEntry(JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY))
        val mappingFile = variantMappingFile.get().asFile
        if (!mappingFile.exists()) {
            CSQLogger.info("The mapping.txt file ${mappingFile.absolutePath} does not exist.")
            return
        }
        // Keeps only lines ending with a colon, which in the R8/ProGuard mapping format are the
        // class lines such as com.example.Foo -> a.a:, while member lines end otherwise. Each kept
        // line is written followed by a newline.
        Files.newBufferedReader(mappingFile.toPath(), StandardCharsets.UTF_8).use { reader ->
            reader
                .lines()
                .filter { it.endsWith(":") }
                .forEach {
                    toJarOs.write(it.toByteArray())
                    toJarOs.write("\n".toByteArray())
                }
        }
    }

    /**
     * Rejects the legacy Heap Gradle plugin and the legacy Contentsquare Network plugin,
     * which the unified plugin replaces.
     *
     * This method uses project.pluginManager.withPlugin() to register a callback that fires
     * when a legacy plugin is applied, throwing an exception with a helpful error message.
     */
    private fun rejectLegacyPlugins(project: Project) {
        // withPlugin also runs the action at once if the plugin is already applied, so the order
        // in which the plugins are declared does not matter.
        project.pluginManager.withPlugin(LEGACY_HEAP_PLUGIN_ID) {
            throw CSQGradleException(
                """
                The legacy Heap Gradle plugin was detected in project '${project.path}'.

                The Contentsquare Unified Gradle Plugin replaces the legacy Heap Gradle plugin.
                Both plugins cannot be applied to the same project.

                Please remove:

                    id("io.heap.gradle")

                and keep only:

                    id("com.contentsquare.gradle")
                """.trimIndent()
            )
        }
        project.pluginManager.withPlugin(LEGACY_CS_NETWORK_PLUGIN_ID) {
            throw CSQGradleException(
                """
                The legacy Contentsquare Network plugin was detected in project '${project.path}'.

                The Contentsquare Unified Gradle Plugin replaces the legacy Contentsquare Network plugin.
                Both plugins cannot be applied to the same project.

                Please remove:

                    id("com.contentsquare.error.analysis.network")

                and keep only:

                    id("com.contentsquare.gradle")
                """.trimIndent()
            )
        }
    }

    /**
     * Collects the code-source location, a JAR or a classes directory, of each of the three listed
     * classes. A class without a code source stops apply with IllegalArgumentException before any
     * variant is configured.
     */
    private fun instrumentorImplementationClasspath(project: Project): FileCollection = project.files(
        listOf(
            CSQPlugin::class.java,
            ReplacementMethodInstrumentor::class.java,
            InstrumentationSpecProtos::class.java,
        ).map { implementationType ->
            implementationType.protectionDomain.codeSource?.location?.toURI()
                ?: throw IllegalArgumentException("Unable to locate the implementation code source for ${implementationType.name}")
        }
    )

    internal fun createSignedJarExclusionContext(
        project: Project,
        config: Configuration,
        variantName: String,
    ): SignedJarExclusionContext {
        // The lenient view excludes project components, so only external module artifacts become
        // candidates, and artifacts that cannot be resolved are skipped.
        val candidateArtifacts = config.incoming.artifactView { view ->
            view.setLenient(true)
            view.componentFilter { componentIdentifier ->
                componentIdentifier !is ProjectComponentIdentifier
            }
        }.artifacts.artifactFiles
        // One service per project and variant; the same file collection feeds the service and is
        // also returned for the inspector parameters.
        val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
            "csq${project.path}${variantName}SignedJarClassExclusionService",
            SignedJarClassExclusionService::class.java,
        ) {
            it.parameters.candidateArtifacts.from(candidateArtifacts)
        }

        return SignedJarExclusionContext(
            candidateArtifacts = candidateArtifacts,
            serviceProvider = serviceProvider,
        )
    }

    internal fun configureSignedJarExclusion(
        inspectorParams: InspectorParams,
        signedJarExclusion: SignedJarExclusionContext,
    ) {
        // Gives an inspector both the candidate files and the service that
        // createSignedJarExclusionContext registered for this variant.
        inspectorParams.signedJarCandidateArtifacts.from(signedJarExclusion.candidateArtifacts)
        inspectorParams.signedJarClassExclusionService.set(signedJarExclusion.serviceProvider)
    }

    /**
     * Returns true when any of the `android.injected.build.model.*` properties is set to
     * `true`, either as a Gradle property or as a system property.
     */
    internal fun isAndroidStudioGradleSync(project: Project): Boolean = ANDROID_STUDIO_SYNC_PROPERTIES.any { propertyName ->
        project.providers
            .gradleProperty(propertyName)
            .orElse(project.providers.systemProperty(propertyName))
            .orNull
            ?.trim()
            ?.equals("true", ignoreCase = true) == true
    }

    /**
     * selectedProjectKey is the selected project's display name and serves only to keep one
     * candidate per project.
     */
    private data class ProjectDependencyCandidate(
        val dependencyResult: ResolvedDependencyResult,
        val selectedProjectKey: String
    )

    /**
     * Carries the per-variant signed-JAR data from createSignedJarExclusionContext to each
     * configureSignedJarExclusion call.
     */
    internal data class SignedJarExclusionContext(
        val candidateArtifacts: FileCollection,
        val serviceProvider: Provider<SignedJarClassExclusionService>,
    )

    companion object {
        private const val MIN_SUPPORTED_AGP_MAJOR_VERSION: Int = 8
        private const val MIN_SUPPORTED_AGP_MINOR_VERSION: Int = 1
        /**
         * Compared in apply against the running Android Gradle Plugin version; the minimum here is
         * 8.1.
         */
        private val MIN_SUPPORTED_AGP_VERSION = AndroidPluginVersion(MIN_SUPPORTED_AGP_MAJOR_VERSION, MIN_SUPPORTED_AGP_MINOR_VERSION)

        // Legacy plugin IDs that must not be used alongside the unified plugin
        internal const val LEGACY_HEAP_PLUGIN_ID = "io.heap.gradle"
        internal const val LEGACY_CS_NETWORK_PLUGIN_ID = "com.contentsquare.error.analysis.network"

        /**
         * Entry path that copyJarEntries drops and addClassMappingsEntry writes again.
         */
        internal const val HEAP_CLASS_MAPPINGS_JAR_ENTRY = "com/heapanalytics/android/internal/heap_class_mappings.txt"
        /**
         * Used only to pick the resource JAR when a packaging task has more than one JAR input.
         */
        internal const val MAGIC_ENTRY_NAME = "io/heap/core/common/proto/TrackProtos.java"
        /**
         * Compared with File.extension, which has no dot, after lowercasing, so APP.JAR matches;
         * also used as the temporary file's suffix.
         */
        private const val JAR_EXT = "jar"

        // The System Property that is used to configure the log level used by the plugin.
        private const val CSQ_LOG_LEVEL_SYSTEM_PROP = "csq.logging"

        /**
         * Read by isAndroidStudioGradleSync: a value counts only when it trims to true, ignoring
         * case, and a Gradle property is consulted before the system property of the same name.
         */
        private val ANDROID_STUDIO_SYNC_PROPERTIES = listOf(
            "android.injected.build.model.v2",
            "android.injected.build.model.only",
            "android.injected.build.model.only.advanced",
        )
    }
}
