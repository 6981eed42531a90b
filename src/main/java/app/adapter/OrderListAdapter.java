/*
 * Binds an Order to a recycled or newly inflated order cell, but only when the adapter was built
 * with mode 2; in any other mode the cell is returned with nothing set. In mode 2 the first item
 * name is always shown, and up to nine more names each get a row that is shown or hidden by
 * whether the name is present. The shop and branch names and the order's background resource are
 * applied too. The constructor builds a Volley ImageLoader from the shared request queue and image
 * cache.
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
import app.util.ImageCache;
import app.util.RequestManager;
import jp.ne.brinonex.R;
import com.android.volley.toolbox.ImageLoader;

public class OrderListAdapter extends ArrayAdapter<Order> {
    private ImageLoader summary;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The mode is fixed at construction and is only compared with 2 in getView.
     */
    private int mode;

    public OrderListAdapter(Context context, List<Order> items, int mode) {
        super(context, 0, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
        // The ImageLoader is built over the RequestManager request queue, with the ImageCache
        // instance as its cache.
        summary = new ImageLoader(RequestManager.getInstance(this.context).getRequestQueue(), ImageCache.getInstance(this.context));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_order_list, null);
        }

        // Any other mode returns the cell either freshly inflated or as its previous row left it.
        if (this.mode == 2) {
            final Order order = getItem(position);

            LinearLayout rootLayout = cell.findViewById(R.id.rootLayout);
            LinearLayout itemListLayout = cell.findViewById(R.id.layout_item_list);

            // The ten name slots are looked up on every bind, since no view holder is kept on the
            // cell.
            TextView itemName1View = cell.findViewById(R.id.item_name_1);
            TextView itemName2View = cell.findViewById(R.id.item_name_2);
            TextView itemName3View = cell.findViewById(R.id.item_name_3);
            TextView itemName4View = cell.findViewById(R.id.item_name_4);
            TextView itemName5View = cell.findViewById(R.id.item_name_5);
            TextView itemName6View = cell.findViewById(R.id.item_name_6);
            TextView itemName7View = cell.findViewById(R.id.item_name_7);
            TextView itemName8View = cell.findViewById(R.id.item_name_8);
            TextView itemName9View = cell.findViewById(R.id.item_name_9);
            TextView itemName10View = cell.findViewById(R.id.item_name_10);
            TextView shopNameView = cell.findViewById(R.id.shop_name);

            // The first slot takes itemName0 unchecked, so it is always visible; model field N
            // goes into view N+1.
            itemName1View.setText(order.itemName0);

            // Slots two to ten follow one rule. A non-null, non-empty name makes the slot visible
            // with that text; otherwise the slot is hidden and cleared, so no text survives from a
            // recycled row.
            if( (order.itemName1 != null) && (!order.itemName1.isEmpty()) ){
                itemName2View.setVisibility(View.VISIBLE);
                itemName2View.setText(order.itemName1);
            }
            else{
                itemName2View.setVisibility(View.GONE);
                itemName2View.setText("");
            }

            // Each slot is checked on its own, so a gap hides only that slot: with itemName2 empty
            // and itemName3 set, item_name_3 is gone while item_name_4 still shows.
            if( (order.itemName2 != null) && (!order.itemName2.isEmpty()) ){
                itemName3View.setVisibility(View.VISIBLE);
                itemName3View.setText(order.itemName2);
            }
            else{
                itemName3View.setVisibility(View.GONE);
                itemName3View.setText("");
            }

            if( (order.itemName3 != null) && (!order.itemName3.isEmpty()) ){
                itemName4View.setVisibility(View.VISIBLE);
                itemName4View.setText(order.itemName3);
            }
            else{
                itemName4View.setVisibility(View.GONE);
                itemName4View.setText("");
            }

            if( (order.itemName4 != null) && (!order.itemName4.isEmpty()) ){
                itemName5View.setVisibility(View.VISIBLE);
                itemName5View.setText(order.itemName4);
            }
            else{
                itemName5View.setVisibility(View.GONE);
                itemName5View.setText("");
            }

            if( (order.itemName5 != null) && (!order.itemName5.isEmpty()) ){
                itemName6View.setVisibility(View.VISIBLE);
                itemName6View.setText(order.itemName5);
            }
            else{
                itemName6View.setVisibility(View.GONE);
                itemName6View.setText("");
            }

            if( (order.itemName6 != null) && (!order.itemName6.isEmpty()) ){
                itemName7View.setVisibility(View.VISIBLE);
                itemName7View.setText(order.itemName6);
            }
            else{
                itemName7View.setVisibility(View.GONE);
                itemName7View.setText("");
            }

            if( (order.itemName7 != null) && (!order.itemName7.isEmpty()) ){
                itemName8View.setVisibility(View.VISIBLE);
                itemName8View.setText(order.itemName7);
            }
            else{
                itemName8View.setVisibility(View.GONE);
                itemName8View.setText("");
            }

            // GONE is used rather than INVISIBLE, so hidden slots take no space and the visible
            // names close up.
            if( (order.itemName8 != null) && (!order.itemName8.isEmpty()) ){
                itemName9View.setVisibility(View.VISIBLE);
                itemName9View.setText(order.itemName8);
            }
            else{
                itemName9View.setVisibility(View.GONE);
                itemName9View.setText("");
            }

            // itemName9 fills item_name_10, the last slot, so at most ten names appear per cell.
            if( (order.itemName9 != null) && (!order.itemName9.isEmpty()) ){
                itemName10View.setVisibility(View.VISIBLE);
                itemName10View.setText(order.itemName9);
            }
            else{
                itemName10View.setVisibility(View.GONE);
                itemName10View.setText("");
            }

            // Shop and branch are joined by a full-width space; a null part is printed as "null".
            shopNameView.setText(order.shopName + "　" + order.branchName);

            // The background comes from a resource id carried on the Order itself rather than from
            // a fixed drawable.
            rootLayout.setBackgroundResource(order.backgroundRes);
        }

        return cell;
    }
}
