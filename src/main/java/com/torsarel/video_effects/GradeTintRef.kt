/*
 * Wraps gradeTint of the given CpuEffects as an Int-to-Int pixel function.
 */
package com.torsarel.video_effects

internal class GradeTintRef(
    private val fx: CpuEffects,
) : Function1<Int, Int> {
    override fun invoke(pixel: Int): Int = fx.gradeTint(pixel)
}
