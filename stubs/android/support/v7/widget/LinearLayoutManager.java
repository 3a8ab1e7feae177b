// Stand-in for the Android support library's LinearLayoutManager, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Vertical list positions over RecyclerView's column of rows. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top at the next layout pass (rows have no place before it). */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayoutDone() {
        int count = recyclerView.rows.getChildCount();
        if (pendingPosition != RecyclerView.NO_POSITION && count > 0) {
            View row = recyclerView.rows.getChildAt(Math.max(0, Math.min(pendingPosition, count - 1)));
            recyclerView.scrollTo(0, row.getTop());
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
