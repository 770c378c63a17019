package dev.galdenex.akkaradb.engine

import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Loads the JNI library `akkaradb_jni` from java.library.path, or else the copy that the build
 * packs under native/ on the classpath.
 */
object NativeLibrary {
    private const val NAME = "akkaradb_jni"

    @Volatile
    private var loaded = false

    @Synchronized
    fun load() {
        // Synchronized with this flag, so concurrent callers load or extract the library only
        // once.
        if (loaded) return
        try {
            System.loadLibrary(NAME)
        } catch (notOnPath: UnsatisfiedLinkError) {
            val file = System.mapLibraryName(NAME)
            // With no packed copy, the original error from the library-path lookup is rethrown.
            val input = NativeLibrary::class.java.getResourceAsStream("/native/$file") ?: throw notOnPath
            // The mapped library name is the suffix, so the temp file keeps the platform's library
            // extension.
            val tmp = Files.createTempFile("akkaradb", file).toFile().apply { deleteOnExit() }
            input.use { Files.copy(it, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            System.load(tmp.absolutePath)
        }
        // This is set only after a successful load, so a failed load can be retried.
        loaded = true
    }
}
