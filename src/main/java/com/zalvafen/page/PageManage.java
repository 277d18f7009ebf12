/*
 * Turns page-list HTML into Page objects: each <figure id …</figure> block yields one Page. Its
 * name is the caption text, its icon the first .png source (or .jpg when no .png matches) and its
 * url the first link target. Links that contain "p=" are cut to what follows, so "…?p=15" becomes
 * "15", which Page then reads as its id.
 */
package com.zalvafen.page;

import com.zalvafen.main.MainActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageManage {
	public static final String id="id";
	public static final String android="android";
	public static final String START="<figure id";
	public static final String ENDE="</figure>";
	
	public static ArrayList<Page> getPageSettings(String content){
		ArrayList<Page> items =new ArrayList<Page>();
		for (String element : PageManage.between(content, START,ENDE)) {

			String name = PageManage.between(element, "=\"wp-caption-text\">", "</figcaption>").get(0);
			String icon="";
			try{
			icon = PageManage.between(element, "src=\"", "\\.png").get(0)+".png";
			
			}catch(Exception e){
				// If neither a .png nor a .jpg source is found, this exception leaves the method.
				icon = PageManage.between(element, "src=\"", "\\.jpg").get(0)+".jpg";
			}
			String url = PageManage.between(element, "href=\"", "\\\"").get(0);
			if(url.indexOf("p=")!=-1)
			url = url.substring(url.indexOf("p=")+2, url.length());
			Page page =new Page(MainActivity.act,icon,name,url);
			items.add(page);
		}
		return items;

	}
	
	/**
	 * start and ende are regex fragments, not literal text. Newlines become spaces first because .
	 * does not match them, and each non-greedy match adds its captured text in order.
	 */
	private static ArrayList<String> between(String line, String start,
			String ende) {
		String s = line.replace('\n', ' ');
		ArrayList<String> al = new ArrayList<String>();
		Pattern p = Pattern.compile(start + "(.*?)" + ende);
		Matcher m = p.matcher(s);
		while (m.find()) {
			al.add(m.group(1));
		}
		return al;
	}
}
