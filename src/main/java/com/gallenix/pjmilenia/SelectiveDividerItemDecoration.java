/*
 * Adds spacing and a divider line from the theme's listDivider drawable between items of a
 * vertical or horizontal RecyclerView list, but only before items that shouldDivide accepts.
 * getItemOffsets reserves a leading gap (divider thickness plus default spacing) for each such
 * item after position 0, and edge spacing at the first content item and the last item. onDraw then
 * paints the divider for qualifying children. Both passes ask shouldDivide, which prefers a
 * holder's own Selectable answer over the showDefault fallback.
 */
package com.gallenix.pjmilenia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    /**
     * Fallback answer of shouldDivide for view holders that do not implement Selectable; false
     * unless assigned.
     */
    private boolean showDefault;

    private int orientation;

    /**
     * When true, position 0 is treated as a header, so the leading edge spacing goes to position 1
     * instead of position 0.
     */
    private boolean headerEnabled;

    private int defaultSpacing;

    private int edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Requests only listDivider, so the drawable sits at index 0; the TypedArray is recycled
        // right after reading it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted; any other value throws here.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        headerEnabled = true;

        // Pixel offset of the dimension, truncated to whole pixels; edge spacing starts out equal
        // to it.
        defaultSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = defaultSpacing;
  }

  /**
   * Returns the holder's own isSelectable() when it implements Selectable, otherwise showDefault.
   */
  private boolean shouldDivide(View view, RecyclerView parent) {
    boolean rc = showDefault;
    RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
    if (vh instanceof Selectable) {
      rc = ((Selectable)vh).isSelectable();
    }

    return rc;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    final int itemPosition = parent.getChildLayoutPosition(view);
    final int itemCount = parent.getAdapter().getItemCount() ;

    int start = 0;
    int end = 0;

    // With the header enabled, position 1 gets leading edge spacing; otherwise the last position
    // gets trailing edge spacing. An item that is both takes only the leading one, because of the
    // else-if.
    if ( itemPosition == ( headerEnabled ? 1:0 ) )
      start = edgeSpacing;
    else if ( itemPosition == parent.getAdapter().getItemCount() - 1)
      end = edgeSpacing;

    // Position 0 never gets divider room. Example: vertical, divider height 2, spacing 16, header
    // on, position 1 yields top 2 + 16 + 16 = 34 and bottom 0.
    if (itemPosition > 0 && shouldDivide(view, parent)) {
      start += defaultSpacing;

      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
      } else {
        outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, start, 0, end);
      } else {
        outRect.set(start, 0, end, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      final int childCount = parent.getChildCount();
      int top;
      int bottom;

      final int size = divider.getIntrinsicHeight();

      // Starts at child index 1, so the first visible child gets no line even if its adapter
      // position is above 0.
      for (int i = 1; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          RecyclerView.LayoutParams params =
              (RecyclerView.LayoutParams) child.getLayoutParams();
          // Translation is rounded to the nearest pixel so the line follows items while they
          // animate.
          int offset = (int) (child.getTranslationY() + .5f);
          // The line begins at the outer edge of the child's top margin and runs size pixels
          // downward.
          top = child.getTop() - params.topMargin + offset;
          bottom = top + size;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    } else {
      final int top = parent.getPaddingTop();
      final int bottom = parent.getHeight() - parent.getPaddingBottom();
      final int childCount = parent.getChildCount();
      int left;
      int right;

      // The horizontal line width is the intrinsic width, as reserved in getItemOffsets.
      final int size = divider.getIntrinsicWidth();
      for (int i = 1; i < childCount; i++) {
        final View child = parent.getChildAt(i);
        if (shouldDivide(child, parent)) {
          RecyclerView.LayoutParams params =
              (RecyclerView.LayoutParams) child.getLayoutParams();
          int offset = (int) (child.getTranslationX() + .5f);
          left = child.getLeft() - params.leftMargin + offset;
          right = left + size;
          divider.setBounds(left, top, right, bottom);
          divider.draw(c);
        }
      }
    }
  }

  /**
   * Implemented by view holders to decide per item whether a divider and its spacing come before
   * them.
   */
  public interface Selectable {
    boolean isSelectable();
  }
}
