/*
 * Tests typed tables over AkkaraDB: writes and reads by primary key, secondary indexes, findBy,
 * and runQ evaluating each query operator over three sample users. Each test opens a fresh
 * database in its own temporary directory with a users table keyed by User::id, and closes it
 * afterwards.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.query.AkkBin
import dev.galdenex.akkaradb.core.query.AkkCapture
import dev.galdenex.akkaradb.core.query.AkkCol
import dev.galdenex.akkaradb.core.query.AkkExpr
import dev.galdenex.akkaradb.core.query.AkkLit
import dev.galdenex.akkaradb.core.query.AkkOp
import dev.galdenex.akkaradb.core.query.AkkQuery
import dev.galdenex.akkaradb.core.query.AkkUn
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JNIPackedTableTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var db: AkkaraDB
    private lateinit var users: JNIPackedTable<User, UUID>

    /**
     * The three users differ where the queries look: only Bob lacks an email, only Cyd lacks an
     * address, Bob has no attrs and only Ann is ADMIN.
     */
    private val ann = User(UUID.randomUUID(), "Ann", 34, "ann@example.com", Role.ADMIN, Address("Oslo", 150), mapOf("team" to "core"))
    private val bob = User(UUID.randomUUID(), "Bob", 27, null, Role.USER, Address("Bergen", 5003))
    private val cyd = User(UUID.randomUUID(), "Cyd", 41, "cyd@example.org", Role.USER, null, mapOf("team" to "ops"))

    @BeforeEach
    fun open() {
        db = AkkaraDB.open(dir.toString())
        users = db.table("users", User::id)
        // A row in a second table of the same database, which must not show up in the users counts
        // and scans.
        db.table<Address, String>("addresses", Address::city).put(Address("Oslo", 1))
    }

    @AfterEach
    fun close() = db.close()

    private fun names(users: Sequence<User>) = users.map { it.name }.sorted().toList()

    @Test
    fun `table put get remove exists scan count and filter`() {
        listOf(ann, bob, cyd).forEach(users::put)
        users.put(bob.copy(age = 28))
        assertEquals(28, users.get(bob.id)!!.age)
        assertEquals(3, users.count())
        assertEquals(listOf("Ann", "Bob", "Cyd"), names(users.scanAll()))
        assertEquals(setOf(ann.id, bob.id, cyd.id), users.scan().map { it.pk }.toSet())
        assertTrue(users.scan().all { it.entity.id == it.pk })
        assertEquals(listOf("Cyd"), names(users.filter { it.age > 40 }))
        users.remove(ann.id)
        assertNull(users.get(ann.id))
        assertFalse(users.exists(ann.id))
        assertTrue(users.exists(cyd.id))
        assertEquals(2, users.count())
    }

    @Test
    fun `index entries follow updates and removes`() {
        val byAge = users.index("age") { it.age }
        val byName = users.index("name") { it.name }
        assertSame(byAge, users.indexFor<Int>("age"))
        assertNull(users.indexFor<Int>("email"))
        listOf(ann, bob, cyd).forEach(users::put)
        assertEquals(listOf("Bob"), names(byAge.find(27)))
        assertEquals(listOf("Ann"), names(byName.find("Ann")))
        // Moving Bob from 27 to 34 must drop his old age entry as well as add the new one.
        users.put(bob.copy(age = 34))
        assertEquals(emptyList<String>(), names(byAge.find(27)))
        assertEquals(listOf("Ann", "Bob"), names(byAge.find(34)))
        users.remove(ann.id)
        assertEquals(listOf("Bob"), names(byAge.find(34)))
        assertEquals(emptyList<String>(), names(byName.find("Ann")))
    }

    @Test
    fun `findBy uses the index when there is one and an engine query when not`() {
        listOf(ann, bob, cyd).forEach(users::put)
        assertEquals(listOf("Bob", "Cyd"), names(users.findBy("role", Role.USER)))
        // An index made after the puts starts empty and findBy then reads it, so it finds nobody
        // until Bob is written again.
        users.index("role") { it.role }
        assertEquals(emptyList<String>(), names(users.findBy("role", Role.USER)))
        users.put(bob)
        assertEquals(listOf("Bob"), names(users.findBy("role", Role.USER)))
    }

    private fun col(name: String) = AkkCol<Any?>(null, name)
    private fun bin(op: AkkOp, l: AkkExpr<*>, r: AkkExpr<*>) = AkkBin<Boolean>(op, l, r)
    /**
     * Builds a query from the clause and the vararg captures, runs it and returns the sorted
     * names.
     */
    private fun run(where: AkkExpr<Boolean>, vararg captures: Any?) = names(users.runQ(AkkQuery(where, arrayOf(*captures))))

    @Test
    fun `runQ evaluates each operator as the table's evaluator does`() {
        listOf(ann, bob, cyd).forEach(users::put)
        // age >= 30 holds for Ann at 34 and Cyd at 41.
        val adult = bin(AkkOp.GE, col("age"), AkkLit(30))
        assertEquals(listOf("Ann"), run(bin(AkkOp.AND, adult, bin(AkkOp.EQ, col("role"), AkkLit(Role.ADMIN)))))
        assertEquals(listOf("Ann", "Bob"), run(bin(AkkOp.OR, bin(AkkOp.LT, col("age"), AkkLit(30)), bin(AkkOp.EQ, col("name"), AkkLit("Ann")))))
        assertEquals(listOf("Bob"), run(AkkUn(AkkOp.NOT, adult)))
        assertEquals(listOf("Ann", "Cyd"), run(bin(AkkOp.IN, col("age"), AkkCapture<List<Int>>(0)), listOf(34, 41)))
        // A Set capture works as well as a List, since the serializer writes any Iterable as a
        // LIST.
        assertEquals(listOf("Bob"), run(bin(AkkOp.NOT_IN, col("age"), AkkCapture<Set<Int>>(0)), setOf(34, 41)))
        // % matches any run of characters and a doubled % acts as one; Bob's null email matches no
        // pattern.
        assertEquals(listOf("Ann", "Cyd"), run(bin(AkkOp.LIKE, col("email"), AkkLit("%%@example.%"))))
        assertEquals(listOf("Cyd"), run(bin(AkkOp.LIKE, col("email"), AkkLit("_y_@%._r_"))))
        assertEquals(listOf("Bob"), run(AkkUn(AkkOp.IS_NULL, col("email"))))
        // The binary form with a null literal is also accepted, and Cyd, whose address is null,
        // drops out.
        assertEquals(listOf("Ann", "Bob"), run(bin(AkkOp.IS_NOT_NULL, col("address"), AkkLit(null))))
        assertEquals(listOf("Bob"), run(bin(AkkOp.EQ, col("address.zip"), AkkCapture<Int>(0)), 5003))
        // MAP_GET looks up team in attrs; Bob has no such key and Ann's value is core.
        assertEquals(listOf("Cyd"), run(bin(AkkOp.EQ, bin(AkkOp.MAP_GET, col("attrs"), AkkLit("team")), AkkLit("ops"))))
        assertEquals(listOf("Ann", "Cyd"), run(bin(AkkOp.CONTAINS, col("email"), AkkLit("@ex"))))
        assertEquals(listOf("Bob"), run(bin(AkkOp.STARTS_WITH, col("address.city"), AkkLit("Be"))))
        assertEquals(listOf("Ann", "Cyd"), run(bin(AkkOp.NEQ, col("id"), AkkLit(bob.id))))
        // The Long literal 34L matches no row, though Ann's age is the Int 34.
        assertEquals(emptyList<String>(), run(bin(AkkOp.EQ, col("age"), AkkLit(34L))))
    }

    @Test
    fun `runQ fails on values that cannot be compared or read`() {
        users.put(ann)
        // Ordering an Int against a String, ordering a map, and naming an absent column each throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(bin(AkkOp.LT, col("age"), AkkLit("x"))) }
        assertThrows(IllegalStateException::class.java) { run(bin(AkkOp.GT, col("attrs"), AkkLit(1))) }
        assertThrows(IllegalStateException::class.java) { run(bin(AkkOp.EQ, col("nickname"), AkkLit(1))) }
    }
}
