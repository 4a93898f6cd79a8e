/*
 * Chooses, per Android variant, which CSQ navigation compatibility artifacts to add to the runtime
 * classpath, then checks the final resolved graph against that choice. A hidden detector copy of
 * the runtime classpath is resolved first and reduced to a snapshot of AutoCapture versions,
 * AndroidX Navigation presence and any compatibility artifact versions. The snapshot and three
 * Gradle properties become a lazy plan. A child configuration's default dependencies add the
 * plan's coordinates. An afterResolve hook on the real classpath reads the same plan provider to
 * validate. In strict mode (the default) every inconsistency throws CSQGradleException; otherwise
 * it is logged and injection or validation carries on.
 */
package com.solratra.gradle.instrumentor

import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.util.CSQLogger
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedComponentResult
import java.util.Locale

/**
 * Parsed by NavigationCompatibilityMode.from; when the property is absent the mode is AUTO.
 */
private const val CSQ_NAVIGATION_COMPATIBILITY_MODE_GRADLE_PROP = "csq.navigationCompatibility.mode"
/**
 * Defaults to true; read through parseBooleanGradleProperty, so a value outside the accepted
 * spellings fails the build.
 */
private const val CSQ_NAVIGATION_COMPATIBILITY_STRICT_GRADLE_PROP = "csq.navigationCompatibility.strict"
/**
 * Exact AutoCapture version for the artifacts; a value that is whitespace after trimming counts as
 * no override.
 */
private const val CSQ_NAVIGATION_AUTOCAPTURE_VERSION_OVERRIDE_GRADLE_PROP =
    "csq.navigationCompatibility.autocaptureVersion"

// The AutoCapture anchor module whose version the compatibility artifacts must match.
internal val CSQ_AUTOCAPTURE_MODULE_COORDINATES: Set<String> =
    setOf("com.contentsquare.android:autocapture")

// CSQ navigation compatibility artifacts, injected next to AutoCapture at the same version.
internal const val CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE =
    "com.contentsquare.android:autocapture-nav2-compose-extensions"
internal const val CSQ_NAV3_COMPATIBILITY_MODULE =
    "com.contentsquare.android:autocapture-nav3-compose"

/**
 * Navigation Compose counts only when its resolved version parses as 2.8 or newer.
 */
private val ANDROIDX_NAV2_COMPOSE_MODULE_COORDINATES: Set<String> = setOf(
    "androidx.navigation:navigation-compose",
)

/**
 * Either module counts at any version.
 */
private val ANDROIDX_NAV3_MODULE_COORDINATES: Set<String> = setOf(
    "androidx.navigation3:navigation3-runtime",
    "androidx.navigation3:navigation3-ui",
)

// Gradle properties that mark an Android Studio Gradle sync. When any of them is true, the
// compatibility dependencies are still injected, but final runtime graph validation is skipped.
private val ANDROID_STUDIO_GRADLE_SYNC_PROPERTIES: List<String> = listOf(
    "android.injected.build.model.v2",
    "android.injected.build.model.only",
    "android.injected.build.model.only.advanced",
)

/**
 * Injects CSQ navigation compatibility artifacts next to AutoCapture.
 *
 * Runtime behavior:
 *
 * 1. The plugin clones the variant runtime classpath, removes any existing CSQ navigation
 *    compatibility dependencies from that copy, and resolves the copy as a detector-only graph.
 * 2. If the detector-only graph contains AndroidX navigation APIs, the plugin injects the matching
 *    CSQ side-car artifact (`autocapture-nav2-compose-extensions` and/or `autocapture-nav3-compose`)
 *    at the same AutoCapture version.
 * 3. After the real runtime classpath is resolved, the final graph is validated against the plan.
 */
