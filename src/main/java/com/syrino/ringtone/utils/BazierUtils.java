/*
 * Samples a Bézier curve with any number of control points and traces it into an Android Path.
 * buildBezierPoints steps t from 0 towards 1 in steps of 0.001, calls deCastelJau once for x and
 * once for y at each step, and joins the samples with straight segments. deCastelJau gets one
 * coordinate by repeatedly interpolating neighbouring points, lowering the order by one per level
 * until a single pair remains.
 */
package com.syrino.ringtone.utils;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BazierUtils {
    /**
     * 用 de Casteljau 算法递归计算贝塞尔曲线上的一个坐标值
     *
     * @param order 阶数
     * @param index 起始控制点下标
     * @param t 参数，取值 0 到 1
     * @param isX true 计算 x 坐标，false 计算 y 坐标
     * @param bezierPoints 控制点
     * @return 曲线上对应的坐标值
     */
    public static float deCastelJau(int order, int index, float t, boolean isX, List<PointF> bezierPoints) {
        float targetValue;
        if (order == 1) {  //递归计算一直到只剩俩个点了，才开始执行末端计算
            if (isX) {
                targetValue = (1 - t) * bezierPoints.get(index).x + t * bezierPoints.get(index + 1).x;
            } else {
                targetValue = (1 - t) * bezierPoints.get(index).y + t * bezierPoints.get(index + 1).y;
            }
            return targetValue;
        }
        //这是递归部分，就只是降阶计算而已，在计算到只剩俩个点的时候，才开始计算目标值的
        targetValue = (1 - t) * deCastelJau(order - 1, index, t, isX, bezierPoints) + t * deCastelJau(order - 1, index + 1, t, isX, bezierPoints);
        return targetValue;
    }


    /**
     * Returns the sampled points and also fills the caller's path, which is reset first so the new
     * curve replaces any earlier one.
     */
    public static ArrayList buildBezierPoints(List<PointF> bezierPoints, Path path) {
        path.reset();
        ArrayList<PointF> bezierPointList = new ArrayList<>();
        int order = bezierPoints.size() - 1;//阶数是点的数量-1
        //少于两个点时无法构成曲线
        if (order < 1) {
            // The path was already reset above, so with zero or one point it is left empty.
            return bezierPointList;
        }

        for (float t = 0; t <= 1; t += 0.001f) {//精度取0.001
            PointF pointF = new PointF(0, 0);
            pointF.x = deCastelJau(order, 0, t, true, bezierPoints);
            pointF.y = deCastelJau(order, 0, t, false, bezierPoints);
            Log.e("TAG", "pointF.x" + pointF.x);
            Log.e("TAG", "pointF.y" + pointF.y);

            bezierPointList.add(pointF);//收集点，设置路径
            // The first sample starts the contour with moveTo; each later sample adds a line from
            // the previous one.
            if (bezierPointList.size() == 1) {
                path.moveTo(bezierPointList.get(0).x, bezierPointList.get(0).y);
            } else {
                path.lineTo(pointF.x, pointF.y);
            }
        }
        return bezierPointList;
    }
}
