/*
 * Starts a handwriting engine through a shell wrapper and stops it again, confirming through /proc
 * which process to kill. Before it execs the engine, the wrapper writes its own pid to a file. On
 * stop, that pid is read back and killed only if isOwnedHandwritingChild accepts it. Otherwise the
 * Process handle is force-destroyed. Both calls must use the same executable and pid file paths,
 * and the arguments must contain the input path, because verification checks for all three.
 */
package fr.jaldeza.app

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal fun isOwnedHandwritingChild(
    status: String,
    args: List<String>,
    uid: Int,
    parent: Int,
    executable: String,
    input: String,
    pidFile: String,
): Boolean {
    // Reads the first numeric value of a "Name:" line in /proc/<pid>/status.
    fun field(name: String): Int? = status.lineSequence()
        .firstOrNull { it.startsWith("$name:") }
        ?.substringAfter(':')
        ?.trim()
        ?.substringBefore('\t')
        ?.substringBefore(' ')
        ?.toIntOrNull()
    // All three must hold: same uid, parent is this app's pid, and input path present; a missing
    // or unparsable field gives null, which never equals an Int.
    if (field("Uid") != uid || field("PPid") != parent || input !in args) return false
    // Accepts either the engine after exec, whose argv[0] is the executable, or the wrapper shell
    // before exec, recognised by its marker, pid file and executable.
    return args.firstOrNull() == executable ||
        (args.firstOrNull() == "/system/bin/sh" &&
            "jaldeza-handwriting" in args &&
            pidFile in args &&
            executable in args)
}

internal fun startHandwritingProcess(
    executable: File,
    input: File,
    pidFile: File,
    arguments: List<String>,
): Process {
    // The shell writes its own pid to pidFile, then execs the engine in place.
    val wrapper = listOf(
        "/system/bin/sh",
        "-c",
        "printf '%s' \"\$\$\" > \"\$1\"; shift; exec \"\$@\"",
        "jaldeza-handwriting",
        pidFile.absolutePath,
        executable.absolutePath,
    ) + arguments
    // Only stderr is discarded; stdout and stdin stay pipes on the returned Process.
    return ProcessBuilder(wrapper)
        .redirectError(File("/dev/null"))
        .start()
}

/**
 * NonCancellable lets cleanup finish even if the caller is cancelled; IO suits the blocking
 * waitFor.
 */
internal suspend fun stopHandwritingProcess(
    active: Process,
    executable: File,
    input: File,
    pidFile: File,
) = withContext(NonCancellable + Dispatchers.IO) {
    if (!active.isAlive) return@withContext
    var pid: Int? = null
    // Polls up to 50 times with 10 ms pauses, about half a second, until a pid above 1 is read or
    // the process exits; later iterations do nothing.
    repeat(50) {
        if (pid == null && active.isAlive) {
            pid = runCatching { pidFile.readText().trim().toIntOrNull() }.getOrNull()
                ?.takeIf { it > 1 }
                ?: run { delay(10); null }
        }
    }
    // Verification keeps an unrelated process that reused the pid from being killed.
    pid?.takeIf { active.isAlive }?.let { candidate ->
        val verified = runCatching {
            val status = File("/proc/$candidate/status").readText()
            val command = File("/proc/$candidate/cmdline").readBytes()
                .toString(Charsets.UTF_8)
                .split('\u0000')
                .filter(String::isNotEmpty)
            isOwnedHandwritingChild(status, command, android.os.Process.myUid(), android.os.Process.myPid(), executable.absolutePath, input.absolutePath, pidFile.absolutePath)
        }.getOrDefault(false)
        if (verified) android.os.Process.killProcess(candidate)
    }
    if (active.isAlive) {
        // The daemon flag keeps this thread from holding the JVM open.
        Thread({ runCatching { active.destroyForcibly() } }, "handwriting-stop-fallback").apply {
            isDaemon = true
            start()
        }
    }
    // Throws IllegalStateException if the process has not exited within two seconds.
    check(active.waitFor(2, TimeUnit.SECONDS)) {
        "Le moteur manuscrit n'a pas pu être arrêté. Aucun ajout au bilan."
    }
}
