/*
 * Plain JVM tests, with no Android runner, for the JSON readers, Api's mapping of failed HTTP
 * answers to ApiError, the date formatters, and Loader and Action on a coroutine test scheduler.
 * withServer starts a JDK HttpServer on a free loopback port with fixed answers and points
 * Api.base at it only for the block. runTest with advanceUntilIdle runs queued coroutine work to
 * completion at the points the test picks.
 */
package com.elreren.club

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: key lookup, readings, Api's errors, dates, Loader and Action. */
@OptIn(ExperimentalCoroutinesApi::class)
class RulesTest {
    private fun json(s: String) = Json.parseToJsonElement(s)

    @Test fun keysAreFoundAsGivenInSnakeCaseOrInCamelCase() {
        // Each key is stored in one case and asked for in the other. A missing key gives null, and
        // so does indexing into a string, while isNull is true for that null.
        val o = json("""{"display_name":"Ana","memberSince":2015,"id":7}""")
        assertEquals("Ana", o["displayName"].str)
        assertEquals(2015, o["member_since"].int)
        assertEquals(7, o["id"].int)
        assertNull(o["missing"])
        assertNull(o["display_name"]["deeper"])
        assertTrue(o["missing"].isNull)
    }

    @Test fun numbersAndFlagsAreReadFromTheirText() {
        val o = json("""{"f":"3.9","n":-3.9,"t":true,"half":0.5,"yes":"yes","nul":null,"ms":1700000000000}""")
        // int truncates toward zero: 3.9 read from text gives 3, -3.9 gives -3, and true gives 1.
        assertEquals(3, o["f"].int)
        assertEquals(-3, o["n"].int)
        assertEquals(1, o["t"].int)
        // bool is true for 0.5 but false for the string yes.
        assertTrue(o["half"].bool)
        assertFalse(o["yes"].bool)
        assertNull(o["nul"].strOrNull)
        assertEquals("", o["nul"].str)
        // The value is in milliseconds, and Fmt.secs is expected to turn it into seconds:
        // 1,700,000,000,000 becomes 1,700,000,000.
        assertEquals(1_700_000_000L, Fmt.secs(o["ms"]))
    }

