/*
 * Loads extra instrumentation specs from a text-format file whose path comes from a build config
 * field of the variant. The path is read once, at construction, and a wrongly typed field fails
 * right away. When the field is absent, loading returns an empty list. A missing file raises an
 * error.
 */
package com.solratra.gradle.instrumentor.specs.pbtxt

import com.android.build.api.variant.Variant
import com.solratra.gradle.build.InstrumentationSpecProtos
import com.solratra.gradle.instrumentor.error.CSQGradleException
import com.solratra.gradle.instrumentor.util.CSQLogger
import com.google.protobuf.TextFormat
import java.io.File

internal class CustomSpecsPbtxtFileProvider(variant: Variant) : PbtxtFileProvider<String> {
    /**
     * Null when the variant has no build config fields or lacks this key. Surrounding quotes are
     * removed, so "\"specs/a.pbtxt\"" becomes specs/a.pbtxt.
     */
    override val pbtxtFileProvider: String? = variant.buildConfigFields
        ?.get()
        ?.get(CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY)
        ?.let {
            if (it.type != "String") {
                throw CSQGradleException("CSQ: ${CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY} must be a string.")
            }
            (it.value as String).removePrefix("\"").removeSuffix("\"")
        }

    override fun loadInstrumentationSpecs(): InstrumentationSpecProtos.InstrumentationSpecList {
        CSQLogger.debug("CustomSpecsPbtxtFileProvider.loadInstrumentationSpecs called")
        val builder = InstrumentationSpecProtos.InstrumentationSpecList.newBuilder()
        pbtxtFileProvider?.let { path ->
            val file = File(path)
            // A relative path resolves against the process working directory.
            if (!file.exists()) {
                throw CSQGradleException(
                    "CSQ: ${file.absolutePath} for build config field $CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY does not exist."
                )
            }
            file.inputStream().use { TextFormat.merge(it.bufferedReader(), builder) }
        }
        return builder.build()
    }

    companion object {
        private const val CUSTOM_INSTRUMENTATION_SPECS_BUILD_CONFIG_KEY = "csq_custom_instrumentation_specs"
    }
}
