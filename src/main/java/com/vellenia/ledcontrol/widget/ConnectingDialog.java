/*
 * Shows a centered wait dialog with a message and a spinner that a touch outside does not close,
 * with an optional timeout. With a non-zero timeout, each onStart schedules a Timer that posts to
 * mHandler after that many milliseconds, and the handler calls the listener and dismisses the
 * dialog. onStop cancels a pending timer, so a dialog hidden before the delay gets no callback.
 */
package com.vellenia.ledcontrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellenia.ledcontrol.R;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectingDialog extends Dialog {
    private Context context;
    private TextView waitText;
    private ProgressBar waitingIcon;

    /**
     * Only stored and returned by the accessors; nothing in this class reads it.
     */
    public boolean lock = false;

    private long mTimeOut = 0;
    private OnTimeOutListener mTimeOutListener = null;

    private Timer mTimer = null;

    /**
     * Handler() binds to the Looper of the thread that builds the dialog, so the listener and
     * dismiss run there and not on the Timer's own thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Without a listener a timeout does nothing, not even dismiss.
            if (mTimeOutListener != null) {
                mTimeOutListener.onTimeOut(ConnectingDialog.this);
                ConnectingDialog.this.dismiss();
            }
        }
    };




    public ConnectingDialog(Context context) {
        super(context, R.style.ConnectDialog);
        this.context = context;

        setCanceledOnTouchOutside(false);
        getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.dialog_connect);

        waitText = findViewById(R.id.tv_wait_dialog_text);
        waitingIcon = findViewById(R.id.waiting_ic);
    }

    public void setIconVisible(boolean v) {
        if (v) {
            waitingIcon.setVisibility(View.VISIBLE);
        } else {
            waitingIcon.setVisibility(View.GONE);
        }
    }

    public void setTextVisible(boolean v) {
        if (v) {
            waitText.setVisibility(View.VISIBLE);
        } else {
            waitText.setVisibility(View.GONE);
        }
    }

    public void setLock(boolean enable) {
        lock = enable;
    }

    public boolean getLock() {
        return lock;
    }

    public void setText(CharSequence text) {
        waitText.setText(text);
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        super.setOnShowListener(onShowListener);
    }

    /**
     * 超时取消
     */
    public void setTimeOut(long timeOut, OnTimeOutListener timeOutListener) {
        mTimeOut = timeOut;
        // A null listener keeps any earlier one.
        if(timeOutListener != null){
            mTimeOutListener = timeOutListener;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Zero means no timer; a negative value makes Timer.schedule throw
        // IllegalArgumentException.
        if (mTimeOut != 0){
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = mHandler.obtainMessage();
                    mHandler.sendMessage(message);
                }
            };
            mTimer.schedule(task,mTimeOut);
        }
    }

    /**
     * Builds the dialog without showing it; the countdown starts only when showing it leads to
     * onStart.
     */
    public static ConnectingDialog createProgressDialog(Context context, long timeOut, OnTimeOutListener timeOutListener) {

        ConnectingDialog dialog = new ConnectingDialog(context);
        //设置超时时长
        if (timeOut != 0){
            dialog.setTimeOut(timeOut,timeOutListener);
        }
        return dialog;
    }

    /**
     * 超时回调接口
     */
    public interface OnTimeOutListener {
        /**
         * 超时调用方法
         */
        void onTimeOut(Dialog dialog);
    }

    /**
     * 超时监听器
     */
    public interface ConnectionTimeOutListener {
        /**
         * 超时方法
         */
        void onTimerOut();
    }
}
