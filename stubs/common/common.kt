// Stand-in for the media library's constants.
package common

object Constants {
    const val tag = "Player"
}
