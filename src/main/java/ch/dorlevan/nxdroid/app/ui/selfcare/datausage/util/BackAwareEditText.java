/*
 * EditText that reports release of the back key to a listener in onKeyPreIme, before the input
 * method handles the key, then still dispatches the event.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackAwareEditText extends EditText {
    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers, so one press notifies once rather than on both down and up.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.backPressedListener != null) {
            this.backPressedListener.onBackPressed();
        }

        return super.dispatchKeyEvent(event);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        // A null argument is ignored, so once set the listener cannot be cleared through this
        // method.
        if(listener != null) {
            this.backPressedListener = listener;
        }
    }

    public interface BackPressedListener {
        void onBackPressed();
    }
}
