/*
 * Interpolates between two CurvePoint values for Android property animation. The end point's order
 * picks the path: a cubic Bézier through its two control points, a straight line, or a jump to the
 * end.
 */
package com.daltano.watercat.util

import android.animation.TypeEvaluator

class BezierEvaluator : TypeEvaluator<CurvePoint> {
    override fun evaluate(percentage: Float, startPoint: CurvePoint, endPoint: CurvePoint): CurvePoint {
        val x: Float
        val y: Float
        val p = 1 - percentage
        when (endPoint.order) {
            2 -> {
                // This is the cubic Bernstein form; at percentage 0.5, p is 0.5 and the four
                // weights are 0.125, 0.375, 0.375 and 0.125.
                x = p * p * p * startPoint.x + 3*p*p*percentage * endPoint.control1X + 3*p*percentage*percentage * endPoint.control2X + percentage*percentage*percentage * endPoint.x
                y = p * p * p * startPoint.y + 3*p*p*percentage * endPoint.control1Y + 3*p*percentage*percentage * endPoint.control2Y + percentage*percentage*percentage * endPoint.y
            }
            1 -> {
                x = startPoint.x + percentage * (endPoint.x - startPoint.x)
                y = startPoint.y + percentage * (endPoint.y - startPoint.y)
            }
            else -> {
                // End points built by createLinear carry order 0, so they land here and jump
                // straight to their coordinates.
                x = endPoint.x
                y = endPoint.y
            }
        }
        return CurvePoint.createLinear(x, y)
    }
}
