/*
 * Static geometry helpers on OpenCV Mat values, plus float and double medians and a file copy.
 * Points pass through a 3x3 homography as (x, y, 1) and are divided by the third result. The 3D
 * helpers share length, which reads the first three entries of a 3x1 or 1x3 Mat. getSphereCoord
 * turns a vector into a (polar angle, azimuth, length) triple, geom_Med averages such triples, and
 * getNormalFromSphereCoord maps a triple to a 3-vector.
 */
package hu.gardaria.inf.library;

import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Util {
	
	/**
	 * Lifts p to homogeneous form (x, y, 1) as a 3x1 column, forms H·p, and divides the
	 * first two results by the third.
	 */
	public static Point applyHomogRight(Mat H, Point p){
		
		Mat lifted = new Mat(3, 1, H.type());
		lifted.put(0, 0, new double[] { p.x });
		lifted.put(1, 0, new double[] { p.y });
		lifted.put(2, 0, new double[] { 1 });
		Mat product = new Mat(3, 1, H.type());
		// Beta is 0, so product is just H·lifted. Example: with H the identity, p = (2, 3) becomes
		// (2, 3, 1) and maps to (2, 3).
		Core.gemm(H, lifted, 1, new Mat(), 0, product);

		Point mappedPoint = new Point();
		// A third component of 0 makes these double divisions give Infinity or NaN.
		mappedPoint.x = product.get(0, 0)[0] / product.get(2, 0)[0];
		mappedPoint.y = product.get(1, 0)[0] / product.get(2, 0)[0];
		lifted.release();
		product.release();
		return mappedPoint;
	
	}
	
	/**
	 * Uses p as the row (x, y, 1) and forms p·H, which maps p with the transpose of H. Example: H
	 * = [[1,0,0],[0,1,0],[5,7,1]] and p = (2, 3) give (7, 10, 1), so the result is (7, 10).
	 */
	public static Point applyHomogLeft(Mat H, Point p){
		
		Mat lifted = new Mat(1, 3, H.type());
		lifted.put(0, 0, new double[] { p.x });
		lifted.put(0, 1, new double[] { p.y });
		lifted.put(0, 2, new double[] { 1 });
		Mat product = new Mat(1, 3, H.type());
		Core.gemm(lifted, H, 1, new Mat(), 0, product);

		Point mappedPoint = new Point();
		mappedPoint.x = product.get(0, 0)[0] / product.get(0, 2)[0];
		mappedPoint.y = product.get(0, 1)[0] / product.get(0, 2)[0];
		lifted.release();
		product.release();
		return mappedPoint;
	
	}

	/**
	 * Sorts a copy, so the caller's order is kept, then takes the middle value or the mean of the
	 * two middle ones. Example: {3, 1, 2} gives 2, and {4, 1, 3, 2} sorts to {1, 2, 3, 4} and
	 * gives (3 + 2) / 2 = 2.5. Empty input returns -1.
	 */
	public static float median(float[] values) {
		float median = -1;
		float[] f = Arrays.copyOf(values, values.length); 
		if (f != null && f.length > 0) {
			Arrays.sort(f);
			if (f.length > 1) {
				int middle = f.length / 2;
				if (f.length % 2 == 0) {
					float medianA = f[middle];
					float medianB = f[middle - 1];
					median = (medianA + medianB) / 2;
				} else {
					median = f[middle];
				}
			} else {
				median = f[0];
			}
		}
		return median;
	}

	public static double median(double[] values) {
		double median = -1;
		double[] f = Arrays.copyOf(values, values.length); 
		if (f != null && f.length > 0) {
			Arrays.sort(f);
			if (f.length > 1) {
				int middle = f.length / 2;
				if (f.length % 2 == 0) {
					double medianA = f[middle];
					double medianB = f[middle - 1];
					median = (medianA + medianB) / 2;
				} else {
					median = f[middle];
				}
			} else {
				median = f[0];
			}
		}
		return median;
	}
	
	/**
	 * One channel transfer copies all of src. FileOutputStream creates dst or truncates it, and
	 * closing each stream also closes its channel.
	 */
	public static void copy(File src, File dst) throws IOException {
	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream = new FileOutputStream(dst);
	    FileChannel inChannel = inStream.getChannel();
	    FileChannel outChannel = outStream.getChannel();
	    inChannel.transferTo(0, inChannel.size(), outChannel);
	    inStream.close();
	    outStream.close();
	}
	
	/**
	 * Iteratively reweighted average starting at the origin. Each point is weighted by 1/distance
	 * from the current estimate, for at most N rounds. Returns null when vectors is null or empty.
	 */
	public static Mat geom_Med(double[] distances, Mat[] vectors) {
        final double EPSILON = 1e-10;
        final int N = 50;

        // check for missing vectors
        if (vectors == null || vectors.length == 0) {
            return null;
        }

        Mat result = new Mat(3, 1, vectors[0].type());

        Mat[] normalsSphere = new Mat[vectors.length];

        // Convert normals into spherical coordinates
        for (int i = 0; i < vectors.length; i++) {
        	// getSphereCoord writes z/length back into each input, so the caller's vectors change.
        	normalsSphere[i] = getSphereCoord(vectors[i]);
        }

        // Iteratively reweighted averaging towards the geometric median
        Mat v;
        // The estimate starts at the zero triple, so the first weights are 1/length of each
        // triple. All averaging is done on the triples, so v is returned as a triple, not as a
        // Cartesian vector.
        v = Mat.zeros(3, 1, result.type());
        int j;
        Mat p;
        for (j = 0; j < N; j++) {
        	p = Mat.zeros(3, 1, v.type());
            double weightSum = 0;
            double weight;
            Mat _norm;
            for (int i = 0; i < normalsSphere.length; i++) {
            	// If the estimate lands exactly on a point, the distance is 0 and the weight is
            	// Infinity. The 1/weightSum test below then stops the loop.
            	weight = (1 / distance(v, normalsSphere[i]));
            	_norm = normalsSphere[i].clone();
            	_norm.put(0, 0, new double[]{_norm.get(0, 0)[0] * weight});
            	_norm.put(1, 0, new double[]{_norm.get(1, 0)[0] * weight});
            	_norm.put(2, 0, new double[]{_norm.get(2, 0)[0] * weight});
            	Core.add(_norm, p, p);
                weightSum = weightSum + weight;
            }
            // Ends early when the weights sum to nearly 0, or to so much that 1/weightSum falls
            // below EPSILON, as an Infinity weight causes.
            if(weightSum==Double.NaN || weightSum < EPSILON || (1/weightSum) < EPSILON){
            		return v;
            }
            // The next estimate is p / weightSum. With weights 1 and 1/3, the nearer triple counts
            // three times as much.
            Mat v_temp = new Mat(3, 1, p.type());
        	v_temp.put(0, 0, new double[]{p.get(0, 0)[0] / weightSum});
        	v_temp.put(1, 0, new double[]{p.get(1, 0)[0] / weightSum});
        	v_temp.put(2, 0, new double[]{p.get(2, 0)[0] / weightSum});
        	if(distance(v_temp, v)<EPSILON)
        		return v;
        	else
        		v = v_temp;
        }
        return v;
    }
	
	public static double distance(Mat v1, Mat v2){
		Mat tmp = new Mat();
		Core.subtract(v1, v2, tmp);
		return length(tmp);
	}
	
	/**
	 * Builds (-r·sinθ·cosφ, r·sinθ·sinφ, r·cosθ) from (θ, φ, r) in radians. Example: θ = π/2, φ =
	 * 0, r = 2 gives about (-2, 0, 0).
	 */
	public static Mat getNormalFromSphereCoord(Mat n){
		Mat temp = new Mat(3, 1, n.type());
        temp.put(0, 0, new double[]{-n.get(2, 0)[0] * Math.sin(n.get(0, 0)[0])*Math.cos(n.get(1, 0)[0])});
        temp.put(1, 0, new double[]{n.get(2, 0)[0] * Math.sin(n.get(0, 0)[0])*Math.sin(n.get(1, 0)[0])});
        temp.put(2, 0, new double[]{n.get(2, 0)[0] * Math.cos(n.get(0, 0)[0])});
        return temp;
	}
	
	/**
	 * Returns |p| / (n·p). Example: p = (0, 0, 2) with n = (0, 0, 1) gives 2 / 2 = 1, and a
	 * nonzero p at right angles to n gives Infinity.
	 */
	public static double getDistanceFromNormalAnd3DPoint(Mat p, Mat n){
		return length(p) / n.dot(p);
	}
	
	/**
	 * Returns (acos(z/l), atan2(y, x), l), with l the Euclidean length. z/l is stored into v
	 * before acos reads it. Example: (0, 0, 5) gives (0, 0, 5), and a zero vector gives NaN.
	 */
	public static Mat getSphereCoord(Mat v){
		Mat temp = new Mat(3, 1, v.type());
		double l = length(v);
        v.put(2, 0, new double[]{v.get(2, 0)[0] / l});
        temp.put(0, 0, new double[]{Math.acos(v.get(2, 0)[0])});
        temp.put(1, 0, new double[]{Math.atan2(v.get(1, 0)[0], v.get(0, 0)[0])});
        temp.put(2, 0, new double[]{l});
        return temp;
	}
	
	public static double length(Mat v){
		if(v.cols() == 3)
			return Math.sqrt(v.get(0, 0)[0]*v.get(0, 0)[0]+v.get(0, 1)[0]*v.get(0, 1)[0]+v.get(0, 2)[0]*v.get(0, 2)[0]);
		else
			return Math.sqrt(v.get(0, 0)[0]*v.get(0, 0)[0]+v.get(1, 0)[0]*v.get(1, 0)[0]+v.get(2, 0)[0]*v.get(2, 0)[0]);
	}
	
	public static Mat calc3DCoords(Mat norm, double dist, Mat K_inv, Pair<Double, Double> p) {
        final double EPSILON = 1e-10;

        Mat result = new Mat(3, 1, CvType.CV_64FC1);
        Mat temp = new Mat(3, 1, CvType.CV_64FC1);
        temp.put(0, 0, new double[]{p.first});
        temp.put(1, 0, new double[]{p.second});
        temp.put(2, 0, new double[]{1});
		Core.gemm(K_inv, temp, 1, new Mat(), 1, temp);
        temp = normalize(temp);
        double dot = norm.dot(temp);

        // A ray along the normal (dot = 1) would make the divisor below zero. Flipping the sign
        // makes the divisor -2, so d = dist / 2.
        if (Math.abs(dot - 1.0) < EPSILON) {
            dot *= -1;
        }
        // d = dist / (1 - dot) scales the unit ray. Example: dist = 2 gives d = 2 at dot = 0 and d
        // = 4 at dot = 0.5.
        double d = -dist / (dot - 1);
		result.put(0, 0, new double[]{temp.get(0, 0)[0] * d});
		result.put(1, 0, new double[]{temp.get(1, 0)[0] * d});
		result.put(2, 0, new double[]{temp.get(2, 0)[0] * d});
		
        return result;
    }
	
	public static Mat normalize(Mat m) {
		Mat res = m.clone();
		double l=length(m);
		res.put(0, 0, new double[]{res.get(0, 0)[0]/l});
		res.put(1, 0, new double[]{res.get(1, 0)[0]/l});
		res.put(2, 0, new double[]{res.get(2, 0)[0]/l});
		return res;
    }
	
	/**
	 * Solves three linear equations for X. The first two make the 3x4 row-major P1 project X onto
	 * point, and the third makes normal·X = -distance. Example: P1 = [I | 0], normal (0, 0, 1) and
	 * distance 5 give X = (-5x, -5y, -5).
	 */
	public static Mat Calculate3DCoordsFromDistAndNormal(Point point,
			 double distance, Mat normal, double[][] P1) {
    	Mat A = new Mat(3, 3, normal.type());
    	Mat B = new Mat(3, 1, normal.type());
    	for(int i=0; i<3; i++){
    		A.put(0, i, new double[]{point.x*P1[2][i]-P1[0][i]});
    		A.put(1, i, new double[]{point.y*P1[2][i]-P1[1][i]});
    	}
    	A.put(2, 0, new double[]{normal.get(0, 0)[0]});
    	A.put(2, 1, new double[]{normal.get(1, 0)[0]});
    	A.put(2, 2, new double[]{normal.get(2, 0)[0]});
    	B.put(0, 0, new double[]{(point.x*P1[2][3]-P1[0][3])*-1});
    	B.put(1, 0, new double[]{(point.y*P1[2][3]-P1[1][3])*-1});
    	B.put(2, 0, new double[]{distance*-1});
    	Mat Pm = new Mat();
    	Core.solve(A, B, Pm);
        return Pm;
	}
}
