/*
 * Shows one Notice passed in the fragment arguments: its image (through a Volley ImageLoader), its
 * title and its content. Building the view also sets the notice's readFlag to 1, calls update, and
 * then calls Notice.markAsRead, so opening the screen is what counts as reading it.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Notice;
import app.util.ImageCache;
import app.util.RequestManager;
import jp.ne.brinonex.R;
import com.android.volley.toolbox.ImageLoader;

/**
 * お知らせ詳細
 *
 */
public class NoticeFragment extends BaseFragment {
	private Context context;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {

		context = getActivity();

		View view = inflater.inflate(R.layout.fragment_notice, container, false);
		ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));

		Bundle bundle = getArguments();
		// The arguments bundle and its KEY_PARCELABLE entry are required; if either is absent,
		// this method throws NullPointerException.
		Notice notice = (Notice) bundle.getParcelable("KEY_PARCELABLE");

		TextView backButton = (TextView) view.findViewById(R.id.button_back);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView contentView = (TextView) view.findViewById(R.id.notice_content);

		// 戻る
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
			}
		});

		ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.placeholder, R.drawable.placeholder);
		// The placeholder drawable is shown both while the image downloads and if the download
		// fails.
		imageLoader.get(notice.imageUrl, listener);

		titleView.setText(notice.title);
		contentView.setText(notice.content);

		// The flag is set on the object before update(context) is called, so the update sees the
		// value 1. Both calls repeat each time the view is recreated.
		notice.readFlag = 1;
		notice.update(context);

		// メッセージ既読処理
		Notice.markAsRead(context, notice);

		return view;
	}
}
