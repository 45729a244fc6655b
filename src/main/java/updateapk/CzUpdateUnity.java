/*
 * Static helpers for the updater: split the config text into useful lines, store and read one int
 * per key in SharedPreferences, and create folders.
 */
package updateapk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CzUpdateUnity {
	/**
	 * Skips lines that contain "#" or "!" anywhere, or are empty; with cutequal it keeps the text
	 * after the first "=", so "x=a|b" gives "a|b". It returns an empty array when no line is kept
	 * and null only after an IOException.
	 */
	public static String[] readLongText(String text, boolean cutequal){
		String[] textcontent = null;
		int len = 0;
		InputStream is = new ByteArrayInputStream(text.getBytes());
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String strline = null;
		StringBuffer strbuf = new StringBuffer();
		try {
			while (true) {
				strline = reader.readLine();
				if (strline == null) 
					break;
				if(strline.contains("#")||strline.contains("!")||strline.equals("\n")||strline.equals("\r")||strline.equals(""))
					continue;
				if(cutequal && strline.contains("=")){
					int sindex = strline.indexOf("=");
					strline = strline.substring(sindex+1);
				}
				strbuf.append(strline + "\n");
				len = len + 1;
			}
			textcontent = new String[len];
			if (len > 0)
				textcontent = strbuf.toString().split("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return textcontent;
	}
	
	public static void setIntValueByKey(Context context, String key, int value) {
		// Each key gets its own preferences file named after the key, and commit writes
		// synchronously.
		SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getIntValueByKeyAndDefReturn(Context context, String key, int preferDef) {
		SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return sp.getInt(key, preferDef);
	}
	
	/**
	 * Same slash trimming as in CzUpdateAPK but without the permission changes; an empty string
	 * throws.
	 */
	public static void makeDirectory(String dir) {
		/** 如果传入的路径最后一个字符是 "/" 则截取掉  */
			String mkpath = dir;
			if (String.valueOf(dir.charAt(dir.length() - 1)).equals("/")) {
            	mkpath = dir.substring(0, dir.length() - 1);
        	}
        	File file = new File(mkpath);

        	if (!file.exists()) {
	            file.mkdirs();
	        }	
	}	
}
