/*
 * Loads a bitmap for an image source and memoizes it in a static map keyed by the source string. A
 * source that parses as an integer is decoded as a resource id; any other is reduced to its last
 * path segment without a query and opened as an asset file.
 */
package com.zalvafen.json;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvafen.main.MainActivity;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageCaching {
	public static Map<String,Bitmap> cached = new HashMap<String,Bitmap>();
	public static Bitmap getImageByUrl(Context act,String src){
		if(src == null){
			return null;
		}
		try{
				if(!cached.containsKey(src)){
					Bitmap bm = getBitmapFromAsset(act,src);
					// A failed load is cached as null, and containsKey still matches it, so that
					// source is not tried again.
					cached.put(src,bm);
					return bm;
					
				}else{
					return cached.get(src);
				}
				
			
		} catch(Exception e) {
			return null;
		}
    }

	@DebugLog
	public static Bitmap getBitmapFromAsset(Context act,String strName)
	{
		Bitmap bitmap = null;
		try {
			// a numeric name is a resource id, anything else an asset file
			int id = Integer.valueOf(strName);
			bitmap = BitmapFactory.decodeResource(act.getResources(),id);
			// If the resource decodes to null, the method returns null without trying assets,
			// because only an exception leads to the asset path.
			if(bitmap != null){
				return bitmap;
			}
		}catch (Exception e) {
			String s;
			try{
				s = strName.split("/")[strName.split("/").length-1];
				if(s.contains("?")){
					s = s.substring(0,s.indexOf("?"));
				}
			} catch (Exception e2) {
				return null;
			}
			// Uses MainActivity's static context rather than the act argument.
			AssetManager assetManager = MainActivity.act.getAssets();
			InputStream istr = null;
			try {
				istr = assetManager.open(s);
			} catch (IOException io) {
				// A missing asset returns null, since bitmap is still null here.
				return bitmap;
			}

			try {
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
			}catch (Exception e3) {
			}
		}
		return bitmap;
	}

}
