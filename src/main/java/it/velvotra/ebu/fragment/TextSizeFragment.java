/*
 * First wizard page: a ListView shows each TextScale from SettingsManager as a row with a
 * percentage title and four sample texts sized by that scale. Tapping a row stores its scale as
 * the font scale in SettingsManager and calls SetupActivity.onBtnNextClick to move to the next
 * page, so the fragment must be hosted by SetupActivity. The system font scale itself is written
 * later, by SetupActivity's apply step.
 */
package it.velvotra.ebu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.velvotra.ebu.R;
import it.velvotra.ebu.activity.SetupActivity;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.TextScale;

import java.util.List;

/**
 * First setup page that allow the user to choose the scale to apply
 */
public class TextSizeFragment extends Fragment {

    private ListView listView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final SettingsManager sm = SettingsManager.getInstance();
        View v = inflater.inflate(R.layout.fragment_text, container, false);
        listView = v.findViewById(R.id.listView);
        // The adapter holds the list returned here, while the click handler calls getTextScales()
        // again, so a position maps to the right scale only if both calls give the same order.
        listView.setAdapter(new TextAdapter(getActivity(), R.layout.item_text, sm.getTextScales()));
        // The cast throws ClassCastException if the host is not SetupActivity; from page 0,
        // onBtnNextClick moves the pager to page 1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // save user's selection
                sm.setFontScale(sm.getTextScales().get(position).getScale().floatValue());
                // go to next view
                ((SetupActivity) getActivity()).onBtnNextClick();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class TextAdapter extends ArrayAdapter<TextScale> {
        private List<TextScale> items;
        private int layout;
        /**
         * Overwritten by each getView call, so these fields only hold the views of the last row
         * built.
         */
        private TextScale item;
        private TextView title;
        private TextView textOne;
        private TextView textTwo;
        private TextView textThree;
        private TextView textFour;

        public TextAdapter(Context context, int resource, List<TextScale> items) {
            // The base adapter receives no list, so getCount and getItem are overridden to serve
            // from items directly.
            super(context, resource);
            this.layout = resource;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TextScale getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            View row = inflater.inflate(layout, viewGroup, false);
            title = row.findViewById(R.id.title);
            textOne = row.findViewById(R.id.textOne);
            textTwo = row.findViewById(R.id.textTwo);
            textThree = row.findViewById(R.id.textThree);
            textFour = row.findViewById(R.id.textFour);
            // calculations
            item = items.get(position);
            // An exact scale of 1 shows the "normal" label. Other scales show the extra
            // percentage: 1.5 gives (int) 150 - 100 = 50 and the title "+50%".
            if(item.getScale().floatValue() == 1f){
                title.setText(getResources().getString(R.string.normal));
            }else {
                int size = ((int) (item.getScale() * 100)) - 100;
                title.setText(String.format("%s%s%s", "+", size, "%"));
            }
            // Each sample keeps its base dp size multiplied by the scale, so a 16 dp base at scale
            // 1.5 is drawn at 24 dp.
            textOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_ONE_SIZE_DP * item.getScale().floatValue());
            textTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_TWO_SIZE_DP * item.getScale().floatValue());
            textThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_THREE_SIZE_DP * item.getScale().floatValue());
            textFour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_FOUR_SIZE_DP * item.getScale().floatValue());
            return row;
        }
    }
}
