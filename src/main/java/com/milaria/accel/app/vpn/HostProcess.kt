/*
 * Runs a child process from a fixed command and working directory on a guard thread, and restarts
 * it with backoff until it is stopped or an exit code rules out a restart. Each round starts the
 * process and hands its merged stdout and stderr to a daemon thread. It then calls onStarted with
 * a liveness probe, blocks in waitFor and decides what to do from the exit code. The volatile
 * process and running fields are shared between the guard thread and callers of send and stop. A
 * second start while running fails the check.
 */
package com.milaria.accel.app.vpn

import android.os.SystemClock
import java.io.File
import java.io.IOException

/**
 * accel_host（linux 子进程）生命周期：拉起、看守、带退避重启。
 *
 * 线程模型（两个）：
 *  - 看守线程：等进程、决策、退避、发事件，全在它里面。
 *  - stdout 转发线程：逐行交给 onLine。daemon 线程：进程被杀后读流结束，不用单独收拾。
 *
 * 事件经 onEvent 回调送出去。
 */
class HostProcess(
    private val cmd: List<String>,
    private val workDir: File,
    /** (进程存活探针) → 是否把 fd 交给了 host。 */
    private val onStarted: (() -> Boolean) -> Boolean,
    private val onLine: (String) -> Unit,
    private val onEvent: (Event, String) -> Unit,
    /** connect_token 过期（退出码 4）时换新 token；返回是否换成功。 */
    private val onTokenExpired: () -> Boolean = { false },
) {
    enum class Event { STARTED, FD_SENT, FD_FAILED, RESTARTING, EXITED, CONFIG_ERROR }

    companion object {
        private const val TAG = "accel_host"
    }

    private var guard: Thread? = null
    @Volatile private var process: Process? = null
    @Volatile private var running = false

    /** 单发一行给 host stdin。写失败（host 没拉起/正在停）返回 false。 */
    fun send(line: String): Boolean {
        // The volatile field is read once, so a concurrent reset to null by the guard thread
        // cannot land between the check and the write.
        val p = process ?: return false
        return try {
            // Locking on this keeps lines from concurrent callers from interleaving on stdin.
            synchronized(this) { p.outputStream.write((line + "\n").toByteArray()); p.outputStream.flush() }
            true
        } catch (_: IOException) {
            false
        }
    }

    fun start() {
        check(!running)
        running = true
        guard = Thread(::loop, "accel-host-guard").also { it.start() }
    }

    fun stop() {
        if (!running) return
        running = false // 必须在 destroy 之前：loop 醒来看到 false 就退
        // Killing the process makes waitFor return, and the interrupt wakes the guard if it is
        // sleeping in backoff.
        process?.destroy()
        guard?.interrupt()
        try {
            // The wait is capped at 5 s; the forced kill below then handles any process the guard
            // still holds.
            guard?.join(5000)
        } catch (_: InterruptedException) {
        }
        process?.destroyForcibly()
        guard = null
    }

    private fun loop() {
        // Doubles after each crash round, 1000, 2000, 4000 ms and so on, capped at 30000 ms.
        var retryDelay = 1000L
        while (running) {
            val startedAt = SystemClock.elapsedRealtime()
            val p = try {
                ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start()
            } catch (e: IOException) {
                onEvent(Event.EXITED, "无法启动 accel_host: ${e.message}")
                running = false
                return
            }
            process = p
            pumpOutput(p)
            onEvent(Event.STARTED, "pid 已拉起")
            // If the send fails and the process is already dead, no FD event fires; waitFor
            // reports the exit.
            val fdSent = onStarted { p.isAlive }
            if (fdSent) {
                onEvent(Event.FD_SENT, "TUN fd 已交给 accel_host")
            } else if (p.isAlive) {
                onEvent(Event.FD_FAILED, "TUN fd 发送失败")
            }

            val code: Int = try {
                p.waitFor()
            } catch (_: InterruptedException) {
                // 被 stop() 打断
                p.destroy()
                -1
            }
            process = null
            // After stop() the exit code is ignored and no event is sent.
            if (!running) break

            when (code) {
                0 -> {
                    onEvent(Event.EXITED, "accel_host 正常退出")
                    running = false
                }

                2, 3 -> {
                    // 配置错误 / 终止性错误（如认证被拒）：重启无解
                    onEvent(Event.CONFIG_ERROR, "accel_host ${if (code == 2) "配置错误（退出码 2）" else "终止性错误，如认证被拒（退出码 3）"}，不重启")
                    running = false
                }

                // A renewed token restarts at once, with no sleep and no change to retryDelay.
                4 -> {
                    // connect_token 过期：换新成功就立即重启，否则不再重启
                    if (onTokenExpired()) {
                        onEvent(Event.RESTARTING, "connect_token 已过期，已换新 token，立即重启")
                    } else {
                        onEvent(Event.CONFIG_ERROR, "connect_token 已过期且换新失败，不重启")
                        running = false
                    }
                }

                else -> {
                    // 稳定跑满观察期的一轮不算失败：下一轮从最小退避重新开始
                    if (SystemClock.elapsedRealtime() - startedAt > 60_000L) {
                        retryDelay = 1000L
                    }
                    onEvent(Event.RESTARTING, "accel_host 退出码 $code，${retryDelay}ms 后重启")
                    try {
                        Thread.sleep(retryDelay)
                    } catch (_: InterruptedException) {
                        break
                    }
                    retryDelay = (retryDelay * 2).coerceAtMost(30_000L)
                }
            }
        }
    }

    private fun pumpOutput(p: Process) {
        Thread({
            try {
                // The loop ends when the stream closes at process exit.
                p.inputStream.bufferedReader().forEachLine { onLine(it) }
            } catch (_: IOException) {
            }
        }, "accel-host-log").apply { isDaemon = true }.start()
    }
}
