/*
 * Holds the in-app release history as a fixed list of Changelog entries, oldest first, plus a
 * lookup that finds one entry by its version string.
 */
package com.brarelor.app.data

data class Changelog(val version: String, val date: String, val title: String, val notes: List<String>)

/** APP 内置的版本更新日志（按版本由旧到新排列）。 */
val CHANGELOG: List<Changelog> = listOf(
    Changelog(
        version = "1.0",
        date = "2026-08-31",
        title = "首个版本",
        notes = listOf(
            "文件浏览器 + 系统文档入口, 可查看设备中任意文件",
            "文本/代码查看: 语法高亮、行号、换行、搜索、跳转、多标签",
            "字符集自动检测与手动切换(UTF-8/UTF-16/GBK/GB18030/Big5/Shift-JIS 等)",
            "图片查看与二进制 HEX 查看",
            "亮 / 暗主题, 字号、Tab 宽、换行设置",
            "内置帮助与应用内检查更新",
        )
    ),
    Changelog(
        version = "1.1",
        date = "2026-09-01",
        title = "崩溃日志自动上报",
        notes = listOf(
            "APP 闪退时自动将崩溃日志写入本地, 并尽力上传到服务器",
            "设置页新增「崩溃日志」: 可查看、复制、分享最近一条崩溃记录",
            "崩溃信息包含机型、系统版本、应用版本与完整堆栈, 便于远程排查",
        )
    ),
    Changelog(
        version = "1.2",
        date = "2026-09-01",
        title = "修复 Android 15 闪退 · 升级技术栈",
        notes = listOf(
            "修复在 Android 15 设备上打开文件偶发闪退(ArrayIndexOutOfBounds)的问题",
            "升级 Compose / Kotlin 技术栈(Compose 1.7, Kotlin 1.9.24, AGP 8.5.2)",
            "编译目标与运行 SDK 提升到 API 34",
        )
    ),
)

/**
 * The version must match exactly, so "1.2" finds an entry but "1.2.0" returns null. If two entries
 * shared a version, the earlier one in the list would be returned.
 */
fun changelogFor(version: String): Changelog? = CHANGELOG.firstOrNull { it.version == version }
