/*
 * Process-wide store shared between the loading code and the viewer. Per-patch values (distance,
 * normal, homography, model, failure flag, centres, As) are kept in SparseArrays keyed by patch
 * index, alongside single camera matrices, image sizes, paths and the region lists. Getters hand
 * out the live collections, so changes made through them are seen by every other caller. clear()
 * discards the whole instance and resets the shared counter that amITheLast() advances, after
 * which getInstance() builds an empty one.
 */
package hu.gardaria.inf.openglviewer.util;

import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.model.IndexedModel;

import java.util.ArrayList;

public class PatchData {
	private SparseArray<Double>				dist			= new SparseArray<Double>();
	private SparseArray<Vector3D>			norm			= new SparseArray<Vector3D>();
	private double							P1[][];
	private double							cam_P2[][];
	private SparseArray<double[][]>			patch_H			= new SparseArray<double[][]>();
	private int								rw;
	private int								rh;
	private int								lw;
	private int								lh;
	/**
	 * Stays null until the first addModel call, so getModels() returns null before any model is
	 * added.
	 */
	private SparseArray<IndexedModel>		models			= null;
	private SparseBooleanArray				failed			= new SparseBooleanArray();
	private SparseArray<ArrayList<PointF>>	rois;
	private SparseArray<Pair<Double, Double>>	cent		= new SparseArray<Pair<Double, Double>>();
	private SparseArray<Pair<Double, Double>>	ori_cent	= new SparseArray<Pair<Double, Double>>();
	private SparseArray<double[]>			As				= new SparseArray<double[]>();
	/**
	 * Static, so it outlives a replaced instance; only amITheLast() increments it and only clear()
	 * resets it.
	 */
	private static int						data_loaded		= 0;
	private String							leftPath;
	private String							rightPath;

	// Singleton holder
	private static PatchData				holder			= new PatchData();

	// Instances are obtained through getInstance()
	protected PatchData() {
	}

	/**
	 * Objects already obtained keep their data; only later getInstance() calls see a fresh, empty
	 * instance.
	 */
	public static void clear() {
		holder = null;
		data_loaded = 0;
	}

	// Singleton retriever method
	public static PatchData getInstance() {
		if (holder == null) {
			holder = new PatchData();
		}
		return holder;
	}

	public SparseArray<Double> getDist() {
		return dist;
	}

	public void addDist(int i, Double dist) {
		this.dist.put(i, dist);
	}

	public SparseArray<Vector3D> getNorm() {
		return norm;
	}

	public void addNorm(int i, Vector3D norm) {
		this.norm.put(i, norm);
	}

	public double[][] getP1() {
		return P1;
	}

	public void setP1(double[][] p1) {
		P1 = p1;
	}

	public double[][] getCam_P2() {
		return cam_P2;
	}

	public void setCam_P2(double[][] cam_P2) {
		this.cam_P2 = cam_P2;
	}

	/**
	 * Returns null for an index that was never set, and setPatch_H_I replaces any matrix already
	 * stored under the same index.
	 */
	public double[][] getPatch_H_I(int i) {
		return patch_H.get(i);
	}

	public void setPatch_H_I(int i, double[][] patch_H_I) {
		patch_H.put(i, patch_H_I);
	}

	public SparseArray<double[][]> getPatch_H() {
		return patch_H;
	}

	public int getRightW() {
		return rw;
	}

	public void setRightW(int w) {
		this.rw = w;
	}

	public int getRightH() {
		return rh;
	}

	public void setRightH(int h) {
		this.rh = h;
	}

	public int getLeftW() {
		return lw;
	}

	public void setLeftW(int w) {
		this.lw = w;
	}

	public int getLeftH() {
		return lh;
	}

	public void setLeftH(int h) {
		this.lh = h;
	}

	public SparseArray<ArrayList<PointF>> getRois() {
		return rois;
	}

	public void setRois(SparseArray<ArrayList<PointF>> rois) {
		this.rois = rois;
	}

	/**
	 * 
	 * @param count
	 *            The number of values expected
	 * @return true if and only if this was the last element
	 */
	public synchronized boolean amITheLast(int count) {
		// Synchronized so that concurrent finishers each get a distinct count. With count 3 the
		// calls return false, false, true; any further call also returns true because the test is
		// >= rather than ==.
		data_loaded++;
		Log.d("PatchData", "data_loaded: " + data_loaded + ", count: " + count);
		return data_loaded >= count;
	}

	public String getLeftPath() {
		return leftPath;
	}

	public void setLeftPath(String leftPath) {
		this.leftPath = leftPath;
	}

	public String getRightPath() {
		return rightPath;
	}

	public void setRightPath(String rightPath) {
		this.rightPath = rightPath;
	}

	public void addModel(int i, IndexedModel m) {
		if (models == null) {
			models = new SparseArray<IndexedModel>();
		}
		models.put(i, m);
	}

	public SparseArray<IndexedModel> getModels() {
		return models;
	}

	public SparseBooleanArray getFailed() {
		return failed;
	}

	public void setFailed(SparseBooleanArray failed) {
		this.failed = failed;
	}

	/**
	 * The Boolean is unboxed by put, so passing null throws a NullPointerException.
	 */
	public void addFailed(int i, Boolean f) {
		failed.put(i, f);
	}

	public SparseArray<Pair<Double, Double>> getCent() {
		return cent;
	}

	public void setCent(int i, Pair<Double, Double> cent) {
		this.cent.put(i, cent);
	}

	public SparseArray<Pair<Double, Double>> getOri_cent() {
		return ori_cent;
	}

	public void setOri_cent(int i, Pair<Double, Double> ori_cent) {
		this.ori_cent.put(i, ori_cent);
	}

	public SparseArray<double[]> getAs() {
		return As;
	}

	public void setAs(int i, double[] as) {
		this.As.put(i, as);
	}
}
