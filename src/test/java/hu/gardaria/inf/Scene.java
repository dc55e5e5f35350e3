package hu.gardaria.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import hu.gardaria.inf.nativelib.AsiftJNI;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Two 640x480 views of a synthetic scene: two randomly textured planes meeting in a vertical
 * corner 4 units in front of camera 1 (plane 0 fills the left half of view a, plane 1 the right
 * half), seen by camera 1 = K1[I|0] and camera 2 = K2[R|t]. Plane i is normals[i]·X = distances[i]
 * in camera 1's frame, its normal pointing away from the camera.
 */
public class Scene {

	public final double[][] K1 = { { 500, 0, 320 }, { 0, 500, 240 }, { 0, 0, 1 } };
	public final double[][] K2 = { { 520, 0, 316 }, { 0, 520, 242 }, { 0, 0, 1 } };
	public final double[][] R;
	public final double[] t;
	public final double[][] normals = { unit(-0.55, 0.2, 0.8), unit(0.55, 0.2, 0.8) };
	public final double[] distances = { 4 * normals[0][2], 4 * normals[1][2] };
	/** One region per plane in view a, as x, y pairs. */
	public final int[][] rois = { { 90, 130, 260, 110, 275, 340, 110, 360 }, { 380, 120, 550, 140, 530, 350, 370, 330 } };
	/** The views of camera 1 and camera 2, BGR. */
	public final Mat a, b;

	public Scene(long seed) {
		nu.pattern.OpenCV.loadLocally();
		double yaw = Math.toRadians(8), c = Math.cos(yaw), s = Math.sin(yaw);
		R = new double[][] { { c, 0, s }, { 0, 1, 0 }, { -s, 0, c } };
		double[] centre = { 0.6, 0.05, 0.1 }; // camera 2's, turned 8 degrees back to the corner
		t = new double[3];
		for (int i = 0; i < 3; i++) {
			t[i] = -(R[i][0] * centre[0] + R[i][1] * centre[1] + R[i][2] * centre[2]);
		}
		Core.setRNGSeed((int) seed);
		Mat[] textures = { texture(), texture() };
		a = render(K1, new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, new double[3], textures);
		b = render(K2, R, t, textures);
	}

	/**
	 * Writes the test folder that ReconstructionPipeline's test mode reads: key_a_rgb.jpg,
	 * key_b_rgb.jpg, camamtx.txt, cambmtx.txt, and per region roi_i.txt and key_a_patch_0i.png.
	 */
	public void writeTestFolder(File folder, String key) throws IOException {
		folder.mkdirs();
		Imgcodecs.imwrite(new File(folder, key + "_a_rgb.jpg").getPath(), a);
		Imgcodecs.imwrite(new File(folder, key + "_b_rgb.jpg").getPath(), b);
		Files.writeString(new File(folder, "camamtx.txt").toPath(), matrixLine(K1));
		Files.writeString(new File(folder, "cambmtx.txt").toPath(), matrixLine(K2));
		for (int i = 0; i < rois.length; i++) {
			StringBuilder roi = new StringBuilder();
			Point[] points = new Point[rois[i].length / 2];
			for (int j = 0; j < points.length; j++) {
				points[j] = new Point(rois[i][2 * j], rois[i][2 * j + 1]);
				roi.append(rois[i][2 * j]).append(' ').append(rois[i][2 * j + 1]).append('\n');
			}
			Files.writeString(new File(folder, "roi_" + (i + 1) + ".txt").toPath(), roi);
			Mat mask = Mat.zeros(a.size(), CvType.CV_8U);
			Imgproc.fillPoly(mask, java.util.List.of(new MatOfPoint(points)), new Scalar(255));
			Mat patch = Mat.zeros(a.size(), a.type());
			a.copyTo(patch, mask);
			Imgcodecs.imwrite(new File(folder, key + "_a_patch_0" + (i + 1) + ".png").getPath(), patch);
		}
	}

	/** The keypoints of a picture, as the app's Matching computes them (half-size ASIFT, 2 tilts). */
	public static float[] keyPoints(File picture) {
		Bitmap b = BitmapFactory.decodeFile(picture.getPath());
		int w = b.getWidth(), h = b.getHeight();
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		AsiftJNI.initZoomSize(w / 2, h / 2);
		return AsiftJNI.getKeyPoints(pixels, w, h, 2);
	}

	/** Taps a region's corners (pixels of the picture) where the segmentation screen shows them. */
	public static void tapCorners(Host host, int[] roi) {
		for (int i = 0; i < roi.length; i += 2) {
			ImageView view = (ImageView) host.view("touchImageView");
			float[] p = { roi[i], roi[i + 1] };
			view.getImageMatrix().mapPoints(p);
			host.tap("touchImageView", p[0] / view.getWidth(), p[1] / view.getHeight());
		}
	}

