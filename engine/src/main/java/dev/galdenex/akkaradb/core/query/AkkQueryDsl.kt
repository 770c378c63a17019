package dev.galdenex.akkaradb.core.query

/** ---- DSL builders ---- */

@DslMarker
annotation class AkkQueryDsl
