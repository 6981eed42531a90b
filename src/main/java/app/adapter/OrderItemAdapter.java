/*
 * Binds each Order to a recycled or newly inflated cell that shows its item name, quantity and
 * price. The item is read without a null check, so each position must hold an Order.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.model.Order;
import jp.ne.brinonex.R;

public class OrderItemAdapter extends ArrayAdapter<Order> {
    private Context context;
    private LayoutInflater inflater;

    public OrderItemAdapter(Context context, List<Order> items) {
        super(context, 0, items);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            // Inflating with a null parent means the layout root's own width and height attributes
            // are not applied.
            cell = inflater.inflate(R.layout.cell_order_item, null);
        }

        final Order order = getItem(position);

        LinearLayout rootLayout = cell.findViewById(R.id.rootLayout);
        TextView itemNameView = cell.findViewById(R.id.item_name);
        TextView itemQuantityView = cell.findViewById(R.id.item_quantity);
        TextView itemPriceView = cell.findViewById(R.id.item_price);

        itemNameView.setText(order.itemName);
        itemQuantityView.setText(String.valueOf(order.itemQuantity));
        // "%,d" groups digits by the default locale and needs an integer value; 1234567 in a
        // comma-grouping locale shows as "¥1,234,567".
        itemPriceView.setText("¥" + String.format("%,d", order.itemPrice));

        return cell;
    }
}
