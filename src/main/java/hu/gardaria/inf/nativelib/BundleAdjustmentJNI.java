/*
 * Prepares a hybrid bundle adjustment problem from camera intrinsics, rotations and translations
 * and from planar patches given by normals, distances, 2D centroids and affine transforms.
 * callHybridBA turns each rotation into a rotation vector and back-projects each patch centroid.
 * It then packs the state, observation and visibility arrays and fills the static newNormals and
 * newDistances. The getters return those shared fields, so callHybridBA must run first, and each
 * call replaces the earlier results.
 */
package hu.gardaria.inf.nativelib;

import android.util.Log;
import android.util.Pair;

import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.util.MatToArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class BundleAdjustmentJNI {

          private static String TAG = BundleAdjustmentJNI.class.getSimpleName();
          
  		/**
  		 * Strides of the packed arrays: cams holds cnp values per camera, state holds p3Dnp values
  		 * per patch after the camera block, and affineAndPoints2d holds p2Dnp values per centroid.
  		 */
  		private static final int cnp=6; //no. of outer camera parameters
  		private static final int p3Dnp=5; //no. of 3D point parameters
  		private static final int p2Dnp=6; //no. of 2D point parameters
  		
  		private static Mat[] newNormals;
  		private static double[] newDistances;
          
          static {
        	  Log.i(TAG, "JNI: Start loading bundle.cpp");
              System.loadLibrary("bundle");
           	  Log.i(TAG, "JNI: bundle.cpp successfully loaded.");
          }

          /**
           * Returns null until callHybridBA has run, and after that the very array built there.
           */
          public static  Mat[] getNewNormals(){
  			
  			return newNormals;
  		}
  		
  		public static double[] getNewDistances(){
  			
  			return newDistances;
  		}
  		
          
  		public static void callHybridBA(int cam_count, float[][] C, float[][] R, float[][] t,
  				Mat[] normals, int patch_count, Pair<Double,Double>[] centroids, Mat visib, Mat[] A, double[] distances) {
  			
  			//intrinsics per camera: f, principal point x, y
  			double[] intrinsics = new double[cam_count * 4];
  			//cameras: rotation vector (3), translation (tx,ty,tz)
  			double[] cams = new double[cam_count * cnp];
  			for (int i = 0; i < cam_count; i++) {
  				// Takes entries 0 and 4 of the nine-value camera array as they are, and negates
  				// entries 2 and 5.
  				intrinsics[i*4]= C[i][0];
  				intrinsics[i*4+1]= C[i][4];
  				intrinsics[i*4+2]= -C[i][2];
  				intrinsics[i*4+3]= -C[i][5];
  				
  				//orientation matrix -> rotation vector
  				Mat rot3x1=new Mat(3,1, CvType.CV_32F);
  				Mat R_mat = MatToArray.getMatFromArray(R[i],3,3);
  				// Rodrigues turns the 3x3 rotation matrix into its 3x1 axis-angle vector, whose
  				// components fill the first three of the camera's six slots.
  				Calib3d.Rodrigues(R_mat, rot3x1);
  				cams[i*cnp]= rot3x1.get(0,0)[0];
  	  			cams[i*cnp+1]= rot3x1.get(1,0)[0];
  	  			cams[i*cnp+2]= rot3x1.get(2,0)[0];
  	  			cams[i*cnp+3]= t[i][0];
  	  			cams[i*cnp+4]= t[i][1];
  	  			cams[i*cnp+5]= t[i][2];
  			}
  			
  			//backproject centroids using normals and distances
  			Mat[] centroids3D = new Mat[normals.length];
  			
  			// Only the first camera's matrix is inverted, so every centroid is back-projected
  			// through camera 0.
  			Mat K0 = MatToArray.getMatFromArray(convertFloatsToDoubles(C[0]),3,3);
  			Mat INV_K0 = K0.inv();
  			 
  			for(int i = 0; i<normals.length; ++i) {
  				Mat normal_vect3= Util.getNormalFromSphereCoord(normals[i]);
  				double distance=distances[i];
  				// centroids is read with stride cam_count, so it must hold cam_count entries per
  				// patch; with 3 cameras, patch 2 uses centroids[6].
  				centroids3D[i] = Util.calc3DCoords(normal_vect3, distance, INV_K0, centroids[i*cam_count]);
  			}
  		
  			//1 Make vector of camera params to be optimized: 
  			double[] state = new double[cams.length + centroids3D.length*3 + normals.length*2];
  			for(int i=0; i<cams.length; ++i) {
  				state[i]= cams[i];
  			}
  			// Each patch takes 5 slots after the camera block: its 3D centroid, then the first two
  			// entries of its normal Mat. With 2 cameras and 3 patches the length is 12 + 15 = 27,
  			// and patch 1 starts at 12 + 5 = 17.
  			for(int i=0; i<centroids3D.length; ++i) {
  				state[cams.length+i*p3Dnp] = centroids3D[i].get(0, 0)[0];
  				state[cams.length+i*p3Dnp+1] = centroids3D[i].get(1, 0)[0];
  				state[cams.length+i*p3Dnp+2] = centroids3D[i].get(2, 0)[0];
  				state[cams.length+i*p3Dnp+3] = normals[i].get(0, 0)[0];
  				state[cams.length+i*p3Dnp+4] = normals[i].get(1, 0)[0];
  			}
  			
  			//2 Make vector of affine transforms and 2D centroids
  			double[] affineAndPoints2d = new double[centroids.length*2 + A.length*4];
  			for(int i=0; i<centroids.length; ++i) {
  				// The array is sized 2 per centroid plus 4 per affine matrix but is written 6 per
  				// centroid, so A needs at least centroids.length entries. Each entry holds A's
  				// negated second column, then its first column, then the centroid x and y.
  				affineAndPoints2d[i*p2Dnp] = -A[i].get(0, 1)[0];
  				affineAndPoints2d[i*p2Dnp+1] = -A[i].get(1, 1)[0];
  				affineAndPoints2d[i*p2Dnp+2] = A[i].get(0, 0)[0];
  				affineAndPoints2d[i*p2Dnp+3] = A[i].get(1, 0)[0];
  				affineAndPoints2d[i*p2Dnp+4] = centroids[i].first;
  				affineAndPoints2d[i*p2Dnp+5] = centroids[i].second;
  		
  			}
  		
  			int[] vmask = new int[cam_count*patch_count];
  			for (int i = 0; i<cam_count; ++i) {
  				for (int j=0; j<patch_count; ++j) {
  					// Entry i*patch_count+j is the visibility of patch j in camera i, truncated to
  					// int from the double stored in visib.
  					vmask[i*patch_count+j] = (int) visib.get(i,j)[0];
  				}	
  			}	
  			
  			newNormals = new Mat[normals.length];
  			newDistances = new double[normals.length];
  			for (int i = 0; i < newNormals.length; i++) {
  				// Normals are stored in the form getNormalFromSphereCoord returns, not in the
  				// sphere coordinates that were passed in.
  				newNormals[i] = Util.getNormalFromSphereCoord(normals[i]);
  				newDistances[i] = distances[i]; //distances are passed through unchanged
  			}
  			
  		}

  		private static double[] convertFloatsToDoubles(float[] input)
  		{
  		    // Null input yields null; otherwise each float is widened to double, which loses
  		    // nothing.
  		    if (input == null)
  		    {
  		        return null;
  		    }
  		    double[] output = new double[input.length];
  		    for (int i = 0; i < input.length; i++)
  		    {
  		        output[i] = input[i];
  		    }
  		    return output;
  		}
  		
  		
  		
  		private static void print(double [] contents,String filename){
  			String dirPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR+ File.separator +"BA_TEST_DIR"+File.separator;
  			
  			// Creates the parent folders first, so opening the file under BA_TEST_DIR does not
  			// fail on a missing path.
  			File f=new File(dirPath+filename+".txt");
  			f.getParentFile().mkdirs();
  			FileOutputStream output = null;
  			try {
  			output = new FileOutputStream(f);
  			} catch (FileNotFoundException e) {e.printStackTrace();}
  	  	
  			PrintStream printStream=new PrintStream(output);
  		
  			for (int i = 0; i < contents.length; ++i) {
  				printStream.append(contents[i] + "\n");
  			}
  	
  			printStream.close();
  					
  		}
  		
  		private static void print(int cam_count,int centroids2dsize,int centroids3dsize, String filename) {
  			
  			String dirPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR+ File.separator +"BA_TEST_DIR"+File.separator;
  			
  			File f=new File(dirPath+filename+".txt");
  			f.getParentFile().mkdirs();
  			FileOutputStream output = null;
  			try {
  			output = new FileOutputStream(f);
  			} catch (FileNotFoundException e) {e.printStackTrace();}
  	  	
  			PrintStream printStream=new PrintStream(output);
  			
  			printStream.append("cam_count: "+cam_count+"\n");
  			printStream.append("centroids: "+centroids2dsize+"\n");
  			printStream.append("centroids3d: "+centroids3dsize+"\n");
  			printStream.close();
  			
  		}  
  
          private static native double[] hybridBA (double[] cams,double[] cents2d,int num_cams,int[] centr_vmask,double[]autocalib,int mask_size,int triPoints3d_size);
}
