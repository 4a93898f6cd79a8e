package com.solratra.gradle.instrumentor.config

/**
 * [CSQConfigExtension] provides access to a build type or product flavor's `enabled` property.
 */
interface CSQConfigExtension {
    /**
     * When `true`, CSQ instrumentation is applied. When `false`,
     * there's no any instrumentation at all. By default, it's `null`,
     * and instrumentation will be applied.
     *
     * Setting this property propagates to the instrumentation scope. Build type's value has
     * lower priority. If multiple flavor dimensions are configured, flavor order will dictate priority.
     *
     * General precedence:
     *
     *   combined product flavors (reverse flavor order) > build type > project
     */
    var enabled: Boolean?
}
