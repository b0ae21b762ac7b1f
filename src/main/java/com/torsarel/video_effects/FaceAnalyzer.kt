package com.torsarel.video_effects

/** Face-analysis limits shared by the effects. */
object FaceAnalyzer {
    // Per-slot mask history size: FaceEffects passes mask slots 0..11.
    const val MAX_FACES = 12
}
