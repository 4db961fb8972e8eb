/*
 * Closed set of destinations the app can navigate to, each a singleton object.
 */
package com.brarelor.app

sealed class Screen {
    object Home : Screen()
    object Editor : Screen()
    object Settings : Screen()
    /** 崩溃日志详情 */
    object CrashLog : Screen()
    /** 内置帮助：功能介绍与使用说明 */
    object Help : Screen()
    /** 关于：版本与更新日志 */
    object About : Screen()
}
