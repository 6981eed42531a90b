/*
 * Binds each MessageThread to a recycled or newly inflated message cell. The cell shows the thread
 * title, the shop name with its label, the last-update text, and a background chosen by the read
 * flag.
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

import app.model.MessageThread;
import jp.ne.brinonex.R;

/**
 * Handles messages list
 */
public class MessageListAdapter extends ArrayAdapter<MessageThread> {
    private Context context;
    private LayoutInflater inflater;

    public MessageListAdapter(Context context, List<MessageThread> items) {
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
            cell = inflater.inflate(R.layout.cell_message_list, null);
        }

        MessageThread msg = getItem(position);

        // A null item leaves the cell untouched, so a recycled cell keeps the previous thread's
        // content.
        if (msg != null) {
            LinearLayout rootLayout = cell.findViewById(R.id.rootLayout);
            TextView messageTitle = cell.findViewById(R.id.message_title);
            TextView messageShop = cell.findViewById(R.id.message_shop_name);
            TextView messageDatetime = cell.findViewById(R.id.message_datetime);

            messageTitle.setText(msg.threadTitle);

            String str = msg.shopName + "　" + msg.shopLabel;
            messageShop.setText(str);

            str = "最終更新日時：" + msg.lastUpdateText;
            messageDatetime.setText(str);

            // A readFlag of 1 gives the gray background and any other value gives the white one.
            // The choice is written into the model's buttonBackground on every bind before it is
            // applied.
            if (msg.readFlag == 1)
                msg.buttonBackground = R.drawable.button_rect_gray;
            else
                msg.buttonBackground = R.drawable.button_rect_white;

            rootLayout.setBackgroundResource(msg.buttonBackground);
        }

        return cell;
    }
}
