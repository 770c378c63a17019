/*
 * Downloads the AkkaraDB native library DLL and JNI DLL for a given release tag into an output
 * directory. The compat line yields the native generation, and that generation and the compat line
 * pick the two assets from the release found by tag. Each asset is then fetched and checked
 * against its SHA-256 digest.
 */
package dev.galdenex.akkaradb.plugin

import java.io.FileOutputStream
import java.net.URI
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class AkkaraDownloadNativeTask : DefaultTask() {
    @get:Input
    abstract val nativeTag: Property<String>

    @get:Input
    abstract val compatLine: Property<String>

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun download() {
        // Checked before any network call, so non-Windows builds fail at once.
        require(isWindows()) { "AkkaraDB native auto-download currently supports Windows DLL releases only." }

        val tag = nativeTag.get()
        val compat = compatLine.get()
        val nativeGeneration = AkkaraVersion.nativeGenerationFromCompat(compat)
        val release =
            AkkaraNativeReleases.fetchAll().firstOrNull { it.tagName == tag }
                ?: error("[akkara] Native release '$tag' was not found. Available tags: ${AkkaraNativeReleases.fetchAll().joinToString { it.tagName }}")

        val assets = listOf(
            release.selectNativeDll(nativeGeneration),
            release.selectJniDll(compat),
        )
        val outputDir = outputDirectory.get().asFile
        outputDir.mkdirs()

        assets.forEach { asset ->
            val out = outputDir.resolve(asset.name)
            // A file whose digest already matches is kept, so repeated runs skip the download.
            if (out.exists() && asset.matchesDigest(out)) {
                logger.lifecycle("[akkara] Native asset already present: ${out.absolutePath}")
                return@forEach
            }

            logger.lifecycle("[akkara] Downloading ${asset.name}")
            URI(asset.downloadUrl).toURL().openStream().use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }

            // Checks the bytes just written, and a mismatch fails the task.
            require(asset.matchesDigest(out)) {
                "[akkara] SHA-256 digest mismatch for ${asset.name}"
            }
        }
    }

    private fun isWindows(): Boolean {
        val os = System.getProperty("os.name")
        return os.contains("Windows", ignoreCase = true)
    }
}
