/*
 * Holds an animation target point and the two Bézier control points leading to it, with order 0
 * for plain points and 2 for cubic ones, the value BezierEvaluator branches on.
 */
package com.daltano.watercat.util

class CurvePoint private constructor(val control1X: Float, val control1Y: Float,
                                     val control2X: Float, val control2Y: Float,
                                     val x: Float, val y: Float, val order: Int) {

    companion object Factory {

        fun createLinear(x: Float, y: Float) = CurvePoint(0f, 0f, 0f, 0f, x, y, 0)

        fun createCubic(control1X: Float, control1Y: Float,
                        control2X: Float, control2Y: Float,
                        x: Float, y: Float) = CurvePoint(control1X, control1Y, control2X, control2Y, x, y, 2)

    }
}
