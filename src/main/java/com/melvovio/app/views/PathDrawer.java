/*
 * Draws one named route over a map that can be zoomed and panned, as a black rounded stroke. The
 * caller supplies the points and route name through setPathData, the base scale through
 * setinitScale and the current transform through setMatrix. onDraw does nothing until points are
 * set and reads the matrix for every kept point, so the matrix must be set before the first draw
 * with points. Each point is divided by the base scale and then mapped through the matrix scale
 * and translation.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

import maps.MapData.Point;
import com.melvovio.app.utils.UiUtils;

public class PathDrawer extends View {


    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private Matrix matrix;
    private String pathName;

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /**
     * A new nine-value array is filled on every call; index is one of the Matrix value constants,
     * such as MSCALE_X or MTRANS_Y.
     */
    protected float getMatrixValue(int index) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    private float initScale;
    private List<Point> paths;
    private Context context;

    @Override
    protected void onDraw(Canvas canvas) {
        if (paths != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int deviceWidth = metrics.widthPixels;
            int deviceHeight = metrics.heightPixels;
            boolean isFirst = true;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(UiUtils.dpToPx(4));
            paint.setColor(Color.BLACK);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            for (Point point : paths) {
                // The list may hold points of several routes, and only those whose name matches
                // the chosen route are drawn.
                if (!point.name.equals(pathName))
                    continue;
                // Example: x 1000, base scale 2, matrix scale 0.5 and translation 30 give 1000 / 2
                // * 0.5 + 30 = 280.
                float x = ((point.x / initScale) * getMatrixValue(Matrix.MSCALE_X)) + getMatrixValue(Matrix.MTRANS_X);
                float y = ((point.y / initScale) * getMatrixValue(Matrix.MSCALE_Y)) + getMatrixValue(Matrix.MTRANS_Y);
                // only points within the map bounds extended by half the screen are drawn
                if (x > (-(2048 + (deviceWidth / 2))) && y > (-(2048 + (deviceHeight / 2)))
                        && x < (2048 + (deviceWidth / 2)) && y < (2048 + (deviceHeight / 2))) {
                    // The first kept point starts the path and each later kept point is joined to
                    // the one kept before it, so skipped off-screen points are bridged by a
                    // straight line.
                    if (isFirst) {
                        path.moveTo(x, y);
                        isFirst = false;
                    } else {
                        path.lineTo(x, y);
                        path.moveTo(x, y);
                    }
                }
            }
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    public void setinitScale(float scale) {
        initScale = scale;
    }

    public void setPathData(List<Point> paths, String pathName) {
        this.paths = paths;
        this.pathName = pathName;
        invalidate();
    }
}
