// Stand-in for the Android support library's RecyclerView, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling column holding one real row view per adapter item. Rows are rebuilt (reusing the
 * holders already made) when the adapter is set or reports a change.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows are always measured from their content, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null layout manager throws here, unlike the real RecyclerView, which accepts null.
        layoutManager.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders = new ArrayList<>();
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Binds every item right away and keeps a row for each one in the view tree, unlike the real
     * RecyclerView, which binds only the rows on screen and recycles them as they scroll.
     */
    void rebuildRows() {
        rows.removeAllViews();
        List<ViewHolder> old = holders;
        holders = new ArrayList<>();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // The view type is always 0 here, where the real class passes the adapter's
            // getItemViewType result.
            ViewHolder holder = i < old.size() ? old.get(i) : adapter.onCreateViewHolder(rows, 0);
            holder.position = i;
            adapter.bind(holder, i);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int i = count; i < old.size(); i++) {
            old.get(i).position = NO_POSITION;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutDone();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }

        @SuppressWarnings("unchecked")
        final void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The adapter position this row shows, or NO_POSITION once it is no longer shown. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        void onLayoutDone() {
        }
    }
}
