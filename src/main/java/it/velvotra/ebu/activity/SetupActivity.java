/*
 * Runs a four-page setup wizard in a ViewPager whose pages (text size, blur, color and brightness
 * fragments) edit the shared SettingsManager instance directly. Each page change redraws the dot
 * row and relabels the Back and Next buttons. Next on the last page, or a list pick on the first
 * page, goes through onBtnNextClick; Next on the last page reaches onApplyClick, which saves the
 * settings, may write the system font scale and starts OverlayService. Back on the first page
 * finishes the activity. onResume and LAYER_ADDED events both dispatch HIDE_LAYER through the
 * app's NotificationManager.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.R;
import it.velvotra.ebu.fragment.BlurFragment;
import it.velvotra.ebu.fragment.BrightnessFragment;
import it.velvotra.ebu.fragment.ColorFragment;
import it.velvotra.ebu.fragment.TextSizeFragment;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.service.OverlayService;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main setup wizard
 */
public class SetupActivity extends BaseActivity {

    /**
     * Set once in onCreate and read by the page listener, the button handlers and addBottomDots.
     */
    private ViewPager viewPager;
    private SetupAdapter adapter;
    private LinearLayout dotsLayout;
    /**
     * Replaced by a new array on every addBottomDots call, one TextView per adapter page.
     */
    private TextView[] dots;
    private Button btnBack;
    private Button btnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        viewPager = findViewById(R.id.viewPager);
        adapter = new SetupAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        dotsLayout = findViewById(R.id.layoutDots);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        // Next starts hidden because the pager opens on page 0, where a pick in TextSizeFragment's
        // list advances instead; onPageSelected hides it again whenever page 0 is selected.
        btnNext.setVisibility(View.GONE);
        // Draws the dot row for the first page; onPageSelected redraws it on each later page
        // change.
        addBottomDots(0);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnBackClick();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnNextClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatched on every resume with HIDE_LAYER as both key and value; onNotificationReceived
        // makes the same call when a LAYER_ADDED event arrives.
        NotificationManager.getInstance().dispatch(NotificationManager.HIDE_LAYER,NotificationManager.HIDE_LAYER,false);
        // reset blur radius to default
        SettingsManager.getInstance().setBlurRadius(20);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Keeps the buttons in step with the page. The last page (3 of 0..3) shows Next labelled
     * Apply, page 0 hides Next and labels Back as Close, and the pages between show Next and Back.
     * The last-page branch leaves Back's label as the previous page set it.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            if (position == adapter.getCount() - 1) {
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(getString(R.string.apply));
            } else if (position == 0) {
                btnNext.setVisibility(View.GONE);
                btnBack.setText(getString(R.string.close));
            } else {
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(getString(R.string.next));
                btnBack.setText(getString(R.string.back));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    public void onBtnNextClick() {
        // Uses this activity's getItem (current page plus one), not the adapter's. On page 2 the
        // target is 3, below the count of 4, so the pager moves; on page 3 the target is 4 and the
        // apply flow runs instead.
        int current = getItem(1);
        if (current < adapter.getCount()) {
            viewPager.setCurrentItem(current);
        } else {
            onApplyClick();
        }
    }

    public void onBtnBackClick() {
        // On page 0 the target is -1, so Back closes the wizard; on any other page it steps back
        // one page.
        int current = getItem(-1);
        if (current >= 0) {
            viewPager.setCurrentItem(current);
        } else {
            onCloseClick();
        }
    }

    private void onCloseClick() {
        finish();
    }

    /**
     * If the chosen font scale differs exactly (float !=) from the current configuration, the
     * system FONT_SCALE is written only after the user confirms the dialog, and only where writing
     * settings is allowed. Otherwise only the overlay flag is saved.
     */
    private void onApplyClick() {
        // set a global property
        final SettingsManager sm = SettingsManager.getInstance();
        // Exact float comparison against the live configuration. The dialog appears only when the
        // chosen scale differs, and in that case the settings are written only from its positive
        // button.
        if(sm.getFontScale() != Application.getContext().getResources().getConfiguration().fontScale) {
            new MaterialDialog.Builder(this)
                    .title(R.string.settingsApplied)
                    .content(R.string.rebootReminder)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            sm.setOverlayEnabled(true);
                            // Writes the system-wide font scale with the value picked on page 0,
                            // where writing settings is allowed.
                            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1 || Settings.System.canWrite(SetupActivity.this))
                                Settings.System.putFloat(Application.getContext().getContentResolver(), Settings.System.FONT_SCALE, sm.getFontScale());
                            // Called after the overlay flag is set and before the service start,
                            // in both branches.
                            sm.save();
                            // start overlay service
                            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                                if ( Settings.canDrawOverlays(SetupActivity.this)) {
                                    if(Settings.System.canWrite(SetupActivity.this)){
                                        startOverlayService();
                                    }
                                }
                            }else {
                                startOverlayService();
                            }
                        }
                    }).show();
        } else {
            // Same steps as the dialog branch but without the font scale write, run at once
            // because the system scale already matches.
            sm.setOverlayEnabled(true);
            sm.save();
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                if ( Settings.canDrawOverlays(this)) {
                    if(Settings.System.canWrite(this)){
                        startOverlayService();
                    }
                }
            }else {
                startOverlayService();
            }
        }
    }

    /**
     * The finish() here is what closes the wizard after a successful apply.
     */
    private void startOverlayService() {
        startService(new Intent(this, OverlayService.class));
        finish();
    }

    private void stopOverlayService() {
        stopService(new Intent(this, OverlayService.class));
    }

    /**
     * Offset from the current page; the result can be -1 or equal to the page count, and both
     * callers test for that.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    private void addBottomDots(int currentPage) {
        // The whole row is rebuilt on each call and sized to the adapter count.
        dots = new TextView[adapter.getCount()];

        // Only index 0 of each color array is used: every dot gets the inactive color, then the
        // current one is repainted with the active color.
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        // Clears the previous dots so that repeated calls do not stack rows.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // Each dot's text is an HTML entity rendered through Html.fromHtml.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[0]);
            dotsLayout.addView(dots[i]);
        }

        // currentPage must be below the adapter count; the length check covers an adapter with
        // zero pages.
        if (dots.length > 0) {
            dots[currentPage].setTextColor(colorsActive[0]);
        }
    }

    /**
     * Builds a new fragment each time the pager asks for a position, so each page reads
     * SettingsManager afresh when it is created. FragmentStatePagerAdapter may destroy pages that
     * leave the pager's range and keep their saved state.
     */
    private class SetupAdapter extends FragmentStatePagerAdapter {

        public SetupAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // Positions 0 to 3 map to text size, blur, color and brightness. Any other position
            // returns null, so these cases must match getCount.
            switch (position) {
                case 0:
                    f = new TextSizeFragment();
                    break;
                case 1:
                    f = new BlurFragment();
                    break;
                case 2:
                    f = new ColorFragment();
                    break;
                case 3:
                    f = new BrightnessFragment();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Handle notification from service
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(Map<Integer,Object> data){
        // Ignores null maps and maps without the LAYER_ADDED key; otherwise it makes the same
        // HIDE_LAYER dispatch as onResume.
        if((data!=null) && (data.containsKey(NotificationManager.LAYER_ADDED))) {
            NotificationManager.getInstance().dispatch(NotificationManager.HIDE_LAYER,NotificationManager.HIDE_LAYER,false);
        }
    }
}
