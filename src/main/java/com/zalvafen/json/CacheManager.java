/*
 * Keeps process-wide static state: in-memory maps from URL to text and to bitmaps, per-language
 * property tables read from an asset, and the active Config with its ConfigLanguage. init must run
 * first: it opens the preferences store, records the language, loads the property tables, narrows
 * the language to a table key, and then initConfig loads the config, first from a synced page and
 * otherwise from the bundled config.json asset. Bitmaps are also written to app-private files
 * named after the URL's last path segment, and getBitmapByUrl reads those files when the memory
 * map misses.
 */
package com.zalvafen.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvafen.config.Config;
import com.zalvafen.config.ConfigLanguage;
import com.zalvafen.main.MainFragment;
import com.zalvafen.page.DataPage;
import com.zalvafen.page.DataSynchronization;
import com.zalvafen.page.Page;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class CacheManager {

    /**
     * Shared by the whole process with no eviction, so entries stay until the process ends.
     */
    public static Map<String, String> urlToText = new HashMap<String,String>();
    public static Map<String, Bitmap> urlToBitmap = new HashMap<String,Bitmap>();
    public static HashMap<String, TreeMap<String, String>> languages = new HashMap<String, TreeMap<String, String>>();
    static String languageId;
    static Context act;
    static String language;
    /**
     * Set by initConfig and null until then, so getConfig, getConfigLanguage and getUrlPrefix rely
     * on init having run.
     */
    private static ConfigLanguage configLanguage;
    private static Config config;
    private static String currentLang;

    /**
     * Appends "index.php/" when the config URL lacks "index.php", so ".../site/" becomes
     * ".../site/index.php/"; a URL that already contains it is returned unchanged.
     */
    public static String getUrlPrefix(){
        String url = config.getUrl();
        if(!url.contains("index.php")){
            url+="index.php/";
        }
        return url;
    }

    public static String getLanguage(){
        return language;
    }

    public static void init(Context activity, String lang){
        // Must come before setLanguage, which writes through the preferences object created here.
        Database.initDatabase(activity);
        // Stores the language exactly as passed in, before the table match below narrows it.
        Database.setLanguage(lang);
        act = activity;
        language = lang;
        // The tables must be loaded before the loop below can match lang against their keys.
        initLanguages();
        MainFragment.setScrollViewIds(initSearchViewIds(language));
        // Replaces language with the first table key contained in lang, case ignored, so "de_DE"
        // becomes "de" when a "de" table exists; with several matches HashMap order decides, and
        // with none lang is kept as given.
        for(String key : languages.keySet()){
            if(lang.toLowerCase().contains(key.toLowerCase())){
                language = key;
                break;
            }
        }
        // Runs last because it picks the ConfigLanguage by the language settled above.
        initConfig();
    }
    public static void initConfig(){
        // The asset config is loaded first so its url is there to compare the synced one against.
        String inputConfigAsset = HtmlConnection.readFromAssets("config.json",act);
        config = new Config(inputConfigAsset);
        configLanguage = config.getConfigLanguage(getLanguage());
        currentLang = getLanguage();


        boolean succ = false;
        //Config read from website, falls back to the asset
        try{
            DataSynchronization sync = new DataSynchronization(act);
            Page.setSync(sync);
            DataPage dp = sync.getDataPage(6);

            JSONObject json = new JSONObject(dp.getContent());
            JSONObject content = json.getJSONObject("content");
            String inputConfig = content.getString("rendered");
            // The rendered HTML is reduced to text, and the typographic quotes U+201E and U+201C
            // become plain ASCII quotes so the text can parse as JSON.
            inputConfig = Jsoup.parse(inputConfig).text().replace("\u201e","\"").replace("\u201c","\"");
            Config newConfig = new Config(inputConfig);
            // If the page text doesn't parse, getUrl returns null and equals throws, which lands
            // in the catch and leaves succ false.
            if(newConfig != null && newConfig.getUrl().equals(config.getUrl())){
                config = newConfig;
                configLanguage = config.getConfigLanguage(getLanguage());
                // The synced config counts as loaded only with more than three items for this
                // language.
                if(configLanguage != null && configLanguage.getItems() != null && configLanguage.getItems().size() > 3){
                    succ = true;
                }
            }

        }catch(Exception e){
            Logger.e(e.getMessage(),e);
            e.printStackTrace();
        }

        // Also reached when the synced config was adopted above but had three or fewer items; both
        // fields are then replaced with the asset's.
        if(!succ){
            String inputConfig = HtmlConnection.readFromAssets("config.json",act);
            config = new Config(inputConfig);
            configLanguage = config.getConfigLanguage(getLanguage());
        }
        Logger.d("load COnfig from Url : "+succ);
    }
    public static ConfigLanguage getConfigLanguage(){
        return configLanguage;
    }
    public static Config getConfig(){
        return config;
    }
    /**
     * Returns the same two fixed entries for any lang.
     */
    private static TreeMap<String, Integer> initSearchViewIds(String lang) {
        TreeMap<String, Integer> ids = new TreeMap<String, Integer>();
        ids.put("Gorilla", Integer.valueOf("71089"));
        ids.put("Test Gorilla", Integer.valueOf("71101"));
        return ids;
    }

    private static void initLanguages() {
        // Each line is split on "=" and only the first two parts are used, so a value containing
        // "=" is cut there, and a line without a value is skipped.
        ArrayList<String> lines = HtmlConnection.readFromAssetsGetLines("_properties.txt", act);
        for (String s : lines) {
            String[] keyValue = s.split("=");
            if (keyValue.length > 1) {
                String key = keyValue[0];
                String value = keyValue[1];

                //handle language
                if (key.equals("language")) {
                    languageId = value;
                    continue;
                }

                //languages
                String[] langTyp = key.split("\\.");
                if (langTyp.length >= 2) {
                    String lang = langTyp[0];
                    String typ = langTyp[1];
                    TreeMap<String, String> typValue = languages.get(lang);
                    if (typValue == null) {
                        typValue = new TreeMap<>();
                    }
                    typValue.put(typ, value);
                    languages.put(lang, typValue);

                }
            }

        }

    }

    @DebugLog
    public static void saveImage(String name, Bitmap b) {
        try {
            // Writes a JPEG at quality 90 to an app-private file named by getStorageName,
            // replacing any file of that name; on an error it is printed and nothing is returned.
            FileOutputStream out = act.openFileOutput(getStorageName(name), Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @DebugLog
    public static Bitmap getImageBitmapFromStorage(String name){
        Bitmap bitmap = null;
        try{
            // name is used as the file name as given, so callers pass a storage name; any failure,
            // a missing file included, yields null.
            FileInputStream fis = act.openFileInput(name);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }




    public static void refreshNavBarItems(boolean forceRefresh,boolean showRefresh){
        // Since isInTime returns true, the update is forced exactly when forceRefresh is true.
        if(!forceRefresh && !isInTime(Database.NAVBARITEMS)){
            HtmlConnection.updatePagesNavBar(false, act);
        }else{
            HtmlConnection.updatePagesNavBar(true, act);
        }
    }
    public static void refreshAllPages(){
    }


    public static void refreshPage(boolean forceRefresh,String url) {
    }

    public static void refreshAppBarMenuItems(){
    }


    public static void showUpdates(){
    }


    private static boolean isInTime(String typ){
        return true;
    }



    public static Bitmap getBitmapByUrl(String url){

        // A storage hit is returned but not put into urlToBitmap, so the next call reads storage
        // again. Storage holds the file under the name that saveImage gives it.
        if(urlToBitmap.containsKey(url)){
            return urlToBitmap.get(url);
        }else{
            return getImageBitmapFromStorage(getStorageName(url));
        }
    }

    /**
     * The file name an image is stored under: the last path segment without its query, so
     * ".../img/pic.jpg?w=2" gives "pic.jpg". Different URLs with the same file name share it.
     */
    private static String getStorageName(String url) {
        String s = url.split("/")[url.split("/").length-1];
        if(s.contains("?")){
            s = s.substring(0,s.indexOf("?"));
        }
        return s;
    }
    public static void setBitmapByUrl(String surl, Bitmap bm){
        // Writes to storage first, then memory, so later lookups hit memory in this process and
        // storage once the maps are empty again.
        saveImage(surl,bm);
        urlToBitmap.put(surl,bm);
    }

    public static String getStringByUrl(String surl){
        return urlToText.get(surl);
    }
    public static void setStringByUrl(String surl, String txt){
        urlToText.put(surl,txt);
    }

    public static void setLanguage(String currentLanguage) {
    }

    public static String getHomeKeyId() {
        return null;
    }

    public static String getNavBarKeyId() {
        return null;
    }
}
