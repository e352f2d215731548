/*
 * Hides a TextView by action: 1 fades it out over 500 ms and then runs action 0, action 0 sets it
 * GONE and restores full opacity, and other actions hide it at once.
 */
package app.servers;

import android.widget.TextView;

import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.MainActivity;

public final class TextViewRunnable implements Runnable {
    public final TextView view;
    public final int action;

    public final void run() {
        switch(this.action) {
            case 0:
                int loginInitial = LoginActivity.INITIAL_VALUE;
                this.view.setVisibility(8);
                // Alpha is reset after hiding so the view is fully visible again when it is next
                // shown.
                this.view.setAlpha(1.0F);
                break;
            case 1:
                int loginInitialValue = LoginActivity.INITIAL_VALUE;
                // Chaining to action 0 as the end action hides the view only after the fade ends.
                this.view.animate().alpha(0.0F).setDuration(500L).withEndAction((Runnable)(new TextViewRunnable(this.view, 0))).start();
                break;
            default:
                int mainCode = MainActivity.ZERO_CODE;
                this.view.setVisibility(8);
        }

    }

    public TextViewRunnable(TextView view, int action) {
        this.action = action;
        this.view = view;
    }
}
