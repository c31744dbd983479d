// Stand-in for the framework's FMImageView: an ImageView usable in a layout.
package com.fommii.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FMImageView extends ImageView {
    public FMImageView(Context context) {
        super(context);
    }

    public FMImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
