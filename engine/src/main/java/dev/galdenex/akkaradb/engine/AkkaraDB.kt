package dev.galdenex.akkaradb.engine

import java.io.Closeable
import kotlin.reflect.KClass

/**
 * High-level entry point for AkkaraDB, backed by the native [AkkEngine].
 *
 * ```kotlin
 * val db = AkkaraDB.open("/data/mydb")
 * val users = db.table<User, UUID>("users", User::id)
 * db.close()
 * ```
 */
class AkkaraDB private constructor(
    val engine: AkkEngine,
) : Closeable {

    // -----------------------------------------------------------------------
    // Companion — open methods
    // -----------------------------------------------------------------------

    companion object {
        /**
         * Every open overload validates and opens the native engine through AkkEngine; any failure
         * there propagates before an AkkaraDB exists.
         */
        @JvmStatic
        fun open(path: String): AkkaraDB =
            AkkaraDB(AkkEngine.open(path))

        @JvmStatic
        fun open(path: String, mode: StartupMode): AkkaraDB =
            AkkaraDB(AkkEngine.open(path, mode))

        @JvmStatic
        fun open(options: AkkaraOptions): AkkaraDB =
            AkkaraDB(AkkEngine.open(options))
    }

    // -----------------------------------------------------------------------
    // Table factory
    // -----------------------------------------------------------------------

    /**
     * Returns a [JNIPackedTable] for type [T] stored under [name].
     *
     * [pkExtractor] extracts the primary key from an entity instance.
     */
    inline fun <reified T : Any, reified ID : Any> table(
        name: String,
        noinline pkExtractor: (T) -> ID,
    ): JNIPackedTable<T, ID> =
        openTable(name, T::class, ID::class, pkExtractor)

    /**
     * Marked PublishedApi because the inline table function is expanded at call sites and needs to
     * reach this internal function from there.
     */
    @PublishedApi
    internal fun <T : Any, ID : Any> openTable(
        name: String,
        entityClass: KClass<T>,
        pkClass: KClass<ID>,
        pkExtractor: (T) -> ID,
    ): JNIPackedTable<T, ID> =
        JNIPackedTable(name, engine, entityClass, pkClass, pkExtractor)

    // -----------------------------------------------------------------------
    // Rollback support
    // -----------------------------------------------------------------------

    /**
     * Rolls back the engine to [targetSeq].
     */
    fun rollbackTo(targetSeq: Long) = engine.rollbackTo(targetSeq)

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    override fun close() = engine.close()
}
