/*
 * A PlatformVapEvent carrying a numeric error type and an optional message. It encodes to the
 * two-element list [errorType, errorMsg] and is read back by position.
 */
package app.misi.vap_player_android

data class FailedEvent (
  val errorType: Long,
  val errorMsg: String? = null
) : PlatformVapEvent()
{
  fun toList(): List<Any?> {
    return listOf(
      errorType,
      errorMsg,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val event = other as FailedEvent
    return MessagesPigeonUtils.deepEquals(this.errorType, event.errorType) &&
      MessagesPigeonUtils.deepEquals(this.errorMsg, event.errorMsg)
  }
  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.errorType)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.errorMsg)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): FailedEvent {
      val errorType = pigeonVar_list[0] as Long
      // The nullable cast accepts a missing message, so [2, null] gives FailedEvent(2, null). A
      // list shorter than two elements throws.
      val errorMsg = pigeonVar_list[1] as String?
      return FailedEvent(errorType, errorMsg)
    }
  }
}
