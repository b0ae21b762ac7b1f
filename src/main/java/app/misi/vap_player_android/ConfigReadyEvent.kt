/*
 * A PlatformVapEvent carrying two width/height pairs, a frame count, an fps value and a mix flag,
 * converted to and from a positional list for the message codec. toList and fromList must keep the
 * same field order. Equality and hashing are redefined field by field through MessagesPigeonUtils.
 */
package app.misi.vap_player_android

data class ConfigReadyEvent (
  val width: Long,
  val height: Long,
  val videoWidth: Long,
  val videoHeight: Long,
  val frameCount: Long,
  val fps: Long,
  val isMix: Boolean
) : PlatformVapEvent()
{
  /**
   * This order is the list layout: index 0 is width and index 6 is isMix. Reordering it here
   * requires the same change in fromList.
   */
  fun toList(): List<Any?> {
    return listOf(
      width,
      height,
      videoWidth,
      videoHeight,
      frameCount,
      fps,
      isMix,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    // The exact class was checked above, so this cast always succeeds.
    val event = other as ConfigReadyEvent
    return MessagesPigeonUtils.deepEquals(this.width, event.width) &&
      MessagesPigeonUtils.deepEquals(this.height, event.height) &&
      MessagesPigeonUtils.deepEquals(this.videoWidth, event.videoWidth) &&
      MessagesPigeonUtils.deepEquals(this.videoHeight, event.videoHeight) &&
      MessagesPigeonUtils.deepEquals(this.frameCount, event.frameCount) &&
      MessagesPigeonUtils.deepEquals(this.fps, event.fps) &&
      MessagesPigeonUtils.deepEquals(this.isMix, event.isMix)
  }
  override fun hashCode(): Int {
    // Starts from the class hash, then folds in each field as result = 31 * result +
    // deepHash(field), in the same order equals compares them.
    var result = javaClass.hashCode()
    result = 31 * result + MessagesPigeonUtils.deepHash(this.width)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.height)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.videoWidth)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.videoHeight)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.frameCount)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.fps)
    result = 31 * result + MessagesPigeonUtils.deepHash(this.isMix)
    return result
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ConfigReadyEvent {
      // For example, [720, 1280, 360, 640, 90, 30, true] yields width 720, height 1280, videoWidth
      // 360, videoHeight 640, frameCount 90, fps 30 and isMix true. A non-Long element throws
      // ClassCastException.
      val width = pigeonVar_list[0] as Long
      val height = pigeonVar_list[1] as Long
      val videoWidth = pigeonVar_list[2] as Long
      val videoHeight = pigeonVar_list[3] as Long
      val frameCount = pigeonVar_list[4] as Long
      val fps = pigeonVar_list[5] as Long
      val isMix = pigeonVar_list[6] as Boolean
      return ConfigReadyEvent(width, height, videoWidth, videoHeight, frameCount, fps, isMix)
    }
  }
}
