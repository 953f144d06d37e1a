/*
 * Shows an image in one of three ways, chosen by the icon type. Type 1 draws the image cropped to
 * a centered square inside a circle with a colored border ring and an optional inner ring. Type 3
 * draws it as a rounded rectangle, and any other type falls back to plain image drawing. The
 * square crop is cached and cleared whenever a new image is set, so it is rebuilt on the next
 * draw. onMeasure derives the inner width that onDraw uses as the circle diameter. The click
 * listener is also kept here, so performClick can call it and play the click sound.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvovio.app.utils.AppConfig2;

public class RoundedImageView extends AppCompatImageView {

    private int borderWidth = 0;
    private Bitmap bitmap;
    /**
     * 1 selects the circle drawing, 3 the rounded rectangle, and any other value the default image
     * view drawing.
     */
    private int iconType = 1;

    private Paint imagePaint;
    private Paint borderPaint;
    private BitmapShader shader;
    private Paint innerPaint;

    public RoundedImageView(Context context) {
        super(context);

        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        imagePaint.setColor(Color.WHITE);
        borderPaint = new Paint();

        // setColor only colors borderPaint when it is not null, so borderPaint must be created
        // before this call. The default border is light grey.
        setColor(Color.parseColor("#e6e6e6"));

        borderPaint.setAntiAlias(true);

    }

    private int innerWidth;
    private int innerHeight;

    /**
     * When the size is not exact, this falls back to the width that super.onMeasure has just
     * stored, so onMeasure must call super first.
     */
    private int measureWidth(int width) {
        int specMode = MeasureSpec.getMode(width);
        int specSize = MeasureSpec.getSize(width);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            width = specSize;
        } else {
            // Otherwise the size that the image view measured for its drawable
            width = getMeasuredWidth();
        }

        return width;
    }

    private int measureHeight(int height, int width) {
        int specMode = MeasureSpec.getMode(height);
        int specSize = MeasureSpec.getSize(height);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            height = specSize;
        } else {
            height = getMeasuredHeight();
        }

        // Two pixels are added in every mode, so an exact height of 100 is reported as 102.
        height+=2;

        return height;
    }

    /**
     * Crops the center square of the drawable's bitmap, so the drawable must be a BitmapDrawable
     * or the cast throws. Example: a 300x200 bitmap gives newsize 200, newx (300 - 200) / 2 = 50
     * and newy 0.
     */
    private void loadSquareBitmap() {
        if (bitmap == null) {
            BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            if (drawable != null) {
                bitmap = drawable.getBitmap();
                if (bitmap != null) {
                    int newsize = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getWidth() : bitmap.getHeight();
                    int newx = bitmap.getWidth() > newsize ? (bitmap.getWidth() - newsize) / 2 : 0;
                    int newy = bitmap.getHeight() > newsize ? (bitmap.getHeight() - newsize) / 2 : 0;

                    try {
                        // If this runs out of memory, bitmap keeps the uncropped source and
                        // drawing goes on with the full image.
                        bitmap = Bitmap.createBitmap(bitmap, newx, newy, newsize, newsize);
                    } catch (OutOfMemoryError ex) {
                        AppConfig2.Log2.log("loadBitmap", "Crash " + ex.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (iconType == 1) {
            loadSquareBitmap();
            if (bitmap != null) {

                // The cropped bitmap is rescaled to the canvas size and a new shader is built on
                // every draw.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false);
                shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                imagePaint.setShader(shader);

                // Only the inner width sets the center and radius. Example: a width of 100 with a
                // border of 5 gives an inner width of 90 and center 45, so circles are drawn at
                // (50, 50) with a border radius of 5 + 45 - 4 = 46 and an image radius of 41.
                int circleCenter = innerWidth / 2;

                // Without an inner color, a border circle is drawn with the image circle on top.
                // Once an inner color is set, three concentric circles are drawn, each 2 pixels
                // smaller than the one before, so a thin inner ring shows between border and
                // image.
                if(innerPaint == null) {
                canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth,
                        borderWidth + circleCenter - 4.0F, borderPaint);

                canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0F,
                        imagePaint);
                }else
                {
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, borderWidth + circleCenter - 8.0F,borderPaint);
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, borderWidth + circleCenter - 10.0F,innerPaint);
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 8.0F,imagePaint);
                }
            }
            else {

                // With no bitmap, the same circles are drawn as placeholders, and the inner ring
                // is skipped while no inner color has been set.
                int circleCenter = innerWidth / 2;

                if (borderPaint != null) {
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, borderWidth + circleCenter - 8.0F, borderPaint);}

                if (innerPaint != null) {
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, borderWidth + circleCenter - 10.0F, innerPaint);
                }

                if(imagePaint != null) {
                    canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 8.0F, imagePaint);
                }


            }
        }
        else if (iconType == 3) {
            loadSquareBitmap();
            if (bitmap != null) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false);
                shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                imagePaint.setShader(shader);
                // The float drawRoundRect overload needs API 21. Older devices use default
                // drawing, without rounded corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 20, 20, imagePaint);
                }else {
                    super.onDraw(canvas);
                }
            }


        } else{
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec, measuredWidth);

        // The border is taken off both sides, so a width of 100 with a border of 5 leaves an inner
        // width of 90.
        innerWidth = measuredWidth - (borderWidth * 2);
        innerHeight = measuredHeight - (borderWidth * 2);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private View.OnClickListener clickListener;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    /**
     * The stored listener is called directly, followed by the click sound. The method returns true
     * only when a listener is set.
     */
    @Override
    public boolean performClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
            playSoundEffect(SoundEffectConstants.CLICK);
            return true;
        }
        return false;
    }

    // Set the width of the border and invalidates the view
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    // Set the colour of the border and invalidates the view
    public void setColor(int color) {
        if (borderPaint != null)
            borderPaint.setColor(color);

        invalidate();
    }

    // Set the colour of the inner circle and invalidates the view
    public void setInnerColor(int color) {
        // Creating innerPaint switches type 1 drawing from the two-circle layout to the
        // three-circle layout.
        if (innerPaint == null) {
            innerPaint = new Paint();
            innerPaint.setAntiAlias(true);
        }

        if (innerPaint != null) {
            innerPaint.setColor(color);
        }
        invalidate();
    }

    // Clear the cached square bitmap
    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = null;
    }

    // Clear the cached square bitmap
    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = null;
    }

    // Clear the cached square bitmap
    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        bitmap = null;
    }

    /**
     * No invalidate is called here, so the new type shows only on the next redraw.
     */
    public void setIconType(int type) {
        iconType = type;

    }

}
