/*
 * Estimates a planar patch's unit normal and its distance from two calibrated views, given a
 * binary patch mask, a homography between the views, two intrinsic matrices and the second
 * camera's 3x4 pose. run splits the pose into rotation and translation and builds both projection
 * matrices. It then runs doReconstruction on a new thread, first loading OpenCV asynchronously if
 * the native library is absent. doReconstruction maps the mask centroid through the homography and
 * derives the normal from the homography's local derivatives. It then fits the distance over every
 * mask pixel, fixes the normal's sign from the centroid's 3D depth, and hands all fields to the
 * finished listener on the UI thread.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.util.Calculate3DCoords;
import hu.gardaria.inf.util.MatToArray;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Range;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * run multiplies P2 by K2 in place, so each instance is meant for a single run; a second call
 * would take R and t from the already scaled matrix.
 */
public class Reconstruction extends PipelineSegment {
	private static final String TAG = "Reconstruction";

	/**
	 * P2 holds the constructor's pose until run replaces it with K2*P2; R and t are its rotation
	 * block and last column, copied out before that. A is filled by normalFromHomography.
	 */
	private Mat patch, H, R, t, K1, K2, P1, P2, normal, A;
	private double distance;
	/**
	 * cPoints is the mask centroid in 1-based pixel coordinates; cTargetPoints is its image under
	 * the homography given to the constructor.
	 */
	private Point cPoints, cTargetPoints;
	private int patchId;

