package com.brarelor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 内置帮助：每项功能做什么、怎么用。 */
private val HELP = listOf(
    "文件浏览" to "主页列出设备存储的文件夹与文件（文件夹在前）。点文件夹进入，点「上一级」返回；点文件在编辑器中打开。首次使用需点「授予文件访问权限」。",
    "系统文档" to "主页的「系统文档」按钮打开系统文件选择器，可打开云盘、下载等任意位置的文档，并可保存回原处。",
    "最近文件" to "打开过的文件记录在主页的「最近文件」中，最新的在前，点一下即可重新打开。",
    "多标签" to "可同时打开多个文件，每个文件一个标签：点标签切换，点 × 关闭；「更多」菜单中的「关闭全部」关闭所有标签。",
    "搜索" to "点放大镜打开搜索栏，输入关键字（不区分大小写）；信息栏显示匹配数，「上」「下」在匹配行间跳转，当前匹配行会高亮并滚动到视野内。",
    "跳转到行" to "「更多」菜单 →「跳转到行」，输入行号后点 Go。",
    "字符集" to "打开时自动检测编码；若显示乱码，点编辑器左上方的编码按钮选择正确的编码（UTF-8、GBK、GB18030、Big5、Shift_JIS 等）。",
    "编辑与保存" to "点铅笔进入编辑模式，修改后标签上出现 ●，点保存图标写回原文件或原文档，成功时提示「已保存」。",
    "图片与十六进制" to "图片显示尺寸与大小，可点「十六进制查看」查看字节；二进制文件默认以十六进制显示；「更多」菜单可切换十六进制查看。",
    "设置" to "主题（跟随系统 / 浅色 / 深色，立即生效）、字号、Tab 宽度、自动换行、行号。",
    "崩溃日志" to "应用闪退时自动记录日志并尝试上报；在「设置 → 崩溃日志」查看、复制或分享最近一条。",
    "检查更新" to "在「关于」页点「检查更新」，发现新版本后可下载，校验 SHA-256 通过后安装。",
)

@Composable
fun HelpScreen(onBack: () -> Unit) {
    ScreenFrame("帮助", onBack) {
        HELP.forEach { (title, body) ->
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
