/*
 * Applies photo filters to Android bitmaps by rewriting each pixel's packed ARGB int. Most passes
 * copy the bitmap into an int array with getPixels, remap the red, green and blue channels through
 * small tone-curve helpers, optionally dim pixels by their distance from the centre, and write the
 * array back with setPixels. Some passes build a new ARGB_8888 bitmap and leave their input alone,
 * while contrastCurveAndDarkenCorners, decContrastCurve and darkenCorners overwrite the bitmap
 * they are given, so it must be mutable. The public filters chain these passes and recycle the
 * intermediate bitmaps they create.
 */
package cn.cydatix.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Holds no state; every method is static and works only on the bitmap passed in and on local pixel
 * arrays.
 */
public class PicUtils {	
	/**
	 * 根据原始图片Bitmap生成黑白照片
	 * @param sourceBitmap
	 * @return 传入图片的黑白照片
	 */
	public static Bitmap blackAndWhitePhoto(Bitmap sourceBitmap){
		// Saturation 0 turns the copy grey, and the source is left untouched because setSaturation
		// draws into a new bitmap.
		Bitmap resultBitmap=setSaturation(sourceBitmap, 0);
		// Safe to change in place because the bitmap from setSaturation is created with
		// createBitmap(width, height, config), which is mutable.
		contrastCurveAndDarkenCorners(resultBitmap, 0.8f, 0.7f);
		return resultBitmap;
	}
	
	/**
	 * 加深对比，柔化四边，直接修改传入图片的像素
	 * @param sourceBitmap source image
	 * @param strength from 0(none) to 1(the largest effect)
	 * @param radiusFactor radius of the free effect area, from 0 to 1
	 */
	private static void contrastCurveAndDarkenCorners(Bitmap sourceBitmap,float strength,float radiusFactor){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		// Stride equals width, so pixel (col, row) sits at index row*width+col; the loop below
		// recovers col and row from i this way.
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		//取图片原点和四个顶点的距离的最大值
		int number=(int)Math.sqrt((width/2)*(width/2)+(height/2)*(height/2));
		
		for(int i=0;i<lenth;i++){

			// Alpha is kept in its original top-byte position, so it can be ORed straight back in
			// without shifting.
			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// Blends the sine curve and the circle curve 8:1 and lifts the result by 40. For 0
			// this gives (0+0)/9+40 = 40. For 255 it gives (255*8+254)/9+40 = 294, which clamp
			// cuts to 255.
			R=clamp((sinCurveFunction(R)*8+circleCurveFunction(R))/9+40);
			G=clamp((sinCurveFunction(G)*8+circleCurveFunction(G))/9+40);
			B=clamp((sinCurveFunction(B)*8+circleCurveFunction(B))/9+40);
			
			// For width 200 and height 100, index 0 gives x = |0-100| = 100 and y = |0-50| = 50,
			// which is a distance of 111 from the centre.
			int x=Math.abs(i%width-width/2);
			int y=Math.abs(i/width-height/2);

			int distanceTocenterX=(int)Math.pow(x, 2);
			int distanceTocenterY=(int)Math.pow(y, 2);
			int distanceTocenter=(int)Math.sqrt(distanceTocenterX+distanceTocenterY);

			// Pixels nearer the centre than number*(1-radiusFactor) stay undimmed. With number =
			// (int)sqrt(100²+50²) = 111 and radiusFactor 0.7, that boundary is 33.3, so a corner
			// at distance 111 gives (int)77.7 = 77.
			int freeEffectRadius=(int)(distanceTocenter-(number*(1-radiusFactor)));
			if(freeEffectRadius>0){
				// The divisor is a float, so this is real division. Continuing the example,
				// (77/77.7)² ≈ 0.98, and with strength 0.8 a red of 200 becomes
				// (int)(200-200*0.98*0.8) = 42.
				float temp=(float) Math.pow(freeEffectRadius/(number*radiusFactor), 2.0);
				R=(int)(R-R*temp*strength);
				G=(int)(G-G*temp*strength);
				B=(int)(B-B*temp*strength);
			}

			// Each channel must fit in 8 bits before shifting, or it would spill into the
			// neighbouring channel when ORed.
			B=B<<0;
			G=G<<8;
			R=R<<16;
			int result=R|G|B|A;
			
			byteArray[i]=result;
		}
		// Writes back into the caller's bitmap, replacing its pixels.
		sourceBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
	}
	
