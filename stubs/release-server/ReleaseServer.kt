// Stand-in for the native release server: serves the files of one folder as a single release, in
// the JSON form of a GitHub releases listing, on 127.0.0.1. Digests are taken when it starts.
package dev.galdenex.akkaradb.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class ReleaseServer(private val folder: File, private val tag: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val releasesUrl = "$base/releases"
    private val listing: ByteArray

    init {
        val assets = folder.listFiles()!!.filter { it.isFile }.sortedBy { it.name }.joinToString(",") { f ->
            val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            """{"name":"${f.name}","browser_download_url":"$base/files/${f.name}","digest":"sha256:$sha"}"""
        }
        listing = """[{"tag_name":"$tag","assets":[$assets]}]""".toByteArray()
        server.createContext("/releases") { send(it, listing) }
        server.createContext("/files/") { ex ->
            val file = folder.resolve(ex.requestURI.path.removePrefix("/files/"))
            if (file.isFile) send(ex, file.readBytes()) else ex.sendResponseHeaders(404, -1).also { ex.close() }
        }
        server.start()
    }

    private fun send(ex: HttpExchange, body: ByteArray) {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

/** Serves <folder> as release <tag> until stopped: ReleaseServer <folder> <tag> [port]. */
fun main(args: Array<String>) {
    val server = ReleaseServer(File(args[0]), args[1], args.getOrNull(2)?.toInt() ?: 0)
    println("Release list: ${server.releasesUrl}")
}