fun Configuration.configureCsqNavigationCompatibilityDependencyInjection(
    project: Project,
    variantName: String,
    gradlePropertyReader: (String) -> String? = { propertyName ->
        project.providers.gradleProperty(propertyName).orNull
    },
) {
    val runtimeClasspath = this
    // Upper-cases only the first character with root-locale rules, so "debug" gives "Debug" and
    // the child configuration becomes "csqDebugNavigationCompatibility".
    val capitalizedVariantName = variantName.replaceFirstChar { character ->
        if (character.isLowerCase()) character.titlecase(Locale.ROOT) else character.toString()
    }

    // The copy is taken before the compatibility configuration exists and before extendsFrom, so
    // its hierarchy never contains the injected dependencies. Declared CSQ compatibility
    // dependencies are filtered out too, so detection sees only what the app itself pulls in.
    val detectorRuntimeClasspath = runtimeClasspath
        .copyRecursive { dependency -> !isCsqNavigationCompatibilityDependency(dependency) }
        .apply {
            // Resolvable only, so it cannot be selected by consumers or by other projects.
            isVisible = false
            isCanBeConsumed = false
            isCanBeResolved = true
            description =
                "Detector copy of ${runtimeClasspath} used to select CSQ Navigation compatibility dependencies for $variantName."
        }

    // Configuration names must be unique, so configuring the same variant twice fails here.
    val compatibilityConfiguration = project.configurations.create("csq${capitalizedVariantName}NavigationCompatibility") {
        it.isVisible = false
        it.isCanBeConsumed = false
        // Never resolved on its own; its dependencies reach resolution only through the runtime
        // classpath that extends it.
        it.isCanBeResolved = false
        it.description =
            "CSQ Navigation compatibility dependencies injected for $variantName."
    }
    // Must come after the detector copy (see above) and before the classpath resolves, so the
    // defaults below land in the real graph.
    runtimeClasspath.extendsFrom(compatibilityConfiguration)

    // A missing property yields AUTO.
    val modeProvider = project.providers
        .gradleProperty(CSQ_NAVIGATION_COMPATIBILITY_MODE_GRADLE_PROP)
        .map { rawMode -> NavigationCompatibilityMode.from(rawMode) }
        .orElse(NavigationCompatibilityMode.AUTO)
    // Strict unless explicitly disabled.
    val strictProvider = project.providers
        .gradleProperty(CSQ_NAVIGATION_COMPATIBILITY_STRICT_GRADLE_PROP)
        .map { rawStrict ->
            parseBooleanGradleProperty(
                propertyName = CSQ_NAVIGATION_COMPATIBILITY_STRICT_GRADLE_PROP,
                rawValue = rawStrict,
            )
        }
        .orElse(true)
    val autocaptureVersionOverrideProvider = project.providers
        .gradleProperty(CSQ_NAVIGATION_AUTOCAPTURE_VERSION_OVERRIDE_GRADLE_PROP)
        .orElse("")

    // Lazy: the body runs on get() from defaultDependencies and from afterResolve, so the detector
    // graph is resolved only when the real classpath is.
    val planProvider = project.provider<NavigationCompatibilityPlan> {
        val mode = modeProvider.get()
        val strict = strictProvider.get()

        // OFF short-circuits without resolving the detector copy, and validation later returns at
        // once for this mode.
        if (mode == NavigationCompatibilityMode.OFF) {
            NavigationCompatibilityPlan(
                mode = mode,
                strict = strict,
                autocaptureVersion = null,
                autocaptureVersionWasOverridden = false,
                injectNavigation2ComposeCompatibility = false,
                injectNavigation3Compatibility = false,
                coordinates = emptyList(),
                reason = "CSQ Navigation compatibility auto-injection is disabled.",
            )
        } else {
            val autocaptureVersionOverride = autocaptureVersionOverrideProvider
                .get()
                .trim()
                .takeIf { version -> version.isNotEmpty() }

            // Resolving the detector copy here is what makes the detection independent of anything
            // this plugin injects.
            val detectorSnapshot = detectorRuntimeClasspath
                .incoming
                .resolutionResult
                .allComponents
                .toResolvedNavigationCompatibilitySnapshot()

            val plan = createNavigationCompatibilityPlanFromResolvedGraph(
                variantName = variantName,
                detectorSnapshot = detectorSnapshot,
                autocaptureVersionOverride = autocaptureVersionOverride,
                strict = strict,
            )

            // Only informative; an offline build still attempts the injection.
            if (plan.injectsAnything && project.gradle.startParameter.isOffline) {
                CSQLogger.info(
                    "Gradle offline mode is enabled. CSQ Navigation compatibility artifacts " +
                        "${plan.coordinates.joinToString()} must already be available from Gradle's dependency cache, " +
                        "a local Maven repository, or the customer's artifact mirror."
                )
            }

            if (plan.injectsAnything) {
                CSQLogger.info(
                    "Injected CSQ Navigation compatibility for $variantName using AutoCapture version " +
                        "${plan.autocaptureVersion}. " +
                        "nav2Compose=${plan.injectNavigation2ComposeCompatibility}, " +
                        "nav3=${plan.injectNavigation3Compatibility}"
                )
            } else {
                CSQLogger.debug(
                    "CSQ Navigation compatibility was not injected for $variantName. ${plan.reason}"
                )
            }

            plan
        }
    }

    // Gradle applies these only if nothing was declared directly in this configuration, so a
    // manual declaration there replaces the planned coordinates.
    compatibilityConfiguration.defaultDependencies {
        val plan = planProvider.get()
        plan.coordinates.forEach { coordinate ->
            it.add(project.dependencies.create(coordinate))
        }
    }

    // Validates the final runtime graph once it is resolved, except during Android Studio sync.
    runtimeClasspath.incoming.afterResolve {
        // Any sync marker set to true skips validation only; injection above still happens.
        if (isGradleSyncRunning(gradlePropertyReader)) {
            CSQLogger.debug(
                "Skipping CSQ Navigation compatibility final runtime validation for $variantName " +
                    "during Android Studio Gradle sync."
            )
            return@afterResolve
        }

        val allComponents = it.resolutionResult.allComponents
        // Reuses the same plan that drove injection, so validation compares against what was
        // actually planned.
        val plan = planProvider.get()
        validateAutocaptureAnchoredNavigationCompatibilityInjection(
            variantName = variantName,
            resolvedComponents = allComponents,
            plan = plan,
        )
    }
}

