package app.misi.vap_player_android

import android.util.Log

internal object MessagesPigeonUtils {

  /**
   * A FlutterError keeps its own code, message and details; any other Throwable is named by its class.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(
        exception.code,
        exception.message,
        exception.details
      )
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
      )
    }
  }

  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) {
      return a.contentEquals(b)
    }
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      return a.size == b.size && a.all { b.containsKey(it.key) && deepEquals(it.value, b[it.key]) }
    }
    return a == b
  }

  /**
   * Agrees with deepEquals: values that it finds equal hash alike.
   */
  fun deepHash(value: Any?): Int {
    return when (value) {
      is ByteArray -> value.contentHashCode()
      is List<*> -> value.fold(1) { result, item -> 31 * result + deepHash(item) }
      is Map<*, *> -> value.entries.sumOf { deepHash(it.key) xor deepHash(it.value) }
      else -> value.hashCode()
    }
  }
}
