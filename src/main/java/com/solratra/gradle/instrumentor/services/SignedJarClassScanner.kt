/*
 * Lists the classes of a JAR that carries signature metadata, and returns an empty set for any
 * other file. One pass over the entries records base names of top-level META-INF ".SF" files and
 * of signature block files. The same pass collects class names. The JAR counts as signed only when
 * some ".SF" base name also has a matching block file. Non-JAR input and any failure while reading
 * both give an empty set.
 */
package com.solratra.gradle.instrumentor.services

import com.solratra.gradle.instrumentor.util.CSQLogger
import java.io.File
import java.util.Locale
import java.util.jar.JarFile

object SignedJarClassScanner {
    fun classesInSignedJar(file: File): Set<String> {
        if (!file.isFile || !file.extension.equals("jar", ignoreCase = true)) {
            return emptySet()
        }

        return try {
            // The `false` argument turns off signature verification, so this only checks which
            // signature files are present and never checks them cryptographically.
            JarFile(file, false).use { jar ->
                val signatureFileBaseNames = mutableSetOf<String>()
                val signatureBlockBaseNames = mutableSetOf<String>()
                val classNames = mutableSetOf<String>()

                val entries = jar.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory) {
                        continue
                    }

                    val entryName = entry.name
                    // Matching uses the upper-cased name, so "meta-inf/cert.sf" also counts; the
                    // class check below uses the name as written.
                    val upperEntryName = entryName.uppercase(Locale.ROOT)

                    if (upperEntryName.startsWith("META-INF/")) {
                        val remainder = upperEntryName.removePrefix("META-INF/")
                        // Only direct children of META-INF count; "META-INF/sub/X.SF" is ignored.
                        if (!remainder.contains('/')) {
                            when {
                                remainder.endsWith(".SF") -> signatureFileBaseNames.add(
                                    remainder.removeSuffix(".SF")
                                )

                                remainder.endsWith(".RSA") -> signatureBlockBaseNames.add(
                                    remainder.removeSuffix(".RSA")
                                )

                                remainder.endsWith(".DSA") -> signatureBlockBaseNames.add(
                                    remainder.removeSuffix(".DSA")
                                )

                                remainder.endsWith(".EC") -> signatureBlockBaseNames.add(
                                    remainder.removeSuffix(".EC")
                                )

                                // "SIG-FOO.XYZ" gives base "SIG-FOO"; a name with no dot is kept
                                // whole.
                                remainder.startsWith("SIG-") -> signatureBlockBaseNames.add(
                                    remainder.substringBeforeLast('.', remainder)
                                )
                            }
                        }
                    }

                    // Any ".class" entry outside "META-INF/versions/" counts, nested classes like
                    // "a/Outer$Inner.class" included, except the root "module-info.class".
                    val isTopLevelClass = entryName.endsWith(".class") &&
                        !entryName.startsWith("META-INF/versions/") &&
                        entryName != "module-info.class"

                    if (isTopLevelClass) {
                        classNames.add(normalizeClassName(entryName))
                    }
                }

                // "CERT.SF" with "CERT.RSA" marks the JAR signed; "CERT.SF" alone, or "A.SF" with
                // "B.RSA", does not.
                val hasSignature =
                    signatureFileBaseNames.any { base -> signatureBlockBaseNames.contains(base) }

                if (hasSignature) {
                    CSQLogger.debug(
                        "Signed dependency JAR detected: ${file.name}. " +
                            "Skipping CSQ instrumentation for ${classNames.size} classes."
                    )
                    classNames
                } else {
                    emptySet()
                }
            }
        } catch (throwable: Throwable) {
            // Every throwable, from opening or from reading entries, is logged at debug level and
            // makes the JAR count as unsigned.
            CSQLogger.debug("Unable to inspect dependency JAR ${file.absolutePath} for signature metadata: ${throwable.message}")
            emptySet()
        }
    }

    /**
     * "a/b/C.class" becomes "a.b.C"; a name already in dotted form comes back unchanged.
     */
    fun normalizeClassName(className: String): String =
        className.removeSuffix(".class").replace('/', '.')
}
