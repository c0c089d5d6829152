package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // ratio is an int, so width/ratio is integer division and the + 0.5 never changes the
        // result.
        int ratio = 1;


        // Both sides become the smaller offered size, so the square fits what the parent offered:
        // 200x300 gives 200x200. A side the parent leaves unspecified follows the other one.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && (width > (int) (ratio*height + 0.5) || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {

            // adjust width
            width = (int) (ratio*height + 0.5);
        } else {
            // adjust height
            height = (int)(width/ratio + 0.5);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));    }
}
