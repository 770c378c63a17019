/*
 * Checks what the compiler plugin makes of DSL lambdas: each becomes an AkkQuery tree with local
 * values captured at build time, and runs through the table calls. A predicate held in a variable
 * fails when called, and an untranslatable call stops compilation.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.query.AkkBin
import dev.galdenex.akkaradb.core.query.AkkCapture
import dev.galdenex.akkaradb.core.query.AkkCol
import dev.galdenex.akkaradb.core.query.AkkLit
import dev.galdenex.akkaradb.core.query.AkkOp
import dev.galdenex.akkaradb.core.query.AkkUn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler

/** Compiled with the AkkaraDB compiler plugin, which rewrites the DSL lambdas below. */
class QueryDslTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Same three users as the table tests, except that Cyd has no attrs here.
     */
    private fun users(db: AkkaraDB) = db.table<User, UUID>("users", User::id).apply {
        put(User(UUID.randomUUID(), "Ann", 34, "ann@example.com", Role.ADMIN, Address("Oslo", 150), mapOf("team" to "core")))
        put(User(UUID.randomUUID(), "Bob", 27, null, Role.USER, Address("Bergen", 5003)))
        put(User(UUID.randomUUID(), "Cyd", 41, "cyd@example.org", Role.USER, null))
    }

    @Test
    fun `each DSL call is rewritten into a query and runs`() = AkkaraDB.open(dir.toString()).use { db ->
        val users = users(db)
        var minAge = 30
        val q = users.query { age > minAge && address?.city == "Oslo" }
        // Changing minAge after the query is built must not change it: the capture list keeps 30.
        minAge = 99
        assertEquals(AkkBin<Boolean>(AkkOp.GT, AkkCol<Any?>(null, "age"), AkkCapture<Any?>(0)), (q.where as AkkBin<*>).lhs)
        // The safe call address?.city becomes the dotted column address.city, and the constant
        // Oslo stays a literal.
        assertEquals(AkkBin<Boolean>(AkkOp.EQ, AkkCol<Any?>(null, "address.city"), AkkLit("Oslo")), (q.where as AkkBin<*>).rhs)
        assertEquals(listOf<Any?>(30), q.captures.toList())
        // Ann is 34 and in Oslo; Cyd is older but has no address.
        assertEquals(listOf("Ann"), users.runQ(q).map { it.name }.toList())

        val names = listOf("Bob", "Cyd")
        assertEquals(listOf("Bob", "Cyd"), users.runToList { name in names || email!!.startsWith("cyd") }.map { it.name }.sorted())
        assertTrue(users.exists { email == null && role == Role.USER })
        assertFalse(users.exists { !(age >= 18) })
        assertEquals("Cyd", users.firstOrNull { email != null && email!!.contains(".org") }?.name)
        // Null, since no user in this table has a team attribute.
        assertNull(users.firstOrNull { attrs["team"] == "ops" })
        assertEquals(1, users.count { email != null && email!! > "b" })
        assertEquals(2, users.count { email == null || email!! < "b" })
        // Ann is left out by name, so the two rows are Bob, with zip 5003, and Cyd, whose address
        // is null.
        assertEquals(2, users.count { name !in listOf("Ann") && address!!.zip != 150 })
        // A null check becomes the unary IS_NOT_NULL rather than a comparison.
        assertEquals(AkkUn<Boolean>(AkkOp.IS_NOT_NULL, AkkCol<Any?>(null, "email")), users.query { email != null }.where)
        assertEquals(AkkBin<Boolean>(AkkOp.NOT_IN, AkkCol<Any?>(null, "name"), AkkCapture<Any?>(0)), users.query { name !in names }.where)
    }

    @Test
    fun `a predicate that is not a lambda literal is not rewritten and throws`() = AkkaraDB.open(dir.toString()).use { db ->
        val predicate: User.() -> Boolean = { age > 1 }
        // The lambda stored in a variable is not a literal at the call, so count throws with this
        // message.
        val error = assertThrows(IllegalStateException::class.java) { users(db).count(predicate) }
        assertEquals("AkkaraDB compiler plugin was not applied; count{} cannot run at runtime.", error.message)
    }

    @Test
    fun `a construct the rewrite cannot translate is a compile error that names it`() {
        val source = dir.resolve("Bad.kt").toFile()
        source.writeText("fun bad(t: dev.galdenex.akkaradb.engine.JNIPackedTable<dev.galdenex.akkaradb.engine.User, *>) = t.count { name.length > 3 }")
        val messages = ByteArrayOutputStream()
        // Compiles the file with the test classpath and the plugin jar named by akkara.plugin.jar;
        // the error must give the file position and the unsupported String getter.
        val exit = K2JVMCompiler().exec(
            PrintStream(messages), source.path, "-d", dir.resolve("out").toString(), "-no-stdlib", "-no-reflect",
            "-cp", System.getProperty("java.class.path"), "-Xplugin=" + System.getProperty("akkara.plugin.jar"),
        )
        assertEquals(ExitCode.COMPILATION_ERROR, exit)
        assertTrue(messages.toString().contains("Bad.kt:1:"), messages.toString())
        assertTrue(messages.toString().contains("query DSL: unsupported call kotlin.String.<get-length>"), messages.toString())
    }
}
