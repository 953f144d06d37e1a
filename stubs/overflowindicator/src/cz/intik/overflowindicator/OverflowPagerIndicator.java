// Stands in for the page indicator of the library cz.intik:overflow-pager-indicator, which the
// package registry does not serve. Only the members the app calls: attachToRecyclerView and
// onPageSelected (the latter from snap.IndicatorSnapHelper). Own code: one dot per page of the
// RecyclerView, the current page's dot drawn darker.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverflowPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private RecyclerView recyclerView;
    private int selected;

    public OverflowPagerIndicator(Context context) {
        this(context, null);
    }

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        selected = 0;
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    private int pageCount() {
        return recyclerView == null || recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        float step = radius * 3;
        float x = (getWidth() - (count - 1) * step) / 2f;
        float y = getHeight() / 2f;
        // This stub draws one full-size dot for every page, unlike the library, which shows a
        // limited window with shrinking dots at the edges.
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
