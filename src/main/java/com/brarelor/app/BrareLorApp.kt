/*
 * Installs a process-wide uncaught-exception handler that records each crash through CrashLog and
 * then passes it to the previously installed handler. It also starts one background thread at
 * launch that calls CrashLog.flush.
 */
package com.brarelor.app

import android.app.Application
import com.brarelor.app.data.CrashLog

/**
 * 全局入口，主要用来安装应用内崩溃捕获：
 *
 *  1. 未捕获异常先交给 CrashLog 记录。
 *  2. 记录后把异常交给原先的默认 handler；没有的话直接结束进程。
 *  3. 启动时在后台线程调用 CrashLog.flush 处理已有的崩溃日志。
 */
class BrareLorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 保留原有 handler，记录完后继续交给它处理
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                CrashLog.record(this, t, e)
            } catch (_: Throwable) {
                // handler 本身不允许再抛
            }
            if (prev != null) {
                prev.uncaughtException(t, e)
            } else {
                // With no earlier handler to defer to, the process is ended here instead of
                // continuing after the crash.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
        Thread {
            try { CrashLog.flush(this) } catch (_: Throwable) {}
        }.start()
    }
}
