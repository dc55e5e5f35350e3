/*
 * Builds each list row from a pair of file paths, reusing recycled row views and loading both
 * thumbnails on the calling thread each time a row is bound.
 */
package hu.gardaria.inf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.library.ImageUtil;

import java.io.File;
import java.util.List;

/**
 * One row per demo pair: the thumbnails of the left and the right picture and their names.
 */
public class DemoAdapter extends ArrayAdapter<Pair<String, String>> {

	private static final int THUMBNAIL_SIZE = 96;

	private final int layout;

	public DemoAdapter(Context context, int layout, List<Pair<String, String>> pairs) {
		super(context, layout, pairs);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row has all four views refilled, so nothing from the pair it showed before
		// stays visible.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		Pair<String, String> pair = getItem(position);
		((ImageView) row.findViewById(R.id.imageView1)).setImageBitmap(thumbnail(pair.first));
		((ImageView) row.findViewById(R.id.imageView2)).setImageBitmap(thumbnail(pair.second));
		((TextView) row.findViewById(R.id.textView1)).setText(new File(pair.first).getName());
		((TextView) row.findViewById(R.id.textView2)).setText(new File(pair.second).getName());
		return row;
	}

	/**
	 * The media store's thumbnail, or a subsampled decode of the file when the store has none.
	 */
	private Bitmap thumbnail(String path) {
		Bitmap b = ImageUtil.getThumbnail(getContext().getContentResolver(), path);
		if (b == null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			// The first decode only reads the size; the sample size divides the longer side by 96,
			// e.g. 4000x3000 gives 41, which the decoder rounds down to a power of two, 32. An
			// unreadable file reports sizes of -1, so the sample size falls back to 1 and the
			// second decode gives null.
			o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / THUMBNAIL_SIZE);
			o.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(path, o);
		}
		return b;
	}
}
