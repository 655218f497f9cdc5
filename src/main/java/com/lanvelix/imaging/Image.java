/*
 * Holds image accessors; getSource returns null and both size lookups return 0.
 */
package com.lanvelix.imaging;

public class Image {

	public Object getSource(){
		return null;
	}
	
	public int getWidth(Object obj){
		return 0;
	}
	
	public int getHeight(Object obj){
		return 0;
	}
	
}
