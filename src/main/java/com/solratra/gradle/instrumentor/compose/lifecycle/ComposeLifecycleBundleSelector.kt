/*
 * Chooses which Compose lifecycle instrumentation bundle applies to a build by checking the
 * resolved bytecode for each bundle's target methods. select validates every bundle, gathers the
 * union of their exact method targets, then scans directories, AARs and JARs with ASM, filling one
 * shared set of methods found. A bundle matches only when all of its targets are in that set.
 * Exactly one match becomes the returned specs container, while zero or several matches throw, or
 * return null during Gradle sync.
 */
package com.solratra.gradle.instrumentor.compose.lifecycle

import com.solratra.gradle.build.InstrumentationSpecProtos.InstructionInjectionSpec
import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.specs.InstrumentationSpecsContainer
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.solratra.gradle.instrumentor.util.Method
import java.io.File
import java.io.InputStream
import java.util.jar.JarFile
import java.util.jar.JarInputStream
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal object ComposeLifecycleBundleSelector {
    /**
     * Picks the single bundle whose target methods are all present in [artifacts].
     * During Gradle sync, a missing or ambiguous match is logged and yields null instead of failing.
     */
    fun select(
        bundles: List<ComposeLifecycleBundle>,
        artifacts: Collection<File>,
        isGradleSync: Boolean,
    ): InstrumentationSpecsContainer? {
        // An empty bundle list returns null before any validation or scanning, whether or not this
        // is a sync.
        if (bundles.isEmpty()) return null
        // Validation runs before scanning, so a malformed bundle fails the build even if it would
        // never have matched.
        bundles.forEach(::validate)

        // Taking the union lets one scan serve every bundle; a method shared by two bundles is
        // looked up once.
        val requiredMethods = bundles.flatMap(::requiredMethods).toSet()
        val availableMethods = findAvailableMethods(artifacts, requiredMethods)
        // A bundle needing methods A and B matches only if both were found; finding A alone is not
        // enough.
        val matchingBundles = bundles.filter { bundle ->
            requiredMethods(bundle).all { it in availableMethods }
        }

        // For example, with bundles v1 and v2 where only v2's methods all exist, the size is 1 and
        // v2's specs are returned.
        return when (matchingBundles.size) {
            0 -> {
                if (isGradleSync) {
                    CSQLogger.debug("No complete Compose lifecycle bundle matched during Android Studio Gradle sync. Skipping validation.")
                    return null
                }
                throw CSQGradleException(buildNoMatchingBundleMessage(bundles, availableMethods))
            }

            1 -> {
                val bundle = matchingBundles.single()
                CSQLogger.info("Selected Compose lifecycle bundle '${bundle.id}'.")
                InstrumentationSpecsContainer(bundle.specs)
            }

            else -> {
                if (isGradleSync) {
                    CSQLogger.debug("Multiple Compose lifecycle bundles matched during Android Studio Gradle sync. Skipping validation.")
                    return null
                }
                throw CSQGradleException(
                    "Multiple Compose lifecycle bundles matched the resolved bytecode: " +
                        matchingBundles.joinToString { it.id }
                )
            }
        }
    }

    private fun validate(bundle: ComposeLifecycleBundle) {
        if (bundle.id.isBlank()) {
            throw CSQGradleException("Compose lifecycle bundle ID must not be blank.")
        }
        // Without this check a bundle with no injections would have an empty required set and
        // match any classpath, since all over an empty collection is true.
        if (bundle.specs.injectionsCount == 0) {
            throw CSQGradleException(
                "Compose lifecycle bundle '${bundle.id}' contains no hooks."
            )
        }
        if (bundle.specs.replacementsCount != 0) {
            throw CSQGradleException(
                "Compose lifecycle bundle '${bundle.id}' supports method injection only."
            )
        }
        // Only METHOD targets are accepted because requiredMethods turns each target into an exact
        // owner, name and descriptor key.
        bundle.specs.injectionsList.forEach { injection ->
            if (injection.target.kindCase !=
                InstructionInjectionSpec.TargetSpec.KindCase.METHOD
            ) {
                throw CSQGradleException(
                    "Compose lifecycle bundle '${bundle.id}' must use exact method targets."
                )
            }
            if (injection.injectionPoint != InstructionInjectionSpec.InjectionPoint.EXIT_SUCCESS) {
                throw CSQGradleException(
                    "Compose lifecycle bundle '${bundle.id}' must use EXIT_SUCCESS injection."
                )
            }
        }
    }

    /**
     * Keys are compared against ASM's ClassReader.className and used to build class-file paths, so
     * the owner is kept as an internal name.
     */
    private fun requiredMethods(bundle: ComposeLifecycleBundle): Set<MethodKey> =
        bundle.specs.injectionsList
            .map { injection ->
                val method = Method.from(injection.target.method)
                MethodKey(method.owner.internalName, method.name, method.descriptor)
            }
            .toSet()

    private fun findAvailableMethods(
        artifacts: Collection<File>,
        targets: Set<MethodKey>,
    ): Set<MethodKey> {
        if (targets.isEmpty()) return emptySet()
        // Grouping by owner lets each scanner open only the class files that can hold a target.
        val targetsByOwner = targets.groupBy { it.owner }
        val available = linkedSetOf<MethodKey>()

        for (artifact in artifacts) {
            // Stop scanning once every target method has been found.
            if (available.containsAll(targets)) break
            // Files with any other extension are skipped without a message.
            when {
                artifact.isDirectory -> scanDirectory(artifact, targetsByOwner, available)
                artifact.extension.equals("aar", ignoreCase = true) ->
                    scanAar(artifact, targets, targetsByOwner, available)

                artifact.extension.equals("jar", ignoreCase = true) ->
                    scanJar(artifact, targetsByOwner, available)
            }
        }
        return available
    }

    private fun scanDirectory(
        directory: File,
        targetsByOwner: Map<String, List<MethodKey>>,
        available: MutableSet<MethodKey>,
    ) {
        // A directory may be an unpacked AAR holding classes.jar, a class output folder where
        // owner paths resolve directly, or both, so both are checked.
        val classesJar = directory.resolve(CLASSES_JAR_ENTRY)
        if (classesJar.isFile) scanJar(classesJar, targetsByOwner, available)
        targetsByOwner.keys.forEach { owner ->
            val classFile = directory.resolve("$owner$CLASS_FILE_SUFFIX")
            if (classFile.isFile) {
                classFile.inputStream().use { input ->
                    scanClass(input, targetsByOwner, available)
                }
            }
        }
    }

    private fun scanJar(
        jar: File,
        targetsByOwner: Map<String, List<MethodKey>>,
        available: MutableSet<MethodKey>,
    ) {
        // JarFile gives random access, so only the entries named after owners are read rather than
        // every entry.
        JarFile(jar).use { jarFile ->
            targetsByOwner.keys.forEach { owner ->
                val entry = jarFile.getJarEntry("$owner$CLASS_FILE_SUFFIX") ?: return@forEach
                jarFile.getInputStream(entry).use { input ->
                    scanClass(input, targetsByOwner, available)
                }
            }
        }
    }

    // Streams the nested classes.jar of an AAR and scans only the classes owning target methods.
    private fun scanAar(
        aar: File,
        targets: Set<MethodKey>,
        targetsByOwner: Map<String, List<MethodKey>>,
        available: MutableSet<MethodKey>,
    ) {
        JarFile(aar).use { aarFile ->
            val classesJarEntry = aarFile.getJarEntry(CLASSES_JAR_ENTRY) ?: return
            // The nested classes.jar is a stream inside the AAR, so it is read entry by entry with
            // JarInputStream instead of being opened as a JarFile.
            aarFile.getInputStream(classesJarEntry).use { input ->
                JarInputStream(input.buffered()).use { classesJar ->
                    var entry = classesJar.nextJarEntry
                    // The loop also stops early once every target is found, so the rest of the
                    // nested jar is never read.
                    while (entry != null && !available.containsAll(targets)) {
                        if (!entry.isDirectory) {
                            val name = entry.name
                            if (
                                name.endsWith(CLASS_FILE_SUFFIX) &&
                                name.removeSuffix(CLASS_FILE_SUFFIX) in targetsByOwner
                            ) {
                                // The JarInputStream is positioned at the current entry's data, so
                                // ClassReader reads just that class; the outer use blocks close it
                                // later.
                                scanClass(classesJar, targetsByOwner, available)
                            }
                        }
                        entry = classesJar.nextJarEntry
                    }
                }
            }
        }
    }

    private fun scanClass(
        input: InputStream,
        targetsByOwner: Map<String, List<MethodKey>>,
        available: MutableSet<MethodKey>,
    ) {
        val reader = ClassReader(input)
        // A class whose name is not a target owner is ignored, even if it was found at an owner's
        // path.
        val targets = targetsByOwner[reader.className]?.toSet() ?: return
        reader.accept(
            object : ClassVisitor(Opcodes.ASM9) {
                override fun visitMethod(
                    access: Int,
                    name: String,
                    descriptor: String,
                    signature: String?,
                    exceptions: Array<String>?,
                ): MethodVisitor? {
                    val candidate = MethodKey(reader.className, name, descriptor)
                    if (candidate in targets) available += candidate
                    // Returning null means no method body is visited; with the skip flags below,
                    // only method headers are parsed.
                    return null
                }
            },
            ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES,
        )
    }

    private fun buildNoMatchingBundleMessage(
        bundles: List<ComposeLifecycleBundle>,
        availableMethods: Set<MethodKey>,
    ): String = buildString {
        appendLine("No complete Compose lifecycle bundle matched the resolved bytecode.")
        // All bundles are reported here since none matched, and sorting the missing methods keeps
        // the message stable between runs.
        bundles.forEach { bundle ->
            val missing = requiredMethods(bundle)
                .filterNot { it in availableMethods }
                .sortedWith(compareBy(MethodKey::owner, MethodKey::name, MethodKey::descriptor))
            appendLine()
            appendLine("Bundle '${bundle.id}' is missing:")
            missing.forEach { appendLine("  ${it.owner}.${it.name}${it.descriptor}") }
        }
    }

    /**
     * Data-class equality lets keys built from specs match keys built from bytecode inside sets.
     */
    private data class MethodKey(
        val owner: String,
        val name: String,
        val descriptor: String,
    )

    private const val CLASSES_JAR_ENTRY = "classes.jar"
    private const val CLASS_FILE_SUFFIX = ".class"
}
