/*
 * Base screen for the app's activities. It subscribes the activity to the notification dispatcher
 * between onStart and onStop and turns HTTP status notifications into toasts. It also offers
 * helpers for a shared progress dialog, for keeping the screen on and for disabling a whole view
 * tree. The keep-screen-on flag is cleared in every onPause, so enableScreenOn lasts only while
 * the screen is in the foreground.
 */
package it.velvotra.ebu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.assent.AssentActivity;

import it.velvotra.ebu.R;
import it.velvotra.ebu.fragment.ProgressDialogFragment;
import it.velvotra.ebu.manager.NotificationManager;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AssentActivity {

    private FragmentManager fragmentManager = null;
    private ProgressDialogFragment progressDialogFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        // One dialog fragment per activity instance, reused by every showProgress and
        // dismissProgress call, so both are usable only after onCreate.
        progressDialogFragment = new ProgressDialogFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the activity is
        // started. Subscriber methods that subclasses declare, such as MainActivity's, are found
        // through this same registered object.
        NotificationManager.getInstance().getDispatcher().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableScreenOn();
    }

    @Override
    protected void onStop() {
        // Unregister before super.onStop() so that no event is handled while the stop is in
        // progress.
        NotificationManager.getInstance().getDispatcher().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(Map<Integer, Object> event)
    {
        // Key 100 carries the HTTP status of a network call
        if (event != null && event.containsKey(NotificationManager.HTTP_STATUS_KEY)) {
            // The value must be an Integer or the cast throws. Statuses without a case below are
            // ignored.
            int status = (Integer) event.get(NotificationManager.HTTP_STATUS_KEY);
            switch(status) {
                case NotificationManager.HTTP_400:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_401:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_403:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_404:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_422:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_500:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case NotificationManager.HTTP_NO_NETWORK:
                    Toast.makeText(this, R.string.httpNoNetwork, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    public void disableActivityInteraction(ViewGroup layout) {
        // Depth-first: every nested ViewGroup is disabled along with its leaf children. An
        // exception, for example from a null layout, is logged and ends the walk, leaving the
        // views visited so far disabled.
        try {
            layout.setEnabled(false);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ViewGroup)
                    disableActivityInteraction((ViewGroup) child);
                else
                    child.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress() {
        progressDialogFragment.show(fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    public void dismissProgress() {
        progressDialogFragment.dismiss();
    }

    public void enableScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void disableScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
