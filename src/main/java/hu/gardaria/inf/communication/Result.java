/*
 * Bundles reconstruction output exchanged between peers: image sizes, two flattened matrices, and
 * per-patch data in int-keyed sparse arrays.
 */
package hu.gardaria.inf.communication;

import android.graphics.PointF;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;

import java.util.ArrayList;

public class Result {
    /**
     * count is the number of h_temp, dist and norm entries that MultiConn.receiveResult reads.
     */
    public int lw, lh, rw, rh, count;
    public float[] p1, p2;
    public SparseArray<Double> dist;
    public SparseArray<double[][]> h_temp;
    public SparseArray<ArrayList<PointF>> roistemp;
    public SparseBooleanArray failed;
    public SparseArray<Vector3D> norm;
    public String ip;
    public SparseArray<Pair<Double, Double>> orig_centroids,centroids;
    public SparseArray<double[]> As;

    public Result() {
    }

    /**
     * Shallow copy: the arrays and sparse arrays are shared with r, so changing an entry through
     * one Result shows in the other.
     */
    public Result(Result r) {
        this.lw = r.lw;
        this.lh = r.lh;
        this.rw = r.rw;
        this.rh = r.rh;
        this.p1 = r.p1;
        this.p2 = r.p2;
        this.count = r.count;
        this.roistemp = r.roistemp;
        this.h_temp = r.h_temp;
        this.dist = r.dist;
        this.norm = r.norm;
        this.ip = r.ip;
        this.failed = r.failed;
        this.centroids = r.centroids;
        this.orig_centroids = r.orig_centroids;
        this.As = r.As;
    }
}
