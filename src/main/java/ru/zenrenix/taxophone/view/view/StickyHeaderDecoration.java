/*
 * Draws a pinned section header over the top of a RecyclerView. On each draw pass it asks the
 * adapter for the header of the first visible item, then inflates and binds a new header view,
 * measures it against the list width and paints it at the top. When the next header row reaches
 * the pinned header's bottom edge, the pinned header is shifted up so the incoming one pushes it
 * out.
 */
package ru.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderAdapter {

        int getHeaderPosition(int itemPosition);
        int getHeaderLayout(int headerPosition);
        void bindHeaderView(View header, int headerPosition);
        boolean isHeaderPosition(int position);
    }

    private StickyHeaderAdapter mAdapter;
    /**
     * Measured height of the latest header. layoutHeaderView writes it and findStickyChild reads
     * it, so layout must run first on each pass.
     */
    private int headerHeight;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    private void drawHeaderView(Canvas canvas, View headerView) {
        canvas.save();
        canvas.translate(0, 0);
        headerView.draw(canvas);
        canvas.restore();
    }

    private void layoutHeaderView(ViewGroup parent, View headerView) {
        // The width is exact and the height unspecified. The header therefore fills the list width
        // minus padding, per its layout params, and takes its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                headerView.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                headerView.getLayoutParams().height);

        headerView.measure(childWidth, childHeight);
        headerHeight = headerView.getMeasuredHeight();

        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerHeight);
    }

    private View findStickyChild(RecyclerView recyclerView, int voteConutHeight, int index) {
        View sExitView = null;
        // 遍历可见区域的View，返回覆盖头部底部所在位置的第一个View
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            final int ds;
            // A header row other than the pinned one may differ in height from the pinned header.
            // The difference is added to its bottom so the hit test uses the pinned header's
            // height.
            if (index != recyclerView.getChildAdapterPosition(child) && mAdapter.isHeaderPosition(recyclerView.getChildAdapterPosition(child))) {
                ds = headerHeight - child.getHeight();
            } else {
                ds = 0;
            }
            int bottom = child.getTop() > 0 ? child.getBottom() + ds : child.getBottom();
            // Picks the first row that straddles the pinned header's bottom edge. For example, a
            // row spanning 40 to 90 is picked for a header bottom of 48.
            if (bottom > voteConutHeight && child.getTop() <= voteConutHeight) {
                //返回该child
                sExitView = child;
                break;
            }
        }
        return sExitView;
    }

    private View createHeaderView(int headerPosition, RecyclerView parent) {
        int layoutId = mAdapter.getHeaderLayout(headerPosition);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        mAdapter.bindHeaderView(header, headerPosition);

        return header;
    }

    private void drawPushedHeader(Canvas canvas, View headerView, View sExitView) {
        canvas.save();
        // 按下一个头部的位置平移画布，实现推、顶效果。
        canvas.translate(0, sExitView.getTop() - headerView.getHeight());
        headerView.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);

        View topChild = recyclerView.getChildAt(0);
        if (topChild == null) {
            return;
        }

        int topChildPosition = recyclerView.getChildAdapterPosition(topChild);
        // -1 means the child has no adapter position, and in that case nothing is drawn.
        if (topChildPosition == -1) {
            return;
        }

        int headerPosition = mAdapter.getHeaderPosition(topChildPosition);
        View headerView = createHeaderView(headerPosition, recyclerView);
        layoutHeaderView(recyclerView, headerView);

        View sExitView = findStickyChild(recyclerView, headerView.getBottom(), headerPosition);
        // Only a header row pushes the pinned header. Any other straddling row leaves the header
        // drawn at the top.
        if (sExitView != null && mAdapter.isHeaderPosition(recyclerView.getChildAdapterPosition(sExitView))) {
            drawPushedHeader(canvas, headerView, sExitView);
        } else {
            drawHeaderView(canvas, headerView);
        }
    }
}
