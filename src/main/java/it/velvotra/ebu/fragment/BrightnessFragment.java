/*
 * Wizard page that previews the overlay color over a blurred view and lets four buttons adjust the
 * alpha and the dim level of the Color held by SettingsManager. Alpha is kept in the Color as a
 * hex string, so each alpha click parses it, steps and clamps it, and writes it back as two hex
 * digits. Dim is a plain int that is stepped and clamped the same way. Every click, resume and
 * visibility change ends in updateViews, which applies the stored blur radius and rebuilds the
 * preview from the Color's channels.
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
import android.widget.LinearLayout;

import com.github.mmin18.widget.RealtimeBlurView;

import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;

public class BrightnessFragment extends Fragment {

    private RealtimeBlurView blurView = null;
    private LinearLayout colorOverlay;
    private Button alphaMinus = null;
    private Button alphaPlus = null;
    private Button dimmingMinus = null;
    private Button dimmingPlus = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_brightness, container, false);
        final SettingsManager sm = SettingsManager.getInstance();
        colorOverlay = v.findViewById(R.id.previewOverlay);
        blurView = v.findViewById(R.id.blurView);
        alphaMinus = v.findViewById(R.id.alphaMinus);
        alphaMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads A in base 16 (for example, "ff" gives 255 and "0a" gives 10), then clamps
                // the result at MIN_ALPHA_VALUE after the step.
                int currentAlpha = (int) Long.parseLong(sm.getColor().getA(),16);
                currentAlpha = currentAlpha - SettingsManager.ALPHA_STEP;
                if(currentAlpha<SettingsManager.MIN_ALPHA_VALUE) currentAlpha = SettingsManager.MIN_ALPHA_VALUE;
                // keep two hex digits so the ARGB string stays valid
                sm.getColor().setA(String.format("%02x", currentAlpha));
                updateViews();
            }
        });
        alphaPlus = v.findViewById(R.id.alphaPlus);
        alphaPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // %02x pads to two lowercase digits, so 10 becomes "0a"; the clamp stops the value
                // at MAX_ALPHA_VALUE.
                int currentAlpha = (int) Long.parseLong(sm.getColor().getA(),16);
                currentAlpha = currentAlpha + SettingsManager.ALPHA_STEP;
                if(currentAlpha>SettingsManager.MAX_ALPHA_VALUE) currentAlpha = SettingsManager.MAX_ALPHA_VALUE;
                sm.getColor().setA(String.format("%02x", currentAlpha));
                updateViews();
            }
        });
        dimmingMinus = v.findViewById(R.id.dimmingMinus);
        dimmingMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dim value is stepped and clamped to the range MIN_DIM_VALUE to
                // MAX_DIM_VALUE; updateViews then recalculates the dimming for the preview.
                int currentDim = sm.getColor().getDim();
                currentDim = currentDim - SettingsManager.DIM_STEP;
                if(currentDim<SettingsManager.MIN_DIM_VALUE) currentDim = SettingsManager.MIN_DIM_VALUE;
                sm.getColor().setDim(currentDim);
                updateViews();
            }
        });
        dimmingPlus = v.findViewById(R.id.dimmingPlus);
        dimmingPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentDim = sm.getColor().getDim();
                currentDim = currentDim + SettingsManager.DIM_STEP;
                if(currentDim>SettingsManager.MAX_DIM_VALUE) currentDim = SettingsManager.MAX_DIM_VALUE;
                sm.getColor().setDim(currentDim);
                updateViews();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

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
        if((blurView!=null)&&(colorOverlay!=null)) {
            blurView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.abs(sm.getBlurRadius()), getResources().getDisplayMetrics()));
            // color overlay
            Color c = SettingsManager.getInstance().getColor();
            // Runs the Color's dimming calculation with its own dim value before the channels
            // below are read and formatted.
            sm.getColor().calculateDimming(c.getDim());
            // parseColor needs "#AARRGGBB" here, so each channel must be exactly two hex digits.
            // For example, A "33", R "00", G "00" and B "ff" give "#330000ff"; any other form
            // makes parseColor throw IllegalArgumentException.
            int color = android.graphics.Color.parseColor(String.format("#%s%s%s%s", c.getA(), c.getR(), c.getG(), c.getB()));
            colorOverlay.setBackgroundColor(color);
        }
    }
}
