/*
 * Holds one row of PhotoPlace items; getWidth sums their widths.
 */
package com.zaltatro.app;

import java.util.ArrayList;

public class PhotoRow {
	public final ArrayList<PhotoPlace> photos=new ArrayList<>();
	public int getWidth(){
		int s=0;
		for(Object photo: photos){
			s+=((PhotoPlace) photo).width;
		}
		return s;
	}
}
