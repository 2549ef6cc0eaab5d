/*
 * A LinearLayout with only the two standard constructors and no behaviour of its own.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TouchExpandableLinearLayout extends LinearLayout {

    public TouchExpandableLinearLayout(Context context) {
        super(context);
    }

    public TouchExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
