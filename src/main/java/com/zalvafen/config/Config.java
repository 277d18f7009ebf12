/*
 * Holds an app configuration parsed from a JSON string: a list of type strings, a url, and a map
 * of per-language sections built from the "dbitems" array. Each getter fills its field from the
 * parsed JSON on first use and then keeps it, unless a setter has already supplied a value.
 * getJson writes the values back out under the same keys. Parse errors and missing keys are
 * printed, not thrown, and leave a field null or only partly filled.
 */
package com.zalvafen.config;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config{

    /**
     * Parsed input; null after the default constructor or when the string doesn't parse, in which
     * case every getter's read fails inside its try and is caught.
     */
    JSONObject main;
    String url;
    ArrayList<String> types = null;
    Map<String,ConfigLanguage> langs = null;

    public Config(){

	}
	public Config(String input){
		try{
			main = new JSONObject(input);
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
			
	public void setTypes(ArrayList<String> types){
		this.types = types;
	}
	public void setLangs(Map<String,ConfigLanguage> langs){
		this.langs = langs;
	}
	public void setUrl(String url){
		this.url = url;
	}
	/**
	 * Looks the code up in the map from getLanguages and falls back to the "en" entry when lang is
	 * not a key; with no "en" entry either, the result is null.
	 */
	public ConfigLanguage getConfigLanguage(String lang){
		
		 langs = getLanguages();
		 Logger.d("all langs: "+langs.toString());
	     
		 if(langs.containsKey(lang)){
			return langs.get(lang);
		 }else{
			return langs.get("en");
		 }
	}
	
	public JSONObject getJson(){
		JSONObject json = new JSONObject();
		try{
			JSONArray jTypes = new JSONArray();
			// Reads through the getters, so values not loaded yet are read from main first.
			for(String t : getTypes()){
				jTypes.put(t);
			}
			json.put("types",jTypes);
			json.put("url",getUrl());
            JSONArray jLangs = new JSONArray();
			for (Map.Entry<String, ConfigLanguage> cl : getLanguages().entrySet()) {
				jLangs.put(cl.getValue().getJson());
			}
            json.put("dbitems",jLangs);
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
	public ArrayList<String> getTypes(){
		try{
			if(types == null){
				// The list is stored before reading, so a missing "types" key leaves it empty for
				// good and later calls don't retry.
				types = new ArrayList<String>();
				JSONArray array = main.getJSONArray("types");
				for(int i = 0;i < array.length();i++){
					types.add(array.getString(i));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return types;
	}
	public String getUrl(){
		try{
			if(url == null){
				// Unlike the lists, url stays null when the key is missing, so every call reads
				// main again.
				url = main.getString("url");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return url;
	}
	public Map<String,ConfigLanguage> getLanguages(){
		try{
			if(langs == null){
				langs = new HashMap<String,ConfigLanguage>();
				JSONArray array = main.getJSONArray("dbitems");
				for(int i = 0;i < array.length();i++){
					JSONObject l = array.getJSONObject(i);
					ConfigLanguage cl = new ConfigLanguage(l);
					// Keyed by each section's own lang value, so a later entry with the same lang
					// replaces an earlier one.
					langs.put(cl.getLang(),cl);
					
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return langs;
	}

	
}
