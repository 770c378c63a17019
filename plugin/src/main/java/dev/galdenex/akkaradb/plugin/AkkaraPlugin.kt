/*
 * Applying the plugin adds the `akkara` extension to the project's dependency handler and
 * registers the download task. The extension is built from `project.dependencies`, so its calls
 * add dependencies to this project.
 */
package dev.galdenex.akkaradb.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

/**
 * Gradle plugin `dev.galdenex.akkaradb`: the `akkara(version[, scope])` shortcut in `dependencies`
 * and the `akkaraDownloadNative` task.
 */
class AkkaraPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        (project.dependencies as ExtensionAware).extensions
            .create("akkara", AkkaraDependencyShortcut::class.java, project.dependencies)
        // `register` is lazy, so the task is only configured when the build needs it. Its output
        // directory defaults to `build/akkara/native`, and a build script can still set another
        // one.
        project.tasks.register("akkaraDownloadNative", AkkaraDownloadNativeTask::class.java) { task ->
            task.outputDirectory.convention(project.layout.buildDirectory.dir("akkara/native"))
        }
    }
}