private fun isGradleSyncRunning(gradlePropertyReader: (String) -> String?): Boolean {
    // Uses String.toBoolean, so only a case-insensitive "true" counts; a missing property reads as
    // null and does not match.
    return ANDROID_STUDIO_GRADLE_SYNC_PROPERTIES.any { propertyName ->
        gradlePropertyReader(propertyName)?.toBoolean() == true
    }
}

/**
 * Only called when mode is not OFF, so every plan built here carries mode AUTO.
 */
private fun createNavigationCompatibilityPlanFromResolvedGraph(
    variantName: String,
    detectorSnapshot: ResolvedNavigationCompatibilitySnapshot,
    autocaptureVersionOverride: String?,
    strict: Boolean,
): NavigationCompatibilityPlan {
    // Conflicting AutoCapture versions: strict throws inside failOrSkipNavigationCompatibility;
    // otherwise it returns null and the elvis yields a skipped plan.
    if (detectorSnapshot.autocaptureVersions.size > 1) {
        val skippedReason = detectorSnapshot.autocaptureVersions.sorted().joinToString(", ")
        return failOrSkipNavigationCompatibility(
            strict = strict,
            message = "Multiple CSQ AutoCapture versions were found in the $variantName detector runtime " +
                "graph: $skippedReason. CSQ Navigation compatibility requires a single selected AutoCapture " +
                "version."
        ) ?: skippedPlan(
            strict = strict,
            reason = "Multiple AutoCapture versions were found in the detector graph.",
        )
    }

    // The set holds at most one entry here, so this is that version or null.
    val detectedAutocaptureVersion = detectorSnapshot.autocaptureVersions.singleOrNull()

    // No anchor version at all: nothing is injected, and no error is raised even in strict mode.
    if (detectedAutocaptureVersion == null && autocaptureVersionOverride == null) {
        return NavigationCompatibilityPlan(
            mode = NavigationCompatibilityMode.AUTO,
            strict = strict,
            autocaptureVersion = null,
            autocaptureVersionWasOverridden = false,
            injectNavigation2ComposeCompatibility = false,
            injectNavigation3Compatibility = false,
            coordinates = emptyList(),
            reason = "No CSQ AutoCapture module was found in the resolved detector graph.",
        )
    }

    // Example: detected 3.1.0 with no override gives 3.1.0; nothing detected with override 3.1.0
    // gives 3.1.0; both 3.1.0 gives 3.1.0; detected 3.1.0 with override 3.2.0 fails or skips.
    val autocaptureVersion = when {
        autocaptureVersionOverride == null -> detectedAutocaptureVersion
        detectedAutocaptureVersion == null -> autocaptureVersionOverride
        autocaptureVersionOverride == detectedAutocaptureVersion -> autocaptureVersionOverride
        else -> {
            return failOrSkipNavigationCompatibility(
                strict = strict,
                message = "The $variantName detector runtime graph resolved CSQ AutoCapture to " +
                    "$detectedAutocaptureVersion, but " +
                    "-P$CSQ_NAVIGATION_AUTOCAPTURE_VERSION_OVERRIDE_GRADLE_PROP=$autocaptureVersionOverride " +
                    "was set. CSQ Navigation compatibility artifacts must use the exact selected AutoCapture " +
                    "version."
            ) ?: return skippedPlan(
                strict = strict,
                reason = "AutoCapture version override did not match the detected AutoCapture version.",
            )
        }
    }

    // True whenever an override was given, even when it equals the detected version; validation
    // uses this to accept a final graph without AutoCapture.
    val autocaptureVersionWasOverridden = autocaptureVersionOverride != null
    val hasNavigation2Compose2_8Plus = detectorSnapshot.hasNavigation2Compose2_8Plus
    val hasNavigation3 = detectorSnapshot.hasNavigation3

    // The version is kept even though nothing is injected, so final validation can still match it.
    if (!hasNavigation2Compose2_8Plus && !hasNavigation3) {
        return NavigationCompatibilityPlan(
            mode = NavigationCompatibilityMode.AUTO,
            strict = strict,
            autocaptureVersion = autocaptureVersion,
            autocaptureVersionWasOverridden = autocaptureVersionWasOverridden,
            injectNavigation2ComposeCompatibility = false,
            injectNavigation3Compatibility = false,
            coordinates = emptyList(),
            reason = "CSQ AutoCapture $autocaptureVersion was found, but no resolved AndroidX Navigation " +
                "Compose 2.8+ or AndroidX Navigation 3 dependency was found.",
        )
    }

    // With version 3.1.0 and both kinds of navigation this gives the two artifact coordinates each
    // suffixed ":3.1.0", nav2 first.
    val coordinates = buildList {
        if (hasNavigation2Compose2_8Plus) {
            add("$CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE:$autocaptureVersion")
        }
        if (hasNavigation3) {
            add("$CSQ_NAV3_COMPATIBILITY_MODULE:$autocaptureVersion")
        }
    }

    return NavigationCompatibilityPlan(
        mode = NavigationCompatibilityMode.AUTO,
        strict = strict,
        autocaptureVersion = autocaptureVersion,
        autocaptureVersionWasOverridden = autocaptureVersionWasOverridden,
        injectNavigation2ComposeCompatibility = hasNavigation2Compose2_8Plus,
        injectNavigation3Compatibility = hasNavigation3,
        coordinates = coordinates,
        reason = "Prepared compatibility coordinates: ${coordinates.joinToString()}.",
    )
}