	public static Bitmap greenNashvillePhoto(Bitmap sourceBitmap){
		// Strength 0.6 and focus radius factor 0.7 feed the distance-based dimming after the green
		// tint.
		Bitmap resultBitmap=greenNashvilleAndDarkenConers(sourceBitmap, 0.6f, 0.7f);
		return resultBitmap;
	}
	
	/**
	 * 绿色基调+降低对比度+暗角，返回新的图片
	 * @param sourceBitmap source image 源图像
	 * @param strength from 0(none) to 1(the largest effect) 非焦点区域强度
	 * @param radiusFactor radius of the free effect area, from 0 to 1 焦点区域范围
	 */
	private static Bitmap greenNashvilleAndDarkenConers(Bitmap sourceBitmap,float strength,float radiusFactor){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		int number=(int)Math.sqrt((width/2)*(width/2)+(height/2)*(height/2));
		
		for(int i=0;i<lenth;i++){
			
			int R=((byteArray[i]>>16)&0xff);//8-bits	
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// With factor 0.5, red and blue are pulled toward the 70–180 band, so 0 becomes 35 and
			// 255 becomes 217.
			R=decContrastFunction(R,0.5f);
			// Green is compressed linearly into 76..178, since 0 maps to 76 and 255 to (int)178.0.
			G=(int)(G*0.4+76);
			B=decContrastFunction(B,0.5f);
			
			int x=Math.abs(i%width-width/2);
			int y=Math.abs(i/width-height/2);
			
			int distanceTocenterX=(int)Math.pow(x, 2);
			int distanceTocenterY=(int)Math.pow(y, 2);
			int distanceTocenter=(int)Math.sqrt(distanceTocenterX+distanceTocenterY);
			
			int freeEffectRadius=(int)(distanceTocenter-(number*(1-radiusFactor)));
			if(freeEffectRadius>0){
				float temp=(float) Math.pow(freeEffectRadius/(number*radiusFactor), 2.0);
				R=(int)(R-R*temp*strength);
				G=(int)(G-G*temp*strength);
				B=(int)(B-B*temp*strength);
			}
			
			B=B<<0;
			G=G<<8;
			R=R<<16;
			int result=R|G|B|A;
			
			byteArray[i]=result;
		}
		// The result goes into a new bitmap, so the source keeps its pixels.
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}
	
	/**
	 * Shifts hue, saturation and value of every pixel by h, s and b through HSBfilterRGB and
	 * returns a new ARGB_8888 bitmap. Hue is in degrees, as used by Color.RGBToHSV.
	 */
	public static Bitmap HSBAdjustPhoto(Bitmap sourceBitmap,float h,float s,float b){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);

