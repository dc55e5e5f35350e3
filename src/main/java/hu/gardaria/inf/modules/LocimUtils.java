package hu.gardaria.inf.modules;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the vision graph files that NativeProcessor writes into a run directory:
 * locim_num0.log ("id name" per line: each picture's node id), locim0_cgroups.log (one line, the
 * node ids of the preliminary group of the main picture, main's own not among them) and
 * locim0_groups.log (one final group of node ids per line). Ids on a line are separated by spaces.
 */
public class LocimUtils {

	private static final String TAG = "LocimUtils";

	public static final String NUM_LOG = "locim_num0.log";

	public static final String CGROUPS_LOG = "locim0_cgroups.log";

	public static final String GROUPS_LOG = "locim0_groups.log";

	/**
	 * @return node name ("main" or a device ip) to node id
	 */
	public static HashMap<String, Integer> readLocim_num0_log(String path) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] s = line.trim().split(" ");
				if (s.length == 2) {
					ids.put(s[1], Integer.parseInt(s[0]));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + path + ": " + e.getMessage());
		}
		return ids;
	}

	/**
	 * @param dir run directory
	 * @param image the main picture the groups were built around (its node is "main" in dir)
	 * @return the node ids in the main picture's preliminary group
	 */
	public static HashSet<Integer> readLocim0_cgroups(String dir, String image) {
		Log.d(TAG, "Preliminary group of " + image);
		HashSet<Integer> group = new HashSet<Integer>();
		for (HashSet<Integer> g : readGroups(dir + CGROUPS_LOG)) {
			group.addAll(g);
		}
		return group;
	}

	/**
	 * @return the node ids of the final group that holds the node id, empty when none does
	 */
	public static HashSet<Integer> readLocim0_groups(String dir, Integer id) {
		for (HashSet<Integer> g : readGroups(dir + GROUPS_LOG)) {
			if (g.contains(id)) {
				return g;
			}
		}
		return new HashSet<Integer>();
	}

	private static java.util.ArrayList<HashSet<Integer>> readGroups(String path) {
		java.util.ArrayList<HashSet<Integer>> groups = new java.util.ArrayList<HashSet<Integer>>();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = br.readLine()) != null) {
				HashSet<Integer> g = new HashSet<Integer>();
				for (String id : line.trim().split(" ")) {
					if (!id.isEmpty()) {
						g.add(Integer.parseInt(id));
					}
				}
				groups.add(g);
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + path + ": " + e.getMessage());
		}
		return groups;
	}
}
