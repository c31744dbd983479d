/*
 * Shows a titled picker dialog over a list of strings and reports the user's choice through an
 * optional callback. The constructor fills the picker from the list and preselects idx. The right
 * button reads the label at the picker's current value, passes it to the callback first alone and
 * then with its index, and dismisses. The left button reports a cancel and dismisses. The callback
 * field is read only at click time, so it can be set after construction.
 */
package library.com.fommii.fmpicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralnodor.twsgi.R;

import java.util.List;

/**
 * Dialog with one NumberPicker whose values are indexes into p_datas; the labels shown are
 * p_datas' strings (the picker's input field drops format()'s text when it is not digits).
 */
public class FMPickerDialog extends Dialog  implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter, NumberPicker.OnScrollListener{
    //数据源
    private List<String> p_datas=null;

    public FMPickerDialog(Activity activity, List<String> p_datas, int idx, String title){
        super(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.layout_fmpicker);

        this.p_datas = p_datas;
        this.main_picker = findViewById(R.id.main_picker);

        main_picker.setFormatter(this);
        main_picker.setOnValueChangedListener(this);
        main_picker.setOnScrollListener(this);

        // The range is set from the list size before the labels, so the label array has one entry
        // per value 0..size-1; with three strings the values run 0 to 2.
        main_picker.setMaxValue(p_datas.size()-1);
        main_picker.setMinValue(0);
        main_picker.setDisplayedValues(p_datas.toArray(new String[0]));
        main_picker.setValue(idx);

        ((TextView)findViewById(R.id.txt_title)).setText(title);

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ctext = p_datas.get(main_picker.getValue());

                if(callback!=null){
                    callback.onConfirm(ctext);
                    // Both confirm methods are called, onConfirm first, so an implementer receives
                    // the same choice twice in two forms.
                    callback.onConfirmbyIndex(ctext, main_picker.getValue());
                }
                FMPickerDialog.this.dismiss();
            }
        });

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback!=null){
                    callback.onCancel();
                }
                FMPickerDialog.this.dismiss();
            }
        });
    }

    //主轴
    private CustomPicker main_picker;
    //回调
    private PickerSelectFinishedCallback callback=null;
    public interface PickerSelectFinishedCallback{
        public void onCancel();
        public void onConfirm(String content);
        public void onConfirmbyIndex(String content, int index);
    }
    /**
     * Passing null removes the callback, and both buttons then only dismiss.
     */
    public void setPickerCallback(PickerSelectFinishedCallback callback){
        this.callback = callback;
    }

    @Override
    public String format(int i) {
        return p_datas.get(i);
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }

    @Override
    public void onScrollStateChange(NumberPicker numberPicker, int i) {

    }
}
