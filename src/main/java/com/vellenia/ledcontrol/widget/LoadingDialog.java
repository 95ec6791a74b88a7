/*
 * Shows a modal loading indicator with a message, using the loadingDialog style and the
 * item_loading layout, which neither outside touches nor the back key can dismiss. onCreate binds
 * the message TextView and the ProgressBar, and setText can be called before show().
 */
package com.vellenia.ledcontrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellenia.ledcontrol.R;

public class LoadingDialog extends Dialog {
    private TextView tvLoading;
    private ProgressBar progressBar;
    public LoadingDialog(Context context) {
        //style定义
        super(context,R.style.loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_loading);

        //点击外部不可取消
        setCanceledOnTouchOutside(false);
        //点击返回键能否退出
        setCancelable(false);

        // These views exist only after onCreate, so setText calls create() to run it first when
        // the dialog has not been shown yet.
        tvLoading = (TextView) findViewById(R.id.tv_load);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
    }

    public TextView getTvLoading() {
        return tvLoading;
    }

    /**
     * Replaces only the reference and leaves the layout unchanged; if this is called before
     * onCreate runs, onCreate overwrites it.
     */
    public void setTvLoading(TextView tvLoading) {
        this.tvLoading = tvLoading;
    }

    public void setText(String str){
        // Dialog.create runs onCreate only once, so repeated setText calls don't rebind the views.
        create();
        tvLoading.setText(str);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
