package com.solratra.gradle.instrumentor.config

import com.android.build.api.variant.VariantExtension
import com.android.build.api.variant.VariantExtensionConfig
import org.gradle.api.provider.ListProperty
import java.io.Serializable
import javax.inject.Inject

/**
 * [CSQVariantDslExtension] is an extension for build variants that provides access to
 * build type and product flavor's `enabled` properties.
 */
abstract class CSQVariantDslExtension @Inject constructor(
    variantExtensionConfig: VariantExtensionConfig<*>
) : VariantExtension, Serializable {
    abstract val enabledList: ListProperty<Boolean>

    init {
        val buildTypeExt = variantExtensionConfig.buildTypeExtension(CSQConfigExtension::class.java)
        val productFlavorExt = variantExtensionConfig.productFlavorsExtensions(CSQConfigExtension::class.java)

        // Builds the list highest priority first and drops nulls. For flavors [a, b] plus a build
        // type, the order is b, a, build type. The first element is therefore the winning explicit
        // setting.
        val enabled = productFlavorExt.map { productFlavor ->
            productFlavor.enabled
        }
            .reversed() // reversed so the last product flavor takes precedence
            .plus(buildTypeExt.enabled)
            .filterNotNull()

        enabledList.addAll(enabled)
    }
}