	/** A 3x3 matrix row by row, as the devices send it. */
	public static float[] flat(double[][] m) {
		float[] f = new float[9];
		for (int i = 0; i < 9; i++) {
			f[i] = (float) m[i / 3][i % 3];
		}
		return f;
	}

	/** The log lines' uncertainty of each of the two planar regions: one line each, and small. */
	public static void assertSmallUncertainties(List<String> logLines) {
		List<String> uncertainties = logLines.stream().filter(l -> l.startsWith(">\tUncertainty: ")).toList();
		assertEquals(2, uncertainties.size());
		for (String line : uncertainties) {
			assertTrue(line, Float.parseFloat(line.substring(line.indexOf('=') + 1)) < 0.05);
		}
	}

	/** The angle between two directions, in degrees. */
	public static double angle(double[] a, double[] b) {
		double dot = 0, la = 0, lb = 0;
		for (int i = 0; i < 3; i++) {
			dot += a[i] * b[i];
			la += a[i] * a[i];
			lb += b[i] * b[i];
		}
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / Math.sqrt(la * lb)))));
	}

	private static String matrixLine(double[][] K) {
		StringBuilder line = new StringBuilder();
		for (double[] row : K) {
			for (double v : row) {
				line.append(line.length() == 0 ? "" : "\t").append(v);
			}
		}
		return line.append('\n').toString();
	}

	/** Random texture, coarse and fine blobs, no black pixels. */
	private static Mat texture() {
		Mat sum = new Mat(1024, 1024, CvType.CV_32FC3, Scalar.all(0));
		for (int cells : new int[] { 16, 64, 256 }) {
			Mat noise = new Mat(cells, cells, CvType.CV_32FC3);
			Core.randu(noise, 0, 1);
			Mat n = new Mat();
			Imgproc.resize(noise, n, sum.size(), 0, 0, Imgproc.INTER_CUBIC);
			Core.add(sum, n, sum);
		}
		Mat tex = new Mat();
		sum.convertTo(tex, CvType.CV_8UC3, 225 / 3.0, 30);
		return tex;
	}

	private Mat render(double[][] K, double[][] Rc, double[] tc, Mat[] textures) {
		int w = 640, h = 480;
		Mat image = new Mat(h, w, CvType.CV_8UC3);
		double[] depth = new double[w * h];
		java.util.Arrays.fill(depth, Double.MAX_VALUE);
		byte[] out = new byte[w * h * 3];
		for (int p = 0; p < normals.length; p++) {
			double[] n = normals[p];
			double[] u = unit(n[2], 0, -n[0]);
			double[] v = { n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0] };
			double texel = 12.0 / 1024;
			double[] origin = new double[3];
			for (int i = 0; i < 3; i++) {
				origin[i] = n[i] * distances[p] - 512 * texel * (u[i] + v[i]);
			}
			// texture pixel (x, y) lies at origin + texel * (x u + y v); its image is K (Rc X + tc)
			Mat H = new Mat(3, 3, CvType.CV_64F);
			for (int i = 0; i < 3; i++) {
				double ru = 0, rv = 0, ro = tc[i];
				for (int j = 0; j < 3; j++) {
					ru += Rc[i][j] * u[j] * texel;
					rv += Rc[i][j] * v[j] * texel;
					ro += Rc[i][j] * origin[j];
				}
				H.put(i, 0, ru, rv, ro);
			}
			Mat KH = new Mat();
			Core.gemm(mat(K), H, 1, new Mat(), 0, KH);
			Mat warped = new Mat();
			Imgproc.warpPerspective(textures[p], warped, KH, new Size(w, h));
			byte[] pixels = new byte[w * h * 3];
			warped.get(0, 0, pixels);
			// the plane in camera coordinates: nc·X = dc
			double[] nc = new double[3];
			double dc = distances[p];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					nc[i] += Rc[i][j] * n[j];
				}
				dc += nc[i] * tc[i];
			}
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double z = dc / (nc[0] * (x - K[0][2]) / K[0][0] + nc[1] * (y - K[1][2]) / K[1][1] + nc[2]);
					int i = y * w + x;
					if (z > 0 && z < depth[i]) {
						depth[i] = z;
						System.arraycopy(pixels, 3 * i, out, 3 * i, 3);
					}
				}
			}
		}
		image.put(0, 0, out);
		return image;
	}

	private static Mat mat(double[][] m) {
		Mat mat = new Mat(m.length, m[0].length, CvType.CV_64F);
		for (int i = 0; i < m.length; i++) {
			mat.put(i, 0, m[i]);
		}
		return mat;
	}

	private static double[] unit(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		return new double[] { x / l, y / l, z / l };
	}
}
