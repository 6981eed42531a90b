/*
 * Supplies one view per MileHistory entry for a list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import app.model.MileHistory;
import app.view.HistoryItemViews;

/**
 * Row views come from HistoryItemViews.createTicket.
 */
public class ItemViewAdapter extends ArrayAdapter<MileHistory> {

    private final LayoutInflater inflater;
    private final Context context;

    public ItemViewAdapter(Context context, List<MileHistory> items) {
        super(context, 0, items);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MileHistory mileHistory = getItem(position);

        // convertView and parent are ignored, so every call, including on scroll, builds a new
        // view instead of reusing a recycled one. A null item is passed through to createTicket as
        // is.
        return HistoryItemViews.createTicket(context, mileHistory);
    }
}
