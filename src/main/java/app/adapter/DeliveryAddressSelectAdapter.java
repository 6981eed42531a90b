/*
 * Binds each DeliveryAddress to a recycled or newly inflated selection cell that shows the name,
 * postal code, joined address and phone. Its select and fix buttons both call the
 * AddressActionListener given at construction straight away, with no delay or disabling. Each call
 * passes the row's position, the tapped view and its address.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.listener.AddressActionListener;
import app.model.DeliveryAddress;
import jp.ne.brinonex.R;

/**
 * Handles delivery address select list
 */
public class DeliveryAddressSelectAdapter extends ArrayAdapter<DeliveryAddress> {
    private LayoutInflater inflater;
    private Context context;
    private AddressActionListener callback;

    public DeliveryAddressSelectAdapter(Context context, List<DeliveryAddress> items, AddressActionListener cb) {
        super(context, 0, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = cb;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_delivery_address_select, null);
        }

        // The listeners below capture this item even when it is null, so the callback can receive
        // a null address.
        final DeliveryAddress myAddress = getItem(position);

        TextView selectButton = cell.findViewById(R.id.button_select);
        TextView fixButton = cell.findViewById(R.id.button_fix);

        TextView name = cell.findViewById(R.id.name);
        TextView zipcode = cell.findViewById(R.id.zipcode);
        TextView address = cell.findViewById(R.id.address);
        TextView denwaNo = cell.findViewById(R.id.denwa_no);

        // This listener is replaced on every bind, so a recycled cell's buttons always report the
        // row now shown.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddressActionListener listener = DeliveryAddressSelectAdapter.this.callback;
                listener.onAction(position, view, myAddress);
            }
        });

        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddressActionListener listener = DeliveryAddressSelectAdapter.this.callback;
                listener.onAction(position, view, myAddress);
            }
        });

        // For a null item the text views are not touched, so a recycled cell keeps the previous
        // row's text.
        if (myAddress != null) {
            // Formatting matches DeliveryAddressListAdapter: name parts are joined by a space,
            // address parts are run together, and null parts show as "null".
            String nameText = String.format("%s %s", myAddress.shimeiKanjiSei, myAddress.shimeiKanjiMei);
            name.setText(nameText);

            zipcode.setText(myAddress.zipCode);

            String addressString = String.format("%s%s%s%s", myAddress.prefecture, myAddress.city, myAddress.block, myAddress.building);
            address.setText(addressString);

            denwaNo.setText(myAddress.denwaNo);
        }

        return cell;
    }
}
