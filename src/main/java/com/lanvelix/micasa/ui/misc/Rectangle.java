/*
 * Models a width and height, taken from plain ints or a camera size, and measures how this source
 * rectangle fits a frame: orientation, aspect ratio, area, fit scale, power-of-two downsampling
 * and aspect mismatch.
 */
package com.lanvelix.micasa.ui.misc;

import android.hardware.Camera;

public class Rectangle {
	
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;
	
	private int mWidth;
	private int mHeight;
	
	
	
	public Rectangle(int width, int height){
		this.mWidth = width;
		this.mHeight = height;
	}
	
	public Rectangle(Camera.Size size){
		this.mWidth = size.width;
		this.mHeight = size.height;
	}
	
	public int getWidth(){
		return this.mWidth;
	}
	
	public int getHeight(){
		return this.mHeight;
	}
	
	/**
	 * Only a strictly taller rectangle is portrait; a square counts as landscape.
	 */
	public int getOrientation(){
		return (this.mHeight>this.mWidth ? 
				ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE);
	}
	
	public float getAspectRatio(){
		float aspectRatio = (float)this.mWidth/(float)this.mHeight;
		return aspectRatio;
	}
	
	public float getResolution(){
		return (this.mWidth * this.mHeight);
	}
	
	/**
	 * Scales to fit inside the frame: a relatively wider source matches widths, otherwise heights.
	 * E.g. 4000x3000 into 800x800 has ratio 1.33 > 1, giving 800/4000 = 0.2.
	 */
	public float getScalingFactor(Rectangle frame){
		float scalingFactor = 0.0f;		
		
		if (this.getAspectRatio() > frame.getAspectRatio()){
				scalingFactor = (float)(frame.getWidth())/(float)this.mWidth;
		} else {
			scalingFactor = (float)(frame.getHeight())/(float)this.mHeight;
		}
		
		return scalingFactor;		
	}
	
	// Rounds the zoom-out factor to the nearest power of two
	public int  getDownSamplingRate(Rectangle frame){
		int downSamplingRate = 1;
		
		// With scale 0.2, zoomOut is 5; log2(5) ≈ 2.32 rounds to 2, so the rate is 4.
		float zoomOut = 1.0f / this.getScalingFactor(frame);
		int power = (int) Math.round(Math.log(zoomOut) / Math.log(2.0));
		downSamplingRate = (int) Math.pow(2.0, power);
		
		return downSamplingRate;
	}
	
	public float getAspectVariance(Rectangle frame){
		float sourceAR = this.getAspectRatio();
		float targetAR = frame.getAspectRatio();
		// Zero when the ratios match; e.g. 4:3 against 16:9 gives |0.75 - 1.33| ≈ 0.58, and
		// swapping the two gives the same value.
		float aspectVariance = Math.abs((sourceAR/targetAR) - (targetAR/sourceAR));
		
		return aspectVariance;
	}

}
