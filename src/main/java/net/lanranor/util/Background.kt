package net.lanranor.util

/**
 * Runs the work on a new thread, off the calling one.
 */
fun runOnBackground(runnable: Runnable) {
    // Each call starts a new thread; none is pooled or reused.
    Thread(runnable).start()
}
