package com.rallerix.doktergratis.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // ratio is an int, so width/ratio is integer division and the + 0.5 never changes the
        // result.
        int ratio = 1;


        // Both sides become the larger offered size; 300x200 gives 300x300, so the shorter side
        // can exceed what the parent offered.
        if (width < (int) (ratio*height + 0.5)) {
            // adjust width
            width = (int) (ratio*height + 0.5);
        } else {
            // adjust height
            height = (int)(width/ratio + 0.5);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));    }
}
