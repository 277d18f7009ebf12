/*
 * Fetches JSON from a WordPress REST API (the wp-json/wp/v2 paths) or from bundled assets, and
 * hands the results to pages, categories, posts and MainFragment. Public entry methods store their
 * arguments in static fields, then call the private update with a request code. That starts an
 * AsyncTask whose doInBackground builds the URL and fetches through getHtmlString, and whose
 * onPostExecute sends the result to a receiver chosen by the same code. setJson runs separately
 * and turns a Page's stored JSON into an ItemManage for the fragment. The static fields (act,
 * aPage, dc) are shared by every request and are read only when a task runs, so a later call can
 * change what an earlier task still has to read.
 */
package com.zalvafen.json;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvafen.dino.R;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.MainFragment;
import com.zalvafen.page.DataCategory;
import com.zalvafen.page.DataPage;
import com.zalvafen.page.DataPost;
import com.zalvafen.page.ItemManage;
import com.zalvafen.page.Page;
import com.zalvafen.page.PageManage;
import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HtmlConnection {

    /**
     * Request codes for update(); both switches in the task branch on them. UPDATE_ALL fetches
     * nothing, and GET_IMAGE only picks a snackbar label.
     */
    static final int UPDATE_ALL = 1;
    static final int UPDATE_NAVBAR = 2;
    static final int UPDATE_PAGE_START = 3;
    static final int UPDATE_PAGE = 4;
    static final int UPDATE_COMMENTS_IDS_PAGE = 5;
    static final int UPDATE_COMMENTS_IDS_ALL = 6;
    static final int UPDATE_COMMENT = 7;
    static final int ADD_COMMENT = 8;
    static final int GET_IMAGE = 9;
    static final int UPDATE_CATEGORY = 10;
    static final int UPDATE_POST = 11;
    static final int UPDATE_POST_IDS = 12;

    /**
     * Context used to build Page objects, colour the snackbar and show toasts. init,
     * updatePageStart, updatePage and updatePagesNavBar each overwrite it.
     */
    static Context act;

    /**
     * settingsNavBar and pageStart hold page ids as decimal text. Each id names both an asset file
     * "<id>.json" and a REST page id.
     */
    public static String settingsNavBar = "";
    public static String pageStart = "";
    public static String pageTitel = "";

    /**
     * Category that UPDATE_POST_IDS and UPDATE_POST results go to. It is read in onPostExecute,
     * not when the call is made.
     */
    static DataCategory dc;

    public static void init(Context mainActivity) {
        act = mainActivity;
    }

    /**
     * Starts the start-page fetch and, without waiting for it, builds a Page from the current
     * pageTitel and pageStart and renders it through setJson. The two tasks are independent. The
     * splash flag reaches update(int, boolean), which drops it.
     */
    public static void updatePageStart(AppCompatActivity mainActivity, boolean splash, MainFragment mf, JSONArray levels) {
        act = mainActivity;
        update(UPDATE_PAGE_START, splash);
        Page page = new Page(act, "", pageTitel, pageStart, null);
        setJson(mainActivity, page, mf, 1, levels, true, pageTitel);
    }

    /**
     * aUrl is the address fetched for UPDATE_PAGE. aPage receives the parsed JSON of that fetch.
     */
    static String aUrl = null;
    static Page aPage = null;

    /**
     * The update flag is dropped by update(int, boolean); only the Page and the context are kept.
     */
    public static void updatePage(boolean update, Page page, Activity act) {
        HtmlConnection.act = act;
        aPage = page;
        update(UPDATE_PAGE, update);
    }

    /**
     * Loads the ids of the category's posts, newest first, then passes them to dc.updatePosts.
     */
    public static void updatePosts(DataCategory dc) {
        HtmlConnection.dc = dc;
        update(UPDATE_POST_IDS, null, dc.getCategoryId());
    }

    /**
     * Despite its name, this loads the post with the given id, using an already cached DataPost
     * when one exists.
     */
    public static void updateCommentPost(DataCategory dc, long itemId) {
        HtmlConnection.dc = dc;
        update(UPDATE_POST, null, itemId);
    }

    /**
     * ppc may be a Page, DataPost or DataCategory; any other non-null type queries comments for
     * post id -1.
     */
    public static void updateComments(Object ppc) {
        Logger.d("updateComments");
        if (ppc == null)
            return;
        update(UPDATE_COMMENTS_IDS_PAGE, ppc, -1);
    }

    /**
     * parseInt runs on the caller's thread, so non-numeric text throws NumberFormatException
     * before any task starts.
     */
    public static void setUpdateCategory(String itemId) {
        long categoryId = Integer.parseInt(itemId);
        update(UPDATE_CATEGORY, null, categoryId, null);
    }


    public static void updateAllComments() {
        update(UPDATE_COMMENTS_IDS_ALL, null, -1);
    }

    /**
     * The comment is fetched by id and appended to ppc in onPostExecute.
     */
    public static void updateNewComment(Object ppc, long commentId) {
        Logger.d("updateNewComment: " + commentId);
        if (ppc == null)
            return;
        update(UPDATE_COMMENT, ppc, commentId);
    }

    /**
     * Every key and value of postData becomes one field of a form-encoded POST body.
     */
    public static void addComment(HashMap<String, String> postData) {
        update(ADD_COMMENT, null, -1, postData);
    }


    public static void updatePagesNavBar(boolean navBar, Context mainActivity) {
        act = mainActivity;
        update(UPDATE_NAVBAR, navBar);
    }

    /**
     * The boolean is ignored, so every caller of this overload gets the same request with no
     * target object and id -1.
     */
    private static void update(int what, boolean navBar) {
        update(what, null, -1);
    }

    private static void update(int what, Object ppc, long sId) {
        update(what, ppc, sId, null);
    }

    /**
     * The lock covers only creating and starting the task; the network work runs later on
     * AsyncTask's executor, outside the lock.
     */
    private static synchronized void update(int what, Object ppc, long sId, HashMap<String, String> postData) {

        new AsyncTask<String, String, Object>() {

            ArrayList<Page> wpa = new ArrayList<>();
            String jsonData = null;
            Snackbar sb;
            // Collects comment ids, and also post ids for UPDATE_POST_IDS.
            ArrayList<Long> commentids;
            DataCategory newdc = null;
            DataPost newPost = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created on the UI thread before doInBackground runs, so a failed fetch still
                // leaves an empty, non-null list for the receivers.
                commentids = new ArrayList<Long>();
                // Only comment requests get a snackbar. prepareSnackbar shows it for ADD_COMMENT
                // only, but onPostExecute dismisses it in both cases.
                if (what == UPDATE_COMMENT || what == ADD_COMMENT)
                    sb = prepareSnackbar(sb, what);
            }

            @Override
            protected Object doInBackground(String... params) {

                switch (what) {

                    case UPDATE_POST_IDS:

                        // When the fetch fails, getHtmlString returns "". The JSONArray parse then
                        // throws, and dc.updatePosts gets an empty list.
                        jsonData = getHtmlString(CacheManager.getUrlPrefix() + "wp-json/wp/v2/posts/?fields=id&categories=" + sId + "&order=desc");
                        try {
                            JSONArray idObjects = new JSONArray(jsonData);
                            for (int i = 0; i < idObjects.length(); i++) {
                                JSONObject jo = idObjects.getJSONObject(i);
                                long postId = jo.getLong("id");
                                commentids.add(postId);
                            }
                        } catch (Exception e) {
                            Logger.w("no Internet by UPDATE_POST_IDS", "");
                        }
                        break;

                    case UPDATE_POST:

                        // A post already held by DataPost skips the network entirely;
                        // onPostExecute then passes the object, not JSON.
                        newPost = DataPost.getDataPost(sId);
                        Logger.d("UPDATE_POST: " + newPost);
                        if (newPost == null) {
                            jsonData = getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/posts/" + sId);
                            try {

                                JSONObject json = new JSONObject(jsonData);
                                // Throws if the post has no featured_media field, which skips the
                                // image download below; jsonData still holds the post text for
                                // onPostExecute.
                                json.getString("featured_media");
                                JSONObject linksObject = json.getJSONObject("_links");
                                if (linksObject.has("wp:featuredmedia")) {
                                    JSONArray featuredmediaObject = linksObject.getJSONArray("wp:featuredmedia");
                                    for (int i = 0; i < featuredmediaObject.length(); i++) {
                                        String urlMedia = featuredmediaObject.getJSONObject(i).getString("href");
                                        // The media id is the last path segment of the href; for
                                        // example, an href ending in "/media/42" yields "42".
                                        String[] ids = urlMedia.split("/");
                                        urlMedia = ids[ids.length - 1];

                                        Bitmap bmap = getBitmapByWordpressById(urlMedia);
                                        // Cached under the media id, the same key
                                        // getBitmapByWordpressById checks first.
                                        CacheManager.setBitmapByUrl(urlMedia, bmap);
                                        Logger.d("got image Url : " + urlMedia + ", htmlBItmap: " + bmap);
                                    }
                                }

                            } catch (Exception e) {
                                Logger.e("get Post Image error", e);
                            }
                        }
                        break;

                    case UPDATE_CATEGORY:
                        // Only a category missing from DataCategory is fetched; otherwise jsonData
                        // stays null and the cached object is used.
                        newdc = DataCategory.getDataCategory(sId);
                        Logger.d("UPDATE_CATEGORY: " + newdc);
                        if (newdc == null) {
                            jsonData = getHtmlString(CacheManager.getUrlPrefix() + "wp-json/wp/v2/categories/" + sId);
                        }
                        break;

                    case UPDATE_ALL:

                        break;

                    case UPDATE_NAVBAR:
                        // An asset named "<id>.json" takes precedence over the REST page.
                        // isFileInAssets reads the whole file just to test that it exists.
                        if (isFileInAssets(Integer.valueOf(settingsNavBar))) {
                            jsonData = getJsonFromId(Integer.valueOf(settingsNavBar));
                        } else {
                            String htmlNavBarString = CacheManager.getUrlPrefix() + "/wp-json/wp/v2/pages/" + settingsNavBar;
                            jsonData = getHtmlString(htmlNavBarString);
                        }
                        break;

                    case UPDATE_PAGE_START:
                        // With no start page id, jsonData stays null. The parse below then fails
                        // and is logged, but onPostExecute still restarts the fragment.
                        if (pageStart == null || pageStart.length() == 0)
                            break;
                        if (isFileInAssets(Integer.valueOf(pageStart))) {
                            jsonData = getJsonFromId(Integer.valueOf(pageStart));
                        } else {
                            String htmlStartPageString = CacheManager.getUrlPrefix() + "wp-json/wp/v2/pages/" + pageStart;
                            jsonData = getHtmlString(htmlStartPageString);
                        }
                        break;
                    case UPDATE_PAGE:
                        jsonData = getHtmlString(aUrl);
                        break;

                    case UPDATE_COMMENTS_IDS_PAGE:

                        long itemId = -1;
                        // Pages, posts and categories all key comments by their own id as the post
                        // parameter.
                        if (ppc instanceof Page) {
                            itemId = ((Page) ppc).getId();
                        } else if (ppc instanceof DataPost) {
                            itemId = ((DataPost) ppc).getId();
                        } else if (ppc instanceof DataCategory) {
                            itemId = ((DataCategory) ppc).getCategoryId();
                        }
                        // per_page=100 returns at most the first 100 comment ids, oldest first by
                        // GMT date.
                        jsonData = getHtmlString(CacheManager.getUrlPrefix() + "wp-json/wp/v2/Comments/?post=" + itemId +
                                "&fields=id&per_page=100&order=asc&orderby=date_gmt");
                        try {
                            JSONArray idObjects = new JSONArray(jsonData);
                            for (int i = 0; i < idObjects.length(); i++) {
                                JSONObject jo = idObjects.getJSONObject(i);
                                long commentId = jo.getLong("id");
                                commentids.add(commentId);
                            }
                        } catch (Exception e) {
                            Logger.e(e, "");
                        }
                        break;

                    case UPDATE_COMMENTS_IDS_ALL:
                        // The body is not passed on; getHtmlString stores it in CacheManager under
                        // this URL before MainFragment.setAllComments runs.
                        jsonData = getHtmlString(CacheManager.getUrlPrefix() + "wp-json/wp/v2/Comments/");
                        break;

                    case UPDATE_COMMENT:
                        jsonData = getHtmlString(CacheManager.getUrlPrefix() + "wp-json/wp/v2/Comments/" + sId);
                        break;

                    case ADD_COMMENT:
                        String urlString = CacheManager.getUrlPrefix() + "wp-json/wp/v2/Comments";
                        String urlParameters = "";

                        boolean first = true;
                        // Builds key=value pairs joined by "&" in HashMap iteration order; only
                        // values are encoded. For example, {author_name: "A B"} gives
                        // "author_name=A+B". An empty map gives "", which makes getHtmlString send
                        // a GET instead of a POST.
                        for (Map.Entry<String, String> entry : postData.entrySet()) {
                            String value = entry.getValue();
                            try {
                                value = URLEncoder.encode(value);
                            } catch (Exception e) {
                                Logger.e(e, "");
                            }
                            urlParameters += ((first) ? "" : "&") + entry.getKey() + "=" + value;
                            first = false;
                        }
                        jsonData = getHtmlString(urlString, urlParameters);
                        break;
                }

                // Only the three page-type requests carry page JSON whose content.rendered holds
                // the navigation and tab settings.
                if (what == UPDATE_NAVBAR || what == UPDATE_PAGE_START || what == UPDATE_PAGE) {
                    try {// fill values
                        JSONObject j = new JSONObject(jsonData);
                        // navigation bar and page tab
                        String html = j.getJSONObject("content").getString("rendered");
                        // aPage is static and not reset, so only a page update goes to it.
                        if (what == UPDATE_PAGE && aPage != null)
                            aPage.createDataPageByJson(j);
                        else
                            Page.refreshContentByJsonStatic(j);

                        // Any exception in this block, including a null or empty jsonData, is
                        // logged, and onPostExecute still runs.
                        wpa = PageManage.getPageSettings(html);
                    } catch (Exception e) {
                        Logger.e(e, "");
                    }
                }
                // The return value is unused; results travel to onPostExecute through the task's
                // fields.
                return "";
            }

            // Cleans up the snackbar and the loading animation without delivering any result.
            @Override
            protected void onCancelled() {
                if (sb != null)
                    sb.dismiss();
                MainFragment.stopAnimation();
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object unused) {

                // The animation is stopped for every request code; UPDATE_PAGE needs nothing
                // further here.
                MainFragment.stopAnimation();
                switch (what) {
                    case UPDATE_PAGE_START:
                    case UPDATE_NAVBAR:
                        // Navigation bar and start page both end by restarting the main fragment
                        // with no item.
                        MainActivity.startFragment(null, null, true);
                        break;

                    case UPDATE_COMMENTS_IDS_PAGE:
                        if (ppc instanceof Page) {
                            ((Page) ppc).updatedComments(commentids, true);
                        } else if (ppc instanceof DataCategory) {
                            ((DataCategory) ppc).updatedComments(commentids, true);
                        } else if (ppc instanceof DataPost) {
                            ((DataPost) ppc).updatedComments(commentids, true);
                        }
                        break;

                    case UPDATE_POST_IDS:
                        // Reads the static dc at this moment, so a newer updatePosts call made
                        // meanwhile receives these ids.
                        dc.updatePosts(commentids);
                        break;

                    case UPDATE_COMMENTS_IDS_ALL:
                        MainFragment.setAllComments();
                        break;

                    case UPDATE_COMMENT:
                        // ppc has only one of these types, so at most one of the three checks
                        // fires.
                        if (ppc instanceof Page) {
                            ((Page) ppc).addComment(jsonData);
                        }
                        if (ppc instanceof DataCategory) {
                            ((DataCategory) ppc).addComment(jsonData);
                        }
                        if (ppc instanceof DataPost) {
                            ((DataPost) ppc).addComment(jsonData);
                        }
                        break;

                    case UPDATE_POST:
                        // newPost null means a network fetch happened, so the raw JSON is passed;
                        // it is "" if the request failed.
                        if (newPost == null)
                            MainFragment.addPost(dc, jsonData);
                        else
                            MainFragment.addPost(dc, newPost);
                        break;

                    case UPDATE_CATEGORY:
                        if (newdc == null)
                            MainFragment.setCategory(jsonData);
                        else
                            MainFragment.setCategory(newdc);
                        break;

                    case ADD_COMMENT:
                        // The toast appears whether or not the POST succeeded; the response is not
                        // inspected.
                        Toast.makeText(act, "Add Comment", Toast.LENGTH_LONG).show();
                        break;
                }
                if (sb != null)
                    sb.dismiss();
                // Runs after the comment has been appended above, so the refreshed list includes
                // it.
                if (what == UPDATE_COMMENT)
                    MainFragment.setComments(ppc, true);
            }
        }.execute("");
    }

    /**
     * Builds the content view model for a page off the UI thread, then installs it in
     * mainFragment. A page with sublevels uses them directly. Otherwise the page's stored DataPage
     * JSON is parsed, content.rendered becomes the item text, and the JSON refreshes the page.
     */
    public static synchronized void setJson(AppCompatActivity act, Page page, MainFragment mainFragment, int direction, JSONArray hierachy, boolean first, String pageTitel) {
        new AsyncTask<String, String, Object>() {
            String result;
            String rendered;
            Snackbar sb;
            ItemManage item = null;

            @Override
            protected void onCancelled() {
                if (sb != null)
                    sb.dismiss();
                MainFragment.stopAnimation();
                super.onCancelled();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(String... params) {

                try {
                    JSONArray sublevels = page.getSublevels();
                    if (sublevels != null) {
                        // rendered is still null here, so a sublevel item is built from the
                        // sublevels alone.
                        item = new ItemManage(act, rendered, direction, sublevels);
                        return "";
                    }
                    DataPage dp = page.getDataPage();
                    // Counts the visit before parsing, so a page with broken content is still
                    // counted.
                    page.newVisit();
                    Logger.d("page :" + page);
                    Logger.d("dp :" + dp);
                    JSONObject j = new JSONObject(dp.getContent());
                    rendered = j.getJSONObject("content").getString("rendered");
                    item = new ItemManage(act, rendered, direction, hierachy);

                    page.createDataPageByJson(j);

                } catch (Exception e) {

                    Logger.e(e, "");
                }
                // After any exception, falls back to an item from whatever rendered holds
                // (possibly null) and the given hierarchy.
                if (item == null)
                    item = new ItemManage(act, rendered, direction, hierachy);
                return "";
            }

            @Override
            protected void onPostExecute(Object unused) {
                if (sb != null)
                    sb.dismiss();
                MainFragment.stopAnimation();

                Logger.d("page: " + page);

                // A null page skips the fragment update entirely, including endWait.
                if (item != null && page != null) {
                    mainFragment.setJson(item, page, true);
                    FragmentManager fm = act.getSupportFragmentManager();
                    if (first) {
                        // popBackStack only queues a pop, so the entry count stays the same during
                        // the loop. With 4 entries, 3 pops are queued and the bottom entry
                        // remains.
                        for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++) { // keeps the bottom back stack entry
                            fm.popBackStack();
                        }

                    }
                    mainFragment.endWait();
                }
            }
        }.execute("");
    }

    /**
     * Uses MainActivity.act rather than the static act. An empty asset counts as present because
     * readFromAssets returns "".
     */
    public static boolean isFileInAssets(int iD) {
        return readFromAssets(iD + ".json", MainActivity.act) != null;
    }

    /**
     * Looks in CacheManager under the bare id text, then in the asset "<id>.json". Returns null
     * when neither has it.
     */
    public static String getJsonFromId(int iD) {
        String json = CacheManager.getStringByUrl(String.valueOf(iD));
        if (json == null) {
            try {
                json = readFromAssets(iD + ".json", MainActivity.act);
            } catch (Exception e) {
            }
        }
        return json;
    }

    /**
     * Same lookup as getJsonFromId, keyed by the language code and falling back to the asset
     * "quiz_<lang>.json".
     */
    public static String getQuizJson(String quizLang) {
        String json = CacheManager.getStringByUrl(quizLang);
        if (json == null) {
            try {
                json = readFromAssets("quiz_" + quizLang + ".json", MainActivity.act);
            } catch (Exception e) {
            }
        }
        return json;
    }

    /**
     * Returns null on any failure, including a missing asset. Lines are joined with no separators,
     * so a multi-line file becomes one line.
     */
    public static String readFromAssets(String name, Context act) {
        BufferedReader reader = null;
        InputStreamReader is = null;
        InputStream inputStream = null;
        StringBuilder returnString = new StringBuilder();
        try {
            inputStream = act.getResources().getAssets()
                    .open(name);
            is = new InputStreamReader(inputStream,
                    "UTF-8");
            reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                returnString.append(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (inputStream != null)
                    inputStream.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
        return returnString.toString();
    }

    /**
     * Like readFromAssets, but keeps each line as its own entry, without line terminators.
     */
    public static ArrayList<String> readFromAssetsGetLines(String name, Context act) {
        BufferedReader reader = null;
        InputStreamReader is = null;
        InputStream inputStream = null;
        ArrayList<String> returnString = new ArrayList<>();
        try {
            inputStream = act.getResources().getAssets()
                    .open(name);
            is = new InputStreamReader(inputStream,
                    "UTF-8");
            reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                returnString.add(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (inputStream != null)
                    inputStream.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
        return returnString;
    }


    public static String getHtmlString(String pageUrl) {
        return getHtmlString(pageUrl, "");
    }

    /**
     * Sends a GET when urlParameters is empty, otherwise a form-encoded POST with redirects not
     * followed. Every body read, POST or GET, is cached under pageUrl. Any exception, including an
     * HTTP error status that makes getInputStream throw, returns "" instead of null.
     */
    public static String getHtmlString(String pageUrl, String urlParameters) {
        Logger.d("getHtmlString:" + pageUrl + " paras: " + urlParameters);
        try {
            URL reqURL = new URL(pageUrl);

            HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
            if (!urlParameters.isEmpty()) {
                // getBytes uses the platform default charset; the encoded parameters are ASCII
                // here, so the Content-Length computed from these bytes matches what is sent.
                byte[] postData = urlParameters.getBytes();
                int postDataLength = postData.length;


                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                try {
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postData);
                } catch (Exception e) {
                    Logger.e(e, "");
                }
            }

            String result = null;
            try {
                // Forces the request to complete, and the response headers to load, before the
                // body stream is opened.
                conn.getHeaderFields();
                InputStream is = new BufferedInputStream(conn.getInputStream());
                String s = readStream(is);
                result = s;
                CacheManager.setStringByUrl(pageUrl, s);
                // Only the log line is cut to 100 characters; the full text was already returned
                // and cached.
                if (s != null && s.length() > 100) {
                    s = s.substring(0, 100);
                }
                Logger.d("gotHtmlString: " + s);
            } finally {
                conn.disconnect();
            }
            return result;
        } catch (Exception e) {
            Logger.w("gotHtmlString: problem by: " + pageUrl);
            Logger.e(e, "");
            return "";
        }
    }

    /**
     * Reads byte by byte through the caller's buffer and decodes with the platform default
     * charset. An IOException discards all partial data and returns "".
     */
    private static String readStream(InputStream is) {
        String result = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            result = bo.toString();
        } catch (IOException e) {
            return result;
        }
        return result;
    }

    /**
     * The incoming Snackbar is ignored and a new one is built on MainActivity.bg, coloured from
     * the static act. Types without a case, such as UPDATE_COMMENT, get the label "...".
     * UPDATE_COMMENT's bar is created but never shown.
     */
    private static Snackbar prepareSnackbar(Snackbar sb, int type) {
        String typeString = "...";
        switch (type) {
            case UPDATE_NAVBAR:
                typeString = "NavigationBar";
                break;
            case UPDATE_PAGE_START:
                typeString = "StartPage";
                break;
            case UPDATE_PAGE:
                typeString = "Page";
                break;
            case UPDATE_COMMENTS_IDS_PAGE:
                typeString = "Comments";
                break;
            case ADD_COMMENT:
                typeString = "Add Comment";
                break;
            case GET_IMAGE:
                typeString = "Images";
                break;
        }
        sb = Snackbar.make(MainActivity.bg, "load " + typeString, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = sb.getView();
        snackbarView.setBackgroundColor(act.getResources().getColor(R.color.actionbar));
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(act.getResources().getColor(R.color.text_color));
        if (type != HtmlConnection.UPDATE_COMMENT)
            sb.show();
        return sb;
    }

    /**
     * True while a network is connected or connecting; unlike the rest of the class, this needs an
     * instance.
     */
    public boolean isOnline(Activity a) {
        ConnectivityManager cm =
                (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Ignores url and returns the same constant for every call.
     */
    public static String getMediaIdByUrl(String url) {
        return "81179";
    }


    public static Bitmap getBitmapByWordpressById(String imageId) {
        // A featured media id of "0" means the post has no image.
        if (imageId.equals("0")) {
            return null;
        }
        Logger.d("getBitmapByWordpressById imageId: " + imageId);
        Bitmap bitmap = CacheManager.getBitmapByUrl(imageId);
        if (bitmap == null) {
            // Lifts StrictMode limits on the current thread so the network calls below are allowed
            // there; the change stays on that thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String apiUrl = CacheManager.getUrlPrefix() + "/wp-json/wp/v2/media/" + imageId;
            try {
                String jsonResult = getHtmlString(apiUrl);
                Logger.d("htmlString: " + jsonResult + " url(" + apiUrl + ")");

                JSONObject jsonObject = new JSONObject(jsonResult);
                JSONObject jMedia_details = jsonObject.getJSONObject("media_details");
                JSONObject jSizes = jMedia_details.getJSONObject("sizes");
                JSONObject jSize = jsonObject;

                // Prefers the large size, then medium, then full. If none exists, source_url is
                // read from the top-level media object.
                if (jSizes.has("large")) {
                    jSize = jSizes.getJSONObject("large");
                } else if (jSizes.has("medium")) {
                    jSize = jSizes.getJSONObject("medium");
                } else if (jSizes.has("full")) {
                    jSize = jSizes.getJSONObject("full");
                }
                String mediaUrl = jSize.getString("source_url");

                Bitmap bmByUrl;
                try (InputStream in = new URL(mediaUrl).openConnection().getInputStream()) {
                    bmByUrl = BitmapFactory.decodeStream(in);
                }
                // Saved under the image URL, while the caller caches the bitmap under the media
                // id. Any failure above returns null.
                CacheManager.saveImage(mediaUrl, bmByUrl);
                bitmap = bmByUrl;
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }
}
