/*
 * Opens a database at the directory named by the first argument, stores four users in a table
 * keyed by their id, and prints the results of lookups and queries. The `use` block closes the
 * database when the block ends, including when it ends by an exception.
 */
package dev.galdenex.akkaradb.example

import dev.galdenex.akkaradb.engine.AkkaraDB

data class Address(val city: String, val zip: Int)

data class User(val id: Int, val name: String, val age: Int, val email: String?, val address: Address?)

/** Opens a database in the directory given, writes a few users and reads them back. */
fun main(args: Array<String>) {
    val dir = args.firstOrNull() ?: error("usage: Example <database directory>")
    AkkaraDB.open(dir).use { db ->
        val users = db.table<User, Int>("users", User::id)
        // Users without an address are indexed under the empty string, so the key function never
        // returns null.
        users.index("city") { it.address?.city ?: "" }
        users.put(User(1, "Ann", 34, "ann@example.com", Address("Oslo", 150)))
        users.put(User(2, "Bob", 27, null, Address("Bergen", 5003)))
        users.put(User(3, "Cyd", 41, "cyd@example.org", null))
        users.put(User(4, "Dan", 23, "dan@example.com", Address("Oslo", 151)))

        // This is a local value that the query lambdas below read.
        val minAge = 30
        println("get(2): ${users.get(2)}")
        // "city" has the index registered above, while "name" has no index registered here.
        println("findBy(city = Oslo), by index: ${users.findBy("city", "Oslo").map { it.name }.toList()}")
        println("findBy(name = Cyd), by engine query: ${users.findBy("name", "Cyd").toList()}")
        // Ann (34) and Cyd (41) are the two users older than 30.
        println("query { age > minAge }: ${users.query { age > minAge }}")
        println("runToList { age > minAge }: ${users.runToList { age > minAge }.map { it.name }}")
        // Bob is the only user whose email is null.
        println("exists { email == null }: ${users.exists { email == null }}")
        println("firstOrNull { address?.city == \"Bergen\" }: ${users.firstOrNull { address?.city == "Bergen" }?.name}")
        // Dan matches by his name and Cyd by her age (41), so two users match.
        println("count { name.startsWith(\"D\") || age in 40..49 }: ${users.count { name.startsWith("D") || age in 40..49 }}")
    }
}
