/*
 * Builds a dialog from a fixed layout and style. Each of its two buttons dismisses it first and
 * then calls the matching callback method, so the callback runs once the dialog is already closing
 * and can open another screen.
 */
package com.vellenia.ledcontrol.botany.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vellenia.ledcontrol.R;

/**
 * Asked when leaving the custom tab with timers edited but not sent: Send calls sure(), Discard
 * calls cancel(), and either closes the dialog. Nothing else closes it.
 */
public class BotanyNeedSettingCustomTimerLightDialog extends Dialog {

    /**
     * May be null; the buttons then only close the dialog.
     */
    private Callback mCallback;

    public BotanyNeedSettingCustomTimerLightDialog(Context context, Callback callback) {
        super(context, R.style.BotanyCustomTimerDialog);
        this.mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_need_setting_timer);
        setCanceledOnTouchOutside(false);
        // With back-key cancellation and outside taps both turned off, a choice is always reported
        // through one of the two callback methods.
        setCancelable(false);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mCallback != null) {
                    mCallback.sure();
                }
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mCallback != null) {
                    mCallback.cancel();
                }
            }
        });
    }

    /**
     * Callback.cancel is separate from Dialog.cancel; the Discard button calls it directly, and
     * setCancelable(false) does not affect it.
     */
    public interface Callback {
        void sure();

        void cancel();
    }
}
