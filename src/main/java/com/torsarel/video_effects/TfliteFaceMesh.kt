package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.Locale

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Face mesh on TFLite, preferring the GPU delegate and falling back to CPU.
 *
 * Pipeline:
 *
 * 1. **detector** over the full upright frame: 128×128 letterboxed RGB, 896 SSD anchors →
 *    the best-scoring face → box and keypoints.
 * 2. From the detection, a rotated square ROI (long side ×1.5, angled along the line between
 *    the first two keypoints).
 * 3. **mesh** on the 256×256 ROI crop predicts 1434 values = 478×3, x,y in pixels of the crop.
 *
 * Each frame's 478 landmarks seed the next frame's ROI. The detector re-runs only when the
 * landmarker loses the face.
 *
 * All methods must be called from a single thread; interpreters and GPU delegates are not
 * thread-safe.
 */
class TfliteFaceMesh(private val context: Context) {

    private var detector: Interpreter? = null
    private var landmarker: Interpreter? = null
    private var gpuDetector: GpuDelegate? = null
    private var gpuLandmarker: GpuDelegate? = null
    private var initTried = false
    private var failed = false
    private var closed = false

    /** Resolved inference backend for display ("GPU" / "CPU"). */
    @Volatile var delegateName: String = "—"
        private set

    @Volatile var lastMs: Float = 0f
        private set

    /** Frames tracked from the previous ROI without the detector, and detector runs. */
    @Volatile var trackedFrames: Long = 0L
        private set
    @Volatile var detectorFrames: Long = 0L
        private set
    private var detectorRanThisFrame = false

    fun isUsable(): Boolean = !failed && !closed && detector != null && landmarker != null

    /**
     * Detect + track a face on one frame.
     *
     * @param bitmap the frame to analyze.
     * @param rotationDegrees clockwise rotation that makes `bitmap` upright.
     * @return 478 (x,y) pairs normalized 0..1 in the coordinates of `bitmap`, or null when no
     *   face is found.
     */
    fun detect(bitmap: Bitmap, rotationDegrees: Int): FloatArray? {
        if (closed || failed) return null
        if (!ensure()) return null
        val t0 = System.nanoTime()
        try {
            detectorRanThisFrame = false
            val upright = upright(bitmap, rotationDegrees) ?: return null
            // t0 is taken after ensure(), so model loading is not counted here.
            msUpright += (System.nanoTime() - t0) / 1e6
            stageFrames++
            val w = upright.width
            val h = upright.height

            if (!haveRoi) {
                if (!runDetector(upright, w, h)) return null
            }
            var coords = runLandmarks(upright, w, h)
            if (coords == null && !detectorRanThisFrame) {
                // Tracking lost the face: re-detect once and retry the mesh on the fresh ROI.
                haveRoi = false
                if (!runDetector(upright, w, h)) return null
                coords = runLandmarks(upright, w, h)
            }
            return coords
        } catch (t: Throwable) {
            // Any throwable disables the instance for good, and every later detect() returns null.
            failed = true
            Log.e(TAG, "TfliteFaceMesh: inference failed → face mesh off", t)
            return null
        } finally {
            // This runs in finally, so lastMs also covers frames that return null.
            lastMs = (System.nanoTime() - t0) / 1e6f
        }
    }

    // --- the two models ---------------------------------------------------

