package dev.galdenex.akkaradb.engine

/** One record of a table with its primary key. */
data class TableEntry<ID, T>(val pk: ID, val entity: T)
