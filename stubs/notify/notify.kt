// Stand-in for the player's notifier.
package notify

import player.PlayerEvent

object Notifier {
    /** Delivers [event] to [output]. */
    fun post(output: MutableList<PlayerEvent?>, event: PlayerEvent?) {
        output.add(event)
    }
}
