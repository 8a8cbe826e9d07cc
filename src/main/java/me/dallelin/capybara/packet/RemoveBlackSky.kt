/*
 * Intercepts outgoing respawn and login packets and marks their spawn info as a flat world before
 * the client receives it.
 */
package me.dallelin.capybara.packet

import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.module.nms.PacketSendEvent

/**
 * 去除 MC 原版黑天
 */
object RemoveBlackSky {

    @SubscribeEvent
    fun e(e: PacketSendEvent) {
        with(e.packet) {
            if (name == "PacketPlayOutRespawn" || name == "PacketPlayOutLogin") {
                write("commonPlayerSpawnInfo/isFlat", true)
            }
        }
    }

}
