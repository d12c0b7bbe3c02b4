package com.daltano.watercat.util

typealias AnimatorPath = PathBuilder

typealias PathEvaluator = BezierEvaluator

typealias PathPoint = CurvePoint

fun PathBuilder.moveTo(x: Float, y: Float) = addPoint(x, y)

fun PathBuilder.curveTo(ctrlX1: Float, ctrlY1: Float, ctrlX2: Float, ctrlY2: Float, x: Float, y: Float) =
    addCubicCurve(ctrlX1, ctrlY1, ctrlX2, ctrlY2, x, y)

val PathBuilder.points get() = getPoints()

fun <T> refreshableLazy(initialValue: T, initializer: () -> T) = resettableLazy(initialValue, initializer)
