/*
 * Binds each ShareTarget to a cell_share_target row, reusing a recycled row when one is given and
 * setting only the icon and label; the package name is not shown.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.brinonex.R;

/**
 * The share dialog's rows: icon and label of each target.
 */
public class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {
    private final LayoutInflater inflater;

    public ShareTargetAdapter(Context context, List<ShareTarget> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds both views, so its icon and label are simply overwritten.
        View cell = convertView != null ? convertView : inflater.inflate(R.layout.cell_share_target, null);
        ShareTarget data = getItem(position);
        ((ImageView) cell.findViewById(R.id.share_icon)).setImageDrawable(data.icon);
        ((TextView) cell.findViewById(R.id.share_label)).setText(data.label);
        return cell;
    }
}
