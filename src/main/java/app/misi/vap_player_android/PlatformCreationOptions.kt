/*
 * Carries the file path for createForPlatformView and createForTextureView across the channel as a
 * one-item list.
 */
package app.misi.vap_player_android

/**
 * What a new player plays: the path of a VAP file on this device.
 */
data class PlatformCreationOptions (
  val filePath: String
)
{
  fun toList(): List<Any?> {
    return listOf(
      filePath,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Equal only to another instance of the same class whose path is equal.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val options = other as PlatformCreationOptions
    return MessagesPigeonUtils.deepEquals(this.filePath, options.filePath)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.filePath)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlatformCreationOptions {
      // Reads the path from position 0, the slot toList writes it in; a non-string there throws
      // ClassCastException.
      val filePath = pigeonVar_list[0] as String
      return PlatformCreationOptions(filePath)
    }
  }
}
