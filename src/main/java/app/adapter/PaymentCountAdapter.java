/*
 * Feeds a Spinner of payment-count options, each an Order whose displayText is shown. The text
 * appears both in the closed spinner and in its drop-down, each with its own layout.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.Order;
import jp.ne.brinonex.R;

public class PaymentCountAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is stored as given, so later changes to it are what getCount and the views
     * read.
     */
    private List<Order> items;

    public PaymentCountAdapter(Context context, List<Order> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Order, so code reading the selected item gets an Integer
        // and must look it up in its own list.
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
            cell = inflater.inflate(R.layout.spinner_number_of_payment, null);
        }

        // A position outside the list makes get throw IndexOutOfBoundsException.
        Order option = items.get(position);

        TextView optionText = cell.findViewById(R.id.text_number_of_payment);
        optionText.setText(option.displayText);

        return cell;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.spinner_number_of_payment_dropdown, null);
        }

        Order option = items.get(position);

        TextView optionText = cell.findViewById(R.id.text_number_of_payment);
        optionText.setText(option.displayText);

        return cell;
    }
}
