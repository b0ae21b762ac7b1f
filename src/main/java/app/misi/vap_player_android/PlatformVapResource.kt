/*
 * Travels as the list [id, type, tag], and fromList reads the same positions, so the order in
 * toList and fromList must change together.
 */
package app.misi.vap_player_android

/**
 * A mix source of the animation whose content Flutter supplies: image bytes for IMAGE, text for TEXT.
 */
data class PlatformVapResource (
  val id: String,
  val type: PlatformResourceType,
  val tag: String
)
{
  fun toList(): List<Any?> {
    // The type goes in as the enum itself; the codec then tags it with its own type byte inside
    // the list.
    return listOf(
      id,
      type,
      tag,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val resource = other as PlatformVapResource
    return MessagesPigeonUtils.deepEquals(this.id, resource.id) &&
      MessagesPigeonUtils.deepEquals(this.type, resource.type) &&
      MessagesPigeonUtils.deepEquals(this.tag, resource.tag)
  }
  override fun hashCode(): Int {
    // Starts from the class hash and folds in each field with 31, so instances that equals matches
    // hash alike.
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.id)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.type)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.tag)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlatformVapResource {
      val id = pigeonVar_list[0] as String
      val type = pigeonVar_list[1] as PlatformResourceType
      val tag = pigeonVar_list[2] as String
      return PlatformVapResource(id, type, tag)
    }
  }
}
