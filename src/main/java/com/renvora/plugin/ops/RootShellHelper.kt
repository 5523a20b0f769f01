package com.renvora.plugin.ops

import java.util.concurrent.TimeUnit

/**
 * Runs a command in a root shell (`su`) and waits for it at most a given time.
 */
object RootShellHelper {

    /** Exit code of the shell (-1 when it could not run or timed out) and its combined output. */
    data class Result(val code: Int, val output: String)

    fun exec(command: String, timeoutMs: Long): Result {
        return try {
            val process = ProcessBuilder("su").redirectErrorStream(true).start()
            process.outputStream.bufferedWriter().use { it.write("$command\nexit\n") }
            val output = StringBuilder()
            val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }
            reader.start()
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                return Result(-1, "timeout after ${timeoutMs}ms")
            }
            reader.join()
            Result(process.exitValue(), output.toString())
        } catch (e: Exception) {
            Result(-1, e.message ?: e.javaClass.simpleName)
        }
    }
}
