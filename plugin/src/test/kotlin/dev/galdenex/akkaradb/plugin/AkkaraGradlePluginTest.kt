/*
 * Tests the Gradle plugin on projects that `ProjectBuilder` creates in a temporary folder. The
 * dependency shortcut is checked against the project's configurations. The download task runs
 * against a local `ReleaseServer`, whose URL is passed through a system property. One project is
 * downloaded into several times, to check file reuse, digest checking and the error messages.
 */
package dev.galdenex.akkaradb.plugin

import dev.galdenex.akkaradb.stubs.ReleaseServer
import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AkkaraGradlePluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * The project lives in `dir/project`, so the `served` folder is outside it. The java plugin is
     * applied first because it creates the `implementation` configuration checked below.
     */
    private fun project(): Project = ProjectBuilder.builder().withProjectDir(dir.resolve("project")).build().also {
        it.pluginManager.apply("java")
        it.pluginManager.apply("dev.galdenex.akkaradb")
    }

    /**
     * `getByName` finds the task by the name `AkkaraPlugin` registers it under. Getting it this
     * way makes Gradle create the task.
     */
    private fun Project.task() = tasks.getByName("akkaraDownloadNative") as AkkaraDownloadNativeTask

    /** Runs the task's action as if on Windows; os.name is restored afterwards. */
    private fun AkkaraDownloadNativeTask.downloadOnWindows() {
        val os = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 11")
        // The `finally` restores `os.name` even when `download` throws, as it does in the failure
        // cases below.
        try { download() } finally { System.setProperty("os.name", os) }
    }

    @Test
    fun `akkara adds the library to implementation or to the scope given`() {
        val project = project()
        // The shortcut is called below with the scope name "tools", so a configuration with that
        // name must exist first.
        project.configurations.create("tools")
        val akkara = (project.dependencies as ExtensionAware).extensions.getByType(AkkaraDependencyShortcut::class.java)
        akkara("1.2.3")
        akkara("1.2.3", "tools")
        // Each configuration must hold exactly one dependency, which shows that the second call
        // went to "tools" and not to `implementation`.
        listOf("implementation", "tools").forEach { scope ->
            val deps = project.configurations.getByName(scope).dependencies.map { "${it.group}:${it.name}:${it.version}" }
            assertEquals(listOf("dev.galdenex:akkaradb:1.2.3"), deps)
        }
    }

    @Test
    fun `the task stops off Windows with its own message`() {
        val task = project().task()
        assertTrue(task.outputDirectory.get().asFile.startsWith(dir.resolve("project/build")))
        // This call keeps the host's own `os.name`, so the test expects to run on a host other
        // than Windows.
        val error = assertThrows(IllegalArgumentException::class.java) { task.download() }
        assertEquals("AkkaraDB native auto-download currently supports Windows DLL releases only.", error.message)
    }

    @Test
    fun `the task downloads both DLLs, reuses matching files and checks digests`() {
        // `akkaradb_jni-1.0.dll` is an extra asset. It must not be downloaded, and it shows up in
        // the asset list checked at the end.
        val served = dir.resolve("served").apply { mkdirs() }
        served.resolve("akkaradb-native-gen2.dll").writeText("native engine")
        served.resolve("akkaradb_jni-2.1.dll").writeText("jni binding")
        served.resolve("akkaradb_jni-1.0.dll").writeText("old binding")
        // The server takes its digests when it starts, so files changed in `served` later no
        // longer match the listed digest.
        ReleaseServer(served, "v2.1.0").use { server ->
            System.setProperty(AkkaraNativeReleases.URL_PROPERTY, server.releasesUrl)
            val task = project().task()
            task.nativeTag.set("v2.1.0")
            // From compat line "2.1", the native generation is 2, so the expected files are
            // `akkaradb-native-gen2.dll` and `akkaradb_jni-2.1.dll`.
            task.compatLine.set("2.1")
            val out = task.outputDirectory.get().asFile
            task.downloadOnWindows()
            assertEquals(listOf("akkaradb-native-gen2.dll", "akkaradb_jni-2.1.dll"), out.list()!!.sorted())
            assertEquals("jni binding", out.resolve("akkaradb_jni-2.1.dll").readText())

            val native = out.resolve("akkaradb-native-gen2.dll")
            // The native DLL is backdated by 10 seconds. If it were written again, its
            // modification time would change, so an unchanged time shows the matching file was
            // kept.
            val stamp = native.lastModified() - 10_000
            native.setLastModified(stamp)
            // This copy no longer matches its digest, so the next run must fetch it again.
            out.resolve("akkaradb_jni-2.1.dll").writeText("changed")
            task.downloadOnWindows()
            assertEquals(stamp, native.lastModified())
            assertEquals("jni binding", out.resolve("akkaradb_jni-2.1.dll").readText())

            // The local copy is deleted so the next run downloads again. The served bytes no
            // longer match the digest taken at start.
            served.resolve("akkaradb_jni-2.1.dll").writeText("tampered")
            out.resolve("akkaradb_jni-2.1.dll").delete()
            val mismatch = assertThrows(IllegalArgumentException::class.java) { task.downloadOnWindows() }
            assertEquals("[akkara] SHA-256 digest mismatch for akkaradb_jni-2.1.dll", mismatch.message)

            // No release has this tag, and the error lists the tags the server offers.
            task.nativeTag.set("v9")
            val unknown = assertThrows(IllegalStateException::class.java) { task.downloadOnWindows() }
            assertTrue(unknown.message!!.endsWith("Available tags: v2.1.0"), unknown.message)

            task.nativeTag.set("v2.1.0")
            // With compat line "3.0", both `akkaradb-native-gen3.dll` and `akkaradb_jni-3.0.dll`
            // are missing. Either error lists every asset, and the names appear in sorted order
            // because the server sorts them.
            task.compatLine.set("3.0")
            val missing = assertThrows(IllegalStateException::class.java) { task.downloadOnWindows() }
            assertTrue(missing.message!!.contains("akkaradb_jni-1.0.dll, akkaradb_jni-2.1.dll"), missing.message)
        }
    }
}
