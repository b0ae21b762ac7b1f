package com.torsarel.video_effects

/** GPU makeup pass; FaceEffects.fillGlParams fills its per-frame [Params]. */
class GlMakeup {
    /** Per-frame makeup parameters: strengths, tints (packed RGB), textures and pixel geometry. */
    class Params {
        var skinRef = 0f
        var contour = 0f
        var highlight = 0f
        var contourTex: MakeupTexture? = null
        var highlightTex: MakeupTexture? = null
        var shadowOp = 0f
        var shadow1 = 0
        var shadow2 = 0
        var shadowTex: MakeupTexture? = null
        var blushOp = 0f
        var blushTint = 0
        var blushTex: MakeupTexture? = null
        var browOp = 0f
        var browTint = 0
        var browTex: MakeupTexture? = null
        var browP40 = 0f
        var browP70 = 0f
        var browMultiply = false
        var linerOp = 0f
        var linerTint = 0
        // Eyeliner centrelines per eye: sample count, x, y, half-width and gate.
        var linerCount0 = 0
        var linerCount1 = 0
        val linerX0 = FloatArray(64)
        val linerY0 = FloatArray(64)
        val linerW0 = FloatArray(64)
        val linerX1 = FloatArray(64)
        val linerY1 = FloatArray(64)
        val linerW1 = FloatArray(64)
        var linerGate0 = 0f
        var linerGate1 = 0f
        var lipOp = 0f
        var lipTint = 0
        var lipTex: MakeupTexture? = null
        var lipMatteK = 1f
        var lipGlossK = 0f
        var lipMuR = 0f
        var lipMuG = 0f
        var lipMuB = 0f
        var lipGlossT0 = 0f
        var lipGlossT1 = 0f
        // Per eye: x, y, radius.
        val iris = FloatArray(6)
        var eyeColorTint = 0
        var eyeColorOp0 = 0f
        var eyeColorOp1 = 0f
        var scleraAmt0 = 0f
        var scleraAmt1 = 0f
        var teethAmt = 0f
        var underEyeAmt = 0f
        // Per eye: centre x, y, the two extents, axis cos and sin.
        val underEye = FloatArray(12)
    }
}
