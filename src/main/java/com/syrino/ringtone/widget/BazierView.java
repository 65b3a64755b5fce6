/*
 * A custom view that draws a wave from audio amplitudes as two mirrored Bézier curves. The
 * two-argument constructor, the one layout inflation calls, creates the paints and the path, then
 * seeds random control points. refresh rebuilds both control-point lists from an amplitude array
 * and queues a redraw. onDraw draws the main list's control polygon, then samples each list
 * through BazierUtils into the shared mPath and strokes it.
 */
package com.syrino.ringtone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.syrino.ringtone.utils.BazierUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BazierView extends View {
    private Path mPath;
    private Paint mPaint;
    private Paint mLinePointPaint;
    /**
     * Control points of the main curve. Both init and refresh rebuild them, and onDraw also draws
     * them as a polyline with circles.
     */
    private List<PointF> mControlPoints = new ArrayList<>();
    /**
     * After refresh it has the same size and order as mControlPoints, with the inner points
     * mirrored. Before that it is empty, so its path comes out empty.
     */
    private List<PointF> mReverseControlPoints = new ArrayList<>();
    public BazierView(Context context) {
        super(context);
        Log.d("BazierView","context");
    }

    public BazierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("BazierView","attrs");
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(4f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFFF0000);

        mLinePointPaint = new Paint();
        mLinePointPaint.setAntiAlias(true);
        mLinePointPaint.setStrokeWidth(4f);
        mLinePointPaint.setStyle(Paint.Style.STROKE);
        mLinePointPaint.setColor(0xFF888888);

        mPath = new Path();
        init();
    }

    public BazierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d("BazierView","defStyleAttr");
    }

    public BazierView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.d("BazierView","defStyleRes");
    }


    /**
     * Nine random points, each coordinate in 200 to 999 px, are what onDraw shows until the first
     * refresh replaces them.
     */
    private void init() {

        mControlPoints.clear();      //清除旧的控制点

        Random random = new Random();
        for (int i = 0; i < 9; i++) {
            int x = 200 + random.nextInt(800);
            int y = 200 + random.nextInt(800);
            PointF pointF = new PointF(x, y);
            mControlPoints.add(pointF);
        }
    }

    /**
     * Reads amplitudes at indexes 1024 and 2048, so the array needs at least 2049 entries. Width
     * and height are 0 before layout. The main curve is cubic: both ends sit on the vertical
     * centre line, and the inner points at one and two thirds of the width move 10 px per unit of
     * amplitude. The reverse list holds the same ends and the two inner points mirrored about that
     * centre line.
     */
    public void refresh(float [] amplitudes) {
        mControlPoints.clear();      //清除旧的控制点
        mReverseControlPoints.clear();
        mControlPoints.add(new PointF(0, getHeight()/2.0f));
        mReverseControlPoints.add(new PointF(0, getHeight()/2.0f));
        for(int i = 0; i < 2; i++){
            // For width 900, stepX is 300 and then 600.
            float stepX = 1.0f * getWidth()/3 * (i + 1);
            // At height 600, an amplitude of 3 gives 30 + 300 = 330, and the mirrored point gets
            // 600 - 330 = 270.
            float stepY = amplitudes[(i + 1) * 1024] * 10 + getHeight()/2.0f;
            mControlPoints.add(new PointF(stepX, stepY));
            mReverseControlPoints.add(new PointF(stepX, getHeight() - stepY));
        }
        mControlPoints.add(new PointF(getWidth(), getHeight()/2.0f));
        mReverseControlPoints.add(new PointF(getWidth(), getHeight()/2.0f));

        // Only queues a redraw; the curves are sampled later in onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Control polygon: a grey segment from each point back to the previous one, then a circle
        // at each point.
        int count = mControlPoints.size();
        for (int i = 0; i < count; i++) {
            PointF pointF = mControlPoints.get(i);
            if (i > 0) {
                mLinePointPaint.setColor(0xFF888888);
                canvas.drawLine(mControlPoints.get(i - 1).x, mControlPoints.get(i - 1).y, pointF.x, pointF.y, mLinePointPaint);
            }

            // The first point's circle is red and the last is blue. Inner points keep the grey set
            // for their segment.
            if (i == 0) {
                mLinePointPaint.setColor(0xFFFF0000);
                canvas.drawCircle(pointF.x, pointF.y, 10, mLinePointPaint);
            } else if (i == count -1) {
                mLinePointPaint.setColor(0xff0000ff);
                canvas.drawCircle(pointF.x, pointF.y, 10, mLinePointPaint);
            }
            canvas.drawCircle(pointF.x, pointF.y, 10, mLinePointPaint);
        }

        // Stroke width and shadow are set on mPaint every frame. The main curve gets a white
        // shadow with blur radius 20, offset 10 px down.
        mPaint.setStrokeWidth(10);
        mPaint.setShadowLayer(20, 0, 10, 0XFFFFFFFF);
        // mPath is shared by both curves, and each build resets it, so each drawPath must come
        // before the next build.
        BazierUtils.buildBezierPoints(mControlPoints, mPath);
        canvas.drawPath(mPath, mPaint);

        // A zero radius removes the shadow layer, so the mirrored curve draws without one.
        mPaint.setShadowLayer(0, 0, 10, 0XFFFFFFFF);
        BazierUtils.buildBezierPoints(mReverseControlPoints, mPath);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Samples the curve of mControlPoints into mPath in steps of 0.001, using the instance
     * deCastelJau, and returns the samples.
     */
    private ArrayList buildBezierPoints() {
        mPath.reset();
        ArrayList<PointF> bezierPoints = new ArrayList<>();
        int order = mControlPoints.size() - 1;//阶数是点的数量-1

        for (float t = 0; t <= 1; t += 0.001f) {//精度取0.001
            PointF pointF = new PointF(0, 0);
            pointF.x = deCastelJau(order, 0, t, true);
            pointF.y = deCastelJau(order, 0, t, false);
            Log.e("TAG", "pointF.x" + pointF.x);
            Log.e("TAG", "pointF.y" + pointF.y);


            bezierPoints.add(pointF);
            // The first sample starts the contour; each later one adds a straight segment.
            if (bezierPoints.size() == 1) {
                mPath.moveTo(bezierPoints.get(0).x, bezierPoints.get(0).y);
            } else {
                mPath.lineTo(pointF.x, pointF.y);
            }
        }
        return bezierPoints;
    }

    /**
     * 用 de Casteljau 算法递归计算曲线上的一个坐标值
     *
     * @param order 阶数
     * @param index 起始控制点下标
     * @param t 参数，取值 0 到 1
     * @param isX true 计算 x 坐标，false 计算 y 坐标
     * @return 曲线上对应的坐标值
     */
    public float deCastelJau(int order, int index, float t, boolean isX) {
        float r = 0;
        if (order == 1) {          //递归计算一直到只剩俩个点了，才开始执行末端计算
            if (isX) {
                r = (1 - t) * mControlPoints.get(index).x + t * mControlPoints.get(index + 1).x;    //两个相邻点之间的线性插值
            } else {
                r = (1 - t) * mControlPoints.get(index).y + t * mControlPoints.get(index + 1).y;
            }
            return r;                               //一个控制点的坐标值就出来了
        }
        //这是递归部分，就只是降阶计算而已，在计算到只剩俩个点的时候，才开始计算目标值的
        r = (1 - t) * deCastelJau(order - 1, index, t, isX) + t * deCastelJau(order - 1, index + 1, t, isX);
        return r;
    }
}