/**
 * Used only in non-strict mode; its null version makes final validation warn if navigation is
 * present in the resolved graph.
 */
private fun skippedPlan(
    strict: Boolean,
    reason: String,
): NavigationCompatibilityPlan {
    return NavigationCompatibilityPlan(
        mode = NavigationCompatibilityMode.AUTO,
        strict = strict,
        autocaptureVersion = null,
        autocaptureVersionWasOverridden = false,
        injectNavigation2ComposeCompatibility = false,
        injectNavigation3Compatibility = false,
        coordinates = emptyList(),
        reason = reason,
    )
}

/**
 * Re-derives a snapshot from the real runtime graph and reports each mismatch with the plan
 * through failOrWarnNavigationCompatibility.
 */
private fun validateAutocaptureAnchoredNavigationCompatibilityInjection(
    variantName: String,
    resolvedComponents: Set<ResolvedComponentResult>,
    plan: NavigationCompatibilityPlan,
) {
    if (plan.mode == NavigationCompatibilityMode.OFF) {
        return
    }

    val snapshot = resolvedComponents.toResolvedNavigationCompatibilitySnapshot()
    // Stops after the first kind of error, since no single version is left to compare against.
    if (snapshot.autocaptureVersions.size > 1) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "Multiple CSQ AutoCapture versions were found in the final $variantName runtime " +
                "graph: ${snapshot.autocaptureVersions.sorted().joinToString(", ")}. CSQ Navigation " +
                "compatibility requires a single selected AutoCapture version."
        )
        return
    }

    val finalAutocaptureVersion = snapshot.autocaptureVersions.singleOrNull()
    // Prefers the version in the final graph; without one, falls back to the plan version only
    // when it came from the override, e.g. an override of 3.1.0 and AutoCapture substituted by a
    // local project gives 3.1.0.
    val expectedAutocaptureVersion = finalAutocaptureVersion
        ?: plan.autocaptureVersion.takeIf { plan.autocaptureVersionWasOverridden }

    // With no anchor, silence is correct unless artifacts were injected without one.
    if (expectedAutocaptureVersion == null) {
        if (plan.injectsAnything) {
            failOrWarnNavigationCompatibility(
                plan = plan,
                message = "CSQ Navigation compatibility was injected for $variantName using AutoCapture " +
                    "${plan.autocaptureVersion}, but no CSQ AutoCapture module was found in the final " +
                    "runtime graph. This is only supported when the AutoCapture version comes from " +
                    "-P$CSQ_NAVIGATION_AUTOCAPTURE_VERSION_OVERRIDE_GRADLE_PROP=<version>."
            )
        }
        return
    }

    // Validation continues if navigation exists in the final graph or anything was injected, which
    // also catches navigation that was absent from the detector graph.
    val finalGraphNeedsNavigationCompatibility =
        snapshot.hasNavigation2Compose2_8Plus || snapshot.hasNavigation3 || plan.injectsAnything

    if (!finalGraphNeedsNavigationCompatibility) {
        return
    }

    // Navigation is present but no version was planned, i.e. nothing was detected, or a skipped
    // plan was built.
    if (plan.autocaptureVersion == null) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "The final $variantName runtime graph contains AndroidX Navigation, but CSQ " +
                "Navigation compatibility was not injected because the plugin could not determine an " +
                "AutoCapture version. If this is a local project/composite-build substitution, set " +
                "-P$CSQ_NAVIGATION_AUTOCAPTURE_VERSION_OVERRIDE_GRADLE_PROP=<version> only if it matches " +
                "the AutoCapture artifact version being tested."
        )
        return
    }

    // Example: planned 3.1.0 but the final graph selects AutoCapture 3.2.0.
    if (finalAutocaptureVersion != null && plan.autocaptureVersion != finalAutocaptureVersion) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "CSQ Navigation compatibility for $variantName was planned with AutoCapture version " +
                "${plan.autocaptureVersion}, but the final runtime graph resolved AutoCapture to " +
                "$finalAutocaptureVersion. CSQ Navigation compatibility artifacts must use the exact " +
                "final AutoCapture version."
        )
        return
    }

    // Neither this check nor the next returns early, so in non-strict mode both missing artifacts
    // are logged; strict mode throws at the first.
    if ((snapshot.hasNavigation2Compose2_8Plus || plan.injectNavigation2ComposeCompatibility) &&
        expectedAutocaptureVersion !in snapshot.navigation2ComposeCompatibilityVersions
    ) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "The final $variantName runtime graph contains AndroidX Navigation Compose 2.8+, " +
                "but $CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE:$expectedAutocaptureVersion was not resolved."
        )
    }

    if ((snapshot.hasNavigation3 || plan.injectNavigation3Compatibility) &&
        expectedAutocaptureVersion !in snapshot.navigation3CompatibilityVersions
    ) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "The final $variantName runtime graph contains AndroidX Navigation 3, " +
                "but $CSQ_NAV3_COMPATIBILITY_MODULE:$expectedAutocaptureVersion was not resolved."
        )
    }

    // Collects every compatibility version different from the anchor, e.g. expected 3.1.0 and
    // resolved {3.1.0, 3.0.0} gives {3.0.0}.
    val incompatibleCompatibilityVersions =
        (snapshot.navigation2ComposeCompatibilityVersions + snapshot.navigation3CompatibilityVersions)
            .filter { version -> version != expectedAutocaptureVersion }
            .toSet()
    if (incompatibleCompatibilityVersions.isNotEmpty()) {
        failOrWarnNavigationCompatibility(
            plan = plan,
            message = "CSQ Navigation compatibility artifacts in $variantName resolved to versions that do " +
                "not match AutoCapture $expectedAutocaptureVersion: " +
                "${incompatibleCompatibilityVersions.sorted().joinToString(", ")}. All CSQ compatibility " +
                "artifacts must use the exact AutoCapture version."
        )
    }

    if (plan.injectsAnything) {
        CSQLogger.info(
            "Validated CSQ Navigation compatibility for $variantName using AutoCapture version " +
                "$expectedAutocaptureVersion. nav2Compose=${plan.injectNavigation2ComposeCompatibility}, " +
                "nav3=${plan.injectNavigation3Compatibility}"
        )
    } else {
        CSQLogger.debug(
            "CSQ Navigation compatibility was not injected for $variantName. ${plan.reason}"
        )
    }
}

