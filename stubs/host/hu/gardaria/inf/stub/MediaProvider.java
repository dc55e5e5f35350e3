/*
 * Stand-in for the device's media store (the "media" content provider) as far as the gallery's
 * picks need it: each picture the gallery hands out gets an id; a query of its
 * content://media/external/images/media/<id> Uri answers its file path in the DATA column, and
 * opening the Uri reads the file.
 */
package hu.gardaria.inf.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private final List<String> paths = new ArrayList<String>();

	/**
	 * The content Uri under which the gallery hands out the picture.
	 */
	public synchronized Uri add(File picture) {
		paths.add(picture.getAbsolutePath());
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(paths.size()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		int id = Integer.parseInt(uri.getLastPathSegment());
		if (id >= 1 && id <= paths.size()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? paths.get(id - 1) : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int id = Integer.parseInt(uri.getLastPathSegment());
		if (id < 1 || id > paths.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(paths.get(id - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