    /** Answers each path with its status and body. */
    private fun withServer(answers: Map<String, Pair<Int, String>>, block: () -> Unit) {
        // Port 0 lets the OS pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        answers.forEach { (path, answer) ->
            server.createContext("/$path") { ex ->
                val bytes = answer.second.toByteArray()
                // A length of -1 tells HttpServer there is no body, which the empty 500 answer
                // needs; a positive size sends exactly those bytes.
                ex.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
                ex.close()
            }
        }
        server.start()
        val before = Api.base
        Api.base = "http://127.0.0.1:${server.address.port}"
        // Api.base is restored and the server stopped even when an assertion fails.
        try { block() } finally { Api.base = before; server.stop(0) }
    }

    /**
     * If the call succeeds, exceptionOrNull is null and the cast throws, so an unexpected success
     * still fails the test.
     */
    private fun errorOf(path: String): ApiError =
        runCatching { runBlocking { Api.call("GET", path) } }.exceptionOrNull() as ApiError

    @Test fun failedAnswersBecomeReadableErrors() = withServer(mapOf(
        "blackout" to (409 to """{"error":"blackout","message":"The club is closed on Dec 25 (Christmas Day)."}"""),
        "known" to (400 to """{"error":"invalid_credentials","message":"no"}"""),
        "spaced" to (422 to """{"error":"Pick another day"}"""),
        "unknown" to (409 to """{"error":"event_full"}"""),
        "crash" to (500 to ""),
        "ok" to (200 to """{"error":"ignored","id":1}"""),
        "notOk" to (200 to """{"ok":false,"error":"event_full"}"""),
    )) {
        // A message field in the error body is shown as the server wrote it.
        assertEquals("The club is closed on Dec 25 (Christmas Day).", errorOf("blackout").message)
        // A known code gets the app's own wording in place of the server's message.
        assertEquals("That email and password don't match.", errorOf("known").message)
        // Error text with spaces and no message is shown as given.
        assertEquals("Pick another day", errorOf("spaced").message)
        // An unknown code with no message is turned into words, so event_full becomes Event full.
        assertEquals("Event full", errorOf("unknown").message)
        val crash = errorOf("crash")
        // An empty 500 answer gets a generic text naming the status, and status keeps the code.
        assertEquals("The club's server had a problem (500). Try again.", crash.message)
        assertEquals(500, crash.status)
        // A 2xx answer that names an error is still a success, unless its ok flag is false.
        assertEquals(1, runBlocking { Api.call("GET", "ok") }["id"].int)
        assertEquals("Event full", errorOf("notOk").message)
    }

    @Test fun anUnauthorizedAnswerSignsOut() = withServer(mapOf("me" to (401 to """{"error":"unauthorized"}"""))) {
        var signedOut = false
        // onUnauthorized is the hook Api calls on a 401. finally resets it, so later tests run
        // without the hook.
        Api.onUnauthorized = { signedOut = true }
        try {
            assertEquals("Your session has expired. Please sign in again.", errorOf("me").message)
            assertTrue(signedOut)
        } finally { Api.onUnauthorized = null }
    }

    @Test fun datesAndRelativeTimes() {
        // Noon UTC, so the day is the same in every time zone within eleven hours of it.
        val christmasNoon = 1_766_664_000L
        assertEquals("Thu, Dec 25, 2025", Fmt.date(christmasNoon))
        assertEquals("Dec 25, 2025", Fmt.dateShort(christmasNoon))
        val now = System.currentTimeMillis() / 1000
        assertEquals("never", Fmt.relative(null))
        // A time ahead of now still reads just now.
        assertEquals("just now", Fmt.relative(JsonPrimitive(now + 600)))
        assertEquals("5 min ago", Fmt.relative(JsonPrimitive(now - 300)))
        // 7300 seconds is 2 hours and 100 seconds, shown as 2 h; 200,000 seconds is about 2.3
        // days, shown as 2 days.
        assertEquals("2 h ago", Fmt.relative(JsonPrimitive(now - 7300)))
        assertEquals("2 days ago", Fmt.relative(JsonPrimitive(now - 200_000)))
        // Forty days back is past the relative range, so the short date is shown.
        assertEquals(Fmt.dateShort(now - 40 * 86400), Fmt.relative(JsonPrimitive(now - 40 * 86400)))
        assertEquals("In progress", Fmt.label("in_progress"))
    }

    @Test fun aLoaderKeepsItsDataBesideANewError() = runTest {
        var fail = false
        // The loader runs on the test's own scope, so advanceUntilIdle completes each load.
        val loader = Loader(this) { if (fail) throw ApiError("offline") else json("""{"n":1}""") }
        loader.reload(); advanceUntilIdle()
        assertEquals(1, loader.data["n"].int)
        fail = true
        // The second load fails: the error is set, and the first load's data is kept.
        loader.reload(); advanceUntilIdle()
        assertEquals("offline", loader.error)
        assertEquals(1, loader.data["n"].int)
        assertFalse(loader.loading)
    }

    @Test fun anActionDropsASecondRunWhileBusyAndKeepsTheError() = runTest {
        val act = Action(this)
        val gate = CompletableDeferred<Unit>()
        var second = false
        // The first run suspends on the gate, so after advanceUntilIdle the action is still busy.
        act.run { gate.await(); throw ApiError("That's no longer there.") }
        advanceUntilIdle()
        assertTrue(act.busy)
        // A run started while busy is dropped, not queued, so second stays false even after the
        // first run ends.
        act.run { second = true }
        gate.complete(Unit); advanceUntilIdle()
        assertFalse(second)
        assertFalse(act.busy)
        assertEquals("That's no longer there.", act.error)
    }
}
