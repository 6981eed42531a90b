/*
 * Feeds a Spinner with the names in PrefectureData.prefectures, one row per array entry. The
 * closed spinner uses one layout and its drop-down uses another.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.data.PrefectureData;
import jp.ne.brinonex.R;

/**
 * Handles prefecture selection
 */
public class PrefectureSpinnerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public PrefectureSpinnerAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count tracks the array length, so position i always maps to prefectures[i].
        return PrefectureData.prefectures.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the index, not the name, so a selection of 0 means the first entry of
        // PrefectureData.prefectures.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            // getView and getDropDownView inflate different layout files but bind the same text
            // view id.
            cell = inflater.inflate(R.layout.spinner_prefecture, null);
        }

        String prefectureName = PrefectureData.prefectures[position];

        TextView prefectureNameText = cell.findViewById(R.id.text_prefectures_name);
        prefectureNameText.setText(prefectureName);

        return cell;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.spinner_prefecture_dropdown, null);
        }

        // The drop-down binds exactly as getView does, so both show the same name for a given
        // position.
        String prefectureName = PrefectureData.prefectures[position];

        TextView prefectureNameText = cell.findViewById(R.id.text_prefectures_name);
        prefectureNameText.setText(prefectureName);

        return cell;
    }
}
