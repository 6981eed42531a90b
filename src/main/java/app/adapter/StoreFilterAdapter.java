/*
 * Shows each Yakata as a checkbox labelled with its yakataName and keeps its inFilter field in
 * step with the check state, so the item list holds the filter selection.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

import app.model.Yakata;
import jp.ne.brinonex.R;

public class StoreFilterAdapter extends ArrayAdapter<Yakata> {
    private final LayoutInflater inflater;

    public StoreFilterAdapter(Context context, List<Yakata> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_filter_store, null);
        }

        final Yakata data = getItem(position);

        if (data != null) {
            CheckBox checkBox = cell.findViewById(R.id.checkBox);
            checkBox.setText(data.yakataName);
            // This is installed before setChecked, so the programmatic check change reaches this
            // row's listener and writes inFilter back unchanged. Set afterwards, a recycled
            // checkbox would push the value into the previously shown Yakata.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.inFilter = isChecked;
                }
            });
            checkBox.setChecked(data.inFilter);
        }

        return cell;
    }
}
