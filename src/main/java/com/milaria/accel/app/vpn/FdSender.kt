package com.milaria.accel.app.vpn

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import java.io.FileDescriptor
import java.io.IOException

/**
 * 把 TUN fd 经 Unix socket + SCM_RIGHTS 交给 accel_host。
 *
 * 关键时序：
 *  - 必须重试（最多 10 次，间隔翻倍）。
 *  - 每一轮重新建 socket，不原地复用。
 *  - fd 随 1 字节数据一起写出。
 *  - 写完 setFileDescriptorsForSend(null) 撤销辅助数据（否则后续普通 I/O 会误带 fd），
 *    再读一个回执字节，确认 host 收到。
 */
object FdSender {
    /**
     * @param alive 进程存活探针：进程死了重试循环要立即退出。
     * @return true=host 回了回执字节，确认握上了；false=重试尽了/中途死了/被打断。
     */
    fun send(path: String, fd: FileDescriptor, alive: () -> Boolean): Boolean {
        for (attempt in 0 until 10) {
            try {
                // Sleeps before every attempt, including the first: 30 ms, 60 ms, and so on up to
                // 30 shl 9 = 15360 ms, about 30.7 s across all ten.
                Thread.sleep(30L shl attempt)
            } catch (_: InterruptedException) {
                return false
            }
            if (!alive()) {
                return false
            }
            try {
                LocalSocket().use { sock ->
                    sock.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                    sock.setFileDescriptorsForSend(arrayOf(fd))
                    sock.outputStream.write(0)
                    sock.setFileDescriptorsForSend(null)
                    val ack = sock.inputStream.read()
                    // read() returns -1 at end of stream, meaning the host closed without
                    // acknowledging, so this round counts as failed.
                    if (ack < 0) {
                        Log.w(TAG, "第 ${attempt + 1} 次：未收到回执（宿主可能启动失败）")
                        continue
                    }
                }
                return true
            } catch (e: IOException) {
                Log.d(TAG, "第 ${attempt + 1} 次失败: ${e.message}")
            }
        }
        return false
    }

    private const val TAG = "AccelFdSender"
}
