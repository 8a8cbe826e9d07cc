/*
 * Adds a pong() extension that plays a bell note, natural A in octave 1, to a player at their own
 * location.
 */
package me.dallelin.capybara.utils

import org.bukkit.Instrument
import org.bukkit.Note
import org.bukkit.entity.Player

object SoundUtils {
    fun Player.pong() {
        playNote(
            location,
            Instrument.BELL,
            Note.natural(
                1,
                Note.Tone.A
            )
        )
    }
}
