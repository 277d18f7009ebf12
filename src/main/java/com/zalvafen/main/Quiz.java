/*
 * Fetches the quiz JSON for a language from HtmlConnection and returns its level array, caching
 * the parsed object, levels and language in static fields. Any failure, including a missing level
 * key, is logged and yields null.
 */
package com.zalvafen.main;

import com.zalvafen.json.HtmlConnection;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quiz {

	static JSONObject quiz;
	static JSONArray levels;

	static String currentLang="";

	public static JSONArray getLevels (String sLang) {
		JSONArray j;
		currentLang = sLang;
		try {

			Logger.d("current Lang: "+currentLang);
			quiz = new JSONObject(HtmlConnection.getQuizJson(currentLang));
			levels = quiz.getJSONArray("level");
			j = levels;
		} catch (Exception e) {
			j=null;
			Logger.e(e,"");
		}				

		return j;
	}
}
