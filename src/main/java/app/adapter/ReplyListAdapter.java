/*
 * Binds each MessageThread reply to one of two layouts chosen by its sender code. "0" uses the
 * staff cell and staff label, and "1" uses the user cell and customer label. getItemViewType
 * applies the same test, so the list only hands getView a recycled cell of the matching layout.
 * Rows are never enabled, so they cannot be selected or clicked.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.MessageThread;
import jp.ne.brinonex.R;

/**
 * reply list adapter
 */
public class ReplyListAdapter extends ArrayAdapter<MessageThread> {
    private Context context;
    private LayoutInflater inflater;

    static private final String  selfLabel  = "0";
    static private final String  otherLabel = "1";
    static private final String  staffLabel = "スタッフ";
    static private final String customerLabel = "あなた";

    public ReplyListAdapter(Context context, List<MessageThread> items) {
        super(context, 0, items);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView;

        MessageThread msg = getItem(position);

        // sender must be non-null here because equals is called on it; getItemViewType does the
        // comparison the other way round.
        if( msg.sender.equals(selfLabel) ){
            if( cell == null ){
                cell = inflater.inflate(R.layout.cell_reply_staff, null);
            }
        }
        else{
            if( cell == null ){
                cell = inflater.inflate(R.layout.cell_reply_user, null);
            }
        }

        TextView senderName = cell.findViewById(R.id.sender_name);
        TextView replyMessage = cell.findViewById(R.id.reply_message);
        TextView replySendDatetime = cell.findViewById(R.id.reply_send_datetime);

        // A sender other than "0" or "1" still gets the user cell but a null name, which TextView
        // shows as empty text.
        String sender;
        if( msg.sender.equals(selfLabel) )
            sender = staffLabel;
        else if( msg.sender.equals(otherLabel) )
            sender = customerLabel;
        else
            sender = null;
        senderName.setText(sender);

        replyMessage.setText(msg.message);

        replySendDatetime.setText(msg.sendDatetime);

        return cell;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 0 for staff and 1 for every other sender, within the 0 to 1 range that a
        // getViewTypeCount of 2 allows.
        return selfLabel.equals(getItem(position).sender) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
