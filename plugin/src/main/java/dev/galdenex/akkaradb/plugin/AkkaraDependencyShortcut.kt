package dev.galdenex.akkaradb.plugin

import org.gradle.api.artifacts.dsl.DependencyHandler

open class AkkaraDependencyShortcut(private val dependencies: DependencyHandler) {
    /**
     * Default scope lets a call give only the version, adding it to implementation.
     */
    operator fun invoke(version: String, scope: String = "implementation") {
        dependencies.akkara(version, scope)
    }
}

/** Adds the AkkaraDB library (dev.galdenex:akkaradb) at [version] to the configuration [scope]. */
fun DependencyHandler.akkara(version: String, scope: String) {
    add(scope, "dev.galdenex:akkaradb:$version")
}
