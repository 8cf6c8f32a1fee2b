/*
 * Wizard page that previews blur on a RealtimeBlurView and lets minus and plus buttons change the
 * blur radius stored in SettingsManager. Each click moves the local blurRadius by BLUR_STEP, shows
 * its absolute value converted from dp to pixels, and stores that same absolute value at once.
 * updateViews repaints from the stored radius when the page resumes or becomes visible.
 */
package it.velvotra.ebu.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.mmin18.widget.RealtimeBlurView;

import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;

public class BlurFragment extends Fragment {

    private RealtimeBlurView blurView = null;
    private Button minusbutton = null;
    private Button plusbutton = null;
    /**
     * Goes from -25 to 25 in steps of 5. Only its absolute value is shown and stored, so -10
     * stores 10. It starts from the stored radius when the view is made.
     */
    private int blurRadius = 20;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final SettingsManager sm = SettingsManager.getInstance();
        // Reloaded on every view creation, so a negative local value left by earlier clicks is
        // replaced by the stored absolute value.
        blurRadius = sm.getBlurRadius();
        View v = inflater.inflate(R.layout.fragment_blur, container, false);
        blurView = v.findViewById(R.id.blurView);
        minusbutton = v.findViewById(R.id.minus);
        minusbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound is tested before the step. With a step of 5 the value stops at -25.
                // Passing zero reverses the effect: 5 → 0 → -5 stores 5, so the blur grows again.
                if(blurRadius>=-20) {
                    blurRadius -= SettingsManager.BLUR_STEP;
                    // applyDimension converts dp to pixels using the display density; for example,
                    // 20 dp at density 2 is 40 px.
                    blurView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.abs(blurRadius), getResources().getDisplayMetrics()));
                    sm.setBlurRadius(Math.abs(blurRadius));
                }
            }
        });
        plusbutton = v.findViewById(R.id.plus);
        plusbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the minus check: with a step of 5 the value stops at 25, and starting
                // from -25 it shrinks the shown radius until it reaches zero.
                if(blurRadius<=20) {
                    blurRadius += SettingsManager.BLUR_STEP;
                    blurView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.abs(blurRadius), getResources().getDisplayMetrics()));
                    sm.setBlurRadius(Math.abs(blurRadius));
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * The pager calls this as pages become current, possibly before onCreateView, which is why
     * updateViews checks blurView for null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateViews();
        }
    }

    /**
     * Update views on visibility change
     */
    private void updateViews() {
        SettingsManager sm = SettingsManager.getInstance();
        // blur
        if(blurView!=null)
            blurView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.abs(sm.getBlurRadius()), getResources().getDisplayMetrics()));
    }
}
