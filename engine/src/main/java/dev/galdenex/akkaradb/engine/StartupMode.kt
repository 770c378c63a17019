package dev.galdenex.akkaradb.engine

/**
 * How the engine opens its data. ULTRA_FAST keeps everything in memory and needs no dataDir.
 */
enum class StartupMode {
    NORMAL,
    /**
     * Open accepts an empty or unused path in this mode and starts with no data.
     */
    ULTRA_FAST,
}
