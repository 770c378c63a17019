package dev.galdenex.akkaradb.engine

/**
 * Options for opening the database.
 *
 * Each override left null is not applied.
 */
data class AkkaraOptions(
    val dataDir: String,
    val mode: StartupMode = StartupMode.NORMAL,
    val overrides: Overrides = Overrides(),
) {
    /**
     * Every field defaults to null, so Overrides() changes nothing and only the fields a caller
     * sets replace the engine's own settings.
     */
    data class Overrides(
        val memtableThresholdPerShard: Long? = null,
        val versionLogEnabled: Boolean? = null,
        val sstCodec: Codec? = null,
        val blobCodec: Codec? = null,
        val blobThresholdBytes: Long? = null,
        val sstPromoteReads: Boolean? = null,
        val sstBloomBitsPerKey: Long? = null,
        val maxL0SstFiles: Long? = null,
    )
}
