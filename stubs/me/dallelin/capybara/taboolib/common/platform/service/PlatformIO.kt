// Stand-in for TabooLib (common.platform.service): the platform I/O service (console log, data folder, resource release).
package me.dallelin.capybara.taboolib.common.platform.service

import java.io.File

interface PlatformIO {
    val dataFolder: File
    fun info(vararg message: Any?)
    fun releaseResourceFile(source: String, target: String = source): File
}