		for(int i=0;i<lenth;i++){
			// Each pixel is converted on its own, so the cost is one HSV round trip per pixel.
			int result=HSBfilterRGB(byteArray[i], h, s, b);
			byteArray[i]=result;
		}
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}

	/**
	 * cross process曲线+降低对比度+降低饱和度+暗角
	 * @param sourceBitmap
	 * @return
	 */
	public static Bitmap earlyBirdsPhoto(Bitmap sourceBitmap){
		// The order matters. crossProcessCurve returns a new bitmap, which decContrastCurve then
		// changes in place with no brightness offset. setSaturation at 0.5 copies it into another
		// bitmap, and only after that copy is the intermediate recycled. Finally the saturated
		// copy is dimmed in place.
		Bitmap bitmap = crossProcessCurve(sourceBitmap);
		decContrastCurve(bitmap,0);
		Bitmap resultBitmap=setSaturation(bitmap,0.5f);
		bitmap.recycle();
		darkenCorners(resultBitmap, 0.9f, 0.8f);
		return resultBitmap;
	}
	
	/**
	 * 对比度后面再跟一个brightness
	 * @param sourceBitmap
	 */
	private static void decContrastCurve(Bitmap sourceBitmap,int brightness){
		// Changes the given bitmap in place. brightness is added after contrast reduction, and
		// clamp keeps each channel in 0..255.
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];

		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		for(int i=0;i<lenth;i++){
            
            int R=((byteArray[i]>>16)&0xff);//8-bits	
            int G=((byteArray[i]>>8)&0xff);
            int B=(byteArray[i]&0xff);
            int A=(byteArray[i]&0xff000000);

            R=clamp(decContrastFunction(R, 0.5f)+brightness);
            G=clamp(decContrastFunction(G, 0.5f)+brightness);
            B=clamp(decContrastFunction(B, 0.5f)+brightness);

            R=R<<16;
            G=G<<8;
            B=B<<0;
            int result=R|G|B|A;

            byteArray[i]=result;
        }
		sourceBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
	}
	/**
	 * cross process+对比度后面再跟一个brightness
	 * @param sourceBitmap
	 * @return
	 */
	private static Bitmap crossProcessAnddecContreast(Bitmap sourceBitmap,int brightness){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		// The first pass applies the cross-process curves, red and green as a 4:1 sine/circle
		// blend and blue through curveFunction1.
		for(int i=0;i<lenth;i++){
			
			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			R=(sinCurveFunction(R)*4+circleCurveFunction(R))/5;
			G=(sinCurveFunction(G)*4+circleCurveFunction(G))/5;
			B=curveFunction1(B);
			
			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;
			byteArray[i]=result;
		}
		// The second pass reads the first pass's output back out of the new bitmap and reduces its
		// contrast with the brightness offset.
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		resultBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		for(int i=0;i<lenth;i++){
            
            int R=((byteArray[i]>>16)&0xff);//8-bits	
            int G=((byteArray[i]>>8)&0xff);
            int B=(byteArray[i]&0xff);
            int A=(byteArray[i]&0xff000000);

            R=clamp(decContrastFunction(R, 0.5f)+brightness);
            G=clamp(decContrastFunction(G, 0.5f)+brightness);
            B=clamp(decContrastFunction(B, 0.5f)+brightness);
            

            R=R<<16;
            G=G<<8;
            B=B<<0;
            int result=R|G|B|A;

            byteArray[i]=result;
        }
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}
	/**
	 * @param sourceBitmap
	 * @return
	 */
	public static Bitmap testPhoto(Bitmap sourceBitmap){
		// Builds a new bitmap with cross-process curves and reduced contrast, desaturates a copy
		// to 0.7, recycles the intermediate, then dims the corners of the copy in place.
		Bitmap bitmap=crossProcessTwikedAndDecContrast(sourceBitmap,0);
		Bitmap resultBitmap=setSaturation(bitmap,0.7f);
		bitmap.recycle();
		darkenCorners(resultBitmap, 0.6f, 0.7f);
		return resultBitmap;
	}

	/**
	 * R、B通道cross process曲线，G通道线性曲线+降低对比度
	 * @param sourceBitmap
	 * @return
	 */
	private static Bitmap crossProcessTwikedAndDecContrast(Bitmap sourceBitmap,int brightness){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];

		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);

		for(int i=0;i<lenth;i++){

			int R=((byteArray[i]>>16)&0xff);//8-bits	
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);

			// Unlike crossProcessCurve, the sine/circle blend goes to red and blue, and the linear
			// curve goes to green.
			R=(sinCurveFunction(R)*4+circleCurveFunction(R))/5;
			G=curveFunction1(G);
			B=(sinCurveFunction(B)*4+circleCurveFunction(B))/5;

			// Both stages run on the same values within one pass, so no intermediate bitmap is
			// needed.
			R=clamp(decContrastFunction(R, 0.5f)+brightness);
			G=clamp(decContrastFunction(G, 0.5f)+brightness);
			B=clamp(decContrastFunction(B, 0.5f)+brightness);

			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;

			byteArray[i]=result;
		}
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}
	
	/**
	 * 橘色主调（R+75，G+30，B-10）+降低对比度+暗角
	 * @param sourceBitmap
	 * @return
	 */
	public static Bitmap orangeNashvillePhoto(Bitmap sourceBitmap){
		// Strength 0.7 with radius factor 0.5 starts the dimming at half the centre-to-corner
		// distance.
		Bitmap resultBitmap=organgeNashvilleAndDarkenCorners(sourceBitmap, 0.7f, 0.5f);
		return resultBitmap;
	}
	
	/**
	 * Same structure as greenNashvilleAndDarkenConers, but each channel gets reduced contrast plus
	 * a fixed offset instead of the green remap, and the output is a new bitmap.
	 */
	private static Bitmap organgeNashvilleAndDarkenCorners(Bitmap sourceBitmap,float strength,float radiusFactor){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		int number=(int)Math.sqrt((width/2)*(width/2)+(height/2)*(height/2));
		
		for(int i=0;i<lenth;i++){
			
			int R=((byteArray[i]>>16)&0xff);//8-bits	
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// Offsets after contrast reduction: red 0 becomes clamp(35+75) = 110, and blue 0
			// becomes 35-10 = 25.
			R=clamp(decContrastFunction(R, 0.5f)+75);
			G=clamp(decContrastFunction(G, 0.5f)+30);
			B=clamp(decContrastFunction(B, 0.5f)-10);
			
			int x=Math.abs(i%width-width/2);
			int y=Math.abs(i/width-height/2);
			
			int distanceTocenterX=(int)Math.pow(x, 2);
			int distanceTocenterY=(int)Math.pow(y, 2);
			int distanceTocenter=(int)Math.sqrt(distanceTocenterX+distanceTocenterY);
			
			int freeEffectRadius=(int)(distanceTocenter-(number*(1-radiusFactor)));
			if(freeEffectRadius>0){
				float temp=(float) Math.pow(freeEffectRadius/(number*radiusFactor), 2.0);
				R=(int)(R-R*temp*strength);
				G=(int)(G-G*temp*strength);
				B=(int)(B-B*temp*strength);
			}
			
			B=B<<0;
			G=G<<8;
			R=R<<16;
			int result=R|G|B|A;
			
			byteArray[i]=result;
		}
		
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}
	/**
	 * XPRO＋nashville曲线+外向黑色边缘效果
	 * @param sourceBitmap
	 * @return
	 */
	public static Bitmap xProPlusNashvillePhoto(Bitmap sourceBitmap){
		// crossProcessCurve and nashvilleCurve each return a new bitmap, so the first is recycled
		// only once the second exists. The corners are then dimmed in place on the final bitmap.
		Bitmap bitmap=crossProcessCurve(sourceBitmap);
		Bitmap resultBitmap=nashvilleCurve(bitmap);
		bitmap.recycle();
		darkenCorners(resultBitmap, 0.6f, 0.5f);
		return resultBitmap;
	}
	
	/**
	 * cross process曲线
	 * @param sourceBitmap
	 * @return
	 */
	private static Bitmap crossProcessCurve(Bitmap sourceBitmap){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		for(int i=0;i<lenth;i++){
			
			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// For 255 the blend gives (255*4+254)/5 = 254, and for 0 it gives 0, so red and green
			// stay inside 0..255 without clamping.
			R=(sinCurveFunction(R)*4+circleCurveFunction(R))/5;
			G=(sinCurveFunction(G)*4+circleCurveFunction(G))/5;
			// Blue is lifted and compressed: 0 becomes 25 and 255 becomes (int)229.0 = 229.
			B=curveFunction1(B);
			
			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;
			byteArray[i]=result;
		}
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;
	}
	
	private static Bitmap nashvilleCurve(Bitmap sourceBitmap){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		for(int i=0;i<lenth;i++){
			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// lightenDarkFunction can return up to 257. Fed through the sine and circle curves,
			// 257 gives 254 and 253, so the blend still fits in 8 bits.
			R=(sinCurveFunction(lightenDarkFunction(R))*4+circleCurveFunction(lightenDarkFunction(R)))/5;
			G=lightenDarkFunction(G);
			// Only values above 130 are scaled, so 257 becomes clamp((int)241.3) = 241 while lower
			// values pass through unchanged.
			if(G>130){
				G=clamp((int)(G*0.9f+10));
			}
			// Blue 255 becomes lightenDark 257, then (int)(257*0.8+10) = 215.
			B=clamp((int)(lightenDarkFunction(B)*0.8f+10));
			
			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;
			byteArray[i]=result;
		}
		Bitmap resulteBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		resulteBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resulteBitmap;
	}
	private static Bitmap crossProcessAndNashvilleAndDarkenConers(Bitmap sourceBitmap){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		for(int i=0;i<lenth;i++){

			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			R=(sinCurveFunction(R)*4+circleCurveFunction(R))/5;
			G=(sinCurveFunction(G)*4+circleCurveFunction(G))/5;
			B=curveFunction1(B);
			
			// Runs the Nashville curves on the cross-processed values in the same pass, so it
			// matches crossProcessCurve followed by nashvilleCurve without the intermediate
			// bitmap.
			R=(sinCurveFunction(lightenDarkFunction(R))*4+circleCurveFunction(lightenDarkFunction(R)))/5;
			G=lightenDarkFunction(G);
			if(G>130){
				G=clamp((int)(G*0.9f+10));
			}
			B=clamp((int)(lightenDarkFunction(B)*0.8f+10));
			
			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;
			byteArray[i]=result;
		}
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);;
		resultBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resultBitmap;

	}
	
	public static Bitmap nashvillePhoto(Bitmap sourceBitmap){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		for(int i=0;i<lenth;i++){
			int R=((byteArray[i]>>16)&0xff);
			int G=((byteArray[i]>>8)&0xff);
			int B=(byteArray[i]&0xff);
			int A=(byteArray[i]&0xff000000);
			
			// Applies the same per-channel curves as nashvilleCurve directly to the source and
			// returns a new bitmap.
			R=(sinCurveFunction(lightenDarkFunction(R))*4+circleCurveFunction(lightenDarkFunction(R)))/5;
			G=lightenDarkFunction(G);
			if(G>130){
				G=clamp((int)(G*0.9f+10));
			}
			B=clamp((int)(lightenDarkFunction(B)*0.8f+10));
			
			R=R<<16;
			G=G<<8;
			B=B<<0;
			int result=R|G|B|A;
			byteArray[i]=result;
		}
		Bitmap resulteBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		resulteBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
		return resulteBitmap;
	}
	
	private static int sinCurveFunction(int x){
		// Half-period sine that maps 0..255 onto itself in an S shape: 0 gives 0, 255 gives 255
		// and 127 gives 126. It steepens the midtones and flattens the ends.
		int y=(int) (255*(Math.sin((Math.PI*x)/255-Math.PI/2)+1)/2);
		return y;
	}
	
	/**
	 * Linear curve from 25 at input 0 to 229 at input 255.
	 */
	private static int curveFunction1(int x){
		int y=(int)(0.8f*x+25);
		return y;
	}
	
	/**
	 * 由两段四分之一圆组成的S形曲线，圆心分别在(0,127)和(255,127)，半径127
	 * if x between [0,127], returns 127 - sqrt(127^2 - x^2)
	 * else returns 127 + sqrt(127^2 - (255-x)^2)
	 * @param x
	 * @return
	 */
	private static int circleCurveFunction(int x){
		int y;
		int halfRadius=127;
		int circleRadius=127;
		
		// Inputs up to 127 use the lower quarter circle. 0 gives 127-127 = 0, and 127 gives 127-0
		// = 127.
		if(x<=halfRadius) {
			y=-(int)Math.sqrt(circleRadius*circleRadius-x*x);
			y+=halfRadius;
		} else {
			// Mirrors the input so the upper quarter is measured from 255. 255 gives 127+127 =
			// 254, so the top of the curve is 254, not 255.
			x=(255-x);
			y=(int)Math.sqrt(circleRadius*circleRadius-x*x);
			y+=halfRadius;
		}
		return y;
	}
	/**
	 * 暗角效果
	 * @param sourceBitmap
	 * @param strength
	 * @param radiusFactor
	 */
	private static void darkenCorners(Bitmap sourceBitmap,float strength,float radiusFactor){
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		int lenth=width*height;
		int[] byteArray=new int[lenth];
		
		sourceBitmap.getPixels(byteArray, 0, width,0, 0, width, height);
		
		// number is the integer distance from the centre to a corner. It scales both the start of
		// the dimming and its falloff.
		int number=(int)Math.sqrt((width/2)*(width/2)+(height/2)*(height/2));
		
		for(int i=0;i<lenth;i++){
			
			int x=Math.abs(i%width-width/2);
			int y=Math.abs(i/width-height/2);
			
			int distanceTocenterX=(int)Math.pow(x, 2);
			int distanceTocenterY=(int)Math.pow(y, 2);
			int distanceTocenter=(int)Math.sqrt(distanceTocenterX+distanceTocenterY);
			
			int freeEffectRadius=(int)(distanceTocenter-(number*(1-radiusFactor)));
			
			//若超过圆半径，像素乘以衰减系数
			if(freeEffectRadius>0){
				int R=((byteArray[i]>>16)&0xff);
				int G=((byteArray[i]>>8)&0xff);
				int B=(byteArray[i]&0xff);
				int A=(byteArray[i]&0xff000000);
				
				// The squared falloff is 0 at the edge of the free area and about 1 near the
				// corners. strength sets how much of each channel is removed at that point.
				float temp=(float) Math.pow(freeEffectRadius/(number*radiusFactor), 2.0);
				R=(int)(R-R*temp*strength);
				G=(int)(G-G*temp*strength);
				B=(int)(B-B*temp*strength);
				
				R=R<<16;
				G=G<<8;
				B=B<<0;
				int result=R|G|B|A;
				byteArray[i]=result;
			}
		}
		sourceBitmap.setPixels(byteArray, 0, width,0, 0, width, height);
	}
	/**
	 * 调整饱和度，返回新的图片
	 * @param sourceBitmap
	 * @param saturation
	 * @return
	 */
	private static Bitmap setSaturation(Bitmap sourceBitmap,float saturation){
		ColorMatrix colorMatrix=new ColorMatrix();
		colorMatrix.setSaturation(saturation);//设置饱和度，0为灰度，1为原图
		
		int width=sourceBitmap.getWidth();
		int height=sourceBitmap.getHeight();
		// The output copies the source's config and is drawn through the colour filter, so the
		// source is never modified.
		Bitmap resultBitmap=Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
		Canvas madCanvas=new Canvas(resultBitmap);
		
		Paint paint=new Paint();
		ColorMatrixColorFilter colorFilter=new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(colorFilter);
		
		madCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
		return resultBitmap;
	}

	/**
	 * 画素值大于255，返回255；小于0，返回0
	 * clamp the pixel value into [0,255]
	 * @param R
	 * @return
	 */
	private static int clamp(int R){
		return R>255 ? 255 : (R<0 ? 0:R);
	}
	/**
	 * Reduce contrast: dark colors become brighter and bright colors darker
	 * if (R<70) R = R + (70 - R ) * factor
	 * if R is between 70 to 180 which is middle color ignore it
	 * if (R>180) R = R - (R- 180) * factor
	 * the pixel is [0,255]
	 * @param R
	 * @param factor
	 * @return
	 */
	private static int decContrastFunction(int R,float factor){
		// With factor 0.5, 0 becomes 35 and 255 becomes (int)217.5 = 217, while 70..180 is
		// returned unchanged.
		if(R<70){
			R=(int)(R+(70-R)*factor);
		}else if(R>180){
			R=(int)(R-(R-180)*factor);
		}
		return R;
	}

	/**
	 * HSV is consisted with Hue , Saturation and Value Brightness
	 * get a pixel's R G B, translate it to H S V with Color.RGBToHSV
	 * H=hue+h S=saturation+s V=brightness+b
	 * and translate back to R G B, keeping the original alpha
	 * @param rgb
	 * @param h
	 * @param s
	 * @param b
	 * @return
	 */
	private static int HSBfilterRGB(int rgb, float h, float s, float b)
	{ 
		// Alpha is split off first because RGBToHSV takes only the three colour channels.
		float[] hsv=new float[3];
		int a = rgb & 0xff000000; 
		int r = (rgb >> 16) & 0xff; 
		int g = (rgb >> 8) & 0xff; 
		int b0 = rgb & 0xff; 

		Color.RGBToHSV(r, g, b0, hsv);
		// Each of the three is shifted on its own: the hue wraps round the 360 degrees, saturation
		// and brightness stop at zero.
		if ((hsv[0] + h) >= 0.0f) 
			hsv[0] += h; 
		else
			hsv[0] = hsv[0] + h + 360.0f;
		if ((hsv[1] + s) >= 0.0f) 
			hsv[1] += s; 
		else
			hsv[1] = 0.0f;
		if ((hsv[2] + b) >= 0.0f) 
			hsv[2] += b; 
		else
			hsv[2] = 0.0f;

		// & binds tighter than |, so the alpha from HSVToColor is masked away and the pixel's
		// original alpha is ORed back in.
		return Color.HSVToColor(hsv) & 0x00ffffff | a; 
	}
	/**
	 * Piecewise linear lift: 0 becomes 30, 99 becomes 178, 100 becomes 180, and 255 becomes 257.
	 * Callers must clamp or pass the result through curves that bring it back into 0..255.
	 */
	private static int lightenDarkFunction(int x){
		int y;
		if(x<100){
			y=(int)(1.5*x+30);
		}else {
			y=(int)(0.5*x+130);
		}
		return y;
	}

}
