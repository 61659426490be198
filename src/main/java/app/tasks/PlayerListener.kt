package app.tasks

import player.Player

/** Listens to a player's renderers for its [owner]. */
class PlayerListener(@JvmField val owner: Owner) {
    /**
     * The player is reached only through this owner.
     */
    class Owner(@JvmField val player: Player)
}
