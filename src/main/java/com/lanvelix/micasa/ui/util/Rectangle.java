package com.lanvelix.micasa.ui.util;

import android.hardware.Camera;

public class Rectangle {
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	private int mWidth=0;
	private int mHeight=0;

	public Rectangle(int w, int h){
		mWidth = w;
		mHeight = h;
	}

	public Rectangle(Camera.Size size) {
		mWidth = size.width;
		mHeight = size.height;
	}

	public int getWidth(){
		return mWidth;
	}

	public int getHeight(){
		return mHeight;
	}

	/**
	 * A square counts as landscape, since only taller-than-wide is portrait.
	 */
	public int getOrientation(){
		return mHeight > mWidth ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;

	}

	public float getAspectRatio(){
		// Zero height yields an infinite or NaN ratio.
		float ratio = (float)mWidth/(float)mHeight;
		return ratio;

	}

	public float getResolution(){
		float res = mWidth*mHeight;
		return res;
	}

	/**
	 * Factor that fits this rectangle inside the box: 400x200 into 100x100 is width-limited,
	 * giving 0.25.
	 */
	public float getScalingFactor(Rectangle boundingBox){
		float scalingFactor;

		if(getAspectRatio() > boundingBox.getAspectRatio()){
			scalingFactor = (float)boundingBox.getWidth()/mWidth;
		}else{
			scalingFactor= (float)boundingBox.getHeight()/mHeight;
		}
		return scalingFactor;

	}

	//The downsampling rate is the power of 2 nearest (in log scale) to the
	//inverse of the scaling factor needed to fit the bounding box
	public int getDownSamplingRate(Rectangle boundingBox){
		// E.g. factor 0.3 gives 3.33, log2 about 1.74, rounded to 2, so rate 4.
		float scalingProcent = 1/this.getScalingFactor(boundingBox);
		int exponent = (int)Math.round(Math.log(scalingProcent)/Math.log(2));
		int nearest2Power = (int)Math.pow(2, exponent);

		return nearest2Power;
	}

	//Aspect variance is used to indicate if two items have similar orientation.
	//It will be 0 for equal aspect ratios, and grows as they differ.
	public float getAspectVariance(Rectangle to){
		float myAspectRatio = this.getAspectRatio();
		float boundingBoxAspectRatio = to.getAspectRatio();
		// E.g. ratios 2 and 1 give |2 - 0.5| = 1.5.
		float aspectVariance = Math.abs((myAspectRatio/boundingBoxAspectRatio) - (boundingBoxAspectRatio/myAspectRatio));

		return aspectVariance;
	}
}
