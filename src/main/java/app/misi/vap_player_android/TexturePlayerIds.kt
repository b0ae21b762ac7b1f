/*
 * Pairs the id used for a texture player's channels and dispose with the id of its texture entry;
 * it crosses the channel as the list [playerId, textureId].
 */
package app.misi.vap_player_android

data class TexturePlayerIds (
  val playerId: Long,
  val textureId: Long
)
{
  fun toList(): List<Any?> {
    return listOf(
      playerId,
      textureId,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val ids = other as TexturePlayerIds
    return MessagesPigeonUtils.deepEquals(this.playerId, ids.playerId) &&
      MessagesPigeonUtils.deepEquals(this.textureId, ids.textureId)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.playerId)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.textureId)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TexturePlayerIds {
      // Positions 0 and 1 follow toList's order; a shorter list throws IndexOutOfBoundsException.
      val playerId = pigeonVar_list[0] as Long
      val textureId = pigeonVar_list[1] as Long
      return TexturePlayerIds(playerId, textureId)
    }
  }
}
