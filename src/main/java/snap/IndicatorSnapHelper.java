package snap;

import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.intik.overflowindicator.OverflowPagerIndicator;

/** Snaps a horizontal list page by page and moves the indicator to the page it settles on. */
public class IndicatorSnapHelper extends PagerSnapHelper {

    private final OverflowPagerIndicator indicator;

    public IndicatorSnapHelper(OverflowPagerIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * The snap view is the page the list settles on, so its position is the page the indicator
     * shows.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View view = super.findSnapView(layoutManager);
        // Null when no page is laid out; the indicator then stays where it is.
        if (view != null)
            indicator.onPageSelected(layoutManager.getPosition(view));
        return view;
    }
}
