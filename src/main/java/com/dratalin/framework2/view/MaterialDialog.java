package com.dratalin.framework2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert whose buttons call plain click listeners and do not dismiss it by themselves.
 */
public class MaterialDialog extends AlertDialog {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MaterialDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
        negativeListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Set after show, when the buttons exist; this replaces the handler that would dismiss.
        if (positiveListener != null) {
            getButton(BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
        if (negativeListener != null) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        }
    }
}
