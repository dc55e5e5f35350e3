/*
 * Supplies fixed numeric data as OpenCV structures and plain arrays: 3x3 matrices chosen by an
 * integer id, several single 3x3 matrices, four-entry arrays of 3x3 and 3x1 matrices, per-cluster
 * vectors, distances and points, and a float array read from a text file. Every getter builds new
 * objects on each call, so a caller may change what it gets without affecting later calls. No
 * state is kept between calls, and the only input besides arguments is the file under
 * GlobalUtil.IMAGE_DIR.
 */
package hu.gardaria.inf.dummy;

import android.util.Log;

import hu.gardaria.inf.library.GlobalUtil;

import java.io.BufferedReader;
import java.io.FileReader;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Dummy {

	/**
	 * Used only to tag the log message when reading the key point file fails.
	 */
	private static final String TAG = "Dummy";
	/**
	 * Integer ids, 100 to 108, passed to getCameraMatrix. Only 100 and 104 select a matrix there.
	 */
	public static final int HTC_EVO_HT17XV200323 = 100;
	public static final int ACER_ICONIA_S20542 = 101;
	public static final int SAMSUNG_GALAXY_NOTE_S20536 = 102;
	public static final int SAMSUNG_GALAXY_NOTE_S20538 = 103;
	public static final int SAMSUNG_GALAXY_S_S20023 = 104;

	public static final int SAMSUNG_GALAXY_S3_S20555 = 105;
	public static final int SAMSUNG_GALAXY_S3_S20556 = 106;
	public static final int SAMSUNG_GALAXY_S4_S20559 = 107;

	public static final int LG_P920_108KPXV222322 = 108;

	/**
	 * Builds a fresh 3x3 double matrix whose only non-zero entries are (0,0), (0,2), (1,1), (1,2)
	 * and a 1 at (2,2). This is the layout of a pinhole camera matrix. The 0f and 1f literals are
	 * stored as doubles in the CV_64FC1 Mat.
	 */
	private static Mat get_HTC_EVO_HT17XV200323_CameraMatrix() {
		Mat K = new Mat(3, 3, CvType.CV_64FC1);
		K.put(0, 0, 1582.1114211456);
		K.put(0, 1, 0f);
		K.put(0, 2, 812.681674287743);
		K.put(1, 0, 0f);
		K.put(1, 1, 1579.0230370253);
		K.put(1, 2, 571.419583937541);
		K.put(2, 0, 0f);
		K.put(2, 1, 0f);
		K.put(2, 2, 1f);
		return K;
	}

	/**
	 * Same layout as the matrix above, with its own four values.
	 */
	private static Mat get_SAMSUNG_GALAXY_S_S20023_CameraMatrix() {
		Mat K = new Mat(3, 3, CvType.CV_64FC1);
		K.put(0, 0, 1730.05049815039);
		K.put(0, 1, 0f);
		K.put(0, 2, 776.188213700322);
		K.put(1, 0, 0f);
		K.put(1, 1, 1730.73807707531);
		K.put(1, 2, 532.822761945082);
		K.put(2, 0, 0f);
		K.put(2, 1, 0f);
		K.put(2, 2, 1f);
		return K;
	}

	/**
	 * Maps a device id to its matrix: 100 selects the first builder above and 104 the second.
	 */
	public static Mat getCameraMatrix(int camera) {
		Mat K = null;
		// Ids 101 to 103, 105 to 108 and any other int match no case, so K stays null.
		// getCameraMatrix(105) returns null, and callers must check for it.
		switch (camera) {

		case HTC_EVO_HT17XV200323: {
			K = get_HTC_EVO_HT17XV200323_CameraMatrix();
			break;
		}
		case SAMSUNG_GALAXY_S_S20023: {
			K = get_SAMSUNG_GALAXY_S_S20023_CameraMatrix();
			break;
		}

		}
		return K;
	}

	/**
	 * Reads space-separated floats from IMAGE_DIR/104/keypoints_b.txt. The directory name equals
	 * the value of the id constant 104. Each line replaces result, so only the numbers of the last
	 * line are returned: a last line "12.5 40 7.25" gives {12.5f, 40f, 7.25f}.
	 */
	public static float[] getKeyPointsFromFile() {
		float[] result = null;
		// Try-with-resources closes the reader on both normal exit and exception.
		try (BufferedReader br = new BufferedReader(new FileReader(
					GlobalUtil.IMAGE_DIR + "/104/keypoints_b.txt"))) {
			String line = br.readLine();
			// readLine returns null at end of file, so an empty file leaves result null.
			while (line != null) {
				// Splits on a single space. Two spaces in a row give an empty token, which
				// Float.parseFloat rejects with an exception.
				String[] num = line.split(" ");
				// A new array is made for each line, sized to that line's token count, so lines
				// may differ in length. The last line decides the size returned.
				result = new float[num.length];
				for (int j = 0; j < num.length; j++) {
					result[j] = Float.parseFloat(num[j]);
				}
				line = br.readLine();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * Returns a new 3x3 CV_64FC1 matrix filled row by row with fixed values.
	 */
	public static Mat get104_H1() {
		Mat matrix = new Mat(3, 3, CvType.CV_64FC1);
		matrix.put(0, 0, -6.4643074900000001e-03);
		matrix.put(0, 1, 2.1517964200000000e-04);
		matrix.put(0, 2, 1.0159045378480000e+00);
		matrix.put(1, 0, 3.4679725100000000e-03);
		matrix.put(1, 1, -6.2077713580000004e-03);
		matrix.put(1, 2, -2.9089847911520000e+00);
		matrix.put(2, 0, 2.8325100000000002e-06);
		matrix.put(2, 1, 7.9864200000000001e-07);
		matrix.put(2, 2, -8.9082211520000006e-03);
		return matrix;
	}

	/**
	 * Same form as get104_H1, with its own fixed values.
	 */
	public static Mat get104_H2() {
		Mat matrix = new Mat(3, 3, CvType.CV_64FC1);

		matrix.put(0, 0, 7.8899979700000002e-01);
		matrix.put(0, 1, 1.2010806420000000e-01);
		matrix.put(0, 2, 9.68262121388e+01);
		matrix.put(1, 0, -3.0026620300000002e-01);
		matrix.put(1, 1, 9.6581106420000002e-01);
		matrix.put(1, 2, 2.6106057513880001e+02);
		matrix.put(2, 0, -2.4920300000000003e-04);
		matrix.put(2, 1, -3.7935800000000004e-05);
		matrix.put(2, 2, 1.2224071388000000e+00);
		return matrix;
	}

	/**
	 * A new 3x3 CV_64FC1 matrix filled with fixed values, with entry (2,2) set to exactly 1.
	 */
	public static Mat getF() {
		Mat matrix = new Mat(3, 3, CvType.CV_64FC1);
		matrix.put(0, 0, 1.1152435000000000e-08);
		matrix.put(0, 1, -1.4522261020000000e-06);
		matrix.put(0, 2, 1.5847949162590000e-03);
		matrix.put(1, 0, 2.3303480430000001e-06);
		matrix.put(1, 1, 4.3550622900000001e-07);
		matrix.put(1, 2, -7.0823457458080000e-03);
		matrix.put(2, 0, -2.8444949682280000e-03);
		matrix.put(2, 1, 6.3369908666000003e-03);
		matrix.put(2, 2, 1.0000000000000000e+00);
		return matrix;
	}

	/**
	 * Returns four 3x3 matrices. Entry 0 is the identity from Mat.eye, and entries 1 to 3 are
	 * filled with fixed values. Index i here lines up with index i of getT, which also has four
	 * entries.
	 */
	public static Mat[] getR() {
		Mat[] matrices = new Mat[4];
		matrices[0] = Mat.eye(3, 3, CvType.CV_64FC1);
		matrices[1] = new Mat(3, 3, CvType.CV_64FC1);
		matrices[1].put(0, 0, 9.9896226784866203e-01);
		matrices[1].put(0, 1, 1.6321022464430600e-02);
		matrices[1].put(0, 2, 4.2520720130009100e-02);
		matrices[1].put(1, 0, -1.4375800077419200e-02);
		matrices[1].put(1, 1, 9.9885366298528696e-01);
		matrices[1].put(1, 2, -4.5658474711810605e-02);
		matrices[1].put(2, 0, -4.3217170046094900e-02);
		matrices[1].put(2, 1, 4.4999824072884200e-02);
		matrices[1].put(2, 2, 9.9805174818073298e-01);

		matrices[2] = new Mat(3, 3, CvType.CV_64FC1);
		matrices[2].put(0, 0, 9.9831633952955702e-01);
		matrices[2].put(0, 1, -7.7548399905371595e-04);
		matrices[2].put(0, 2, -5.7999007343865305e-02);
		matrices[2].put(1, 0, -5.5440990408672095e-05);
		matrices[2].put(1, 1, 9.9989741105785698e-01);
		matrices[2].put(1, 2, -1.4323557033483500e-02);
		matrices[2].put(2, 0, 5.8004164976345602e-02);
		matrices[2].put(2, 1, 1.4302656549120000e-02);
		matrices[2].put(2, 2, 9.9821388031876003e-01);

		matrices[3] = new Mat(3, 3, CvType.CV_64FC1);
		matrices[3].put(0, 0, 9.8613586139510197e-01);
		matrices[3].put(0, 1, 2.98145241151896e-02);
		matrices[3].put(0, 2, 1.63239569413562e-01);
		matrices[3].put(1, 0, -2.46214203924649e-02);
		matrices[3].put(1, 1, 9.9912716673513103e-01);
		matrices[3].put(1, 2, -3.37444862116479e-02);
		matrices[3].put(2, 0, -1.64103164285147e-01);
		matrices[3].put(2, 1, 2.92574579144422e-02);
		matrices[3].put(2, 2, 9.86009205143637e-01);

		return matrices;
	}

	/**
	 * Returns four 3x1 double columns. Entry 0 is the zero vector from Mat.zeros, and entries 1 to
	 * 3 hold fixed values. This mirrors getR, whose entry 0 is the identity.
	 */
	public static Mat[] getT() {
		Mat[] matrices = new Mat[4];
		matrices[0] = Mat.zeros(3, 1, CvType.CV_64FC1);
		matrices[1] = new Mat(3, 1, CvType.CV_64FC1);
		matrices[1].put(0, 0, -1.2684234759000000e+00);
		matrices[1].put(1, 0, 4.9497248097000002e-01);
		matrices[1].put(2, 0, 2.8003925141000001e+00);

		matrices[2] = new Mat(3, 1, CvType.CV_64FC1);
		matrices[2].put(0, 0, -1.3554813447000000e+00);
		matrices[2].put(1, 0, -9.71396777e-02);
		matrices[2].put(2, 0, -4.3091051818000000e-01);

		matrices[3] = new Mat(3, 1, CvType.CV_64FC1);
		matrices[3].put(0, 0, -1.5424850578000000e+00);
		matrices[3].put(1, 0, -4.4878446834999998e-02);
		matrices[3].put(2, 0, -1.3423217227000001e-01);
		return matrices;
	}

	/**
	 * Indexed [cluster][point] for 5 clusters and 3 points each, the same shape as getDist. Each
	 * slot holds a 3x1 double column. normals[0][0] has length 1: 0.191² + 0.207² + 0.960² ≈
	 * 0.0365 + 0.0427 + 0.9208 ≈ 1.000.
	 */
	public static Mat[][] getNormals() {
		Mat[][] normals = new Mat[5][3];
		normals[0] = new Mat[3];
		normals[1] = new Mat[3];
		normals[2] = new Mat[3];
		normals[3] = new Mat[3];
		normals[4] = new Mat[3];
		// 0. cluster, 0. point
		normals[0][0] = new Mat(3, 1, CvType.CV_64FC1);
		// Fills rows 0 to 2 of the column in order. The blocks set point 0 of every cluster before
		// point 1, and each slot is set exactly once.
		normals[0][0].put(0, 0, 1.9096877988232641e-01);
		normals[0][0].put(1, 0, 2.0672547742409110e-01);
		normals[0][0].put(2, 0, 9.5958089919195293e-01);
		// 1. cluster 0. point
		normals[1][0] = new Mat(3, 1, CvType.CV_64FC1);
		normals[1][0].put(0, 0, -6.7776889354665850e-01);
		normals[1][0].put(1, 0, 1.3173276700294030e-01);
		normals[1][0].put(2, 0, 7.2337805125555710e-01);
		// 2. cluster 0. point
		normals[2][0] = new Mat(3, 1, CvType.CV_64FC1);
		normals[2][0].put(0, 0, 7.6528352670088967e-01);
		normals[2][0].put(1, 0, 8.8085538734806550e-02);
		normals[2][0].put(2, 0, 6.3763787656164800e-01);
		// 3. cluster 0. point
		normals[3][0] = new Mat(3, 1, CvType.CV_64FC1);
		normals[3][0].put(0, 0, -2.0486166114149850e-01);
		normals[3][0].put(1, 0, 2.6348501634224020e-02);
		normals[3][0].put(2, 0, 9.7843623004055670e-01);
		// 4. cluster 0. point
		normals[4][0] = new Mat(3, 1, CvType.CV_64FC1);
		normals[4][0].put(0, 0, -7.2659958090510776e-01);
		normals[4][0].put(1, 0, 9.1825284710890693e-02);
		normals[4][0].put(2, 0, 6.8089732420996157e-01);
		// 0. cluster, 1. point
		normals[0][1] = new Mat(3, 1, CvType.CV_64FC1);
		// From here on, point 1 of clusters 0 to 4 is set, then point 2. All 15 slots are filled
		// before return, so no element is null.
		normals[0][1].put(0, 0, 6.6923815456882737e-01);
		normals[0][1].put(1, 0, 1.6039365414613748e-01);
		normals[0][1].put(2, 0, 7.2553026689377963e-01);
		// 1. cluster 1. point
		normals[1][1] = new Mat(3, 1, CvType.CV_64FC1);
		normals[1][1].put(0, 0, -5.909587194788964e-01);
		normals[1][1].put(1, 0, 1.753268122951863e-01);
		normals[1][1].put(2, 0, 7.874187581981212e-01);
		// 2. cluster 1. point
		normals[2][1] = new Mat(3, 1, CvType.CV_64FC1);
		normals[2][1].put(0, 0, 6.485358744179397e-01);
		normals[2][1].put(1, 0, 1.359807772989757e-01);
		normals[2][1].put(2, 0, 7.489395488276238e-01);
		// 3. cluster 1. point
		normals[3][1] = new Mat(3, 1, CvType.CV_64FC1);
		normals[3][1].put(0, 0, 8.616467040172132e-02);
		normals[3][1].put(1, 0, 1.662897156934384e-01);
		normals[3][1].put(2, 0, 9.823051359069432e-01);
		// 4. cluster 1. point
		normals[4][1] = new Mat(3, 1, CvType.CV_64FC1);
		normals[4][1].put(0, 0, -6.001329709161769e-01);
		normals[4][1].put(1, 0, 1.231486401970565e-01);
		normals[4][1].put(2, 0, 7.903637324908951e-01);
		// 0. cluster, 2. point
		normals[0][2] = new Mat(3, 1, CvType.CV_64FC1);
		normals[0][2].put(0, 0, 7.578279134007709e-01);
		normals[0][2].put(1, 0, 1.264055432144669e-01);
		normals[0][2].put(2, 0, 6.400925654272898e-01);
		// 1. cluster 2. point
		normals[1][2] = new Mat(3, 1, CvType.CV_64FC1);
		normals[1][2].put(0, 0, -6.864235481750277e-01);
		normals[1][2].put(1, 0, 1.543312616597018e-01);
		normals[1][2].put(2, 0, 7.106367385558745e-01);
		// 2. cluster 2. point
		normals[2][2] = new Mat(3, 1, CvType.CV_64FC1);
		normals[2][2].put(0, 0, 7.290055815367612e-01);
		normals[2][2].put(1, 0, 1.103761623536229e-01);
		normals[2][2].put(2, 0, 6.755501201778703e-01);
		// 3. cluster 2. point
		normals[3][2] = new Mat(3, 1, CvType.CV_64FC1);
		normals[3][2].put(0, 0, -1.325782246919915e-03);
		normals[3][2].put(1, 0, 1.610623373148854e-01);
		normals[3][2].put(2, 0, 9.869433447772471e-01);
		// 4. cluster 2. point
		normals[4][2] = new Mat(3, 1, CvType.CV_64FC1);
		normals[4][2].put(0, 0, -7.199706543994748e-01);
		normals[4][2].put(1, 0, 1.09571473443511e-01);
		normals[4][2].put(2, 0, 6.853001889763418e-01);
		return normals;
	}

	/**
	 * Indexed [cluster][point], 5 by 3, with the same indexing as getNormals. All values are
	 * positive, from about 8.27 to 16.15.
	 */
	public static double[][] getDist() {
		double[][] dist = new double[5][3];
		dist[0] = new double[3];
		dist[1] = new double[3];
		dist[2] = new double[3];
		dist[3] = new double[3];
		dist[4] = new double[3];
		// 0. point of each cluster
		dist[0][0] = 1.4817329491977377e+01;
		// Each group sets one point index across clusters 0 to 4, so dist[4][0] is about 8.93 and
		// dist[0][2] about 8.27.
		dist[1][0] = 1.2243782364873894e+01;
		dist[2][0] = 1.1537036401112212e+01;
		dist[3][0] = 1.5263974470705320e+01;
		dist[4][0] = 8.9319274467064089e+00;
		// 1. point of each cluster
		dist[0][1] = 9.7902398338552653e+00;
		dist[1][1] = 1.3261577815976066e+01;
		dist[2][1] = 1.3358434180891733e+01;
		dist[3][1] = 1.6151919120376917e+01;
		dist[4][1] = 1.1255715966609326e+01;
		// 2. point of each cluster
		dist[0][2] = 8.2677036068690377e+00;
		dist[1][2] = 1.1994066369045491e+01;
		dist[2][2] = 1.2021174595706912e+01;
		dist[3][2] = 1.5997656480459963e+01;
		dist[4][2] = 9.0619220436704893e+00;
		return dist;
	}

	/**
	 * Point[5][4] gives five clusters with four points each, one point more per cluster than
	 * getNormals and getDist provide. points[c][p] is point p of cluster c, grouped by point index
	 * as in getDist.
	 */
	public static Point[][] getCentroids() {
		Point[][] points = new Point[5][4];
		points[0] = new Point[4];
		points[1] = new Point[4];
		points[2] = new Point[4];
		points[3] = new Point[4];
		points[4] = new Point[4];
		// 0. point of each cluster
		points[0][0] = new Point(5.1635410792043132e+02, 6.1891047553279237e+02);
		points[1][0] = new Point(6.9055965847327540e+02, 6.2351381852439897e+02);
		points[2][0] = new Point(8.8571800720835798e+02, 6.2800673692534628e+02);
		points[3][0] = new Point(1.0120260392632537e+03, 6.2121427347159406e+02);
		points[4][0] = new Point(1.1949230444009008e+03, 6.3930972494369604e+02);
		// 1. point of each cluster
		points[0][1] = new Point(5.6260329017548993e+02, 6.2110614931735141e+02);
		points[1][1] = new Point(6.9806951673113961e+02, 6.2219228575069960e+02);
		points[2][1] = new Point(8.5418360219689320e+02, 6.2255927348959703e+02);
		points[3][1] = new Point(9.4847316581881557e+02, 6.1772759680360535e+02);
		points[4][1] = new Point(1.1054280804879060e+03, 6.2751930562539761e+02);
		// 2. point of each cluster
		points[0][2] = new Point(3.2673103003466827e+02, 6.1894721132789647e+02);
		points[1][2] = new Point(4.9957182764267065e+02, 6.2322869389913728e+02);
		points[2][2] = new Point(6.9003348883971823e+02, 6.2732758346290590e+02);
		points[3][2] = new Point(8.0286371027093371e+02, 6.2052179434188680e+02);
		points[4][2] = new Point(9.8080348582891829e+02, 6.3732728361281838e+02);
		// 3. point of each cluster
		points[0][3] = new Point(6.8222604573720567e+02, 5.9768419260358616e+02);
		points[1][3] = new Point(8.4330753656808247e+02, 5.9854523111867219e+02);
		points[2][3] = new Point(1.0313214859606490e+03, 5.9894499450694471e+02);
		points[3][3] = new Point(1.1487623376242166e+03, 5.8968254121546678e+02);
		points[4][3] = new Point(1.3435116433341047e+03, 6.0362272614164612e+02);
		// All 20 slots are set above, so the returned array has no null entries.
		return points;
	}
}
