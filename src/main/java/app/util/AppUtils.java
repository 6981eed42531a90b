/*
 * Static helpers used across the app, grouped by job: digit validation and an HMAC hash of a card
 * number, typed reads and writes of the default SharedPreferences, package lookups, date parsing
 * and formatting, text and dialog construction, text-size fitting for laid-out TextViews, share
 * dialogs, and analytics events. Nothing is shared between calls except the default
 * SharedPreferences, which the save and get helpers read and write under caller-chosen keys. The
 * date parsers all return 0 when parsing fails. The share dialogs build a list of ShareTarget
 * rows, show it through a ShareTargetAdapter, and map the clicked index back to that same list.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.brinonex.LumineApplication;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import app.adapter.ShareTarget;
import app.adapter.ShareTargetAdapter;
import ui.payment.BrowserLauncher;

public class AppUtils {
	/**
	 * True for null or a zero-length string; a string of spaces counts as non-empty.
	 */
	public static boolean isNullOrEmpty(String str) {
		return !(str != null && str.length() > 0);
	}

	/**
	 * 数字のバリデーションをする
	 *
	 * @param str               対象の文字列
	 * @param required          必須入力か(空文字列をエラーにするか)
	 * @param min_digits        最小桁数
	 * @param max_digits        最大桁数
	 * @return  エラー時はエラーIDを返す
	 */
	public static int validateDigits(String str, boolean required, int min_digits, int max_digits) {
		// Result codes: 0 passes, 1 empty but required, 2 shorter than min_digits, 3 longer than
		// max_digits, 4 contains a non-digit. Length is checked before content, so "12a" with
		// min_digits 5 returns 2, not 4. An empty string that is not required returns 0 without
		// any other check.
		int length = str.length();
		if(length > 0) {
			if(length < min_digits) return 2;
			// A max_digits of 0 means there is no upper length limit.
			if(max_digits != 0 && length > max_digits) return 3;
			if(!str.matches("^[0-9]*$")) return 4;
		} else if(required) return 1;
		return 0;
	}


	/**
	 * カード情報のハッシュ値を計算する
	 *
	 * @param card_no			生のカード番号
	 * @param hash_info			システムから渡されるハッシュ計算に必要な情報(JSON)
	 */
	public static Map<String, String> computeCardHash(CharSequence card_no, JSONObject hash_info) {
		// These defaults are what the map carries when a JSON field is missing or empty, or the
		// MAC cannot be built.
		String status = "failure";
		String message = "ハッシュ値の生成に失敗しました。";
		String credit_card_no_hash = "";

		try {
			String algorithm = hash_info.getString("hash_algorithm");
			String fixed_value = hash_info.getString("fixed_value");
			String hash_key = hash_info.getString("hash_key");
			// If any of the three fields is empty, no hash is computed and the result keeps the
			// failure status and message without an exception.
			if (!algorithm.isEmpty() && !fixed_value.isEmpty() && !hash_key.isEmpty()) {
				StringBuffer zeroFill = new StringBuffer();
				// Left-pads the card number with zeros to 16 characters, e.g. "12345" becomes
				// eleven zeros followed by "12345"; a number of 16 or more characters is used
				// unchanged.
				for(int i = card_no.length(); i < 16; i++) zeroFill.append("0");
				String cardNoPadded = zeroFill.append(card_no).toString();

				StringBuilder hexString = new StringBuilder();
				// The JSON gives only the digest part of the name, e.g. "SHA256" becomes the JCA
				// name "HmacSHA256", which is used both for the Mac and for the key spec.
				String algo = "Hmac" + algorithm;
				String str = fixed_value + cardNoPadded;
				Mac mac = Mac.getInstance(algo);
				// The key and the message are converted with the platform default charset, so the
				// fixed value and key must encode the same way on the server side for the hashes
				// to match.
				mac.init(new SecretKeySpec(hash_key.getBytes(), algo));
				byte[] bytes = mac.doFinal(str.getBytes());
				for (byte b : bytes) {
					// Each byte becomes two lowercase hex characters, so a 32-byte SHA-256 MAC
					// yields a 64-character string.
					hexString.append(String.format("%02x", b));
				}
				credit_card_no_hash = hexString.toString();
				status = "success";
				message = "ハッシュ値の生成に成功しました。";
			}
		} catch (JSONException | NoSuchAlgorithmException | InvalidKeyException e) {
			// Keeps the failure status but replaces the message with one describing the exception,
			// built on the default failure text.
			message = LogUtil.describeException(e, message);
		}
		// The map always holds exactly the three keys status, message and credit_card_no_hash; on
		// failure the hash is the empty string.
		Map<String, String> map = new HashMap<>();
		map.put("status", status);
		map.put("message", message);
		map.put("credit_card_no_hash", credit_card_no_hash);
		return map;
	}

	/**
	 * Plain concatenation with no slash handling, so "a/b" gives "a/b/nobioauth" and "a/b/" gives
	 * "a/b//nobioauth".
	 */
	public static String appendNobioauthPath(String url) {
		return url + "/nobioauth";
	}

	public static void saveInt(Context context, String prefname, int value){
		// All save helpers write to the app's default SharedPreferences; apply() updates the
		// in-memory copy at once and writes to disk in the background, so a following get sees the
		// new value.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putInt(prefname, value);
		ed.apply();
	}

	/**
	 * Returns init when the key is absent; like the other getters, it throws ClassCastException if
	 * the key holds a value of another type.
	 */
	public static int getIntPref(Context context, String prefname, int init) {
		SharedPreferences _data = PreferenceManager.getDefaultSharedPreferences(context);
		return _data.getInt(prefname, init);
	}

	public static int getDisplayUserId(Context context) {
		// Reads the stored display user id, giving 0 when none has been saved.
		int userId = getIntPref(context, "SP_FOR_DISPLAY_USER_ID", 0);
		if (userId != 0) return userId;
		return 0;
	}

	public static void saveLong(Context context, String prefname, long value){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putLong(prefname, value);
		ed.apply();
	}

	public static long getLongPref(Context context, String prefname, long init) {
		SharedPreferences _data = PreferenceManager.getDefaultSharedPreferences(context);
		return _data.getLong(prefname, init);
	}

	public static void saveString(Context context, String prefname, String value){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putString(prefname, value);
		ed.apply();
	}

	public static void saveBoolean(Context context, String prefname, boolean value){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putBoolean(prefname, value);
		ed.apply();
	}

	public static String getStringPref(Context context, String prefname, String init) {
		SharedPreferences _data = PreferenceManager.getDefaultSharedPreferences(context);
		return _data.getString(prefname, init);
	}

	public static boolean getBooleanPref(Context context, String prefname, boolean init) {
		SharedPreferences _data = PreferenceManager.getDefaultSharedPreferences(context);
		return _data.getBoolean(prefname, init);
	}

	public static String getAppVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		try {
			// Reads the versionName of this app's own package; the empty string is returned only
			// if the package manager cannot find it.
			final PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getAccessToken(Context context) {
		// When no token is stored (or an empty one is), a fixed fallback string is returned
		// instead, so callers never receive an empty value.
		String access_token = getStringPref(context, "SP_ATOKEN", "");
		if (access_token.isEmpty()) access_token = "device_access_token" + "1";
		return access_token;
	}

	public static String getUuid(Context context) {
		String uuid = getStringPref(context, "SP_UUID", "");
		// Same fallback rule as the access token: an absent or empty stored value gives a fixed
		// string.
		if (uuid.isEmpty()) uuid = "uuid" + "1";
		return uuid;
	}

	// アプリスキーム
	public static boolean isAppSchemeUrl(String url) {
		// A case-sensitive prefix match against three custom URL schemes; any other URL, including
		// http(s), returns false.
		return url.startsWith("control-auoneidsetting://")
				|| url.startsWith("ast-servicestart://")
				|| url.startsWith("auonemkt://");
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			// getApplicationInfo throws when the package is not installed, leaving info null, so
			// the result is false exactly in that case.
			info = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Routes the stack trace to logcat: the PrintWriter has auto-flush on, so each println
			// made by printStackTrace flushes this Writer and logs that line as its own error
			// entry before clearing the buffer.
			e.printStackTrace(new PrintWriter(new Writer() {
				private final StringBuffer _buffer = new StringBuffer();

				public void close() { }
				public void flush() { Log.e("Exception", _buffer.toString()); _buffer.setLength(0); }
				public void write(char[] str, int offset, int count) { _buffer.append(str, offset, count); }
			}, true));
		}
		return info != null;
	}

	public static boolean isAppEnabled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean enabled;
		try {
			// Returns the package's enabled flag; a package that is installed but disabled gives
			// false, as does a missing one.
			enabled = packageManager.getApplicationInfo(packageName, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			enabled = false;
			e.printStackTrace(new PrintWriter(new Writer() {
				private final StringBuffer _buffer = new StringBuffer();

				public void close() { }
				public void flush() { Log.e("Exception", _buffer.toString()); _buffer.setLength(0); }
				public void write(char[] str, int offset, int count) { _buffer.append(str, offset, count); }
			}, true));
		}
		return enabled;
	}

	/**
	 * 引数で指定されたview は無効(enabled==false)にして、
	 * 引数で指定された時間(millis)経過後に有効(enabled==true)にする
	 *
	 * @param millis	viewを無効化する時間をミリ秒で指定
	 * @param view		無効化するviewを指定
	 */
	public static void disableViewFor(long millis, View view) {
		// Disables the view at once and re-enables it after the delay whatever its state in
		// between, so a caller that disabled it for other reasons will see it turned back on.
		view.setEnabled(false);
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the main thread, where the re-enable then runs.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, millis);
	}

	// UIテキストビューを作成する
	public static TextView createBodyTextView(Context context, String body) {
		TextView tv = new TextView(context);
		tv.setText(body);
		// Padding values are raw pixels, not dp, so the spacing looks smaller on dense screens.
		tv.setPadding(30, 80, 30, 80);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	// UIテキストビューを作成する(タイトル)
	public static TextView createTitleTextView(Context context, String title) {
		TextView tv = new TextView(context);
		tv.setText(title);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setPadding(20, 40, 20, 40);
		// setTextSize(float) uses scaled pixels (sp) by default, so this title follows the user's
		// font-size setting.
		tv.setTextSize(15);
		return tv;
	}

	public static long minutesToMillis(int minutes) {
		// For example, 5 minutes gives 5 × 60 × 1000 = 300,000 ms.
		return minutes * 60 * 1000;
	}

	public static int calculateAge(long birthdayMillis) {
		Calendar birthday = Calendar.getInstance();
		birthday.setTimeInMillis(birthdayMillis);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		// Subtracts a year while this year's month and day have not yet reached the birthday's. For
		// example, July 19 1990 with today being May 29 2020 gives 30 − 1 = 29.
		if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	// AlertDialogのタイトル・内容を引数として、アラートダイアログを出力
	public static void showAlertDialog(Context context, String title, String body) {
		// BadTokenException is thrown when the context's window is gone, e.g. the Activity has
		// finished; the dialog is then skipped and only the trace is printed.
		try {
			TextView tv_title = createTitleTextView(context, title);
			TextView tv_body = createBodyTextView(context, body);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The title view is always built but is attached only when the title is non-empty, so
			// an empty title gives a dialog with just the body.
			if(!(title == null || title.isEmpty())) builder.setCustomTitle(tv_title);
			builder.setView(tv_body);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
	public static void showNetworkError(Context context) {
		try {
			// The message comes from the network_error string resource and is shown briefly.
			Toast.makeText(context, context.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}


	public static long parseIsoDateTime(String str) {
		// The trailing Z is matched as a literal character, so the date and time fields are read
		// in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		long t = 0;
		try {
			// On a ParseException the method returns 0, the epoch, so callers cannot tell a failed
			// parse from that instant.
			t = sdf.parse(str).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static long parseIsoDateTimeJst(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		long t = 0;
		try {
			t = sdf.parse(str).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return t;
		}
		// Adds nine hours (32,400,000 ms) only on success; a failed parse returns 0 with no offset
		// added.
		return t + 9 * 60 * 60 * 1000;
	}

	public static long parseDate(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long t = 0;
		try {
			t = sdf.parse(str).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static long parseDateTime(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long t = 0;
		try {
			t = sdf.parse(str).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}

	public static long daysSinceDate(long compareTimeMilis) {
		Calendar date = Calendar.getInstance();
		// Truncates the current time to local midnight before converting to days.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		long nowTimeMilis = date.getTime().getTime();
		// Both values are integer-divided by 86,400,000 ms, so each becomes a whole count of days
		// since the epoch and the difference is in days; a value exactly two days before this
		// midnight gives 2.
		nowTimeMilis = nowTimeMilis / (1000 * 60 * 60 * 24);
		compareTimeMilis = compareTimeMilis / (1000 * 60 * 60 * 24);
		return nowTimeMilis - compareTimeMilis;
	}

	public static String formatDate(long date, String fmt) {
		// A new SimpleDateFormat is made per call, so no formatter instance is shared between
		// threads; the default time zone and locale apply.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(new Date(date));
	}

	public static String formatIsoDateTimeJst(long date) {
		// Subtracts the nine hours that parseIsoDateTimeJst adds, so for the same default time
		// zone formatting a value from that parser returns the original string.
		long t = date - 9 * 60 * 60 * 1000;
		return formatDate(t, "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	public static float dpToPx(Context context, float dp) {
		// Multiplies by the screen density, e.g. 16 dp at density 3.0 gives 48 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	// 文字列の先頭に・をつけて、インデントする
	public static SpannableString createBulletText(Context context, String blt) {
		int color = context.getResources().getColor(R.color.black);
		SpannableString bltxt = new SpannableString(blt);
		// The BulletSpan constructor taking a bullet radius exists only from API 28, so on older
		// versions the text is returned with no bullet at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			bltxt.setSpan(new BulletSpan(20, color, 4), 0, blt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return bltxt;
	}

	// 日付を0埋めして2桁にする
	public static String formatDatePair(CharSequence str1, CharSequence str2) {
		StringBuffer zp = new StringBuffer();
		// Each part is left-padded with zeros to two characters: "3" and "7" give "03/07", an
		// empty part becomes "00", and a part longer than two characters is kept whole.
		int l1 = str1.length();
		while(l1++ < 2) zp.append("0");
		zp.append(str1);
		zp.append("/");
		int l2 = str2.length();
		while(l2++ < 2) zp.append("0");
		zp.append(str2);

		return zp.toString();
	}

	// クリックしたら、URLにとぶリンクを作成
	public static SpannableString createClickableText(final Context context, String text, Map<String, String> lmap) {

		SpannableString ss = new SpannableString(text);

		for (Map.Entry<String, String> entry : lmap.entrySet()) {

			// Each key is compiled as a regular expression, so characters such as "." or "(" in a
			// key act as regex syntax rather than literal text.
			Pattern psLink = Pattern.compile(entry.getKey());

			// patternでテキストを検索する
			Matcher matcher = psLink.matcher(text);

			int startPos, endPos;
			// Only the first match of each pattern becomes clickable; later occurrences in the
			// text are left plain.
			if (matcher.find()) {
				startPos = matcher.start();
				endPos = matcher.end();
			} else {
				// With no match the span covers the empty range at position 0.
				startPos = endPos = 0;
			}

			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The map value is the URL opened when the linked text is tapped.
					String val = entry.getValue();

					// URLを開く
					BrowserLauncher.openUrl(context, val, false);
				}

			},startPos, endPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return ss;
	}

	// テキストの大きさを、ViewのHeight・Widthにあわせるように調節する
	public static float fitTextSize(Context context, int minextSize, TextView tv) {
		// The minimum is given in dp and converted to pixels, the unit that getTextSize() and the
		// return value use.
		float minTextSize = dpToPx(context, minextSize);
		Paint paint = new Paint();
		paint.setTypeface(tv.getTypeface());

		// TextViewの大きさ
		int height = tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom();
		// Sizes exclude padding, and getHeight/getWidth are 0 until the view has been laid out.
		int width = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();

		// When the height is not positive or the width negative, no fitting is done and the
		// minimum size is returned.
		if (height > 0 && width >= 0) {

			float newTextSize = tv.getTextSize();

			paint.setTextSize(newTextSize);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			// Line height is taken as |top| + |descent| of the font metrics, which reaches above
			// the ascent to cover tall glyphs.
			float textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
			float textWidth = 0;

			// A width of exactly 0 is treated as unconstrained horizontally, and only the height
			// is fitted in the else branch.
			if (width > 0) {

				// textWidth
				textWidth = paint.measureText(tv.getText().toString());

				// TextViewの大きさよりテキストの大きさが大きい場合
				while (height < textHeight || width < textWidth) {

					// textSize減らす
					newTextSize--;

					// 最低サイズ以下にしない
					if (minTextSize >= newTextSize)
						return minTextSize;

					paint.setTextSize(newTextSize);

					// textHeight
					fontMetrics = paint.getFontMetrics();
					textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);

					// textWidth
					textWidth = paint.measureText(tv.getText().toString());
				}

			} else {

				while (height < textHeight) {

					// textSize減らす
					newTextSize--;

					// 最低サイズ以下にしない
					if (minTextSize >= newTextSize)
						return minTextSize;

					paint.setTextSize(newTextSize);

					// textHeight
					fontMetrics = paint.getFontMetrics();
					textHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
				}

			}
			// The loop shrinks the size by 1 px per step until the text fits, e.g. a 40 px size
			// that first fits at 35 px returns 35; reaching the minimum returns the minimum
			// instead.
			minTextSize = newTextSize;
		}

		// The TextView itself is not changed; the caller must apply the returned pixel size, e.g.
		// with TypedValue.COMPLEX_UNIT_PX.
		return minTextSize;
	}

	// テキストの大きさを、ViewのHeight・Widthにあわせるように調節する (テキスト2つの場合）
	public static float[] fitTwoTextSizes(Context context, int minextSize, float widthLimit, TextView tv1, TextView tv2) {
		float[] res = new float[2];
		float minTextSize = dpToPx(context, minextSize);
		Paint paint1 = new Paint();
		Paint paint2 = new Paint();
		paint1.setTypeface(tv1.getTypeface());
		paint2.setTypeface(tv2.getTypeface());

		// TextViewの大きさ
		int height1 = tv1.getHeight() - tv1.getPaddingTop() - tv1.getPaddingBottom();
		int height2 = tv2.getHeight() - tv2.getPaddingTop() - tv2.getPaddingBottom();

		// Unlike fitTextSize, a height of 0 still enters the fitting; both views must be
		// non-negative or both results fall back to the minimum.
		if (height1 >= 0 && height2 >= 0) {

			// 初期文字サイズ設定
			float newTextSize1 = tv1.getTextSize();
			paint1.setTextSize(newTextSize1);

			float newTextSize2 = tv2.getTextSize();
			paint2.setTextSize(newTextSize2);

			// textHeight
			Paint.FontMetrics fontMetrics1 = paint1.getFontMetrics();
			float textHeight1 = Math.abs(fontMetrics1.top) + Math.abs(fontMetrics1.descent);

			// textWidth
			float textWidth1 = paint1.measureText(tv1.getText().toString());


			// textHeight 2
			Paint.FontMetrics fontMetrics2 = paint2.getFontMetrics();
			// The loop continues while either text is taller than its view or the two widths
			// together exceed widthLimit; the views' own widths are not consulted.
			float textHeight2 = Math.abs(fontMetrics2.top) + Math.abs(fontMetrics2.descent);

			// textWidth 2
			float textWidth2 = paint2.measureText(tv2.getText().toString());

			// TextViewの大きさよりテキストの大きさが大きい場合
			while (height1 < textHeight1 || height2 < textHeight2 || widthLimit < textWidth1 + textWidth2) {

				// textSize減らす
				newTextSize1--;
				// Both sizes drop by 1 px per step regardless of which condition failed, so the
				// gap between them is kept until one hits the minimum.
				newTextSize2--;

				// When both have reached the minimum, both are set to it and the loop ends even if
				// the texts still overflow.
				if (minTextSize >= newTextSize1 && minTextSize >= newTextSize2) {
					newTextSize1 = minTextSize;
					newTextSize2 = minTextSize;
					break;
				}

				// Once one size is at the minimum it is clamped there on each step while the other
				// keeps shrinking; both cannot be at the minimum here because the case above has
				// already left the loop.
				if (minTextSize >= newTextSize1) newTextSize1 = minTextSize;
				else if (minTextSize >= newTextSize2) newTextSize2 = minTextSize;

				paint1.setTextSize(newTextSize1);
				fontMetrics1 = paint1.getFontMetrics();
				textHeight1 = Math.abs(fontMetrics1.top) + Math.abs(fontMetrics1.descent);

				// textWidth
				textWidth1 = paint1.measureText(tv1.getText().toString());

				paint2.setTextSize(newTextSize2);

				// textHeight
				fontMetrics2 = paint2.getFontMetrics();
				textHeight2 = Math.abs(fontMetrics2.top) + Math.abs(fontMetrics2.descent);

				// textWidth
				textWidth2 = paint2.measureText(tv2.getText().toString());
			}
			// Results are in pixels and are not applied to the views.
			res[0] = newTextSize1;
			res[1] = newTextSize2;
		} else {
			// Reached only when a view has negative content height after removing padding.
			res[0] = minTextSize;
			res[1] = minTextSize;
		}

		return res;
	}


	// テキストの大きさを、ViewのHeight・Widthにあわせるように調節する (テキスト3つの場合）
	public static float[] fitThreeTextSizes(Context context, int minextSize, int widthLimit, TextView tv1, TextView tv2, TextView tv3) {
		// Same algorithm as fitTwoTextSizes extended to three views: all sizes shrink by 1 px per
		// step until each text fits its view's height and the three widths sum to at most
		// widthLimit, with sizes clamped at the minimum and the loop ending once all three reach
		// it.
		float[] res = new float[3];
		float minTextSize = dpToPx(context, minextSize);
		Paint paint1 = new Paint();
		Paint paint2 = new Paint();
		Paint paint3 = new Paint();
		paint1.setTypeface(tv1.getTypeface());
		paint2.setTypeface(tv2.getTypeface());
		paint3.setTypeface(tv3.getTypeface());

		// TextViewの大きさ
		int height1 = tv1.getHeight() - tv1.getPaddingTop() - tv1.getPaddingBottom();
		int height2 = tv2.getHeight() - tv2.getPaddingTop() - tv2.getPaddingBottom();
		int height3 = tv3.getHeight() - tv3.getPaddingTop() - tv3.getPaddingBottom();

		if (height1 >= 0 && height2 >= 0 && height3 >= 0) {

			// 初期文字サイズ設定
			float newTextSize1 = tv1.getTextSize();
			paint1.setTextSize(newTextSize1);

			float newTextSize2 = tv2.getTextSize();
			paint2.setTextSize(newTextSize2);

			float newTextSize3 = tv3.getTextSize();
			paint3.setTextSize(newTextSize3);

			// textHeight
			Paint.FontMetrics fontMetrics1 = paint1.getFontMetrics();
			float textHeight1 = Math.abs(fontMetrics1.top) + Math.abs(fontMetrics1.descent);

			// textWidth
			float textWidth1 = paint1.measureText(tv1.getText().toString());


			// textHeight 2
			Paint.FontMetrics fontMetrics2 = paint2.getFontMetrics();
			float textHeight2 = Math.abs(fontMetrics2.top) + Math.abs(fontMetrics2.descent);

			// textWidth 2
			float textWidth2 = paint2.measureText(tv2.getText().toString());

			// textHeight 3
			Paint.FontMetrics fontMetrics3 = paint3.getFontMetrics();
			float textHeight3 = Math.abs(fontMetrics3.top) + Math.abs(fontMetrics3.descent);

			// textWidth 3
			float textWidth3 = paint3.measureText(tv3.getText().toString());

			// TextViewの大きさよりテキストの大きさが大きい場合
			while (height1 < textHeight1 || height2 < textHeight2 || height3 < textHeight3 || widthLimit < textWidth1 + textWidth2 + textWidth3) {

				// textSize減らす
				newTextSize1--;
				// All three shrink together, each 1 px per step.
				newTextSize2--;
				newTextSize3--;

				// The loop stops only when every size is at the minimum, even if the text still
				// overflows.
				if (minTextSize >= newTextSize1 && minTextSize >= newTextSize2 && minTextSize >= newTextSize3) {
					newTextSize1 = minTextSize;
					newTextSize2 = minTextSize;
					newTextSize3 = minTextSize;
					break;
				}

				// Each size that reaches the minimum is clamped to it.
				if (minTextSize >= newTextSize1) newTextSize1 = minTextSize;
				if (minTextSize >= newTextSize2) newTextSize2 = minTextSize;
				if (minTextSize >= newTextSize3) newTextSize3 = minTextSize;

				paint1.setTextSize(newTextSize1);
				fontMetrics1 = paint1.getFontMetrics();
				textHeight1 = Math.abs(fontMetrics1.top) + Math.abs(fontMetrics1.descent);

				// textWidth
				textWidth1 = paint1.measureText(tv1.getText().toString());

				paint2.setTextSize(newTextSize2);

				// textHeight
				fontMetrics2 = paint2.getFontMetrics();
				textHeight2 = Math.abs(fontMetrics2.top) + Math.abs(fontMetrics2.descent);

				// textWidth
				textWidth2 = paint2.measureText(tv2.getText().toString());

				paint3.setTextSize(newTextSize3);

				// textHeight
				fontMetrics3 = paint3.getFontMetrics();
				textHeight3 = Math.abs(fontMetrics3.top) + Math.abs(fontMetrics3.descent);

				// textWidth
				textWidth3 = paint3.measureText(tv3.getText().toString());
			}
			// Pixel sizes in view order; the views are not modified.
			res[0] = newTextSize1;
			res[1] = newTextSize2;
			res[2] = newTextSize3;
		} else {
			res[0] = minTextSize;
			res[1] = minTextSize;
			res[2] = minTextSize;
		}

		return res;
	}


	/**
	 * Package-private entry to the full chooser, used by the "All" option of showShareDialog.
	 */
	static void showSendChooser(Context context, String text) {
		// アプリを選ぶ
		AppUtils.showShareChooser(context, text);
	}

	// 「共有」可能なアプリを選ぶ
	private static void showShareChooser(Context context, String text) {

		final String _text = text;
		// Builds the same ACTION_SEND text/plain intent that a chosen app will later receive, so
		// the query lists exactly the activities that can take it.
		PackageManager pm = context.getPackageManager();
		Intent shareIntent = new Intent();

		// アクション指定
		shareIntent.setAction(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, _text);

		// クエリの発行
		final List<ResolveInfo> appList = pm.queryIntentActivities(shareIntent, 0);

		// 一覧が取得できたとき
		final ArrayList<ShareTarget> target = new ArrayList<>();
		// Each resolved activity gives one entry, so a package exposing two matching activities
		// appears twice with the same package name.
		if( appList != null ){
			for( int i=0;i<appList.size();i++ ){
				// The label is cast to String, which the comparator below relies on for compareTo.
				final String title = (String) appList.get( i ).loadLabel( pm );
				final Drawable icon = appList.get( i ).loadIcon(pm);
				final String packageName = appList.get(i).activityInfo.packageName;

				target.add(new ShareTarget(title, icon, packageName));
			}
		}

		// Sorts by label in String.compareTo order, which is case-sensitive, so uppercase labels
		// sort before lowercase ones.
		Collections.sort(target, new Comparator<ShareTarget>() {
			@Override
			public int compare(ShareTarget lhs, ShareTarget rhs) {
				int res = 0;
				if (lhs.label.compareTo(rhs.label) > 0) {
					res = 1;
				} else if (lhs.label.compareTo(rhs.label) < 0) {
					res = -1;
				}
				return res;
			}
		});


		// アダプター設定
		final ShareTargetAdapter adpt = new ShareTargetAdapter(context,target);

		// ダイアログ生成
		final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle("アプリの選択");
		// The adapter is built after sorting from the same list, so the clicked index which maps
		// directly to target.
		dlg.setAdapter(adpt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends an explicit intent to the chosen package, letting the system pick that
				// package's matching activity.
				String packageName = target.get(which).packageName;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage(packageName);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, _text);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		dlg.create().show();
	}

	// 「共有」可能なアプリを選ぶ
	public static void showShareDialog(Context context, String text, String link) {
		final String _text = text;
		final String _link = link;
		AlertDialog.Builder dlg;
		// Each row pairs a display label with a package name; "Ext" and "All" are markers for the
		// browser and full-chooser actions rather than packages.
		final String[][] options =  {{"外部ブラウザで開く", "Ext"},{"Twitter", "com.twitter.android"}, {"Facebook", "com.facebook.katana"},
									{"LINE", "jp.naver.line.android"}, {"全てのアプリを見る", "All"}};
		final PackageManager pm = context.getPackageManager();
		final ArrayList<ShareTarget> target = new ArrayList<>();

		// The bound 5 matches the number of option rows.
		for (int i = 0; i < 5; i++) {
			Drawable icon = null;
			// The two marker options get no icon; the others use the installed app's icon.
			if (!options[i][1].equals("Ext") && !options[i][1].equals("All")) {
				try {
					icon = pm.getApplicationIcon(options[i][1]);
				} catch (PackageManager.NameNotFoundException e) {
					// A package that is not installed shows a fixed drawable from the app's
					// resources instead of its icon.
					icon = context.getResources().getDrawable(R.drawable.icon_google_play);
				}
			}
			target.add(new ShareTarget(options[i][0], icon, options[i][1]));
		}

		final ShareTargetAdapter adpt = new ShareTargetAdapter(context, target);
		dlg = new AlertDialog.Builder(context);
		dlg.setTitle("アプリの選択");
		dlg.setAdapter(adpt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				String packageName = target.get(which).packageName;
				// Opens the link in a viewer; the context is cast to Activity here, so this option
				// requires an Activity context.
				if(packageName.equals("Ext")) {
					Uri url = Uri.parse(_link);
					intent = new Intent(Intent.ACTION_VIEW, url);
					((Activity)context).startActivity(intent);
				} else if(packageName.equals("All")) {
					// Falls through to the full list of apps able to receive text/plain.
					showSendChooser(context, _text);
				} else {
					try {
						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setPackage(packageName);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, _text);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// ActivityNotFoundException means the package cannot take the intent, so
						// an app-store details page for that package is opened instead.
						Uri uri = Uri.parse("market://details?id=" + packageName);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
				}
				dialog.dismiss();
			}
		});
		dlg.create().show();
	}

	// コンテンツ選択イベントを記録する
	public static void trackContentSelect(Context context, String contentType, String itemName, String uri) {
		// Same as trackSelectContent with no item id, so the recorded item_id is just the uri, or
		// "_" when uri is null.
		trackSelectContent(context, contentType, itemName, uri, null);
	}

	// コンテンツ選択イベントを記録する
	public static void trackSelectContent(Context context, String contentType, String itemName, String uri, String itemId) {
		// Logged at error level under the tag "FA" before any normalization, so null values appear
		// as "null".
		LogUtil.logError("FA", contentType + ":" + itemName + ":" + uri + ":" + itemId);
		// A null uri becomes "_"; otherwise a non-null itemId is appended after an underscore,
		// e.g. uri "/top" with itemId "7" gives "/top_7".
		if(uri != null) {
			if(itemId != null) {
				uri += "_" + itemId;
			}
		} else {
			uri = "_";
		}
		Bundle bundle = new Bundle();
		// item_name combines the item name with the normalized uri, e.g. "banner_/top_7".
		bundle.putString("item_id", uri);
		bundle.putString("item_name", itemName + "_" + uri);
		bundle.putString("content_type", contentType);
		((LumineApplication)context.getApplicationContext()).analytics.logEvent("select_content", bundle);
		// The same selection is also sent to a second tracker under contentType and itemName
		// joined by "_", e.g. "banner_top", without the uri or id.
		Analytics.getInstance().trackEvent(contentType + "_" + itemName);
	}
}
