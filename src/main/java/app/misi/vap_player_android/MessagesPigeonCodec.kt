/*
 * Serialises this package's message types for the player's channels. writeValue puts a type byte
 * before each known value, then writes its body through the same method: an enum as its raw
 * number, a class as its toList list. readValueOfType reads that body back through readValue and
 * rebuilds the value with ofRaw or fromList. The byte numbers in the two functions must stay
 * paired, because whatever branch reads a byte rebuilds the value written under it.
 */
package app.misi.vap_player_android

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The standard codec, plus this package's classes and enum, each under its own type byte from 129.
 */
internal open class MessagesPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A raw number that no constant has, such as 2, yields null rather than an error.
        return (readValue(buffer) as Long?)?.let {
          PlatformResourceType.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        // A body that is not a list yields null. A list that is too short, or holds the wrong
        // types, throws inside fromList.
        return (readValue(buffer) as? List<Any?>)?.let {
          PlatformCreationOptions.fromList(it)
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          TexturePlayerIds.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PlatformVapResource.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ConfigReadyEvent.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CompletedEvent.fromList(it)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          DestroyedEvent.fromList(it)
        }
      }
      136.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          FailedEvent.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is PlatformResourceType -> {
        stream.write(129)
        // Written as a Long so that the read side's cast to Long holds.
        writeValue(stream, value.raw.toLong())
      }
      is PlatformCreationOptions -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is TexturePlayerIds -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is PlatformVapResource -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is ConfigReadyEvent -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is CompletedEvent -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is DestroyedEvent -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is FailedEvent -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