    /** Run the face detector, leaving [roiCx]/[roiCy]/[roiSide]/[roiAngle] set on success. */
    private fun runDetector(bitmap: Bitmap, w: Int, h: Int): Boolean {
        val det = detector ?: return false
        detectorFrames++
        detectorRanThisFrame = true
        val tD = System.nanoTime()
        // letterbox w×h into the square input (aspect preserved → scale is isotropic)
        val s = DET_SIZE.toFloat()
        // The smaller factor fits the whole frame inside the square, and the other axis is padded.
        val scale = min(s / w, s / h)
        val padX = (s - w * scale) / 2f
        val padY = (s - h * scale) / 2f
        run {
            var letterboxed = detCanvasBmp
            if (letterboxed == null) {
                letterboxed = Bitmap.createBitmap(DET_SIZE, DET_SIZE, Bitmap.Config.ARGB_8888)
                detCanvasBmp = letterboxed
            }
            val mat = Matrix().apply {
                postScale(scale, scale)
                postTranslate(padX, padY)
            }
            Canvas(letterboxed).apply {
                // The black letterbox bars become -1 after normalization.
                drawColor(Color.BLACK)
                drawBitmap(bitmap, mat, paint)
            }
            letterboxed.getPixels(detPixels, 0, DET_SIZE, 0, 0, DET_SIZE, DET_SIZE)
            // normalize RGB to [-1, 1]: (rgb-127.5)/127.5
            var k = 0
            for (px in detPixels) {
                // Channels come from the ARGB int: bits 16-23 are red, 8-15 green and 0-7 blue,
                // and alpha is dropped. The order is R, G, B.
                detFloats[k++] = ((px shr 16 and 0xFF) - 127.5f) / 127.5f
                detFloats[k++] = ((px shr 8 and 0xFF) - 127.5f) / 127.5f
                detFloats[k++] = ((px and 0xFF) - 127.5f) / 127.5f
            }
            // The float view keeps its own position, so both it and the byte buffer are rewound
            // before the interpreter reads from the start.
            detInputF.rewind(); detInputF.put(detFloats); detInput.rewind()
        }
        val prepped = System.nanoTime()
        msDetPrep += (prepped - tD) / 1e6

        det.runForMultipleInputsOutputs(arrayOf(detInput), mapOf(0 to rawBoxes, 1 to rawScores))
        val ran = System.nanoTime()
        msDetRun += (ran - prepped) / 1e6

        // decode: the anchor with the highest sigmoid score above MIN_SCORE wins
        var best = -1
        // Because the threshold is the starting value and the comparison is strict, a score must
        // exceed 0.5. If no anchor does, best stays -1.
        var bestScore = MIN_SCORE
        for (a in 0 until NUM_ANCHORS) {
            val sc = sigmoid(rawScores[0][a][0])
            if (sc > bestScore) { bestScore = sc; best = a }
        }
        // Clearing haveRoi forces the detector to run again on the next frame.
        if (best < 0) { haveRoi = false; return false }

        val v = rawBoxes[0][best]
        val ax = anchors[best * 2]; val ay = anchors[best * 2 + 1]
        // cx,cy,w,h + keypoints, relative to the anchor, in input (128) pixels
        val rcx = px(ax, v[0]); val rcy = py(ay, v[1])
        val rw = v[2]; val rh = v[3]
        val re0x = px(ax, v[4]); val re0y = py(ay, v[5])           // keypoint 0
        val re1x = px(ax, v[6]); val re1y = py(ay, v[7])           // keypoint 1
        // unletterbox → frame pixels
        val cx = sx(padX, scale, rcx); val cy = sy(padY, scale, rcy)
        // The width and height are sizes rather than positions, so only the scale is undone and
        // the padding does not apply.
        val fw = rw / scale; val fh = rh / scale
        val e0x = sx(padX, scale, re0x); val e0y = sy(padY, scale, re0y)
        val e1x = sx(padX, scale, re1x); val e1y = sy(padY, scale, re1y)

        // square ROI on the box's long side ×ROI_SCALE, rotated along keypoint 0 → keypoint 1
        roiCx = cx; roiCy = cy
        roiSide = max(fw, fh) * ROI_SCALE
        // Image y points down, so a positive angle is a clockwise tilt on screen.
        roiAngle = atan2(e1y - e0y, e1x - e0x)
        haveRoi = true
        return true
    }

