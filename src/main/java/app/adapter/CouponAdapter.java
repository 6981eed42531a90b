package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import app.model.Coupon;
import jp.ne.brinonex.R;

/**
 * Rows of coupons and tickets to combine. The check box shows unusedFlag, which the screens use as
 * the picked state. A row the server marks not selectable (selectable 0) is dimmed and disabled,
 * so the list gives no click for it, unless it is already picked and can still be unpicked.
 */
public class CouponAdapter extends ArrayAdapter<Coupon> {
    private final LayoutInflater inflater;

    public CouponAdapter(Context context, List<Coupon> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Coupon coupon = getItem(position);
        return coupon.selectable != 0 || coupon.unusedFlag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_coupon, null);
        }

        final Coupon data = getItem(position);

        if (data != null) {
            CheckBox checkBox = cell.findViewById(R.id.checkBox);
            TextView nameView = cell.findViewById(R.id.textview_coupon_name);
            TextView amountView = cell.findViewById(R.id.textview_coupon_amount);
            TextView validView = cell.findViewById(R.id.textview_coupon_valid);

            checkBox.setChecked(data.unusedFlag);
            nameView.setText(data.name);
            amountView.setText(data.amountText);
            validView.setText(data.validText);

            cell.setAlpha(isEnabled(position) ? 1.0f : 0.4f);
        }

        return cell;
    }
}
