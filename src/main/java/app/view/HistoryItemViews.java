package app.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.fragment.HistoryFragment3;
import app.model.MileHistory;
import app.util.AppUtils;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

/**
 * Builds the history rows for MileHistory entries. create takes the same mode number the entry was
 * parsed with (0 purchase, 1 miles, 4 check-in, 7 and 9 code history); createTicket builds the
 * give/exchange rows (parsed with 6). Every call inflates a new view.
 */
public class HistoryItemViews {

    public static View create(final Context context, final MileHistory history, int mode) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_history, null);

        setTextOrHide((TextView) view.findViewById(R.id.textview_history_title), history.title);
        setTextOrHide((TextView) view.findViewById(R.id.textview_history_subtitle), history.subtitle);
        setTextOrHide((TextView) view.findViewById(R.id.textview_history_description), history.description);

        // Purchase rows also show when the miles were granted and, when the purchase has one, a
        // link to its questionnaire.
        if (mode == 0) {
            TextView getDateView = (TextView) view.findViewById(R.id.textview_history_get_date);
            if (history.hasGetDate) {
                getDateView.setText(context.getString(R.string.history_get_date, history.getDateText));
                getDateView.setVisibility(View.VISIBLE);
            }

            TextView questionnaireButton = (TextView) view.findViewById(R.id.button_history_questionnaire);
            // optString gives the text "null" for a JSON null.
            if (history.transitionUrl != null && !history.transitionUrl.isEmpty() && !history.transitionUrl.equals("null")) {
                questionnaireButton.setVisibility(View.VISIBLE);
                questionnaireButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HistoryFragment3.updateNpsCount(context, history, AppUtils.getDisplayUserId(context));

                        Intent intent = new Intent(context, ModalActivity.class);
                        intent.putExtra("KEY_MODE", 51);
                        intent.putExtra("KEY_URL", history.transitionUrl);
                        intent.putExtra("KEY_TITLE", context.getString(R.string.history_questionnaire_title));
                        context.startActivity(intent);
                    }
                });
            }
        }

        return view;
    }

    public static View createTicket(Context context, MileHistory history) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_history_ticket, null);

        setTextOrHide((TextView) view.findViewById(R.id.textview_ticket_history_title), history.title);
        setTextOrHide((TextView) view.findViewById(R.id.textview_ticket_history_subtitle), history.subtitle);
        setTextOrHide((TextView) view.findViewById(R.id.textview_ticket_history_description), history.description);
        setTextOrHide((TextView) view.findViewById(R.id.textview_ticket_history_detail), history.detail);

        return view;
    }

    /**
     * Empty or missing text hides the line, so rows without a title take no space for it.
     */
    private static void setTextOrHide(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