    /** Run the landmark model on the current ROI, set the next frame's ROI from the result. */
    private fun runLandmarks(bitmap: Bitmap, w: Int, h: Int): FloatArray? {
        val lmk = landmarker ?: return null
        if (!haveRoi) return null
        // This counts landmark runs whose ROI came from the previous frame rather than from this
        // frame's detector.
        if (!detectorRanThisFrame) trackedFrames++
        val tL = System.nanoTime()
        run {
            var crop = lmCanvasBmp
            if (crop == null) {
                crop = Bitmap.createBitmap(LM_SIZE, LM_SIZE, Bitmap.Config.ARGB_8888)
                lmCanvasBmp = crop
            }
            cropRoi(bitmap, crop)
            crop.getPixels(lmPixels, 0, LM_SIZE, 0, 0, LM_SIZE, LM_SIZE)
            var k = 0
            for (px in lmPixels) {
                // The landmark input range is 0..1, unlike the detector's -1..1.
                lmFloats[k++] = (px shr 16 and 0xFF) / 255f
                lmFloats[k++] = (px shr 8 and 0xFF) / 255f
                lmFloats[k++] = (px and 0xFF) / 255f
            }
            lmInputF.rewind(); lmInputF.put(lmFloats); lmInput.rewind()
        }
        val prepped = System.nanoTime()
        msLmPrep += (prepped - tL) / 1e6

        lmk.runForMultipleInputsOutputs(
            arrayOf(lmInput), mapOf(0 to lmOut, 1 to lmScore, 2 to lmScore2)
        )
        val ran = System.nanoTime()
        msLmRun += (ran - prepped) / 1e6

        // presence gate
        if (sigmoid(lmScore[0][0][0][0]) < MIN_PRESENCE) { haveRoi = false; return null }

        val lm = lmOut[0][0][0]

        // Map landmarks back: crop px → frame px by undoing the ROI scale, rotation and translation.
        val cosA = cos(roiAngle); val sinA = sin(roiAngle)
        val sc = roiSide / LM_SIZE
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until NUM_LANDMARKS) {
            // Landmarks are in 0..256 crop pixels; centring at 128 and scaling by roiSide/256
            // gives frame offsets. With roiSide 384, the crop point (192, 128) becomes ux = 96, uy
            // = 0.
            val ux = (lm[i * 3] - LM_SIZE / 2f) * sc
            val uy = (lm[i * 3 + 1] - LM_SIZE / 2f) * sc
            // This rotates forward by roiAngle, undoing the -roiAngle rotation that cropRoi
            // applied.
            val fx = roiCx + cosA * ux - sinA * uy
            val fy = roiCy + sinA * ux + cosA * uy
            mapScratch[i * 2] = fx; mapScratch[i * 2 + 1] = fy
            if (fx < minX) minX = fx
            if (fx > maxX) maxX = fx
            if (fy < minY) minY = fy
            if (fy > maxY) maxY = fy
        }
        // next-frame ROI: landmark bounding box, long side ×ROI_SCALE, rotated along the line
        // from mesh point 33 to mesh point 263
        val eyeStartX = mapScratch[LM_EYE_START * 2]; val eyeStartY = mapScratch[LM_EYE_START * 2 + 1]
        val eyeEndX = mapScratch[LM_EYE_END * 2]; val eyeEndY = mapScratch[LM_EYE_END * 2 + 1]
        roiAngle = atan2(eyeEndY - eyeStartY, eyeEndX - eyeStartX)
        roiCx = (minX + maxX) / 2f; roiCy = (minY + maxY) / 2f
        roiSide = max(maxX - minX, maxY - minY) * ROI_SCALE
        // A ROI that is too small or larger than 8× the frame is dropped; the detector runs next frame.
        haveRoi = roiSide > 1f && abs(roiSide) < 8f * maxOf(w, h)

