/*
 * Holds one language's section of the config: string lists for categories, images and pages, a
 * list of ConfigItem built from its own "dbitems" array, and single strings such as lang, email,
 * impressum, welcome and appname. As in Config, each getter reads its key from the wrapped JSON
 * object the first time it runs and then returns the stored field, and a setter called earlier
 * takes precedence over the JSON. getJson rebuilds an object with the same keys.
 */
package com.zalvafen.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLanguage{
	JSONObject main;
	ArrayList<ConfigItem> items;
	ArrayList<String> pages;
	ArrayList<String> images;
	ArrayList<String> cat;
	String lang;
	String email;
	String impressum;
	String appName;
	String welcome;
	public ConfigLanguage(){
	}
	public ConfigLanguage(JSONObject m){
		try{
			// Only keeps the object; no key is read until a getter asks for it, so a malformed
			// entry shows up later, in that getter.
			this.main = m;
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setLang(String lang){
		this.lang = lang;
	}
	public void setEmail(String email){
		this.email = email;
	}
	public void setImpressum(String impressum){
		this.impressum = impressum;
	}
	public void setWelcome(String welcome){
		this.welcome = welcome;
	}
	public void setAppName(String appName){
		this.appName = appName;
	}
	public void setCat(ArrayList<String> cat){
		this.cat = cat;
	}
	public void setPages(ArrayList<String> pages){
		this.pages = pages;
	}
	public void setImages(ArrayList<String> images){
		this.images = images;
	}
	public void setItems(ArrayList<ConfigItem> items){
		this.items = items;
	}
	public ArrayList<ConfigItem> getItems(){
		try{
			if(items == null){
				// The list is assigned before reading, so a missing "dbitems" key leaves an empty
				// list, and a bad element stops the loop with the earlier items kept; either way
				// later calls return that list without retrying.
				items = new ArrayList<ConfigItem>();
				JSONArray itemsA = main.getJSONArray("dbitems");
				for(int i = 0;i < itemsA.length();i++){
					// An element with missing keys is still added, holding only the fields read
					// before the first missing key.
					items.add(new ConfigItem(itemsA.getJSONObject(i)));
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return items;
	}
	public ArrayList<String> getPages(){
		try{
			if(pages == null){
				pages = new ArrayList<String>();
				JSONArray pagesA = main.getJSONArray("pages");
				for(int i = 0;i < pagesA.length();i++){
					pages.add(pagesA.getString(i));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return pages;
	}
	public ArrayList<String> getImages(){
		try{
			if(images == null){
				images = new ArrayList<String>();
				JSONArray imagesA = main.getJSONArray("images");
				for(int i = 0;i < imagesA.length();i++){
					images.add(imagesA.getString(i));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return images;
	}
	public ArrayList<String> getCat(){
		try{
			if(cat == null){
				cat = new ArrayList<String>();
				JSONArray catA = main.getJSONArray("cat");
				for(int i = 0;i < catA.length();i++){
					cat.add(catA.getString(i));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cat;
	}
	public String getLang(){
		try{
			// Kept only once non-null; if the key is missing the field stays null and the next
			// call tries again, which differs from the list getters.
			if(lang == null){
				lang = main.getString("lang");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return lang;
	}
	
	public String getEmail(){
		try{
			if(email == null){
				email = main.getString("email");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return email;
	}
	public String getImpressum(){
		try{
			if(impressum == null){
				impressum = main.getString("impressum");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return impressum;
	}
	public String getWelcome(){
		try{
			if(welcome == null){
				welcome = main.getString("welcome");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return welcome;
	}
	
	public String getAppName(){
		try{
			if(appName == null){
				// Read from the lowercase key "appname", the same key getJson writes.
				appName = main.getString("appname");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return appName;
	}
	public JSONObject getJson(){
		JSONObject json = new JSONObject();
		try{
			// The string fields are written as stored, not through their getters, so one never
			// loaded or set is left out, because JSONObject.put with a null value removes the key.
			json.put("lang",this.lang);
			json.put("email",this.email);
			json.put("impressum",this.impressum);
			json.put("appname",this.appName);
            json.put("lang",this.lang);
            json.put("welcome",this.welcome);
            JSONArray jCat = new JSONArray();
			// The list getters store their list before reading, so they don't return null unless a
			// setter passed null, and these loops run even when a key is missing.
			for(String s : getCat()){
				jCat.put(s);
			}
            json.put("cat",jCat);
            JSONArray jImages = new JSONArray();
			for(String s : getImages()){
				jImages.put(s);
			}
            json.put("images",jImages);
            JSONArray jPages = new JSONArray();
			for(String s : getPages()){
				jPages.put(s);
			}
            json.put("pages",jPages);
            JSONArray jItem = new JSONArray();
			for(ConfigItem s : getItems()){
				// Each item writes its own object, with id and status as numbers.
				jItem.put(s.getJson());
			}
            json.put("dbitems",jItem);
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
	

}
