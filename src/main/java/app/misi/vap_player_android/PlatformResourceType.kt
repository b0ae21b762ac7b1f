/*
 * Mix source kinds, sent as their raw Int; ofRaw gives null otherwise.
 */
package app.misi.vap_player_android

enum class PlatformResourceType(val raw: Int) {
  IMAGE(0),
  TEXT(1);

  companion object {
    fun ofRaw(raw: Int): PlatformResourceType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
