/*
 * A PlatformVapEvent subtype with no fields. It encodes to an empty list and is rebuilt from any
 * list, and all instances compare equal and hash alike.
 */
package app.misi.vap_player_android

class DestroyedEvent() : PlatformVapEvent() {

    fun toList(): List<Any?> {
        return listOf<Any?>()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DestroyedEvent) {
            return false
        }
        if (this === other) {
            return true
        }
        return other.javaClass == javaClass
    }
    
    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "DestroyedEvent()"
    
    companion object {
        fun fromList(pigeonVar_list: List<Any?>): DestroyedEvent {
            return DestroyedEvent()
        }
    }
}
