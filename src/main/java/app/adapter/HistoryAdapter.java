/*
 * Fills article rows from a list of Article, loading each thumbnail through a Volley ImageLoader
 * built on the shared request queue and image cache. getView reuses a recycled row when one is
 * given and cancels the image request still tied to that row. It then starts a request for the new
 * article, with the placeholder shown until the image arrives or if it fails, and writes the title
 * and the day count.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import app.model.Article;
import app.util.ImageCache;
import app.util.RequestManager;
import jp.ne.brinonex.R;

/**
 * Article rows (cell_article, as on the favorites screen): thumbnail, title and how many days ago
 * the article was posted.
 */
public class HistoryAdapter extends ArrayAdapter<Article> {
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public HistoryAdapter(Context context, List<Article> items) {
        super(context, 0, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One loader for the adapter, so every row's image goes through the same queue and cache.
        this.imageLoader = new ImageLoader(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;
        // A recycled row keeps its old image request in its tag, so the cancel step below matters
        // only on this path.
        if (convertView != null) {
            cell = convertView;
        } else {
            cell = inflater.inflate(R.layout.cell_article, null);
        }

        final Article article = getItem(position);

        if (article != null) {
            ImageView imageView = cell.findViewById(R.id.image);
            TextView titleView = cell.findViewById(R.id.title);
            TextView contentView = cell.findViewById(R.id.content);

            // The tag holds the ImageContainer of the row's last request; cancelling it keeps a
            // slow image for the row's previous article from landing on this one.
            Object previous = imageView.getTag(R.id.image);
            if (previous instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) previous).cancelRequest();
            }
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.placeholder, R.drawable.placeholder);
            // The returned container is stored under the image id so the next reuse of this row
            // can cancel it.
            imageView.setTag(R.id.image, imageLoader.get(article.imageUrl, listener));
            titleView.setText(article.title);
            // Whole days between the posting day and today, counted the same way as the favorites
            // screen.
            long daysOld = System.currentTimeMillis() / 86400000L - article.date / 86400000L;
            // Both times are cut to whole 86400000 ms days from the epoch before subtracting, so a
            // post from 23:00 yesterday read at 01:00 today gives 1, while one from 00:30 read at
            // 23:30 the same day gives 0.
            contentView.setText(daysOld + "日前");
        }

        return cell;
    }
}