/**
 * Single pass over resolved components shared by detection and final validation, so both read the
 * graph by the same rules.
 */
private fun Set<ResolvedComponentResult>.toResolvedNavigationCompatibilitySnapshot():
    ResolvedNavigationCompatibilitySnapshot {
    // Components with neither a module version nor a module component id are dropped.
    val moduleIds = mapNotNull { component -> component.resolvedModuleIdOrNull() }
    val autocaptureVersions = moduleIds
        .filter { moduleId ->
            moduleId.coordinateWithoutVersion in CSQ_AUTOCAPTURE_MODULE_COORDINATES
        }
        .map { moduleId -> moduleId.version }
        .toSet()

    // A null result from the version parser (unparseable version) counts as not 2.8+.
    val hasNavigation2Compose2_8Plus = moduleIds.any { moduleId ->
        moduleId.coordinateWithoutVersion in ANDROIDX_NAV2_COMPOSE_MODULE_COORDINATES &&
            moduleId.version.isNavigation2_8OrNewer() == true
    }

    val hasNavigation3 = moduleIds.any { moduleId ->
        moduleId.coordinateWithoutVersion in ANDROIDX_NAV3_MODULE_COORDINATES
    }

    val navigation2ComposeCompatibilityVersions = moduleIds
        .filter { moduleId ->
            moduleId.coordinateWithoutVersion == CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE
        }
        .map { moduleId -> moduleId.version }
        .toSet()

    val navigation3CompatibilityVersions = moduleIds
        .filter { moduleId ->
            moduleId.coordinateWithoutVersion == CSQ_NAV3_COMPATIBILITY_MODULE
        }
        .map { moduleId -> moduleId.version }
        .toSet()

    return ResolvedNavigationCompatibilitySnapshot(
        autocaptureVersions = autocaptureVersions,
        hasNavigation2Compose2_8Plus = hasNavigation2Compose2_8Plus,
        hasNavigation3 = hasNavigation3,
        navigation2ComposeCompatibilityVersions = navigation2ComposeCompatibilityVersions,
        navigation3CompatibilityVersions = navigation3CompatibilityVersions,
    )
}

