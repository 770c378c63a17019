package dev.galdenex.akkaradb.engine

/** Compression codec for SST and blob files; sent to native code by ordinal. */
enum class Codec {
    /**
     * Native code receives the ordinal, so constants must keep this order.
     */
    NONE,
    LZ4,
    ZSTD,
}
