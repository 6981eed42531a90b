/*
 * Binds each DeliveryAddress to a recycled or newly inflated cell that shows the name, postal
 * code, joined address and phone. It wires three buttons to the one AddressActionListener given at
 * construction. Delete and default taps reach that listener after 200 ms through
 * DeleteClickListener and DefaultClickListener and the package-level getCallback, while the fix
 * button calls it directly.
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

import app.listener.AddressActionListener;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import jp.ne.brinonex.R;

/**
 * Handles delivery address list
 */
public class DeliveryAddressListAdapter extends ArrayAdapter<DeliveryAddress> {
    private LayoutInflater inflater;
    private Context context;
    private AddressActionListener callback;

    public DeliveryAddressListAdapter(Context context, List<DeliveryAddress> items, AddressActionListener cb) {
        super(context, 0, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = cb;
    }

    /**
     * Lets DefaultDelayedTask and DeleteDelayedTask, which share this package, read the private
     * callback field when their delay expires.
     */
    static AddressActionListener getCallback(DeliveryAddressListAdapter adapter) {
        return adapter.callback;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View cell;
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_delivery_address_list, null);
        }

        final DeliveryAddress myAddress = getItem(position);

        ImageView deleteButton = cell.findViewById(R.id.button_delete);
        TextView setDefaultButton = cell.findViewById(R.id.button_default);
        final TextView fixButton = cell.findViewById(R.id.button_fix);

        TextView name = cell.findViewById(R.id.name);
        TextView zipcode = cell.findViewById(R.id.zipcode);
        TextView address = cell.findViewById(R.id.address);
        TextView denwaNo = cell.findViewById(R.id.denwa_no);

        String defaultText;
        // A defaultFlg of 1 marks the current default address, and its button is disabled. Both
        // branches set the enabled state, so a recycled cell never keeps the last row's state.
        if( myAddress.defaultFlg == 1 ){
            setDefaultButton.setEnabled(false);
            defaultText = "通常の配送先";
        }
        else{
            setDefaultButton.setEnabled(true);
            defaultText = "通常の配送先に設定";
        }
        setDefaultButton.setText(defaultText);

        // New listeners are made on every bind, replacing those left on a recycled cell, so the
        // captured position and address belong to the row now shown.
        deleteButton.setOnClickListener(new DeleteClickListener(this, deleteButton, position, myAddress));

        setDefaultButton.setOnClickListener(new DefaultClickListener(this, setDefaultButton, position, myAddress));

        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two buttons, this one reports to the callback immediately and
                // passes fixButton with 1000L to AppUtils.disableViewFor instead of using the 200
                // ms Handler path.
                AppUtils.disableViewFor(1000L, fixButton);
                AddressActionListener listener = DeliveryAddressListAdapter.this.callback;
                // All three buttons pass the same position and address; only the view argument
                // differs between them.
                listener.onAction(position, view, myAddress);
            }
        });

        // Surname and given name are joined by one space, so "A" and "B" give "A B"; a null field
        // prints as "null".
        String nameText = String.format("%s %s", myAddress.shimeiKanjiSei, myAddress.shimeiKanjiMei);
        name.setText(nameText);

        zipcode.setText(myAddress.zipCode);

        // The four address parts are concatenated with no separator, and, as with the name, a null
        // part appears as the text "null".
        String addressString = String.format("%s%s%s%s", myAddress.prefecture, myAddress.city, myAddress.block, myAddress.building);
        address.setText(addressString);

        denwaNo.setText(myAddress.denwaNo);

        return cell;
    }
}
