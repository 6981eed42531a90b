/*
 * Supplies one view per MileHistory entry for a list; each view is built by
 * HistoryItemViews.create from the row's entry and one fixed int mode.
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
 * Like ItemViewAdapter, except the mode given at construction goes unchanged to
 * HistoryItemViews.create for every row.
 */
public class ItemViewModeAdapter extends ArrayAdapter<MileHistory> {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The mode is set once in the constructor, so showing rows in another mode needs a new
     * adapter.
     */
    private final int mode;

    public ItemViewModeAdapter(Context context, List<MileHistory> items, int mode) {
        super(context, 0, items);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MileHistory mileHistory = getItem(position);

        // There is no recycling here: convertView is ignored, a new view is built on every call,
        // and the item is passed on even if it is null.
        return HistoryItemViews.create(context, mileHistory, mode);
    }
}
