/*
 * Collects points in insertion order, each built by CurvePoint.createLinear or createCubic, and
 * getPoints returns the backing list itself as a read-only Collection.
 */
package com.daltano.watercat.util

import java.util.ArrayList

class PathBuilder {

    private val points = ArrayList<CurvePoint>()

    fun getPoints(): Collection<CurvePoint> = points

    fun addPoint(x: Float, y: Float) {
        points.add(CurvePoint.createLinear(x, y))
    }

    fun addCubicCurve(ctrlX1: Float, ctrlY1: Float, ctrlX2: Float, ctrlY2: Float, x: Float, y: Float) {
        points.add(CurvePoint.createCubic(ctrlX1, ctrlY1, ctrlX2, ctrlY2, x, y))
    }

}
