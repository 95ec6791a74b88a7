/*
 * Shows a dialog that cannot be closed by the back key or by touching outside, so it ends only
 * through its OK or cancel button. OK trims the typed text; if the result is empty, it shows a
 * toast and stays open. Otherwise it hands the trimmed name to RenameCallback and dismisses.
 * Cancel dismisses without calling the callback.
 */
package com.vellenia.ledcontrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vellenia.ledcontrol.R;

/**重命名*/
public class RenameDialog extends Dialog {

    private EditText renameET;
    private RenameCallback renameCallback;

    private Button ok_btn;
    private Button cancel_btn;


    public RenameDialog(Context context) {
        super(context, R.style.BotanyCustomTimerDialog);
    }
    public void setRenameCallback(RenameCallback callback) {
        this.renameCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        renameET = findViewById(R.id.rename_et);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name made only of spaces trims to empty and is refused here as well.
                if("".equals(renameET.getText().toString().trim())){
                    Toast.makeText(getContext(),getContext().getString(R.string.name_not_null),Toast.LENGTH_LONG).show();
                    return;
                }
                // If no callback was set, OK still closes the dialog, but the name is dropped.
                if (renameCallback != null) {
                    renameCallback.rename(renameET.getText().toString().trim());
                }
                dismiss();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }



    public interface RenameCallback {
        /**
        * @param name 新的名字
        */
        void rename (String name);
    }
}