/**
 * Prefers the component's moduleVersion and falls back to the id only if the id is a module
 * component; anything else gives null.
 */
private fun ResolvedComponentResult.resolvedModuleIdOrNull(): ResolvedModuleId? {
    val moduleVersion = moduleVersion
    if (moduleVersion != null) {
        return ResolvedModuleId(
            group = moduleVersion.group,
            module = moduleVersion.name,
            version = moduleVersion.version,
        )
    }

    val componentId = id as? ModuleComponentIdentifier ?: return null
    return ResolvedModuleId(
        group = componentId.group,
        module = componentId.module,
        version = componentId.version,
    )
}

/**
 * Dependencies without a group never match and stay in the detector copy.
 */
private fun isCsqNavigationCompatibilityDependency(dependency: Dependency): Boolean {
    val group = dependency.group ?: return false
    val coordinateWithoutVersion = "$group:${dependency.name}"
    return coordinateWithoutVersion == CSQ_NAV2_COMPOSE_COMPATIBILITY_MODULE ||
        coordinateWithoutVersion == CSQ_NAV3_COMPATIBILITY_MODULE
}

/**
 * Reads only major and minor numerically: "2.8.0-alpha01" is true, "2.10.0" is true, "2.7.7" is
 * false, "3.0" is true. Values such as "2" or "2.x" do not match the pattern and give null.
 */
