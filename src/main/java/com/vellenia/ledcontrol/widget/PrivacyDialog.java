/*
 * A dialog built from the dialog_privacy layout that Back and outside taps cannot close. Each of
 * the two buttons routes to respond, which dismisses the dialog and then passes the answer to the
 * callback, if one is set.
 */
package com.vellenia.ledcontrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vellenia.ledcontrol.R;

/**
 * Privacy consent: only Agree or Disagree closes it, and the answer goes to the callback.
 */
public class PrivacyDialog extends Dialog {

    private Callback callback;

    public PrivacyDialog(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Together with setCancelable(false), this stops Back and outside taps from dismissing the
        // dialog without an answer.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The layout must contain ok_btn and cancel_btn, because findViewById results are used
        // without a null check.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(true);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(false);
            }
        });
    }

    private void respond(boolean accepted) {
        // Dismissing first means the callback runs with the dialog already closed. A null callback
        // just closes it.
        dismiss();
        if (callback != null) {
            callback.response(accepted);
        }
    }

    public interface Callback {
        /**
         * @param accepted true for Agree, false for Disagree
         */
        void response(boolean accepted);
    }
}
