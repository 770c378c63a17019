/*
 * Entities for the table and query tests, with an enum, a nullable nested struct and a string map.
 */
package dev.galdenex.akkaradb.engine

import java.util.UUID

enum class Role { ADMIN, USER }

data class Address(val city: String, val zip: Int)

data class User(
    val id: UUID,
    val name: String,
    val age: Int,
    val email: String?,
    val role: Role,
    val address: Address?,
    val attrs: Map<String, String> = emptyMap(),
)
