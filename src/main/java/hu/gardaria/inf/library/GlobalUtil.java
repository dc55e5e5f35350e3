package hu.gardaria.inf.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Shared paths and file helpers.
 */
public class GlobalUtil {

    public static final boolean IS_DEVELOPER_VERSION = true;
    private static final String IMAGE_DIRECTORYPATH = "/Collaborative/Images";
    private static final String RESULT_DIRECTORYPATH = "/Collaborative/Results/";

    /**
     * These paths are computed once, when the class loads.
     */
    public static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + IMAGE_DIRECTORYPATH;
    public static final String RECONSTRUCTION_RESULT_DIR = Environment.getExternalStorageDirectory() + RESULT_DIRECTORYPATH + "Reconstruction";
    public static final String LAST_IMAGE_PATH = IMAGE_DIR + "/last.jpg";
    public static final String LOCIM_DIR = RECONSTRUCTION_RESULT_DIR +File.separatorChar +"Locim"+File.separatorChar;
    private static final String TAG = "GlobalUtil";

	/**
	 * Returns the build date and time that can be used as a build
	 * version.
	 * 
	 * @param apContext
	 * @return the build date, or null if it cannot be determined
	 */
	public static String getBuildDate(final Context apContext) {
		String date = null;
		
		if(apContext != null)
		{
			try {
				// get our apk
				ApplicationInfo ai = apContext.getPackageManager().getApplicationInfo(apContext.getPackageName(), 0);
				ZipFile zf = new ZipFile(ai.sourceDir);
				// The build date is the timestamp of classes.dex inside the apk. If that entry is
				// missing, ze is null, and the exception is caught, giving null.
				ZipEntry ze = zf.getEntry("classes.dex");
				zf.close();
				
				// The output contains literal tabs between the date, the year and the time.
				SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM dd \t yyyy \t\t\t HH:mm", Locale.US);
				date = df.format(new Date(ze.getTime()));
			} catch (Exception e) {
				// for what ever reason, do not show the build tag
                Log.e(TAG, "Error getting build date: " + e.getMessage());
			}
		}

		return date;
	}

	/**
	 * Joins the values of the array with single spaces.
	 * 
	 * @return the joined values, or null if the array is null
	 */
	public static String getStringFromFloatArray(float[] array) {
		if (array == null) return null;

		StringBuilder builder = new StringBuilder();
		for (float f : array) {
			builder.append(f);
			builder.append(" ");
		}
		// drop the trailing space
		if (builder.length() > 0)
			builder.delete(builder.length() - 1, builder.length());
		return builder.toString();
	}

	public static void saveMatchingList(Context context, String fileDir, String filePath, float[] mList) throws Exception
	{
		// Null inputs return without writing anything. filePath is not checked.
		if (context == null || fileDir == null || mList == null) return ;

		File dir = new File(fileDir);
		if (!dir.exists()) dir.mkdirs();
		File file = new File(filePath);
		FileOutputStream fos = new FileOutputStream(file);
		PrintStream ps = new PrintStream(fos);
		// The file format is a count of quadruples, then one tab-separated line per quadruple. 8
		// values give "2" and two lines. The length must be a multiple of 4.
		ps.println(mList.length/4);
		for (int i = 0; i < mList.length; i+=4)
			ps.println(mList[i]+"\t"+mList[i+1]+"\t"+mList[i+2]+"\t"+mList[i+3]);
		ps.close();
		Log.i(TAG, "Matchings data stored to: " + file);
		Toast.makeText(context.getApplicationContext(), context.getString(R.string.toast_matchings_saved) + "\n" + file, Toast.LENGTH_SHORT).show();
	}
	public static float[] readMatchingList(String file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(new File(file)));
		// The first line sizes the array to count*4.
		float[] mList = new float[Integer.parseInt(in.readLine())*4];
		String line;
		int k=0;
		while ((line = in.readLine())!=null) {
			String[] ss = line.split("[ \t]");
			// Only numbers with a dot, as written, are kept: "12.5", "-3.0" and "1.0E10" are kept,
			// while "7" and empty tokens are skipped. Skipped values leave zeros at the end of the
			// array. Extra tokens overflow it.
			String pattern = "-?([0-9]*)\\.([0-9]*)(E-?[0-9]+)?";
			for (String p : ss) {
				if (Pattern.matches(pattern, p))
					mList[k++] = Float.parseFloat(p);
			}
		}
		in.close();
		return mList;
	}
	public static float[] readMatchingList(int imgId) throws Exception {
		// For imgId 7 this reads IMAGE_DIR/7/7_matchings.txt.
		String file = IMAGE_DIR + "/" + imgId + "/" + imgId +"_matchings.txt";
		return GlobalUtil.readMatchingList(file);
	}
	
}
