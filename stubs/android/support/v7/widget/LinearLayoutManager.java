/*
 * Stand-in for the support library's v7 LinearLayoutManager (revision 28 is not served): scrolls
 * its RecyclerView stand-in to an item and finds the first item shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    View item = view.getItemView(position);
                    if (item != null) {
                        // Always aligns the item's top with the view's top; the library scrolls
                        // only as far as needed to show it.
                        view.scrollTo(0, item.getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view != null) {
            int top = view.getScrollY();
            int bottom = top + view.getHeight();
            for (int position = 0; position < view.getItemViewCount(); position++) {
                View item = view.getItemView(position);
                if (item.getTop() >= top && item.getBottom() <= bottom) {
                    return position;
                }
            }
        }
        return -1;
    }
}
