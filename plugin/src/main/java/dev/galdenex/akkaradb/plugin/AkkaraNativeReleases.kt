package dev.galdenex.akkaradb.plugin

import groovy.json.JsonSlurper
import java.io.File
import java.net.URI
import java.security.MessageDigest

/**
 * Versions of the AkkaraDB library as the native releases name them: a compat line is
 * "<generation>.<minor>", such as "2.1", and its native generation is the first number.
 */
object AkkaraVersion {
    /**
     * "2.1" gives 2 and " 2.1 " is trimmed first; "2" and "2.1.3" throw because the whole string
     * must match.
     */
    fun nativeGenerationFromCompat(compat: String): Int =
        Regex("""(\d+)\.\d+""").matchEntire(compat.trim())?.groupValues?.get(1)?.toInt()
            ?: throw IllegalArgumentException("[akkara] compat line '$compat' is not of the form <generation>.<minor>")
}

/**
 * The native releases, read from the release list at the URL in the system property
 * `akkara.releases.url` (in Gradle: `systemProp.akkara.releases.url` in gradle.properties).
 * The list has the JSON form of a GitHub releases listing.
 */
object AkkaraNativeReleases {
    const val URL_PROPERTY = "akkara.releases.url"

    fun fetchAll(): List<AkkaraNativeRelease> {
        val url = System.getProperty(URL_PROPERTY)
            ?: error("[akkara] Set the system property $URL_PROPERTY to the release list's URL.")
        // The whole list is parsed into memory; a top level that is not a JSON array fails the
        // cast.
        val releases = URI(url).toURL().openStream().use { JsonSlurper().parse(it) } as List<*>
        return releases.map { r ->
            val release = r as Map<*, *>
            AkkaraNativeRelease(
                tagName = release["tag_name"] as String,
                assets = (release["assets"] as List<*>).map { a ->
                    val asset = a as Map<*, *>
                    // The digest may be absent, which gives null.
                    AkkaraNativeAsset(asset["name"] as String, asset["browser_download_url"] as String, asset["digest"] as String?)
                },
            )
        }
    }
}

/**
 * One release. Its Windows DLLs are named `akkaradb-native-gen<generation>.dll` (the storage
 * engine) and `akkaradb_jni-<compat line>.dll` (the JNI binding).
 */
data class AkkaraNativeRelease(val tagName: String, val assets: List<AkkaraNativeAsset>) {
    fun selectNativeDll(generation: Int): AkkaraNativeAsset = select("akkaradb-native-gen$generation.dll")

    fun selectJniDll(compat: String): AkkaraNativeAsset = select("akkaradb_jni-$compat.dll")

    /**
     * Names are compared ignoring case, and the first match wins.
     */
    private fun select(name: String): AkkaraNativeAsset =
        assets.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: error("[akkara] Release '$tagName' has no asset $name. Assets: ${assets.joinToString { it.name }}")
}

/** A release file; [digest] is "sha256:<hex>". */
data class AkkaraNativeAsset(val name: String, val downloadUrl: String, val digest: String?) {
    fun matchesDigest(file: File): Boolean {
        // Reads the whole file into memory.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        // With a null digest this is always false.
        return digest.equals("sha256:" + sha.joinToString("") { "%02x".format(it) }, ignoreCase = true)
    }
}
