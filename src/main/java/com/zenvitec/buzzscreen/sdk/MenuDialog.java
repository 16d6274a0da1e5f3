/*
 * White, title-less dialog that lists icon buttons in a vertical column, with a centred progress
 * spinner overlaid on them. addButton builds and stores the buttons. onCreate, which runs when the
 * dialog is first shown, places them in the layout, so buttons added after that never appear.
 * showProgress and hideProgress toggle the spinner once the layout exists.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenvitec.locker.Utils;

import java.util.ArrayList;

class MenuDialog extends Dialog {

    /**
     * Filled by addButton before the dialog is shown and read once in onCreate.
     */
    private ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Null until onCreate runs, hence the checks in showProgress and hideProgress.
     */
    private ProgressBar progressBar;

    MenuDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout dialogLayout = new RelativeLayout(getContext());
        dialogLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));

        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setPadding(Utils.dpToPx(getContext(), 0), Utils.dpToPx(getContext(), 12), Utils.dpToPx(getContext(), 0), Utils.dpToPx(getContext(), 12));
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (buttons.size() > 0) {
            for (Button button : buttons) {
                buttonLayout.addView(button, buttonLayoutParams);
            }
        }
        dialogLayout.addView(buttonLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Added after the button column, so in the RelativeLayout it is drawn on top of the
        // buttons when visible.
        progressBar = new ProgressBar(getContext());
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setVisibility(View.GONE);
        dialogLayout.addView(progressBar, progressBarLayoutParams);

        setContentView(dialogLayout);
    }

    void addButton(int iconResourceId, String text, View.OnClickListener onClickListener) {
        Button button = new Button(getContext());
        // The icon goes in the left slot; 0 for the other slots means no drawable there.
        button.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);
        button.setCompoundDrawablePadding(Utils.dpToPx(getContext(), 12));
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(getContext().getResources().getColor(android.R.color.black));
        button.setOnClickListener(onClickListener);
        button.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        button.setPadding(Utils.dpToPx(getContext(), 12), Utils.dpToPx(getContext(), 8), Utils.dpToPx(getContext(), 12), Utils.dpToPx(getContext(), 8));
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        buttons.add(button);
    }

    void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
