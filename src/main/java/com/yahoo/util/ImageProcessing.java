package com.yahoo.util;

import android.graphics.Bitmap;

/**
 * Compares two bitmaps by their red, green and blue histograms; the result lies in 0..1 when
 * neither histogram is empty.
 */
public class ImageProcessing {

	
	/**
	 * Multi dimensional histogram intersection of two bitmaps, using binSize bins
	 * per colour channel. Returns the intersection normalized by the smaller histogram sum.
	 */
	public static float MultiDimHistrogramIntersection(Bitmap bitmap1, Bitmap bitmap2, int binSize)
	{

		//capture image data
		int b2_w = bitmap2.getWidth();
		int b2_h = bitmap2.getHeight();
		// The row stride equals the width, so pixel (x, y) lands at rgb[y*w + x] as a packed ARGB
		// int.
		int [] rgb_2 = new int [b2_h*b2_w];
		bitmap2.getPixels(rgb_2, 0, b2_w, 0, 0, b2_w, b2_h);
		
		int b1_w = bitmap1.getWidth();
		int b1_h = bitmap1.getHeight();
		int [] rgb_1 = new int [b1_h*b1_w];
		bitmap1.getPixels(rgb_1, 0, b1_w, 0, 0, b1_w, b1_h);		
		
		
		//histogram_1
		int[]	red_histogram_1 	= new int [binSize];
		int[]	green_histogram_1	= new int [binSize];
		int[]	blue_histogram_1	= new int [binSize];
		
		// histogram_2
		int[]	red_histogram_2 	= new int [binSize];
		int[]	green_histogram_2 	= new int [binSize];
		int[]	blue_histogram_2 	= new int [binSize];
		
		
		// Both bitmaps are binned the same way; their sizes may differ because the result is
		// normalised.
		calculateIntensityHistogram(rgb_1, red_histogram_1, b1_w, b1_h, 0, binSize);
		calculateIntensityHistogram(rgb_1, green_histogram_1, b1_w, b1_h, 1, binSize);
		calculateIntensityHistogram(rgb_1, blue_histogram_1, b1_w, b1_h, 2, binSize);
		
		calculateIntensityHistogram(rgb_2, red_histogram_2, b2_w, b2_h, 0, binSize);
		calculateIntensityHistogram(rgb_2, green_histogram_2, b2_w, b2_h, 1, binSize);
		calculateIntensityHistogram(rgb_2, blue_histogram_2, b2_w, b2_h, 2, binSize);	
		
		
		// Long sums, since each total adds binSize^3 terms: 16 bins give 4096 terms.
		long minsum = 0;
		long h1_minsum=0;
		long h2_minsum=0;


		
		//intersect		
		for ( int i = 0; i < binSize; i++){
			for ( int j = 0; j < binSize; j++){
				for ( int k = 0; k < binSize; k++){
					// Each cell adds one red, one blue and one green bin count, so the loops cover
					// binSize^3 cells.
					int x1 = red_histogram_1[i] + blue_histogram_1[j] + green_histogram_1[k];
					int x2 = red_histogram_2[i] + blue_histogram_2[j] + green_histogram_2[k];
					minsum += Math.min( x1,x2 );
					h1_minsum += x1;
					h2_minsum += x2;
				}
			}
		}

		// If both bitmaps have no pixels, the divisor is 0 and the float result is NaN.
		return (float)minsum/(float)Math.min(h1_minsum, h2_minsum);

	}
	
	/**
	 * Fills histogram with the quantized values of one colour component,
	 * sampling every third pixel.
	 */
	private static void calculateIntensityHistogram(int[] rgb, int[] histogram, int width, int height, int component, int binSize){
			
	    //quantize step
		int step = ((256 + binSize - 1)/binSize); 
		
		// init histogram bins
		for(int bin = 0; bin < binSize; bin++){
			// Every bin is reset, so a caller may pass an array that already holds counts.
			histogram[bin]=0;
		}
		
		// The step is rounded up, so indices stay below binSize: 16 bins give step 16, and 255/16 =
		// 15; 12 bins give step 22, and 255/22 = 11.
		int pixVal,pix;


		if ( component == 0) { // Red: bits 23-16
			
			// Steps by 3 through the flat array, so 10 pixels sample indices 0, 3, 6 and 9.
			for (pix = 0; pix < width*height ; pix+=3) {
			    pixVal = (rgb[pix]>>16)&0xFF;
			    pixVal = pixVal/step;
				histogram [pixVal] ++;
			}

			
		} else if (component  == 1 ) { // Green: bits 15-8

			for (pix = 0; pix < width*height; pix+=3){
			    pixVal = ((rgb[pix]>>8)&0xFF);
			    pixVal = pixVal/step;
				histogram [pixVal] ++;
			}

		}
		else { //Blue: bits 7-0
			
			for (pix = 0; pix < width*height; pix+=3){
			    pixVal = (rgb[pix] & 0xFF);
			    pixVal = pixVal/step;
				histogram[pixVal] ++;	
			}
		}
		
	
		
	}
	
	
}