private fun String.isNavigation2_8OrNewer(): Boolean? {
    if (isBlank()) {
        return null
    }

    val normalizedVersion = trim()
    val match = Regex("^(\\d+)\\.(\\d+)(?:[.\\-+].*)?$").find(normalizedVersion)
        ?: return null

    // Digit runs too long for Int give null rather than overflowing.
    val major = match.groupValues[1].toIntOrNull() ?: return null
    val minor = match.groupValues[2].toIntOrNull() ?: return null

    return when {
        major > 2 -> true
        major == 2 -> minor >= 8
        else -> false
    }
}

private fun parseBooleanGradleProperty(
    propertyName: String,
    rawValue: String,
): Boolean {
    // Case-insensitive after trimming, so " YES " is true; any other value throws.
    return when (rawValue.trim().lowercase()) {
        "0", "n", "no", "false" -> false
        "1", "y", "yes", "true" -> true
        else -> throw CSQGradleException(
            "Unknown boolean value for $propertyName: '$rawValue'. Supported values are true or false."
        )
    }
}

/**
 * Returns only null when it returns at all, so callers chain a fallback plan with the elvis
 * operator and T is whatever that fallback needs.
 */
private fun <T> failOrSkipNavigationCompatibility(
    strict: Boolean,
    message: String,
): T? {
    if (strict) {
        throw CSQGradleException(message)
    }

    CSQLogger.info(
        "Skipping CSQ Navigation compatibility injection because strict mode is disabled. $message"
    )
    return null
}

private fun failOrWarnNavigationCompatibility(
    plan: NavigationCompatibilityPlan,
    message: String,
) {
    // Non-strict mode logs and returns, so the validator goes on to its later checks.
    if (plan.strict) {
        throw CSQGradleException(message)
    }

    CSQLogger.info(
        "CSQ Navigation compatibility validation warning because strict mode is disabled. $message"
    )
}
