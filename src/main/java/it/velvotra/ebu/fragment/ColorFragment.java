/*
 * Wizard page where four buttons choose a preset overlay color. The choice is written into the id
 * and RGB channels of the Color held by SettingsManager and previewed over a blurred view.
 * Building the view sets the Color's alpha to "33", and the preview also uses "33" as its alpha,
 * so the alpha tuned on the brightness page does not show here. updateViews applies the stored
 * blur radius, repaints the preview and picks the description that matches the color id; it runs
 * after each click, on resume and when the page becomes visible.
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
import android.widget.TextView;

import com.github.mmin18.widget.RealtimeBlurView;

import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;

import org.apache.commons.lang3.StringUtils;

public class ColorFragment extends Fragment {
    private LinearLayout colorOverlay;
    private Button whiteButton;
    private Button blueButton;
    private Button yellowButton;
    private Button greenButton;
    private RealtimeBlurView blurView = null;
    private TextView colorDescription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_color, container, false);
        // set default alpha
        SettingsManager sm = SettingsManager.getInstance();
        // Runs on every view creation, so an alpha set on the brightness page is overwritten
        // whenever this page's view is rebuilt.
        sm.getColor().setA("33");
        colorOverlay = v.findViewById(R.id.colorOverlay);
        blurView = v.findViewById(R.id.blurView);
        // Each button passes its color id and a full "#AARRGGBB" string; onColorClick takes only
        // the RGB part of it.
        whiteButton = v.findViewById(R.id.whiteButton);
        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // panel overlay color
                onColorClick(Color.WHITE_COLOR_ID, "#FFFFFFFF");
            }
        });
        blueButton = v.findViewById(R.id.blueButton);
        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // panel overlay color
                onColorClick(Color.BLUE_COLOR_ID, "#FF0000FF");
            }
        });
        yellowButton = v.findViewById(R.id.yellowButton);
        yellowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // panel overlay color
                onColorClick(Color.YELLOW_COLOR_ID, "#FFFFFF00");
            }
        });
        greenButton = v.findViewById(R.id.greenButton);
        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // panel overlay color
                onColorClick(Color.GREEN_COLOR_ID, "#FF00FF00");
            }
        });
        colorDescription = v.findViewById(R.id.colorDescription);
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
     * On color click callback
     * @param colorId id of the chosen color
     * @param colorString ARGB color string, e.g. "#FFFFFFFF"
     */
    private void onColorClick(Integer colorId, String colorString) {
        // panel overlay color
        Color c = SettingsManager.getInstance().getColor();
        c.setId(colorId);
        // The offsets skip '#' and the two alpha digits. For "#FF0000FF", 3 to 5 gives R "00", 5
        // to 7 gives G "00", and 7 to the end gives B "FF". The Color's alpha is left unchanged.
        c.setR(StringUtils.substring(colorString,3,5));
        c.setG(StringUtils.substring(colorString,5,7));
        c.setB(StringUtils.substring(colorString,7));
        updateViews();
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
            // The literal "33" alpha makes the preview ignore the A stored in the Color.
            int color = android.graphics.Color.parseColor(String.format("#%s%s%s%s", "33", c.getR(), c.getG(), c.getB()));
            colorOverlay.setBackgroundColor(color);
            // description
            int colorId = c.getId();
            // An id that matches no case leaves the description text as it was.
            switch (colorId) {
                case Color.WHITE_COLOR_ID:
                    colorDescription.setText(R.string.predefinedMode);
                    break;
                case Color.BLUE_COLOR_ID:
                    colorDescription.setText(R.string.relaxMode);
                    break;
                case Color.YELLOW_COLOR_ID:
                    colorDescription.setText(R.string.nightMode);
                    break;
                case Color.GREEN_COLOR_ID:
                    colorDescription.setText(R.string.emotionMode);
                    break;
            }
        }
    }
}
