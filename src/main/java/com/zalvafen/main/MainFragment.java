/*
 * Shows one screen of the app: a RecyclerView of card views, with a sliding-up panel for comments
 * and icons for favourite and refresh. Flags read from the fragment arguments pick the screen in
 * onResume: all comments, all favourites, a web view, a category's posts, sync status, or a page
 * or post. Static fields hold the fragment, activity, page and category seen last. Static entry
 * points such as setCategory, addPost, setComments and stopAnimation use them to push loaded data
 * into the visible fragment, and most of them then close the wait dialog through
 * MainActivity.mainFragment. Those static calls rely on onCreateView having run, because they read
 * currentFragment and its views.
 */
package com.zalvafen.main;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvafen.json.Database;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataCategory;
import com.zalvafen.page.DataComment;
import com.zalvafen.page.DataPost;
import com.zalvafen.page.DataSyncStatus;
import com.zalvafen.page.ItemCard;
import com.zalvafen.page.ItemManage;
import com.zalvafen.page.Page;
import com.zalvafen.utils.HTML5WebView;
import com.orhanobut.logger.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MainFragment extends Fragment {
    /**
     * Views shown by the main RecyclerView. setSyncStatus, setAllFavs, setPostItems and setJson
     * replace the list, while setPostViews appends to it. A new MyAdapter is built around the list
     * each time it is shown.
     */
    private List<View> items = new ArrayList<View>();
    public Page currentPage;
    /**
     * Set in onCreateView and onResume to the fragment that ran last. Every static method below
     * reads it without a null check, so a fragment must have created its view before any of them
     * is called.
     */
    static MainFragment currentFragment;
    /**
     * Assigned only when the linear layout is chosen in onCreateView. The grid manager stays
     * local.
     */
    private static RecyclerView.LayoutManager manager;
    MyAdapter mainAdapter;
    RecyclerView recyclerView;

    /**
     * Set by setCategoryInit before a category fragment is created. It is copied into
     * currentCategory in onCreateView and again in onResume's category branch.
     */
    static DataCategory staticDataCategory;

    boolean firstCreate = true;
    /**
     * setJson installs the ItemManage views only on its first call. Later calls update comments,
     * title and favourite state but keep the list.
     */
    boolean firstJson = true;
    boolean category;
    boolean post;
    boolean allComments;
    boolean allFav;
    boolean allSync;
    boolean quiz;

    /**
     * Static, so goBack can work without an instance. It holds the web view of whichever fragment
     * created its view last.
     */
    public static HTML5WebView wv;
    String webViewLink;

    static RotateAnimation refreshAnim;
    static RotateAnimation favoriteAnim;
    boolean isRefreshing = false;

    boolean commentStatusIsOpen = false;

    SlidingUpPanelLayout slidingLayout;
    CommentAdapter commentAdapter;
    RecyclerView slidingRecyclerview;

    TextView commentsTv;
    TextView containerContentTv;
    ImageView commentsInfo;
    ImageView favorite;
    ImageView refresh;
    DataPost currentPost;
    View dragView;
    DataCategory currentCategory;
    /**
     * Shared by all fragments. setIsGame sets it. Every onResume mode except the page mode clears
     * it, and so does setJson once a page with data arrives.
     */
    static boolean isQuiz = false;
    /**
     * Maps a search label to an id. It is read by populateAdapter.
     */
    static TreeMap<String, Long> scrollViewIds;
    static Page staticPage;
    /**
     * Read from the arguments. A value below 2 selects the full-width grid, and anything else
     * selects the linear layout.
     */
    int stufe;
    static Activity act;
    /**
     * Once endWait has run, startWait on this fragment no longer opens the wait dialog.
     */
    boolean loadFinish = false;
    boolean loadRecyclerviewFinish = false;
    FloatingActionButton fab;
    FloatingActionButton fabDown;

    ViewGroup viewGroup;
    View fragmentContainer;

    String titel;


    /**
     * Builds the search suggestion adapter. It maps the "suche" column of each cursor row onto
     * text1 of a one-line list item, and it starts with no cursor until populateAdapter supplies
     * one.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] from = new String[] {"suche"};
        final int[] to = new int[] {android.R.id.text1};
        mAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * Registers as the current fragment, reads the mode flags, inflates the layout and finds its
     * views, then opens the wait dialog. After that it builds the icon animations, wires the two
     * buttons and picks the layout manager. The static setters depend on the views found here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainFragment.currentFragment = this;
        this.currentCategory = staticDataCategory;


        setHasOptionsMenu(true);

        // Without arguments every mode flag stays false and stufe stays 0, so onResume takes the
        // page branch and the grid layout is used.
        if (getArguments() != null) {
            stufe = getArguments().getInt("stufe");
            quiz = getArguments().getBoolean("quiz");
            category = getArguments().getBoolean("category");
            post = getArguments().getBoolean("post");
            allComments = getArguments().getBoolean("allComments");
            allFav = getArguments().getBoolean("allFav");
            allSync = getArguments().getBoolean("SyncStatus");
            webViewLink = getArguments().getString("webViewLink");
        }

        // Kept static because the static comment and post methods need it for toasts, dialogs and
        // item construction.
        act = getActivity();

        viewGroup = container;
        fragmentContainer = inflater.inflate(R.layout.fragment_container, viewGroup, false);


        favorite = (ImageView) fragmentContainer.findViewById(R.id.favorite);
        refresh = (ImageView) fragmentContainer.findViewById(R.id.refresh);


        commentsTv = (TextView) fragmentContainer.findViewById(R.id.commentstv);
        commentsInfo = (ImageView) fragmentContainer.findViewById(R.id.messages);
        dragView = fragmentContainer.findViewById(R.id.dragView);

        recyclerView = (RecyclerView) fragmentContainer.findViewById(R.id.recycler_view);

        slidingLayout = (SlidingUpPanelLayout) fragmentContainer.findViewById(R.id.sliding_layout);
        slidingRecyclerview = (RecyclerView) fragmentContainer.findViewById(R.id.slidingRecylerView);

        // Shows the wait dialog until a loader callback reaches endWait.
        startWait();


        // The refresh icon spins continuously around its centre, 0 to 350 degrees each second.
        // favoriteAnim is a single 72 degree turn over 500 ms, played when the star is set to
        // favourite.
        refreshAnim = new RotateAnimation(0.0f, 350.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        refreshAnim.setInterpolator(new LinearInterpolator());
        refreshAnim.setRepeatCount(Animation.INFINITE);
        refreshAnim.setDuration(1000);

        favoriteAnim = new RotateAnimation(0.0f, 72.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        favoriteAnim.setInterpolator(new LinearInterpolator());
        favoriteAnim.setRepeatCount(0);
        favoriteAnim.setDuration(500);


        fab = (FloatingActionButton) fragmentContainer.findViewById(R.id.fabaddrootcomment);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each later non-null source overwrites the id, so a post beats a category, which
                // beats a page. For example, page 12 with post 40 gives 40. With no source, the id
                // stays -1 and no dialog opens.
                long id = -1;
                if (currentPage!=null) id = currentPage.getId();
                if (currentCategory!=null) id = currentCategory.getCategoryId();
                if (currentPost!=null) id = currentPost.getId();
                if (id>0) DialogHelp.showAddCommentDialog(act, "Add Comment Dialog.", "Add Comment.", 0, id);
            }
        });
        fabDown = (FloatingActionButton) fragmentContainer.findViewById(R.id.fabdown);
        fabDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the panel from either the expanded or the anchored state. A collapsed
                // panel is left alone.
                if (slidingLayout.getPanelState()!= SlidingUpPanelLayout.PanelState.COLLAPSED)
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // This local shadows the search adapter field of the same name. mainAdapter stays null
        // until a later method assigns it, so refreshLayout does nothing before then.
        final MyAdapter mAdapter = new MyAdapter(items);
        GridLayoutManager grmanager = null;
        // For stufe 0 or 1 the grid has two columns, but every position spans both, so items fill
        // the full width as in a list.
        if (stufe < 2) {
            grmanager = new GridLayoutManager(act, 2);
            grmanager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 2;
                }
            });
            recyclerView.setLayoutManager(grmanager);
        } else {
            manager = new LinearLayoutManager(act);
            recyclerView.setLayoutManager(manager);
        }


        recyclerView.setAdapter(mAdapter);

        Logger.d("isQuiz: "+isQuiz);

        // Only on an emulator in quiz mode with the grid layout: it sleeps one second on a
        // background thread, then scrolls to the last item in onPostExecute on the main thread.
        if (Database.isEmulator() && isQuiz && grmanager!=null){
            final GridLayoutManager finalManager = grmanager;
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }
                @Override
                protected void onPostExecute(String msg) {
                    if (finalManager!=null) finalManager.scrollToPosition(items.size() - 1);
                }
            }.execute();
        }


        wv = (HTML5WebView) fragmentContainer.findViewById(R.id.wv);
        // A transparent background lets the fragment layout show through the web view.
        wv.setBackgroundColor(Color.TRANSPARENT);
        return fragmentContainer;
    }

    /**
     * Returns true when the web view had history and stepped back, so the caller knows the back
     * press was handled. It returns false when there was nothing to go back to.
     */
    public static boolean goBack(){
        boolean returnValue = false;
        if(wv.canGoBack()) {
            wv.goBack();
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void onResume() {
        MainFragment.currentFragment = this;

        refreshLayout();
        // Published before initPostPageCategoryData so the activity and the static refresh target
        // see this fragment's page. It is null if no page has been set.
        staticPage = currentPage;
        MainActivity.initPostPageCategoryData(staticPage);
        if (titel!=null) MainActivity.setTitel(titel);

        Logger.d("### MODUS: ###\n" +
                "allComments:"+allComments+";\n" +
                "allFav:"+allFav+";\n" +
                "webViewLink: "+webViewLink+";\n" +
                "category:"+category+"("+currentCategory+");\n" +
                "currentPage:"+currentPage+"\n" +
                "currentPost:"+currentPost+";\n" +
                "allSync:"+allSync);

        // Hidden by default. refreshCommentsLayout shows them again when comments are open.
        commentsTv.setVisibility(View.INVISIBLE);
        commentsInfo.setVisibility(View.INVISIBLE);

        commentStatusIsOpen = false;

        // The panel is expanded and locked so the comment list fills the screen, and every other
        // control is hidden.
        if (allComments){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            slidingLayout.setEnabled(false);
            slidingLayout.setClickable(false);
            fabDown.setVisibility(View.INVISIBLE);
            favorite.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            fab.setVisibility(View.INVISIBLE);
            setAllComments();
            MainActivity.sTitle = "Comments";
            MainActivity.setTitel("Comments");
            isQuiz=false;
        }
        else
        if (allFav){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            slidingLayout.setEnabled(false);
            slidingLayout.setClickable(false);
            fabDown.setVisibility(View.INVISIBLE);
            favorite.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            fab.setVisibility(View.INVISIBLE);
            commentsTv.setVisibility(View.INVISIBLE);
            commentsInfo.setVisibility(View.INVISIBLE);
            setAllFavs();
            MainActivity.setTitel("all Favs");
            isQuiz=false;
        }
        else
        if (webViewLink!=null){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            slidingLayout.setEnabled(false);
            slidingLayout.setClickable(false);
            fabDown.setVisibility(View.INVISIBLE);
            favorite.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            fab.setVisibility(View.INVISIBLE);
            commentsTv.setVisibility(View.INVISIBLE);
            commentsInfo.setVisibility(View.INVISIBLE);
            wv.getSettings().setJavaScriptEnabled(true);
            isQuiz=false;
            // When MainActivity.isHtml is set, webViewLink holds markup. It is wrapped in a full
            // UTF-8 document with viewport tags and loaded with no base URL. Otherwise it is
            // loaded as a URL. Either way the RecyclerView is removed from the layout.
            if (MainActivity.isHtml) {
                wv.loadDataWithBaseURL(null, "<!DOCTYPE html>" +
                        "<html>" +
                        " <head>" +
                        " <meta charset=\"UTF-8\">" +
                        "<meta name=\"viewport\" content=\"target-densitydpi=high-dpi\" /> " +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> " +
                        "<link rel=\"stylesheet\" media=\"screen and (-webkit-device-pixel-ratio:1.5)\" href=\"hdpi.css\" />" +
                        "</head>" +
                        " <body style=\"background:white;margin:0 0 0 0; padding:0 0 0 0;\">"
                        + webViewLink + " " +
                        "</body> " +
                        "</html>", "text/html", "utf-8", null);
            } else wv.loadUrl(webViewLink);
            recyclerView.setVisibility(View.GONE);
        }
        else
        if (category){
            // The panel stays collapsed and locked. The counter icon becomes a post icon because
            // setPostViews writes the post count into commentsTv in this mode. Refresh is hidden
            // unless dev mode is on.
            isQuiz=false;
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            slidingLayout.setEnabled(false);
            slidingLayout.setClickable(false);
            commentsInfo.setImageResource(R.drawable.ic_post);
            currentCategory = staticDataCategory;

            if (currentCategory!=null) currentCategory.resetChanges();
            if (!Database.isDevModus()) refresh.setVisibility(View.INVISIBLE);
            if (currentCategory!=null) setImageIsFav(currentCategory.getFavorite());
        }
        else if (allSync){
            isQuiz=false;
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            slidingLayout.setEnabled(false);
            slidingLayout.setClickable(false);
            fabDown.setVisibility(View.INVISIBLE);
            favorite.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            fab.setVisibility(View.INVISIBLE);
            commentsTv.setVisibility(View.INVISIBLE);
            commentsInfo.setVisibility(View.INVISIBLE);
            setSyncStatus();
        }
        else {
            // Page mode: the star reflects the page's favourite flag once its data is loaded.
            favorite.setVisibility(View.VISIBLE);
            if (currentPage!=null && currentPage.getDataPage()!=null)
                    setImageIsFav(currentPage.getDataPage().getFavorite());
        }

        // Applied after the mode branch. It hides the star and titles the screen "Game", but the
        // page title set next wins when a page with data is present.
        if (isQuiz) {
            favorite.setVisibility(View.INVISIBLE);
            MainActivity.sTitle = "Game";
            MainActivity.setTitel("Game");
        }
        if (currentPage!=null && currentPage.getDataPage()!=null) {
            String titel=currentPage.getDataPage().getName();
            MainActivity.sTitle = titel;
            MainActivity.setTitel(titel);
        }

        // Comments open again for a page whose comment status starts with "open", compared
        // case-insensitively; they stay closed in quiz mode.
        if (!isQuiz && currentPage!=null && currentPage.getDataPage()!=null && currentPage.getDataPage().getCommentStatus().toLowerCase().startsWith("open")) commentStatusIsOpen=true;

        // A post always opens comments. Its stored comments are shown without a refresh.
        if (currentPost!=null) {
            favorite.setVisibility(View.VISIBLE);
            setImageIsFav(currentPost.getFavorite());
            commentStatusIsOpen = true;
            setComments(currentPost, false);
        }

        refreshCommentsLayout();

        super.onResume();
    }

    /**
     * Does nothing in category mode, which keeps the listeners set by setPostViews and
     * setCategoryCurrent. Otherwise it applies commentStatusIsOpen to the panel, counter, icon and
     * refresh icon, with quiz mode forcing them closed. It replaces both click listeners on every
     * call.
     */
    private void refreshCommentsLayout() {
        if(!category) {
            if (isQuiz) commentStatusIsOpen=false;
            if (!commentStatusIsOpen) {
                slidingLayout.setEnabled(false);
                slidingLayout.setClickable(false);
                commentsTv.setVisibility(View.GONE);
                commentsInfo.setVisibility(View.GONE);
                refresh.setVisibility(View.GONE);
            } else {
                slidingLayout.setEnabled(true);
                slidingLayout.setClickable(true);
                commentsTv.setVisibility(View.VISIBLE);
                commentsInfo.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.VISIBLE);
            }

            //ICON REFRESH
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The target is staticPage when this fragment has a page, else the
                        // category, else the post. With none of them, null is passed. The icon
                        // spins until stopAnimation.
                        Object ppc = null;
                        if (currentPage != null) ppc=staticPage;
                        else if (currentCategory != null) ppc=currentCategory;
                        else if (currentPost != null) ppc=currentPost;
                        HtmlConnection.updateComments(ppc);
                        startAnimation();
                    }
                });

            //ICON FAV
            favorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Calls setFavorite on each source that is set, then redraws the star from
                    // what each reports. The calls run in order page, category, post, so the last
                    // one made decides the icon.
                    if (currentPage != null) currentPage.setFavorite();
                    if (currentCategory != null) currentCategory.setFavorite();

                    if (currentPage != null && currentPage.getDataPage()!=null) setImageIsFav(currentPage.getDataPage().getFavorite());
                    if (currentCategory != null) setImageIsFav(currentCategory.getFavorite());

                    if (currentPost != null) {
                        currentPost.setFavorite();
                        setImageIsFav(currentPost.getFavorite());
                    }
                }
            });
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private SimpleCursorAdapter mAdapter;
    private SearchView mSearchView;

    /**
     * Builds the suggestion cursor in two passes so that prefix matches come before substring
     * matches, both compared case-insensitively. The map is keyed by id, which gives one row per
     * id in insertion order. The second pass skips ids already added, but a later prefix match
     * with the same id replaces the label. Example: query "ba" over "Abacus"→2 and "Bar"→5 gives
     * rows 5 "Bar", then 2 "Abacus".
     */
    private void populateAdapter(String query) {
        final MatrixCursor c = new MatrixCursor(new String[]{ BaseColumns._ID, "suche" });
        Map<Long, String> entrys = new LinkedHashMap<>();
        for (Map.Entry<String, Long> keyValue : scrollViewIds.entrySet()){
            String key = keyValue.getKey();
            long value = keyValue.getValue();
            if (key.toLowerCase().startsWith(query.toLowerCase())) {
                entrys.put(value, key);
            }
        }
        for (Map.Entry<String, Long> keyValue : scrollViewIds.entrySet()){
            String key = keyValue.getKey();
            long value = keyValue.getValue();
            if (key.toLowerCase().contains( query.toLowerCase()) && !entrys.containsKey(value)) {
                entrys.put(value, key);
            }
        }
        // The _ID column is required by CursorAdapter. changeCursor closes the cursor it replaces.
        for (Map.Entry<Long, String> entry : entrys.entrySet()){
            // Add rows to the cursor
            c.addRow(new Object[]{entry.getKey(), entry.getValue()});
        }
        mAdapter.changeCursor(c);
    }

    /**
     * Static synchronized, so it shares the class lock with setComments. It asks for page names
     * and the empty-list handling of the all-comments view.
     */
    public synchronized static void setAllComments() {
        setCommentViews(Page.getAllComments(), true, true);
    }

    /**
     * Picks the comment source by runtime type and forwards refresh to it. Any other type leaves
     * comments null.
     */
    public synchronized static void setComments(Object ppc, boolean refresh){
        Collection<DataComment> comments = null;
        if (ppc instanceof Page) comments = ((Page) ppc).getComments(refresh);
        if (ppc instanceof DataPost) comments = ((DataPost) ppc).getComments(refresh);
        if (ppc instanceof DataCategory) comments = ((DataCategory) ppc).getComments(refresh);
        Logger.d("set Comments for Page: "+refresh+"; comments: " + (comments == null ? "null" : comments.size()));
        setCommentViews(comments, false, false);
    }

    /**
     * If the all-comments view gets an empty list, it shows a toast and leaves the screen. The
     * list is still passed to the current fragment.
     */
    public static void setCommentViews(Collection<DataComment> comments,boolean showPageName, boolean allComments){
        if (comments.size()==0 && allComments){
            Toast.makeText(act, "We are sorry.\nComments still loading.\nPlease try again in 5 Minutes.", Toast.LENGTH_LONG).show();
            act.onBackPressed();
        }
        currentFragment.cfSetCommentViews(comments, showPageName);
    }

    /**
     * Skipped for null input and in category mode. Comments are sorted, then deduplicated by id,
     * keeping the first after sorting. Unless this fragment's allComments field is set, comments
     * whose page link differs from the current page are dropped. Each root comment (parent 0) is
     * then followed by its descendants. Example: ids 1, 2 (child of 1), 2 again and 3 give three
     * kept comments, count 3, in the order 1, 2, 3.
     */
    private void cfSetCommentViews(Collection<DataComment> comments,boolean showPageName) {
        if (comments!=null) {
            if (!category) {

                Logger.d("cfSetCommentViews : "+comments.size());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 256);


                comments = DataComment.sort(comments);

                // drop comments with duplicate ids
                ArrayList<DataComment> newDataComments = new ArrayList<>();
                ArrayList<Long> ids = new ArrayList<>();
                for(DataComment dc : comments) {
                    if (!ids.contains(dc.getId())){
                        ids.add(dc.getId());
                        newDataComments.add(dc);
                    }
                }

                Logger.d("cfSetCommentViews after: "+comments.size());

                ArrayList<DataComment> dc=new ArrayList<>();

                int count = 0;
                for (DataComment comment : newDataComments) {

                    // Reads this fragment's allComments field, not the parameter of
                    // setCommentViews. If the link lookup throws, for example with no current
                    // page, the comment is kept.
                    if (!allComments)
                        try {
                            if (!comment.getDataPage().getLink().equals(currentFragment.currentPage.getDataPage().getLink())) continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    // Counts every kept comment, replies included, so the counter can exceed the
                    // number of roots in dc.
                    count++;
                    if (comment.getParent() == 0) {

                        comment.showPage(showPageName);

                        dc.add(comment);
                        dc = comment.addChildsToList(newDataComments, dc, 0, comment.getId());
                    }
                }

                commentsTv.setText("" + (count));

                // A new one-column adapter replaces the panel list on every call.
                CommentAdapter mAdapter = new CommentAdapter(dc, act);
                slidingRecyclerview.setLayoutManager(new GridLayoutManager(act, 1));
                slidingRecyclerview.setAdapter(mAdapter);
            }
        }
    }

    /**
     * A favourite gets the filled star with the 72 degree turn attached. Otherwise the outline
     * star is shown.
     */
    private void setImageIsFav(boolean fav) {
        Logger.d("setImageIsFav");
        if (fav) {
            favorite.setImageResource(R.drawable.ic_star);
            favorite.setAnimation(favoriteAnim);
        } else
            favorite.setImageResource(R.drawable.ic_star_border);
    }


    /**
     * Resets the database change markers and stops the refresh spin. The current items are handed
     * to DataSyncStatus.getAllCards and its result is shown in a new adapter.
     */
    public void setSyncStatus(){
        Database.resetChanges();
        stopAnimation();
        titel="SyncStatus";
        items = DataSyncStatus.getAllCards(items);
        mainAdapter = new MyAdapter(items);
        recyclerView.setAdapter(mainAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The isRefreshing guard keeps a running spin from restarting. Only stopAnimation clears it.
     */
    public void startAnimation(){
        if (!isRefreshing) {
            isRefreshing = true;
            if (refresh!=null) refresh.startAnimation(refreshAnim);
        }
    }
    /**
     * Static, so it stops the icon of the current fragment, which need not be the one that started
     * the spin.
     */
    public static void stopAnimation(){
        currentFragment.isRefreshing=false;
        if (currentFragment.refresh!=null) {
            currentFragment.refresh.clearAnimation();
            // animate().cancel() is only called on Ice Cream Sandwich and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                currentFragment.refresh.animate().cancel();
            }
        }
    }

    /**
     * Collects favourite cards from pages, then passes the list through the category and post
     * collectors, and shows the result in a new adapter.
     */
    public void setAllFavs() {
        stopAnimation();
        titel="Favs";
        items = Page.getAllFavCards();
        items = DataCategory.getAllFavCards(items);
        items = DataPost.getAllFavCards(items);
        mainAdapter = new MyAdapter(items);
        recyclerView.setAdapter(mainAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        MainActivity.mainFragment.endWait();
    }

    /**
     * Builds a DataPost from the JSON for the given category, then delegates to the other
     * overload.
     */
    public static void addPost(DataCategory dc, String jsonDataPost){
        MainFragment.addPost(dc, new DataPost(dc, jsonDataPost));
        if (currentFragment.commentsTv!=null)
            currentFragment.commentsTv.setText("" + (dc.getPosts().size()));
        MainActivity.mainFragment.endWait();
    }

    /**
     * The counter shows the number of posts in the category after the add.
     */
    public static void addPost(DataCategory dc, DataPost dp){
        currentFragment.addCurrentPost(dc, dp);
        if (currentFragment.commentsTv!=null)
            currentFragment.commentsTv.setText("" + (dc.getPosts().size()));
        MainActivity.mainFragment.endWait();
    }

    /**
     * Starts the list with a category header card only when items is null. It then adds a card for
     * each post whose id matches no existing ItemCard, so repeated calls do not duplicate cards.
     * Example: cards for posts 4 and 7 plus posts 4, 7 and 9 add only 9. Refresh is rebound to
     * reload the posts of this category.
     */
    public synchronized void setPostViews(final DataCategory dc) {
        Logger.d("setPostView: "+dc.getPosts().size());
        if (items == null) {
            items = new ArrayList<>();
            items.add(new ItemCard(act, dc));
        }
        for (DataPost dp : dc.getPosts()) {
            boolean contain = false;
            for (View view : items)
                if ( view instanceof ItemCard){
                    ItemCard ic = (ItemCard)view;
                    if (ic.dp!=null && ic.dp.getId()==dp.getId()) {contain=true;break;}
                }
            if (!contain) items.add(new ItemCard(act, dp, false));
        }

        mainAdapter = new MyAdapter(items);
        recyclerView.setAdapter(mainAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HtmlConnection.updatePosts(dc);
                MainFragment.this.startAnimation();
            }
        });

        if (currentFragment.commentsTv!=null)
            currentFragment.commentsTv.setText("" + (dc.getPosts().size()));

    }


    public synchronized void addCurrentPost(DataCategory dc, DataPost newDataPost) {
        // The post is added before rebuilding, so setPostViews finds it in dc.getPosts().
        dc.addPost(newDataPost);
        setPostViews(dc);
        MainActivity.mainFragment.endWait();
    }

    public static void setCategory(String sj){
        Logger.d("currentFragment: "+currentFragment+", sj: "+sj);
        currentFragment.setCategoryCurrent(sj);
        MainActivity.mainFragment.endWait();
    }

    /**
     * Must be called before the category fragment runs onCreateView and onResume, which copy it
     * into currentCategory.
     */
    public static void setCategoryInit(DataCategory dc){
        staticDataCategory = dc;
    }

    /**
     * Clears the page statically and on the current fragment so the next onResume keeps the quiz
     * title instead of a page name.
     */
    public static void setIsGame(){
        MainActivity.setTitel("Quiz");
        isQuiz=true;
        staticPage = null;
        if (currentFragment!=null){
            currentFragment.currentPage=null;
        }
    }

    public static void setCategory(DataCategory dc){
        Logger.d("setCategory dc: "+dc);
        currentFragment.setCategoryCurrent(dc);
        MainActivity.mainFragment.endWait();
    }

    public synchronized void setCategoryCurrent(String sj){
        Logger.d("setCategory sj:"+sj);
        // The category is built from the JSON string sj.
        DataCategory dc = new DataCategory(sj);
        setCategoryCurrent(dc);
        MainActivity.mainFragment.endWait();
    }

    /**
     * Records a visit and builds the post cards through currentFragment, not necessarily this
     * instance. It shows the star and rebinds it to toggle only the category.
     */
    public synchronized void setCategoryCurrent(final DataCategory dc) {
        Logger.d("setCategoryCurrent: "+dc);
        this.currentCategory=dc;
        dc.newVisit();
        currentFragment.setPostViews(dc);

        setImageIsFav(dc.getFavorite());
        setImageIsFav(currentCategory.getFavorite());

        favorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                currentCategory.setFavorite();
                setImageIsFav(currentCategory.getFavorite());
            }
        });
        MainActivity.mainFragment.endWait();
    }

    /**
     * Records a visit. The post's star and comments are applied at the next onResume of this
     * fragment.
     */
    public synchronized void setDataPost(DataPost dp) {
        this.currentPost=dp;
        dp.newVisit();
        MainActivity.mainFragment.endWait();
    }


    /**
     * Lets ItemManage turn the post content into views. If none result, a single card for the
     * whole post is used. Only items is replaced; the adapter is not rebuilt here.
     */
    public void setPostItems(DataPost dp, boolean full) {
        ItemManage im = new ItemManage(act, dp.getContent(), 2, null);
        if (im.items.isEmpty()) {
            List<View> items = new ArrayList<>();
            items.add(new ItemCard(act, dp, full));
            this.items = items;
        } else {
           this.items = im.items;
        }

        MainActivity.mainFragment.endWait();

        MainActivity.initPostPageCategoryData(dp);
    }

    /**
     * A null source is logged and ignored. A Page becomes the current page both here and
     * statically, and supplies the title. Comments are loaded from the source, the comment status
     * is worked out again, and the panel layout is applied. The ItemManage views are installed
     * only on the first call.
     */
    public void setJson(final ItemManage itemManage, Object ppc, boolean refreshComments) {
        if (ppc==null) {
            Logger.e("setJson failes -> ppc: "+ppc);
        } else {
            Logger.d("setJson: refresh:"+refreshComments+","+ppc.getClass().getName());

            stopAnimation();

            if (ppc instanceof Page) {
                currentPage = (Page)ppc;
                staticPage = (Page)ppc;
                titel = currentPage.getName();
            }

            setComments(ppc,refreshComments);

            // Unlike onResume, quiz mode is not checked here. refreshCommentsLayout applies the
            // quiz override anyway.
            if (currentPage!=null && currentPage.getDataPage()!=null && currentPage.getDataPage().getCommentStatus().toLowerCase().startsWith("open")) commentStatusIsOpen=true;
            else commentStatusIsOpen=false;

            refreshCommentsLayout();

            if (currentPage!=null && currentPage.getDataPage()!=null) {

                setImageIsFav(currentPage.getDataPage().getFavorite());

                MainActivity.initPostPageCategoryData(currentPage);

                isQuiz = false;
            }

            if (firstJson) {
                firstJson=false;

                items = itemManage.items;
                mainAdapter = new MyAdapter(items);
                recyclerView.setAdapter(mainAdapter);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }
        }

    }

    /**
     * Redraws the current fragment's list. It does nothing before any method has assigned
     * mainAdapter.
     */
    public static void refreshLayout() {
        if (currentFragment.mainAdapter!=null)
            currentFragment.mainAdapter.notifyDataSetChanged();
    }

    public static void setScrollViewIds(TreeMap svids) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches any spin from the refresh icon while the fragment is paused.
        refresh.setAnimation(null);
    }

    public void startWait() {
        if (!loadFinish)
            DialogHelp.startWaitDialog(act);
    }

    /**
     * loadFinish is set first so a later startWait on this fragment cannot reopen the dialog.
     */
    public void endWait(){
        loadFinish = true;
        DialogHelp.endWaitDialog();
    }

    /**
     * Sets only this instance. staticPage follows at the next onResume or setJson.
     */
    public void setCurrentPage(Page page) {
        this.currentPage = page;
    }
}
