/*
 * Converts the instrumentation spec container caches of one project variant into `ContainerView`
 * objects. The conversion runs on the first read of `containerViews`, and later reads reuse the
 * result. `projectPath` and `variantName` are read only to build the error message when no
 * containers were supplied.
 */
package com.solratra.gradle.instrumentor.services

import com.solratra.gradle.instrumentor.specs.ContainerView
import com.solratra.gradle.instrumentor.specs.cache.InstrumentationSpecsContainerCache
import com.solratra.gradle.instrumentor.specs.cache.toProtoView
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Input

/**
 * Provides views over the instrumentation spec containers of a project variant.
 */
abstract class InstrumentationSpecsService :
    BuildService<InstrumentationSpecsService.Params> {

    abstract class Params : BuildServiceParameters {
        @get:Input
        abstract val instrumentationSpecsContainers: ListProperty<InstrumentationSpecsContainerCache>

        @get:Input
        abstract val projectPath: Property<String>

        @get:Input
        abstract val variantName: Property<String>
    }

    /**
     * An unset list gives `null` here, and `error` then throws `IllegalStateException`; for
     * example, path ":app" and variant "debug" show as ":app:debug".
     */
    private val containerViewsDelegate = lazy {
        val containers = parameters.instrumentationSpecsContainers.orNull
            ?: error("CSQ: Failed to load instrumentation specs containers for ${parameters.projectPath.get()}:${parameters.variantName.get()}.")

        // Makes one view per container, keeping the input order.
        containers.map { it.toProtoView() }
    }

    val containerViews: List<ContainerView>
        @Synchronized get() = containerViewsDelegate.value
}
