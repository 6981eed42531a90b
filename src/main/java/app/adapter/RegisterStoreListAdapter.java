/*
 * Shows each Yakata as a checkbox labelled with its yakataName. Each check change updates that
 * object's frequentUse, so the caller reads the selection from the list it passed in.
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

public class RegisterStoreListAdapter extends ArrayAdapter<Yakata> {
    private final LayoutInflater inflater;

    public RegisterStoreListAdapter(Context context, List<Yakata> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_register_store, null);
        }

        final Yakata data = getItem(position);

        if (data != null) {
            CheckBox checkBox = cell.findViewById(R.id.checkBox);
            checkBox.setText(data.yakataName);
            // This must be installed before setChecked: the programmatic change then reaches this
            // row's listener and rewrites frequentUse unchanged. Set afterwards, a recycled
            // checkbox's old listener would receive the value and store it on another Yakata.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.frequentUse = isChecked;
                }
            });
            checkBox.setChecked(data.frequentUse);
        }

        return cell;
    }
}
