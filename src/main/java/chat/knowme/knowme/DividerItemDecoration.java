/*
 * Draws the theme's list divider as a horizontal strip under each visible RecyclerView child,
 * spanning the list's width inside its left and right padding. The drawable is read once from
 * android.R.attr.listDivider in the constructor, and onDraw reuses it for every child on each
 * frame.
 */
package chat.knowme.knowme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {


    private static final int[] ATTRS =
            new int[] { android.R.attr.listDivider };

    private Drawable mDivider;




    public DividerItemDecoration(Context context) {

        final TypedArray a = context.obtainStyledAttributes(ATTRS);

        mDivider = a.getDrawable(0);

        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        final int left = parent.getPaddingLeft();

        final int right = parent.getWidth() - parent.getPaddingRight();



        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);



            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // The divider starts after the child's bottom margin and is as tall as the drawable's
            // intrinsic height; e.g. a child bottom of 200 with margin 8 and height 2 draws from
            // 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;

            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);

            mDivider.draw(c);
        }
    }

}
