package com.elreren.club

import java.io.File

/** Runs stubs/club_server.py on a free port for the tests and the start, and points Api at it. */
object ClubServer {
    private var process: Process? = null
    var base = ""
        private set

    fun start(): String {
        stop()
        val p = ProcessBuilder("python3", File("stubs/club_server.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = p.inputStream.bufferedReader().readLine() ?: error("the club server did not start")
        process = p
        base = "http://127.0.0.1:" + line.substringAfterLast(' ').trim()
        Api.base = base
        return base
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}
