/*
 * Stores a string list as a count under ItemCount plus one entry per index under keyName followed
 * by that index. The count key is the same for every keyName.
 */
package com.zr.photo.waterfall.wallpaper2;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 在SharedPreferences中读写字符串列表
 */
public class PrefsReader {

	/**
	 * 从SharedPreferences读取ArrayList<String>
	 * @param prefs SharedPreferences实例
	 * @param keyName 键名前缀
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> readList(SharedPreferences prefs, String keyName){
		ArrayList<String> pStringList = new ArrayList<String>();
		int count = prefs.getInt("ItemCount", 0);
		for(int i = 0; i < count; i++){
			// Missing entries read back as empty strings, and a missing count gives an empty list.
			pStringList.add(prefs.getString(keyName + Integer.toString(i), ""));
		}
		return pStringList;
	}

	/**
	 * 清空SharedPreferences后保存List<String>
	 * @param prefs SharedPreferences实例
	 * @param pStringList List<String>
	 * @param keyName 键名前缀
	 */
	public static void saveStringList(SharedPreferences prefs, List<String> pStringList, String keyName){
		SharedPreferences.Editor editor = prefs.edit();
		// clear erases every key in these preferences, not just this list's.
		editor.clear();
		editor.putInt("ItemCount", pStringList.size());
		int i = 0;
		for(String spi :  pStringList){
			editor.putString(keyName + Integer.toString(i), spi);
			i++;
		}
		editor.commit();
	}
}