	// OpenCV initialization of libraries
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			// Only a successful load starts the reconstruction; any other status goes to the base
			// handler, which needs mAppContext, and nothing is computed.
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Thread th = new Thread() {
					@Override
					public void run() {
						doReconstruction();
					}
				};
				th.start();
			}
				break;
			default: {
				// this callback was built before the constructor set the context
				mAppContext = context;
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	/**
	 * K1, K2 and P are deep-copied, so overwriting P2 leaves the caller's matrix alone. patch and
	 * H are kept as given, and the gray conversion later rewrites the caller's patch Mat.
	 */
	public Reconstruction(Context context, int patchId, Mat patch, Mat H, Mat K1, Mat K2, Mat P) {
		this.patchId = patchId;
		this.context = context;
		this.patch = patch;
		this.H = H;
		this.K1 = K1.clone();
		this.K2 = K2.clone();
		this.P2 = P.clone();
	}

	@Override
	public void run() {
		super.run();


		// Size takes width first, so P1 is the 3x4 [I|0]. R and t must be cloned before P2 is
		// overwritten below, or they would come from K2*P2.
		P1 = Mat.eye(new Size(4, 3), CvType.CV_64F);
		R = P2.submat(new org.opencv.core.Range(0, 3), new org.opencv.core.Range(0, 3)).clone();
		t = P2.col(3).clone();

		// P1 <- K1*P1
		Core.gemm(K1, P1, 1, new Mat(), 0, P1);
		// P2 <- K2*P2
		Core.gemm(K2, P2, 1, new Mat(), 0, P2);

		// Both branches end in doReconstruction on a background thread, so run returns before any
		// result exists; results arrive only through the listener.
		try {
			// Creating a Mat throws UnsatisfiedLinkError if the native library is not loaded yet
			new Mat();
			Thread th = new Thread() {
				@Override
				public void run() {
					doReconstruction();
				}
			};
			th.start();
		} catch (UnsatisfiedLinkError e) {
			// OpenCV - async init
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mLoaderCallback);
		}
	}

	private void doReconstruction() {
		try {
			Log.i(TAG, "Reconstruction started...");

			// A missing input ends the run silently, and the listener is never called.
			if (context == null || patch == null || H == null)
				return;
			// findNonZero needs a single-channel image, so 3- and 4-channel patches are converted
			// first.
			if (patch.channels() == 3 || patch.channels() == 4)
				Imgproc.cvtColor(patch, patch, Imgproc.COLOR_RGB2GRAY);

			// Locating the centroid of the patch
			Mat nzc = new Mat();
			Core.findNonZero(patch, nzc);
			double sX = 0, sY = 0;
			// Coordinates are shifted to 1-based, matching the shift in distanceFromHomography.
			// Example: pixels (0,0) and (2,4) sum to (4,6), giving centroid (2,3). An all-zero
			// patch gives 0/0, and the centroid becomes NaN.
			for (int i = 0; i < nzc.rows(); i++) {
				double[] point = nzc.get(i, 0);
				sX += point[0] + 1;
				sY += point[1] + 1;
			}
			cPoints = new Point(sX / nzc.rows(), sY / nzc.rows());

			cTargetPoints = Util.applyHomogLeft(H, cPoints);
			Log.i(TAG, "Centroid: " + cPoints.x + ", " + cPoints.y);

			// Deriving the normal from the homography
			H = H.t();
			// From here H refers to the transposed copy that t() returns. The normal must come
			// first, because distanceFromHomography rewrites H in place, and that rewritten H is
			// what the listener receives.
			normal = normalFromHomography(P1, P2, H, cPoints, cTargetPoints);

			// Deriving the distance from the homography
			distance = distanceFromHomography(H, normal, R, t, patch, K1, K2);

			// instantiate Point2D from Android OpenGL libraries
			ArrayList<Point2D> alp2d = new ArrayList<Point2D>();
			alp2d.add(new Point2D(cPoints.x, cPoints.y));
			// Only the centroid is lifted to 3D, solely to choose the normal's sign.
			ArrayList<Vertex3D> alv3d = Calculate3DCoords.Calculate3DCoordsFromDistAndNormal(
					alp2d, distance, MatToArray.getVector3DFromMat(normal, true),
					MatToArray.getArrayFromMat1channel(P1));
			// newnormal starts as a copy so it is correct whether or not the negation runs; the
			// final normal may have negative z even though normalFromHomography made z
			// non-negative.
			Mat newnormal = normal.clone();

			Log.d(TAG, "Patch centroid: " + alv3d.get(0).toString());
			// if the patch centroid has positive z -> flip normal
			if (alv3d.get(0).z > 0) {
				Log.w(TAG, "Negating normalvector!");
				Core.multiply(normal, new Scalar(-1), newnormal);
			}

			normal = newnormal.clone();
			newnormal.release();

			Log.i(TAG, "normal = [" + normal.get(0, 0)[0] + "; " + normal.get(1, 0)[0] + "; " + normal.get(2, 0)[0]
					+ "]");
			Log.i(TAG, "distance: " + distance);


			Log.i(TAG, "Done.");

			// The callback runs on the UI thread, so context must be an Activity; otherwise the
			// cast throws, the generic catch only prints it, and no result is delivered.
			if (mFinishedListener != null) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_RECONSTRUCTION, patchId,
								normal, distance, H, P1,
								cPoints, cTargetPoints, A, R, t);
					}
				});
			}

		} catch (OutOfMemoryError e) {
			// Either failure ends the run without calling the listener.
			Log.e(TAG, "Out of memory.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays null until setFinishedListener is called; it is read only at the end of
	 * doReconstruction.
	 */
	protected ReconstructionPipeline.IFinishedListener mFinishedListener;

	/**
	 * Returns a new unit 3x1 normal with non-negative z and, as a side effect, stores the 2x2
	 * matrix A in the field. The local Q and R shadow the fields, so the rotation field is
	 * untouched.
	 */
	private Mat normalFromHomography(Mat P1, Mat P2, Mat h, Point cPoints,
			Point cTargetPoints) {
		// doReconstruction always passes a target point; only a null one is computed here from h.
		if (cTargetPoints == null) {
			cTargetPoints = Util.applyHomogRight(h, cPoints);
		}
		// Constructing A, the h has to be row-major packed
		Mat gx1 = new Mat(3, 1, h.type());
		// Each g vector is a projection row minus the pixel coordinate times the third row, over
		// the first three columns. This is the linear form (p0 - x*p2) of the projection equation
		// x = p0·X / p2·X.
		gx1.put(0, 0, P1.get(0, 0)[0] - P1.get(2, 0)[0] * cPoints.x);
		gx1.put(1, 0, P1.get(0, 1)[0] - P1.get(2, 1)[0] * cPoints.x);
		gx1.put(2, 0, P1.get(0, 2)[0] - P1.get(2, 2)[0] * cPoints.x);

		Mat gy1 = new Mat(3, 1, h.type());
		gy1.put(0, 0, P1.get(1, 0)[0] - P1.get(2, 0)[0] * cPoints.y);
		gy1.put(1, 0, P1.get(1, 1)[0] - P1.get(2, 1)[0] * cPoints.y);
		gy1.put(2, 0, P1.get(1, 2)[0] - P1.get(2, 2)[0] * cPoints.y);

		Mat gx2 = new Mat(3, 1, h.type());
		gx2.put(0, 0, P2.get(0, 0)[0] - P2.get(2, 0)[0] * cTargetPoints.x);
		gx2.put(1, 0, P2.get(0, 1)[0] - P2.get(2, 1)[0] * cTargetPoints.x);
		gx2.put(2, 0, P2.get(0, 2)[0] - P2.get(2, 2)[0] * cTargetPoints.x);

		Mat gy2 = new Mat(3, 1, h.type());
		gy2.put(0, 0, P2.get(1, 0)[0] - P2.get(2, 0)[0] * cTargetPoints.y);
		gy2.put(1, 0, P2.get(1, 1)[0] - P2.get(2, 1)[0] * cTargetPoints.y);
		gy2.put(2, 0, P2.get(1, 2)[0] - P2.get(2, 2)[0] * cTargetPoints.y);

		// ghx and ghy share the divisor in s, which is h's third row applied to (x, y, 1). When
		// the target is h's image of the centroid, each row of A is the derivative of one mapped
		// coordinate with respect to x and y.
		Mat ghx = new Mat(1, 2, h.type());
		ghx.put(0, 0, h.get(0, 0)[0] - h.get(2, 0)[0] * cTargetPoints.x);
		ghx.put(0, 1, h.get(0, 1)[0] - h.get(2, 1)[0] * cTargetPoints.x);

		Scalar s = new Scalar(1 / (h.get(2, 0)[0] * cPoints.x + h.get(2, 1)[0] * cPoints.y + h.get(2, 2)[0]));
		Core.multiply(ghx, s, ghx);

		Mat ghy = new Mat(1, 2, h.type());
		ghy.put(0, 0, h.get(1, 0)[0] - h.get(2, 0)[0] * cTargetPoints.y);
		ghy.put(0, 1, h.get(1, 1)[0] - h.get(2, 1)[0] * cTargetPoints.y);

		Core.multiply(ghy, s, ghy);

		// Example: with h the identity and target equal to the centroid, s is 1, ghx is (1, 0),
		// ghy is (0, 1), and A is the identity.
		A = new Mat();
		List<Mat> lm = new ArrayList<Mat>();
		lm.add(ghx);
		lm.add(ghy);
		Core.vconcat(lm, A);

		Mat temp1 = new Mat();
		Mat temp2 = new Mat();

		// Three candidate Q/R pairs; the pair with the largest norm of Q x R is used
		Core.multiply(gy1.cross(gx2), new Scalar(A.get(1, 1)[0]), temp1);
		Core.multiply(gy2.cross(gx1), new Scalar(A.get(0, 0)[0]), temp2);
		Mat Q1 = new Mat();
		Core.subtract(temp1, temp2, Q1);
		Core.multiply(gx2.cross(gx1), new Scalar(A.get(1, 0)[0]), temp1);
		Core.multiply(gy1.cross(gy2), new Scalar(A.get(0, 1)[0]), temp2);
		Mat R1 = new Mat();
		Core.subtract(temp1, temp2, R1);

		Core.multiply(gy1.cross(gx2), new Scalar(A.get(1, 0)[0]), temp1);
		Core.multiply(gy1.cross(gy2), new Scalar(A.get(0, 0)[0]), temp2);
		Mat Q2 = new Mat();
		Core.subtract(temp1, temp2, Q2);
		Core.multiply(gx2.cross(gx1), new Scalar(A.get(1, 1)[0]), temp1);
		Core.multiply(gy2.cross(gx1), new Scalar(A.get(0, 1)[0]), temp2);
		Mat R2 = new Mat();
		Core.subtract(temp1, temp2, R2);

		Core.multiply(gy1.cross(gx2), new Scalar(A.get(0, 1)[0]), temp1);
		Core.multiply(gx2.cross(gx1), new Scalar(A.get(0, 0)[0]), temp2);
		Mat Q3 = new Mat();
		Core.subtract(temp1, temp2, Q3);
		Core.multiply(gy1.cross(gy2), new Scalar(A.get(1, 1)[0]), temp1);
		Core.multiply(gy2.cross(gx1), new Scalar(A.get(1, 0)[0]), temp2);
		Mat R3 = new Mat();
		Core.subtract(temp1, temp2, R3);

		double Qn1 = Core.norm(Q1.cross(R1));
		double Qn2 = Core.norm(Q2.cross(R2));
		double Qn3 = Core.norm(Q3.cross(R3));

		Mat Q = new Mat();
		Mat R = new Mat();
		double max_norm = 0;
		// Pair 2 wins ties with pair 1, and pair 3 must be strictly larger; if every norm is zero,
		// pair 2 is used.
		if (Qn1 > Qn2) {
			Q = Q1;
			R = R1;
			max_norm = Qn1;
		} else {
			Q = Q2;
			R = R2;
			max_norm = Qn2;
		}
		if (Qn3 > max_norm) {
			Q = Q3;
			R = R3;
		}

		Mat temp = new Mat();
		// n is divided by its Euclidean length. Example: (0, 3, -4) has length 5, becomes (0, 0.6,
		// -0.8), then is negated to (0, -0.6, 0.8) so z is non-negative.
		Mat n = Q.cross(R);

		Core.pow(n, 2, temp);
		Scalar a = Core.sumElems(temp);
		Core.divide(n, new Scalar(Math.sqrt(a.val[0])), n);
		if (n.get(2, 0)[0] < 0) {
			Core.multiply(n, new Scalar(-1), n);
		}

		// release resources
		gx1.release();
		// Mat data lives in native memory whose size the garbage collector does not see, so
		// intermediates are released explicitly; n is returned and kept.
		gy1.release();
		gx2.release();
		gy2.release();
		ghx.release();
		ghy.release();
		temp1.release();
		temp2.release();
		Q1.release();
		R1.release();
		Q2.release();
		R2.release();
		Q3.release();
		R3.release();
		Q.release();
		R.release();
		temp.release();

		return n;
	}


	/**
	 * Computes the distance from h, the normal n, the pose's R and t, and every nonzero pixel of
	 * mask w. h is overwritten in place with its intrinsics-removed, normalized form.
	 */
	private double distanceFromHomography(Mat h, Mat n, Mat R, Mat t, Mat w, Mat K1, Mat K2) {

		// A null intrinsic matrix is treated as the identity, leaving pixel coordinates unscaled.
		if (K1 == null)
			K1 = Mat.eye(new Size(3, 3), h.type());
		if (K2 == null)
			K2 = Mat.eye(new Size(3, 3), h.type());

		// Closed-form inverse of a zero-skew matrix [fx 0 cx; 0 fy cy; 0 0 1]; K1(0,1) and the
		// bottom row are never read. Example: fx=500, cx=320 give a first row of (0.002, 0,
		// -0.64).
		Mat iK1 = new Mat(3, 3, h.type());
		iK1.put(0, 0, 1 / K1.get(0, 0)[0]);
		iK1.put(0, 1, 0);
		iK1.put(0, 2, -K1.get(0, 2)[0] / K1.get(0, 0)[0]);
		iK1.put(1, 0, 0);
		iK1.put(1, 1, 1 / K1.get(1, 1)[0]);
		iK1.put(1, 2, -K1.get(1, 2)[0] / K1.get(1, 1)[0]);
		iK1.put(2, 0, 0);
		iK1.put(2, 1, 0);
		iK1.put(2, 2, 1);

		Mat iK2 = new Mat(3, 3, h.type());
		iK2.put(0, 0, 1 / K2.get(0, 0)[0]);
		iK2.put(0, 1, 0);
		iK2.put(0, 2, -K2.get(0, 2)[0] / K2.get(0, 0)[0]);
		iK2.put(1, 0, 0);
		iK2.put(1, 1, 1 / K2.get(1, 1)[0]);
		iK2.put(1, 2, -K2.get(1, 2)[0] / K2.get(1, 1)[0]);
		iK2.put(2, 0, 0);
		iK2.put(2, 1, 0);
		iK2.put(2, 2, 1);

		Mat temp = new Mat();

		// h = inv(K2)*h*K1
		Core.gemm(h, K1, 1, new Mat(), 0, temp);
		// Applies inverse K2 on the left with the same zero-skew formula per entry: rows 0 and 1
		// subtract cx or cy times row 2 and divide by fx or fy, and row 2 is copied.
		h.put(0, 0, (temp.get(0, 0)[0] - K2.get(0, 2)[0] * temp.get(2, 0)[0]) / K2.get(0, 0)[0]);
		h.put(0, 1, (temp.get(0, 1)[0] - K2.get(0, 2)[0] * temp.get(2, 1)[0]) / K2.get(0, 0)[0]);
		h.put(0, 2, (temp.get(0, 2)[0] - K2.get(0, 2)[0] * temp.get(2, 2)[0]) / K2.get(0, 0)[0]);
		h.put(1, 0, (temp.get(1, 0)[0] - K2.get(1, 2)[0] * temp.get(2, 0)[0]) / K2.get(1, 1)[0]);
		h.put(1, 1, (temp.get(1, 1)[0] - K2.get(1, 2)[0] * temp.get(2, 1)[0]) / K2.get(1, 1)[0]);
		h.put(1, 2, (temp.get(1, 2)[0] - K2.get(1, 2)[0] * temp.get(2, 2)[0]) / K2.get(1, 1)[0]);
		h.put(2, 0, (temp.get(2, 0)[0]));
		h.put(2, 1, (temp.get(2, 1)[0]));
		h.put(2, 2, (temp.get(2, 2)[0]));

		// h = (h/h(3,3));
		Core.divide(h, new Scalar(h.get(2, 2)[0]), h);

		// TN = t*n'
		Mat TN = new Mat();
		Core.gemm(t, n.t(), 1, new Mat(), 0, TN);

		// Calculate the points from the image and project with inv(K1)

		Mat pp1 = new Mat();
		Mat points = new Mat();
		Core.findNonZero(w, pp1);
		points = new Mat(2, pp1.rows(), h.type());
		// Pixels become 1-based homogeneous columns (x, y, 1), then iK1 maps them; rp1's last row
		// stays all ones because iK1's last row is (0, 0, 1).
		for (int i = 0; i < pp1.rows(); i++) {
			points.put(0, i, pp1.get(i, 0)[0] + 1);
			points.put(1, i, pp1.get(i, 0)[1] + 1);
		}

		points.push_back(Mat.ones(1, pp1.rows(), h.type()));

		Mat rp1 = new Mat(3, pp1.rows(), h.type());
		Core.gemm(iK1, points, 1, new Mat(), 0, rp1);

		// Equation to be fitted x^4, y^4, x^3*y, x*y^3, x^2*y^2, x^3, y^3,
		// x^2*y, x*y^2, x^2, y^2, x*y, x, y, 1

		Mat temp1 = new Mat();
		Mat temp2 = new Mat();
		Mat temp3 = new Mat();
		Mat temp4 = new Mat();
		Mat temp5 = new Mat();
		Mat temp6 = new Mat();
		Mat temp7 = new Mat();

		// Quadratic equation, 6 element
		Mat fp2_1 = new Mat();
		// Fp2 turns each 3x3 difference of outer products into six quadratic coefficients, and
		// their product forms a 6x6 table. The tables for rows 0 and 1 are summed and passed to
		// Fp4, giving dCFp4's 15 quartic coefficients.
		Core.gemm(h.row(2).t(), R.row(0), 1, new Mat(), 0, temp1);
		Core.gemm(h.row(0).t(), R.row(2), 1, new Mat(), 0, temp2);
		Core.subtract(temp1, temp2, temp3);
		Core.gemm(R.row(0).t(), TN.row(2), 1, new Mat(), 0, temp4);
		Core.gemm(R.row(2).t(), TN.row(0), 1, new Mat(), 0, temp5);
		Core.subtract(temp4, temp5, temp6);
		Core.gemm(Fp2(temp3).t(), Fp2(temp6), 1, new Mat(), 0, fp2_1);

		Mat fp2_2 = new Mat();
		Core.gemm(h.row(2).t(), R.row(1), 1, new Mat(), 0, temp1);
		Core.gemm(h.row(1).t(), R.row(2), 1, new Mat(), 0, temp2);
		Core.subtract(temp1, temp2, temp3);
		Core.gemm(R.row(1).t(), TN.row(2), 1, new Mat(), 0, temp4);
		Core.gemm(R.row(2).t(), TN.row(1), 1, new Mat(), 0, temp5);
		Core.subtract(temp4, temp5, temp6);
		Core.gemm(Fp2(temp3).t(), Fp2(temp6), 1, new Mat(), 0, fp2_2);
		Core.add(fp2_1, fp2_2, temp7);
		Mat dCFp4 = Fp4(temp7);

		// CFp4 repeats the construction, with TN instead of R in the first factor.
		Core.gemm(h.row(2).t(), TN.row(0), 1, new Mat(), 0, temp1);
		Core.gemm(h.row(0).t(), TN.row(2), 1, new Mat(), 0, temp2);
		Core.subtract(temp1, temp2, temp3);
		Core.gemm(R.row(0).t(), TN.row(2), 1, new Mat(), 0, temp4);
		Core.gemm(R.row(2).t(), TN.row(0), 1, new Mat(), 0, temp5);
		Core.subtract(temp4, temp5, temp6);
		Core.gemm(Fp2(temp3).t(), Fp2(temp6), 1, new Mat(), 0, fp2_1);

		Core.gemm(h.row(2).t(), TN.row(1), 1, new Mat(), 0, temp1);
		Core.gemm(h.row(1).t(), TN.row(2), 1, new Mat(), 0, temp2);
		Core.subtract(temp1, temp2, temp3);
		Core.gemm(R.row(1).t(), TN.row(2), 1, new Mat(), 0, temp4);
		Core.gemm(R.row(2).t(), TN.row(1), 1, new Mat(), 0, temp5);
		Core.subtract(temp4, temp5, temp6);
		Core.gemm(Fp2(temp3).t(), Fp2(temp6), 1, new Mat(), 0, fp2_2);
		Core.add(fp2_1, fp2_2, temp7);
		Mat CFp4 = Fp4(temp7);

		Mat temp8 = new Mat();
		Mat temp9 = new Mat();
		Mat P4 = new Mat();
		// One row per monomial, in Fp4's output order, so each coefficient lines up with its
		// monomial. Example: a ray (0.5, 2) adds 0.0625 to the x^4 row, 16 to y^4 and 0.25 to
		// x^3*y.
		Core.pow(rp1.row(0), 4, temp8);
		P4.push_back(temp8);
		Core.pow(rp1.row(1), 4, temp8);
		P4.push_back(temp8);
		Core.pow(rp1.row(0), 3, temp8);
		Core.multiply(temp8, rp1.row(1), temp9);
		P4.push_back(temp9);
		Core.pow(rp1.row(1), 3, temp8);
		Core.multiply(temp8, rp1.row(0), temp9);
		P4.push_back(temp9);
		Core.pow(rp1.row(0), 2, temp8);
		Core.pow(rp1.row(1), 2, temp9);
		Core.multiply(temp8, temp9, temp9);
		P4.push_back(temp9);
		Core.pow(rp1.row(0), 3, temp8);
		P4.push_back(temp8);
		Core.pow(rp1.row(1), 3, temp8);
		P4.push_back(temp8);
		Core.pow(rp1.row(0), 2, temp8);
		Core.multiply(temp8, rp1.row(1), temp9);
		P4.push_back(temp9);
		Core.pow(rp1.row(1), 2, temp8);
		Core.multiply(temp8, rp1.row(0), temp9);
		P4.push_back(temp9);
		Core.pow(rp1.row(0), 2, temp8);
		P4.push_back(temp8);
		Core.pow(rp1.row(1), 2, temp8);
		P4.push_back(temp8);
		Core.multiply(rp1.row(0), rp1.row(1), temp9);
		P4.push_back(temp9);
		P4.push_back(rp1.row(0));
		P4.push_back(rp1.row(1));
		P4.push_back(rp1.row(2));

		Mat sP4 = new Mat();
		// Summing each row and dividing by the point count gives each monomial's mean over the
		// patch.
		Core.reduce(P4, sP4, 2, Core.REDUCE_SUM);
		// Normalization
		Mat nsP4 = new Mat();
		Core.divide(sP4, new Scalar(pp1.rows()), nsP4);

		// Du = CFp4*rp1_xy_tilde;
		Mat Num = new Mat();
		Core.gemm(CFp4, nsP4, 1, new Mat(), 0, Num);

		// Del = dCFp4*rp1_xy_tilde;
		Mat Denom = new Mat();
		Core.gemm(dCFp4, nsP4, 1, new Mat(), 0, Denom);
		Mat distance = new Mat();
		// The result is minus the ratio; for example, Num 3 and Denom -1.5 give a distance of 2.
		Core.divide(Num, Denom, distance);

		Core.multiply(distance, new Scalar(-1), distance);

		// release resources
		iK1.release();
		iK2.release();
		temp.release();
		TN.release();
		pp1.release();
		points.release();
		rp1.release();
		temp1.release();
		temp2.release();
		temp3.release();
		temp4.release();
		temp5.release();
		temp6.release();
		temp7.release();
		fp2_1.release();
		fp2_2.release();
		dCFp4.release();
		CFp4.release();
		temp8.release();
		temp9.release();
		P4.release();
		sP4.release();
		nsP4.release();
		Num.release();
		Denom.release();

		// Only the single value is returned; the distance Mat itself is not released.
		return distance.get(0, 0)[0];
	}

	/**
	 * Treats A as products a_i*b_j of two quadratics ordered (x^2, y^2, xy, x, y, 1) and sums the
	 * entries that form the same quartic term. Example: x^2*y^2 comes from x^2*y^2, y^2*x^2 and
	 * xy*xy, hence A(0,1)+A(1,0)+A(2,2).
	 */
	private Mat Fp4(Mat A) {
		Mat b = new Mat(1, 15, A.type());
		b.put(0, 0, A.get(0, 0)[0]);
		b.put(0, 1, A.get(1, 1)[0]);
		b.put(0, 2, A.get(0, 2)[0] + A.get(2, 0)[0]);
		b.put(0, 3, A.get(1, 2)[0] + A.get(2, 1)[0]);
		b.put(0, 4, A.get(0, 1)[0] + A.get(1, 0)[0] + A.get(2, 2)[0]);
		b.put(0, 5, A.get(0, 3)[0] + A.get(3, 0)[0]);
		b.put(0, 6, A.get(1, 4)[0] + A.get(4, 1)[0]);
		b.put(0, 7, A.get(0, 4)[0] + A.get(4, 0)[0] + A.get(2, 3)[0] + A.get(3, 2)[0]);
		b.put(0, 8, A.get(1, 3)[0] + A.get(3, 1)[0] + A.get(2, 4)[0] + A.get(4, 2)[0]);
		b.put(0, 9, A.get(0, 5)[0] + A.get(5, 0)[0] + A.get(3, 3)[0]);
		b.put(0, 10, A.get(1, 5)[0] + A.get(5, 1)[0] + A.get(4, 4)[0]);
		b.put(0, 11, A.get(2, 5)[0] + A.get(5, 2)[0] + A.get(4, 3)[0] + A.get(3, 4)[0]);
		b.put(0, 12, A.get(3, 5)[0] + A.get(5, 3)[0]);
		b.put(0, 13, A.get(4, 5)[0] + A.get(5, 4)[0]);
		b.put(0, 14, A.get(5, 5)[0]);

		return b;
	}

	/**
	 * Gives the coefficients of (x, y, 1) A (x, y, 1)^T in the order x^2, y^2, xy, x, y, 1;
	 * off-diagonal pairs add into one term. Example: A(0,1)=2 and A(1,0)=3 give an xy coefficient
	 * of 5.
	 */
	private Mat Fp2(Mat A) {
		Mat b = new Mat(1, 6, A.type());
		b.put(0, 0, A.get(0, 0)[0]);
		b.put(0, 1, A.get(1, 1)[0]);
		b.put(0, 2, A.get(0, 1)[0] + A.get(1, 0)[0]);
		b.put(0, 3, A.get(0, 2)[0] + A.get(2, 0)[0]);
		b.put(0, 4, A.get(1, 2)[0] + A.get(2, 1)[0]);
		b.put(0, 5, A.get(2, 2)[0]);

		return b;
	}

	/**
	 * Must be set before the background computation ends, or no result is delivered.
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener iFinishedListener) {
		this.mFinishedListener = iFinishedListener;
	}
}
