/*
 * A NumberPicker subclass that adds nothing, offering the two constructors needed to build it in
 * code and from a layout.
 */
package library.com.fommii.fmpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The wheel of FMPickerDialog (main_picker in layout_fmpicker).
 */
public class CustomPicker extends NumberPicker {

    public CustomPicker(Context context) {
        super(context);
    }

    public CustomPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
