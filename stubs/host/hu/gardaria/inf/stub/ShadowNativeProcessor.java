/*
 * Stand-in for liblocproc (com.ralvilin.lk.locim2cam3.NativeProcessor), another maker's vision graph
 * library, in the plain-text files that modules/LocimUtils reads. Each half-size picture gets its
 * SIFT data (OpenCV SIFT, the strongest features) in <picture>.desc beside it; the sensor files
 * <node>.jpg.txt of a run directory give the nodes (main first) in locim_num0.log and, as the
 * preliminary group, the other nodes whose yaw and pitch are close to main's in locim0_cgroups.log;
 * the final group in locim0_groups.log is main and the preliminary members whose SIFT data match
 * main's well enough (ratio test). A .desc file holds the descriptors' rows and columns (ints), then
 * their floats.
 */
package hu.gardaria.inf.stub;

import com.ralvilin.lk.locim2cam3.NativeProcessor;

import hu.gardaria.inf.modules.LocimUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.SIFT;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeProcessor.class)
public class ShadowNativeProcessor {

	private static final int FEATURES = 500;
	private static final double YAW = 45, PITCH = 30;
	private static final int MIN_MATCHES = 20;

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Implementation
	protected int nlocPicProcImagesToFilteredSiftData(String dir) throws IOException {
		File[] pictures = new File(dir).listFiles((d, n) -> n.endsWith("_0.5.jpg"));
		for (File picture : pictures) {
			Mat descriptors = new Mat();
			SIFT.create(FEATURES).detectAndCompute(Imgcodecs.imread(picture.getPath(), Imgcodecs.IMREAD_GRAYSCALE), new Mat(),
					new MatOfKeyPoint(), descriptors);
			float[] values = new float[descriptors.rows() * descriptors.cols()];
			descriptors.get(0, 0, values);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(picture.getPath() + ".desc"))) {
				out.writeInt(descriptors.rows());
				out.writeInt(descriptors.cols());
				for (float v : values) {
					out.writeFloat(v);
				}
			}
		}
		return pictures.length;
	}

	@Implementation
	protected int nlocPicProcSensorsToPreliminaryGroups(String dir) throws IOException {
		List<String> nodes = new ArrayList<String>();
		for (String n : new File(dir).list((d, n) -> n.endsWith(".jpg.txt"))) {
			nodes.add(n.substring(0, n.length() - ".jpg.txt".length()));
		}
		nodes.sort((a, b) -> a.equals("main") ? -1 : b.equals("main") ? 1 : a.compareTo(b));
		double[] main = yawAndPitch(dir + "main.jpg.txt");
		try (PrintStream num = new PrintStream(dir + LocimUtils.NUM_LOG);
				PrintStream group = new PrintStream(dir + LocimUtils.CGROUPS_LOG)) {
			for (int id = 0; id < nodes.size(); id++) {
				num.println(id + " " + nodes.get(id));
				double[] node = yawAndPitch(dir + nodes.get(id) + ".jpg.txt");
				double yaw = Math.abs(node[0] - main[0]) % 360;
				if (id > 0 && Math.min(yaw, 360 - yaw) <= YAW && Math.abs(node[1] - main[1]) <= PITCH) {
					group.print(id + " ");
				}
			}
			group.println();
		}
		return nodes.size();
	}

	@Implementation
	protected int nlocPicProcGroupsAndDataToFinalGroups2(String thisnode, String dir, String dir2) throws IOException {
		Map<String, Integer> ids = LocimUtils.readLocim_num0_log(dir + LocimUtils.NUM_LOG);
		Mat own = descriptors(dir + thisnode + ".jpg.desc");
		StringBuilder group = new StringBuilder().append(ids.get(thisnode));
		HashSet<Integer> preliminary = LocimUtils.readLocim0_cgroups(dir, thisnode);
		for (Map.Entry<String, Integer> node : ids.entrySet()) {
			File desc = new File(dir + node.getKey() + ".jpg.desc");
			if (preliminary.contains(node.getValue()) && !node.getKey().equals(thisnode) && desc.isFile()
					&& matches(own, descriptors(desc.getPath())) >= MIN_MATCHES) {
				group.append(' ').append(node.getValue());
			}
		}
		Files.writeString(new File(dir2, LocimUtils.GROUPS_LOG).toPath(), group + "\n");
		return group.toString().split(" ").length;
	}

	/** Yaw(z) and Pitch(x) of a sensor file of library/CameraUtil. */
	private static double[] yawAndPitch(String file) throws IOException {
		double[] v = new double[2];
		for (String line : Files.readAllLines(new File(file).toPath())) {
			if (line.startsWith("Yaw(z): ")) {
				v[0] = Double.parseDouble(line.substring(8));
			} else if (line.startsWith("Pitch(x): ")) {
				v[1] = Double.parseDouble(line.substring(10));
			}
		}
		return v;
	}

	private static Mat descriptors(String file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			Mat m = new Mat(in.readInt(), in.readInt(), CvType.CV_32F);
			float[] values = new float[m.rows() * m.cols()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readFloat();
			}
			m.put(0, 0, values);
			return m;
		}
	}

	/** The matches that pass Lowe's ratio test. */
	private static int matches(Mat a, Mat b) {
		if (a.rows() < 2 || b.rows() < 2) {
			return 0;
		}
		List<MatOfDMatch> knn = new ArrayList<MatOfDMatch>();
		DescriptorMatcher.create(DescriptorMatcher.FLANNBASED).knnMatch(a, b, knn, 2);
		return (int) knn.stream().map(MatOfDMatch::toArray)
				.filter(m -> m.length == 2 && m[0].distance < 0.75 * m[1].distance).count();
	}
}