        // landmarks leave this class already normalized 0..1 in the caller's frame
        if (hasInv) {
            // rotated path: inverse-map the coords back to raw-frame pixels,
            // then normalize by the raw frame dims
            invUpright.mapPoints(mapScratch)
            for (i in 0 until NUM_LANDMARKS) {
                out[i * 2] = mapScratch[i * 2] / origW
                out[i * 2 + 1] = mapScratch[i * 2 + 1] / origH
            }
        } else {
            // rotation 0: normalize against the frame we were handed
            for (i in 0 until NUM_LANDMARKS) {
                out[i * 2] = mapScratch[i * 2] / w
                out[i * 2 + 1] = mapScratch[i * 2 + 1] / h
            }
        }
        msPost += (System.nanoTime() - ran) / 1e6
        return out
    }

    // --- ROI crop: upright frame → 256² crop, bilinear, edge-clamped ---------

    private var cropShader: BitmapShader? = null
    private var cropShaderSrc: Bitmap? = null

    private fun cropRoi(src: Bitmap, dst: Bitmap) {
        // frame → crop: center the ROI at the origin, undo its rotation, scale to 256, re-center
        val k = LM_SIZE / roiSide
        val m = Matrix().apply {
            postTranslate(-roiCx, -roiCy)
            // The angle is negated and converted to degrees, undoing the ROI rotation. With
            // roiSide 384, k is about 0.667.
            postRotate(-Math.toDegrees(roiAngle.toDouble()).toFloat())
            postScale(k, k)
            postTranslate(LM_SIZE / 2f, LM_SIZE / 2f)
        }
        // The shader is rebuilt only when a different Bitmap instance arrives. uprightBmp is
        // reused, so on rotated frames the shader normally persists.
        if (cropShaderSrc !== src) {
            // CLAMP repeats edge pixels where the ROI extends past the frame, rather than leaving
            // those areas transparent.
            cropShader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            cropShaderSrc = src
            cropPaint.shader = cropShader
        }
        cropShader?.setLocalMatrix(m)
        Canvas(dst).drawRect(0f, 0f, LM_SIZE.toFloat(), LM_SIZE.toFloat(), cropPaint)
    }

    // --- upright conversion ------------------------------------------------

    private var uprightBmp: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var detCanvasBmp: Bitmap? = null
    private var lmCanvasBmp: Bitmap? = null
    private val cropPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /** post-draw inverse: upright coords → raw-frame coords (affine, [hasInv]) */
    private val invUpright = Matrix()
    private var hasInv = false
    private var origW = 0
    private var origH = 0

    /**
     * Rotate [bitmap] clockwise by [rotationDegrees] into [uprightBmp] and — unless the frame is
     * already upright — build [invUpright], the inverse of the draw's placement, so the output
     * can be mapped back to raw-frame coordinates.
     */
    private fun upright(bitmap: Bitmap, rotationDegrees: Int): Bitmap? {
        // This normalizes negative angles, so -90 becomes 270. Only 90 and 270 swap dimensions;
        // any other nonzero angle draws into a canvas of the original size.
        val r = ((rotationDegrees % 360) + 360) % 360
        if (r == 0) { hasInv = false; return bitmap }
        val swap = r == 90 || r == 270
        val ow = if (swap) bitmap.height else bitmap.width
        val oh = if (swap) bitmap.width else bitmap.height
        val dst = (uprightBmp ?: run {
            Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888).also { uprightBmp = it }
        }).let {
            // The buffer is reused while its size matches and is recycled when the rotated size
            // changes.
            if (it.width == ow && it.height == oh) it
            else {
                it.recycle()
                Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888).also { f -> uprightBmp = f }
            }
        }
        // translate(-src/2) · rotate(r°) · translate(dst/2)
        val m = Matrix()
        m.postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
        m.postRotate(r.toFloat())
        m.postTranslate(ow / 2f, oh / 2f)
        val c = Canvas(dst)
        // Without the clear, corners left uncovered by non-right-angle rotations would keep the
        // previous frame's pixels.
        c.drawColor(Color.BLACK)   // clear on reuse
        c.drawBitmap(bitmap, m, paint)
        hasInv = m.invert(invUpright)
        origW = bitmap.width; origH = bitmap.height
        return dst
    }

    // --- lifecycle ----------------------------------------------------------

    /** Asset paths of the detector and landmark models; both must be set before the first detect. */
    @Volatile var detectorAssetPath: String? = null
    @Volatile var landmarkAssetPath: String? = null

    private fun ensure(): Boolean {
        if (detector != null && landmarker != null) return true
        // Initialization is attempted only once; after a failure, every later call returns false.
        if (initTried) return false
        initTried = true
        val detPath = detectorAssetPath
        val lmPath = landmarkAssetPath
        if (detPath == null || lmPath == null) {
            Log.e(TAG, "TfliteFaceMesh: model asset paths not set")
            failed = true
            return false
        }
        try {
            // Both models are mapped before the GPU attempt so the CPU fallback reuses the same
            // buffers.
            val detBuf = mapAsset(detPath)
            val lmBuf = mapAsset(lmPath)
            try {
                val gpuDet = GpuDelegate().also { gpuDetector = it }
                val gpuLm = GpuDelegate().also { gpuLandmarker = it }
                detector = Interpreter(detBuf, Interpreter.Options().addDelegate(gpuDet))
                landmarker = Interpreter(lmBuf, Interpreter.Options().addDelegate(gpuLm))
                delegateName = "GPU"
            } catch (t: Throwable) {
                Log.w(TAG, "TfliteFaceMesh: GPU delegate unavailable → CPU", t)
                // A GPU failure can occur after the detector is built; it is closed and both
                // delegates are released before the CPU interpreters replace them.
                detector?.close()
                detector = null
                releaseGpu()
                detector = Interpreter(detBuf, Interpreter.Options().setNumThreads(2))
                landmarker = Interpreter(lmBuf, Interpreter.Options().setNumThreads(2))
                delegateName = "CPU"
            }
            Log.i(TAG, "TfliteFaceMesh ready on $delegateName (detector 128px, mesh 256px)")
            return true
        } catch (t: Throwable) {
            failed = true
            Log.e(TAG, "TfliteFaceMesh: init failed → MediaPipe path unchanged", t)
            return false
        }
    }

    private fun mapAsset(path: String): ByteBuffer {
        // openFd works only on assets stored uncompressed in the APK. The mapping stays valid
        // after the stream closes.
        val fd = context.assets.openFd(path)
        return FileInputStream(fd.fileDescriptor).use {
            it.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
        }
    }

    fun close() {
        // Setting closed first makes detect() return null before ensure() could reload the models.
        closed = true
        detector?.close()
        detector = null
        landmarker?.close()
        landmarker = null
        releaseGpu()
        uprightBmp?.recycle()
        uprightBmp = null
        detCanvasBmp?.recycle()
        detCanvasBmp = null
        lmCanvasBmp?.recycle()
        lmCanvasBmp = null
    }

    // --- stage instrumentation -------------------------------------------------

    /** Accumulated per-stage times in ms; [stageReport] prints the per-frame averages. */
    private var msUpright = 0.0; private var msDetPrep = 0.0; private var msDetRun = 0.0
    private var msLmPrep = 0.0; private var msLmRun = 0.0; private var msPost = 0.0
    private var stageFrames = 0L
    fun stageReport(): String {
        if (stageFrames == 0L) return "no frames"
        // Every stage is divided by the total frame count, so detector averages include frames
        // where the detector did not run.
        return "upright %.1f | detPrep %.1f detRun %.1f | lmPrep %.1f lmRun %.1f | post %.1f (n=%d, tracked %d, detector %d)".format(Locale.ROOT, msUpright / stageFrames, msDetPrep / stageFrames, msDetRun / stageFrames, msLmPrep / stageFrames, msLmRun / stageFrames, msPost / stageFrames, stageFrames, trackedFrames, detectorFrames)
    }

    // --- tracking state ----------------------------------------------------------

    private var haveRoi = false
    private var roiCx = 0f
    private var roiCy = 0f
    private var roiSide = 0f
    private var roiAngle = 0f

    private val detInput = ByteBuffer.allocateDirect(DET_SIZE * DET_SIZE * 3 * 4)
        .order(ByteOrder.nativeOrder())
    private val lmInput = ByteBuffer.allocateDirect(LM_SIZE * LM_SIZE * 3 * 4)
        .order(ByteOrder.nativeOrder())
    // Float views of the direct input buffers.
    private val detInputF = detInput.asFloatBuffer()
    private val lmInputF = lmInput.asFloatBuffer()

    private val detFloats = FloatArray(DET_SIZE * DET_SIZE * 3)
    private val lmFloats = FloatArray(LM_SIZE * LM_SIZE * 3)

    // Output buffers: boxes [1,896,16], scores [1,896,1], mesh [1,1,1,1434], presence [1,1,1,1], [1,1].
    private val rawBoxes = arrayOf(Array(NUM_ANCHORS) { FloatArray(16) })
    private val rawScores = arrayOf(Array(NUM_ANCHORS) { FloatArray(1) })
    private val lmOut = arrayOf(arrayOf(arrayOf(FloatArray(NUM_LANDMARKS * 3))))
    private val lmScore = arrayOf(arrayOf(arrayOf(FloatArray(1))))
    private val lmScore2 = arrayOf(FloatArray(1))

    private val anchors = buildAnchors()
    private val detPixels = IntArray(DET_SIZE * DET_SIZE)
    private val lmPixels = IntArray(LM_SIZE * LM_SIZE)

    /**
     * The same array is returned on every call, so the next detect() overwrites a previous result;
     * callers that keep landmarks must copy them.
     */
    private val out = FloatArray(NUM_LANDMARKS * 2)
    private val mapScratch = FloatArray(NUM_LANDMARKS * 2)

    private fun releaseGpu() {
        gpuDetector?.close()
        gpuDetector = null
        gpuLandmarker?.close()
        gpuLandmarker = null
    }

    private companion object {
        const val TAG = "UtdVideoFx"
        const val DEBUG_ROI = false
        const val MIN_SCORE = 0.5f
        const val MIN_PRESENCE = 0.5f

        const val NUM_ANCHORS = 896
        const val NUM_LANDMARKS = 478

        const val DET_SIZE = 128
        const val LM_SIZE = 256
        const val LM_EYE_START = 33

        const val LM_EYE_END = 263
        const val ROI_SCALE = 1.5f

        fun sigmoid(x: Float): Float {
            val c = x.coerceIn(-100f, 100f)
            return 1f / (1f + exp(-c))
        }

        // Anchor centers normalized 0..1 over the 128×128 detector input.
        fun buildAnchors(): FloatArray {
            val strides = intArrayOf(8, 16, 16, 16)
            val out = FloatArray(NUM_ANCHORS * 2)
            var idx = 0
            var i = 0
            while (i < strides.size) {
                val stride = strides[i]
                // Stride 16 appears three times, so those layers merge into one 8×8 map with 6
                // anchors per cell; i += numLayers then skips the repeats. Stride 8 gives 16×16×2 =
                // 512 and stride 16 gives 8×8×6 = 384, totalling 896.
                val numLayers = strides.count { it == stride }   // layers merged at this stride
                val perCell = 2 * numLayers
                val mapH = DET_SIZE / stride
                run {
                    var y = 0
                    while (y < mapH) {
                        var x = 0
                        while (x < mapH) {
                            var a = 0
                            while (a < perCell) {
                                out[idx * 2] = (x + 0.5f) / mapH
                                out[idx * 2 + 1] = (y + 0.5f) / mapH
                                idx++
                                a++
                            }
                            x++
                        }
                        y++
                    }
                }
                i += numLayers
            }
            require(idx == NUM_ANCHORS) { "anchor count $idx != $NUM_ANCHORS" }
            return out
        }

        // normalized = anchor + v/128; then un-letterbox to frame pixels
        private fun px(anchor: Float, v: Float) = anchor + v / DET_SIZE
        private fun py(anchor: Float, v: Float) = anchor + v / DET_SIZE
        /**
         * Example: a 640×480 frame gives scale 0.2, padX 0 and padY 16, so nx = 0.5 maps to (64 -
         * 0) / 0.2 = 320 and ny = 0.5 maps to (64 - 16) / 0.2 = 240.
         */
        private fun sx(padX: Float, scale: Float, nx: Float) = (nx * DET_SIZE - padX) / scale
        private fun sy(padY: Float, scale: Float, ny: Float) = (ny * DET_SIZE - padY) / scale
    }
}
