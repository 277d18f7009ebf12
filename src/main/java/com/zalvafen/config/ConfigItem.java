package com.zalvafen.config;

import org.json.JSONObject;

/**
 * One entry of a language's "dbitems" array.
 */
public class ConfigItem{
	JSONObject main;
	/**
	 * 0 is active, 1 is inactive (in development) and 2 is inactive (hidden), matching the German
	 * comment below.
	 */
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_DEV = 1;
	public static final int STATUS_HIDDEN = 2;
    
    String image;
    String title;
    String type;
    String link;
	int status;
	int id;

	public ConfigItem(JSONObject main){
		try{
			// Keys are read in this order, and the first missing one stops parsing; id and status
			// come first, so a missing "link", for example, leaves a hidden item hidden.
			this.id = main.getInt("id");
			this.status = main.getInt("status");
			this.image = main.getString("image");
			this.title = main.getString("title");
			this.type = main.getString("type");
			this.link = main.getString("link");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public ConfigItem(int id,String title,String image,String type,String link,int status){
		//'0' = aktiv', '1' = inaktiv, noch in Entwicklung, '2' = inaktiv, versteckt
		this.id = id;
		this.title = title;
		this.image = image;
		this.type = type;
		this.link = link;
		this.status = status;

	}
	public void setImage(String image){
		this.image = image;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setType(String type){
		this.type = type;
	}
	public void setLink(String link){
		this.link = link;
	}
	public void setStatus(int status){
		this.status = status;
	}	
	public void setId(int id){
		this.id = id;
	}
	public String getImage(){
		return image;
	}
	public String getTitle(){
		return title;
	}
	public String getType(){
		return type;
	}
	public String getLink(){
		return link;
	}
	public int getStatus(){
		//'0' = aktiv', '1' = inaktiv, noch in Entwicklung, '2' = inaktiv, versteckt
		return status;
	}
	public int getId(){
		return id;
	}

	public String toString(){
		return "id:"+id+", status:"+ status+", link:"+ link+", title:"+ title+", image:"+ image+", type: "+ type;
	}
	/**
	 * Writes the same keys the JSON constructor reads, so the output can be parsed back into an
	 * equal item.
	 */
	public JSONObject getJson(){
		JSONObject json = new JSONObject();
		try{
			json.put("image",this.image);
			json.put("title",this.title);
			json.put("type",this.type);
			json.put("link",this.link);
			json.put("status",this.status);
			json.put("id",this.id);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
}
