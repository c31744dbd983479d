// Stand-in for the framework's FMFragment: a page built from a layout resource under a title bar
// (fragmentBar), with named variables; its FMFragmentActivity calls viewDidAppear each time the
// page is shown and viewDidDisappear when it is hidden.
package com.fommii.android.framework.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fommii.android.framework.activity.FMFragmentActivity;
import com.fommii.android.framework.dataobject.DataObject;

public class FMFragment extends Fragment {
    protected View view;
    protected View fragmentBar;
    private int layoutResourceId;
    private final DataObject variables = new DataObject();

    public FMFragment initWithLayoutResourceId(int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
        return this;
    }

    public FMFragment setLayoutResourceId(int layoutResourceId) {
        return initWithLayoutResourceId(layoutResourceId);
    }

    public void setVariable(String name, Object value) {
        variables.setVariable(name, value);
    }

    public Object getVariable(String name) {
        return variables.getVariable(name);
    }

    public FMFragmentActivity getFragmentActivity() {
        return (FMFragmentActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page keeps the view it made the first time, also when it comes back from the stack.
        if (view != null) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            return view;
        }
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView bar = new TextView(inflater.getContext());
        bar.setText(getClass().getSimpleName());
        fragmentBar = bar;
        root.addView(fragmentBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = inflater.inflate(layoutResourceId, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view = root;
        return root;
    }

    protected void viewDidAppear(ViewGroup rootView) {
    }

    protected void viewDidDisappear(ViewGroup rootView) {
    }

    /** Called by FMFragmentActivity, which shows and hides the pages. */
    public void dispatchAppear(boolean appear) {
        if (view == null) return;
        if (appear) viewDidAppear((ViewGroup) view);
        else viewDidDisappear((ViewGroup) view);
    }
}
