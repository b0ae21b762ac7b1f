/*
 * Routes calls on the "video_effects" channel to one VideoEffectsProcessor per engine attachment.
 * Attaching creates the processor and publishes it in activeProcessor. It also builds, once, a
 * table per method that maps each setting name to a setter, which converts the incoming value and
 * writes it to the matching property. A call walks its argument map and runs one setter per entry;
 * any exception, from an unknown name, a failed cast or a failed decode, becomes an error reply.
 * Detaching unhooks the handler and closes the processor.
 */
package com.torsarel.video_effects

import android.graphics.BitmapFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import kotlin.reflect.KMutableProperty0

/**
 * Channel "video_effects". Methods "face", "blur", "grade", "tracking" and "pose" take a map of
 * setting name → value for FaceEffects, BackgroundBlur, GlGrade, FaceLandmarks and PoseLandmarks
 * (colours as ARGB ints, null to turn off; images, textures and the makeup mesh as bytes);
 * "segmenter" takes {model, multiclass}; "debugInfo" returns FaceLandmarks.debugInfo().
 */
class VideoEffectsPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var processor: VideoEffectsProcessor? = null

    /**
     * activeProcessor is set before the channel exists, so the capturer can take the processor
     * before any setting arrives.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val p = VideoEffectsProcessor(binding.applicationContext)
        processor = p
        activeProcessor = p
        // The tables hold property references bound to p's own fx, blur, grade, face and pose
        // objects, so every setter writes to this processor.
        val tables = settings(p)
        channel = MethodChannel(binding.binaryMessenger, "video_effects").apply {
            // Entries are applied in the map's order and each write takes effect at once. When a
            // later entry throws, the earlier ones stay applied and the reply is an error.
            setMethodCallHandler { call, result ->
                try { when (call.method) {
                    "segmenter" -> { p.segmenter.setModel(call.argument("model"), call.argument("multiclass") ?: false); result.success(null) }
                    "debugInfo" -> result.success(p.face.debugInfo())
                    in tables -> {
                        (call.arguments as Map<*, *>).forEach { (k, v) ->
                            (tables.getValue(call.method)[k] ?: throw IllegalArgumentException("unknown setting $k"))(v)
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                } } catch (e: Exception) { result.error("VIDEO_EFFECTS", e.toString(), null) }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null); channel = null
        processor?.close()
        // The identity check clears the static only while it still holds this plugin's processor,
        // so a processor published by another attachment stays in place.
        if (activeProcessor === processor) activeProcessor = null
        processor = null
    }

    private fun settings(p: VideoEffectsProcessor): Map<String, Map<String, (Any?) -> Unit>> {
        val fx = p.fx; val gl = p.grade
        // Setting names are the Kotlin property names (KProperty.name), so Dart must send
        // "eyeColor" exactly. "whitening", "filterIntensity", "lut" and "skinLuts" are written by
        // hand because they also feed cpu or set p.lut and p.skinLuts. For "lut" the bitmap is
        // decoded once and handed to both cpu and grade; for "skinLuts" a null list clears both
        // skin bitmaps and p.skinLuts.
        return mapOf(
            "face" to (
                props(color, fx::eyeColor, fx::lipstick, fx::eyeshadow, fx::eyeshadowColor2, fx::blush, fx::brows, fx::eyeliner) +
                props(float, fx::contour, fx::highlight, fx::teethWhitening, fx::eyeBrightening, fx::underEyeBrightening,
                    fx::eyeColorOpacity, fx::lipstickOpacity, fx::eyeshadowOpacity, fx::blushOpacity, fx::browOpacity,
                    fx::eyelinerOpacity, fx::eyeshadowShimmer) +
                props(flag, fx::glasses, fx::crown, fx::catEars, fx::sunglasses, fx::flowerCrown, fx::partyHat,
                    fx::bunnyEars, fx::mustache, fx::halo, fx::meshLowFx) +
                props(bitmap, fx::glassesBmp, fx::crownBmp, fx::catEarsBmp, fx::sunglassesBmp, fx::flowerCrownBmp,
                    fx::partyHatBmp, fx::bunnyEarsBmp, fx::mustacheBmp, fx::haloBmp) +
                props(texture, fx::makeupDebugTex, fx::lipTexFull, fx::lipTexOmbre, fx::lipTexBlurred, fx::eyeshadowTex,
                    fx::blushTex, fx::browTex, fx::contourTex, fx::highlightTex) +
                props(text, fx::lipFinish, fx::lipStyle, fx::eyelinerStyle) + props(int, fx::softStep) +
                props({ v -> (v as ByteArray?)?.let { MakeupMesh.parse(it) ?: throw IllegalArgumentException("bad makeup mesh") } }, fx::makeupMesh)),
            "blur" to props(float, p.blur::amount, p.blur::dim) + props(flag, p.blur::noPersonBlurAll) +
                props({ v -> texture(v)?.let { BackgroundBlur.BgImage(it.argb, it.width, it.height) } }, p.blur::bgImage),
            "grade" to (props(float, gl::smoothing, gl::textureDetail, gl::clarity, gl::skinAmount, gl::skinToneShift) +
                props(int, gl::smoothingRingCap) + listOf(
                "whitening" to { v -> gl.whitening = float(v); p.cpu.whitening = gl.whitening },
                "filterIntensity" to { v -> gl.filterIntensity = float(v); p.cpu.filterIntensity = gl.filterIntensity },
                // CpuEffects copies the pixels first; GlGrade then keeps (and recycles) the bitmap.
                "lut" to { v -> bitmap(v).let { p.cpu.setLutBitmap(it); gl.setLutBitmap(it) }; p.lut = v != null },
                "skinLuts" to { v -> (v as List<*>?).let { gl.setSkinBitmaps(bitmap(it?.get(0)), bitmap(it?.get(1))); p.skinLuts = it != null } })),
            "tracking" to props(path, p.face::modelAssetPath, p.face::tfliteDetectorAssetPath, p.face::tfliteLandmarkAssetPath) +
                props(flag, p.face::syncAllowed, p.face::extrasWanted),
            "pose" to props(path, p.pose::modelAssetPath),
        ).mapValues { it.value.toMap() }
    }

    /**
     * The type parameter ties each converter's result to the property's type, so a float converter
     * cannot be paired with an Int property.
     */
    private fun <T> props(conv: (Any?) -> T, vararg ps: KMutableProperty0<T>) =
        ps.map { prop -> prop.name to { v: Any? -> prop.set(conv(v)) } }

    /**
     * Null gives null, which turns the colour off. toInt keeps the low 32 bits, so an ARGB value
     * that arrives as a Long, such as 4278255360 (0xFF00FF00), becomes the Int -16711936 with the
     * same bits.
     */
    private val color = { v: Any? -> (v as Number?)?.toInt() }
    /**
     * Unlike color, a null value fails this cast, and the whole call answers with an error.
     */
    private val float = { v: Any? -> (v as Number).toFloat() }
    private val int = { v: Any? -> (v as Number).toInt() }
    private val flag = { v: Any? -> v as Boolean }
    private val text = { v: Any? -> v as String }
    private val path = { v: Any? -> v as String? }
    /**
     * Null bytes clear the image; bytes BitmapFactory cannot decode throw rather than set null.
     */
    private val bitmap = { v: Any? ->
        (v as ByteArray?)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) ?: throw IllegalArgumentException("not an image") }
    }
    private val texture = { v: Any? -> bitmap(v)?.let { MakeupTexture.fromBitmap(it) } }

    companion object {
        /** The attached plugin's processor, for the app's capturer (VideoSource.setVideoProcessor). */
        @JvmStatic @Volatile var activeProcessor: VideoEffectsProcessor? = null
            /**
             * Only this class assigns it, in attach and detach.
             */
            private set
    }
}
