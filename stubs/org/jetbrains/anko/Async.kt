// Stand-in for the Kotlin Android helpers library (not served by any registry): background blocks with a way back to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/** What a doAsync block runs in: it holds its receiver weakly, so a background block does not keep an activity alive. */
class AsyncContext<T>(receiver: T) {
    internal val weakRef: WeakReference<T> = WeakReference(receiver)
}

/**
 * Work runs on an unbounded cached pool of daemon threads, unlike the library's fixed-size pool.
 */
private object BackgroundExecutor {
    private val count = AtomicInteger()

    // Daemon threads, so pending background work never keeps the process (or a test JVM) alive.
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "doAsync-" + count.incrementAndGet()).apply { isDaemon = true }
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] on a shared background thread pool. An exception thrown by the block is caught and
 * its stack trace printed, so it does not escape the pool thread unseen.
 */
fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(this)
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Runs [f] on the main thread with the doAsync receiver, posted through the main looper (or at
 * once when already on it). Returns false, and runs nothing, when the receiver has been collected.
 */
fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        mainHandler.post { f(receiver) }
    }
    return true
}
