/*
 * Hosts one container where a MainFragment is swapped in for each screen, a navigation drawer
 * built from start cards, and a toolbar context menu describing the current post or page. The
 * static mode setters (setPageId, setCategoryId, allComments, allFavorites, setWebView,
 * showSyncStatus) only change flags. onCreate reads those flags through startMainFrag, so they
 * take effect when the activity is next created. The startFragment overloads push further
 * fragments onto the back stack, each given a depth value named stufe. initPostPageCategoryData
 * rebuilds the context menu for whatever is shown. All state sits in static fields, and act holds
 * the running activity.
 */
package com.zalvafen.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvafen.json.CacheManager;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataCategory;
import com.zalvafen.page.DataPost;
import com.zalvafen.page.Page;
import com.orhanobut.logger.Logger;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate; the static helpers below use it for resources, the fragment manager and
	 * startActivity, so they need an instance to have been created first.
	 */
	public static  AppCompatActivity act;
	public static String sTitle;
	public static View bg;
	static Toolbar toolbar;
	private static NavigationView navigationView;
	private static Page page;
	/**
	 * Each entry pairs a drawer MenuItem with the StartCard at the same index in startCards; the
	 * selection listener relies on that shared order.
	 */
	private static Page[] menuItems = {};
	/**
	 * Supplied by setMenuItems and iterated by refreshStartCards during onCreate, so it has to be
	 * set before the activity starts.
	 */
	private static List<StartCard> startCards;
	private static DrawerLayout drawerLayout;
	/**
	 * Holds a page id, a category id or one of the words comments, favorites or syncstatus,
	 * depending on which mode setter ran last; only category mode passes it on, to
	 * HtmlConnection.setUpdateCategory.
	 */
	private static String homeId;
	static boolean allSync;

	static ArrayList<Fragment> allFragments = new ArrayList<Fragment>();	

	/**
	 * Each mode setter clears every flag except the one it selects, so at most one of these and
	 * allSync is true when startMainFrag reads them.
	 */
	private static boolean allComments = false,allFav=false,quiz=false,category = false;
	private static String webViewLink = null; 
	int currentId=-1;

	/**
	 * With isQuiz true, startMainFrag also loads the quiz levels for the current language.
	 */
	public static void setPageId(String pageId,boolean isQuiz){ 
		homeId=pageId;quiz = isQuiz;
		allComments=allFav=false;
		webViewLink=null;
		category=false;
		allSync=false;
	}

	public static void setCategoryId(String pageId){
		homeId=pageId;
		category=true;quiz=false;
		allComments=allFav=false;
		webViewLink=null;
		allSync=false;
	}

	public static void allComments(){
		homeId="comments";
		quiz=category=false;
		allComments=true;
		allFav=false;
		webViewLink=null;
		allSync=false;
	}

	public static void allFavorites(){
		homeId="favorites";
		quiz=category=false;
		allFav=true;
		allComments=false;
		webViewLink=null;
		allSync=false;
	}

	/**
	 * @param link current html-link
	 */
	public static void setWebView(String link,boolean html){
		// Unlike the other mode setters, this leaves homeId unchanged; a non-null link alone keeps
		// startMainFrag from starting the start-page download.
		webViewLink = link;
		quiz=allFav=category=allComments=false;
		isHtml = html;	
		allSync=false;
	}
	
	public static void showSyncStatus(){
		homeId="syncstatus";
		quiz=category=allFav=allComments=false;
		allSync=true;
		webViewLink=null;
	}

	public static String getModeString(){
		return CacheManager.getLanguage();
	}

	static FragmentManager fm;
	static ContextMenuDialogFragment mMenuDialogFragment;
	static SharedPreferences prefs;
	static boolean isHtml;
	static MainFragment mainFragment;
	/**
	 * Id of the last DataPost given to initPostPageCategoryData; the Page overload leaves it
	 * unchanged.
	 */
	static long currentPostId;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act=this;
		setContentView(R.layout.activity_main);
		bg = findViewById(R.id.container);	
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.navList);	
		toolbar = (Toolbar) findViewById(R.id.mytoolbar);
		setSupportActionBar(toolbar);
		// Emptied so that refreshStartCards below rebuilds the drawer entries for this instance
		// instead of returning early.
		menuItems = new Page[0];
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Tapping the entry that is already checked does nothing.
				if (menuItem.isChecked())
					return true;
				menuItem.setChecked(true);
				// Unchecks every other entry; for the tapped entry at index i, the activity is
				// finished and the StartCard with the same index runs its action.
				for (int i = 0; i < menuItems.length; i++) {
					if (menuItems[i].getMenuItem() != menuItem) {
						menuItems[i].getMenuItem().setChecked(false);
					} else  {
						finish();
						startCards.get(i).doAction();
					}
				}
				return true;
			}
		});

		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		drawerLayout.setDrawerListener(actionBarDrawerToggle);

		// Makes the toggle icon match the drawer's current open or closed state.
		actionBarDrawerToggle.syncState();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);	
		drawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);	 

		// Order matters: startMainFrag shows the root fragment and clears the drawer through
		// refreshMenue while menuItems is still empty, then refreshStartCards adds the entries,
		// and last the context menu is built for page if one has been set.
		startMainFrag();
		refreshStartCards();
		initPostPageCategoryData(page);
	}

	static String currentUrl,currentName;

	/**
	 * Stores the page's link and name in currentUrl and currentName, which the menu's share and
	 * browser actions read at click time, then rebuilds the menu; a null page or one without data
	 * changes nothing.
	 */
	public static void initPostPageCategoryData(Page currentPage){

		if(currentPage != null && currentPage.getDataPage()!=null){
			currentUrl = currentPage.getDataPage().getLink();
			currentName = currentPage.getDataPage().getName();
			Date updateDate = currentPage.getDataPage().getLastRefreshDate();
			Date createDate = currentPage.getDataPage().getCreateDate();
			long id = currentPage.getId();
			long visits = currentPage.getDataPage().getVisits();
			String appName = act.getResources().getString(R.string.app_name);
			String appPackageName = act.getPackageName();
			initSubMenuItems(updateDate, createDate, id, visits, appName,
					appPackageName);

			if(currentPage.getDataPage().getCommentStatus().equals("closed")){

			}
		}
	}

	public static void initPostPageCategoryData(DataPost currentPost){

		if(currentPost != null){		
			// The link is the configured url plus a page_id query, so an id of 42 appends
			// ?page_id=42.
			currentUrl = CacheManager.getConfig().getUrl()+"?page_id="+currentPost.getId();		
			currentName = currentPost.getTitle();
			Date updateDate = currentPost.getModifiedDate();
			Date createDate = currentPost.getDate();
			long id = currentPostId = currentPost.getId();
			long visits = currentPost.getVisits();
			String appName = act.getResources().getString(R.string.app_name);
			String appPackageName = act.getPackageName();
			initSubMenuItems(updateDate, createDate, id, visits, appName,
					appPackageName);
		}
	}

	/**
	 * Builds a new ContextMenuDialogFragment on each call and replaces the previous one. The order
	 * of the list fixes the click positions: 0 and 4 are blank spacers, 1 to 3 show name with id,
	 * views and dates, 5 shares and 6 opens the browser.
	 */
	private static void initSubMenuItems(Date updateDate, Date createDate,
			long id, long visits, String appName, String appPackageName) {
		MenuObject clean1 = new MenuObject();
		clean1.setBgResource(R.color.transparent);

		MenuObject infoName = new MenuObject(currentName+" (id="+id+")");
		infoName.setBgResource(R.color.transparent);
		infoName.setResource(R.drawable.ic_post);

		MenuObject countViews = new MenuObject(visits+ " Views");
		countViews.setBgResource(R.color.transparent);
		countViews.setResource(R.drawable.start_reservation);

		// A missing date becomes an empty string; when both are set, the creation line comes
		// first, ended by a newline, then the update line.
		String strUpdate = updateDate==null? "" : (getStringByDate(updateDate)+" Updated");
		String strCreate = createDate==null? "" : (getStringByDate(createDate)+" Create\n");

		MenuObject time = new MenuObject(strCreate+strUpdate);
		time.setBgResource(R.color.transparent);
		time.setResource(R.drawable.start_openingtimes);

		MenuObject clean2 = new MenuObject();
		clean2.setBgResource(R.color.transparent);


		MenuObject url = new MenuObject("Open in Browser");
		url.setBgResource(R.color.actionbar);
		url.setResource(R.drawable.start_homepage);

		MenuObject share = new MenuObject("Share");
		share.setBgResource(R.color.actionbar);
		share.setResource(R.drawable.start_share);

		List<MenuObject> menuObjects = new ArrayList<>();
		menuObjects.add(clean1);
		menuObjects.add(infoName);
		menuObjects.add(countViews);
		menuObjects.add(time);
		menuObjects.add(clean2);
		menuObjects.add(share);
		menuObjects.add(url);

		MenuParams menuParams = new MenuParams();
		menuParams.setActionBarSize(200);
		menuParams.setMenuObjects(menuObjects);
		menuParams.setClosableOutside(true);
		menuParams.setClipToPadding(false);
		menuParams.setFitsSystemWindow(true);
		mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
		mMenuDialogFragment.setItemClickListener(new OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(View clickedView, int position) {
				// currentUrl and currentName are read when an item is clicked, so they reflect the
				// latest initPostPageCategoryData call, while appName and appPackageName are fixed
				// when this menu was built.
				Logger.d("currentUrl: "+currentUrl+", currentName: "+currentName);
				switch (position) {

				// Sends plain text with the name, current url and a store link built from the
				// package name, through a chooser titled with the app name.
				case 5:
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentName+" (" + appName + ")");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, currentName+": "+currentUrl+"\n\n" + appName
							+ " by GooglePlay: " + "http://play.google.com/store/apps/details?id="
							+ appPackageName);
					act.startActivity(Intent.createChooser(sharingIntent, appName));
					break;

				case 6:
					Logger.d("currentUrl: "+currentUrl);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
					act.startActivity(browserIntent);
					break;
				}
			}
		});
	}

	/**
	 * Formats in the default time zone; null in gives null out.
	 */
	public static  String getStringByDate(Date date){
		String s = null;
		if (date == null)
			s =  null;
		else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			s =  sdfDate.format(date);
		}
		return s;
	}


	/**
	 * Resets the back stack and shows the root MainFragment configured from the mode flags.
	 */
	private static  void startMainFrag(){
		fm  = act.getSupportFragmentManager();

		// popBackStack only queues the pop, so the count in the condition stays fixed while
		// looping; with two entries this queues three pops.
		for (int i = 0; i < fm.getBackStackEntryCount()+1; ++i) {
			fm.popBackStack();
		}

		mainFragment = new MainFragment();
		mainFragment.titel = sTitle;
		Bundle bundle = new Bundle();

		bundle.putBoolean("allComments", allComments);
		bundle.putBoolean("allFav", allFav);
		bundle.putBoolean("SyncStatus",allSync);
		bundle.putBoolean("quiz", quiz);
		bundle.putBoolean("category", category);
		// Depth 1 marks the root fragment; pushed fragments get the back stack count plus one.
		bundle.putInt("stufe", 1);
		bundle.putString("webViewLink", webViewLink);
		mainFragment.setArguments(bundle);

		FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, mainFragment);
		transaction.addToBackStack("tag");
		transaction.commit();
		// Re-adds drawer items from menuItems and links each Page to its new MenuItem.
		refreshMenue();
		JSONArray levels= null;
		if (quiz) {
			levels = Quiz.getLevels(CacheManager.getLanguage());
		}

		// Only the plain page and quiz modes start the start-page download here; quiz mode passes
		// the levels fetched just above, others pass null.
		if(!(allComments||allFav||webViewLink!=null||category||allSync))
			HtmlConnection.updatePageStart(act, true, mainFragment, levels);

		if(category) HtmlConnection.setUpdateCategory(homeId);
	}

	/**
	 * Pushes a fragment for one post, one level deeper than the current stack; with two entries
	 * stufe is 3.
	 */
	public static void startFragment(DataPost dp,boolean full) {
		// setTitel stores this title only while sTitle is still null.
		setTitel(dp.getTitle()+" - neu");

		drawerLayout.closeDrawers();

		FragmentManager fm = act.getSupportFragmentManager();

		MainFragment mainFragment = new MainFragment();
		mainFragment.setDataPost(dp);		

		Bundle bundle = new Bundle();
		bundle.putInt("stufe", fm.getBackStackEntryCount()+1);
		mainFragment.setArguments(bundle);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.container, mainFragment);

		transaction.addToBackStack("tag"+dp.getTitle());
		transaction.commit();

		mainFragment.setPostItems(dp, full);

		MainFragment.refreshLayout();
	}


	/**
	 * Same push as for a post, but the category is handed over only after the transaction has run.
	 */
	public static void startFragment(DataCategory dc) {
		setTitel(dc.getName());
		drawerLayout.closeDrawers();

		FragmentManager fm = act.getSupportFragmentManager();

		MainFragment mainFragment = new MainFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("stufe", fm.getBackStackEntryCount()+1);
		mainFragment.setArguments(bundle);

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.container, mainFragment);							
		transaction.addToBackStack("tag"+dc.getName());
		transaction.commit();		
		// Runs the commit now, so that the new fragment is the current one that receives the
		// category below.
		fm.executePendingTransactions();

		MainFragment.setCategory(dc);

		MainFragment.refreshLayout();
	}

	/**
	 * With isMain true it first queues pops leaving one entry, so four entries queue three pops
	 * and the new page sits just above the root; a null page does nothing.
	 */
	public static void startFragment(String titel, Page currentPage, boolean isMain) {

		if(currentPage!=null){	
			initPostPageCategoryData(currentPage);
			setTitel(titel);	
			page= currentPage;
			FragmentManager fm = act.getSupportFragmentManager();
			if (isMain)for (int i = 0; i < fm.getBackStackEntryCount()-1; ++i) {
				fm.popBackStack();
			}

			MainFragment mainFragment = new MainFragment();

			mainFragment.setCurrentPage(page);		

			Bundle bundle = new Bundle();
			bundle.putInt("stufe", fm.getBackStackEntryCount()+1);
			mainFragment.setArguments(bundle);

			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
			transaction.replace(R.id.container, mainFragment);
			transaction.addToBackStack("tag"+titel);
			transaction.commit();

			// Hands the page, the new fragment and the quiz levels to HtmlConnection, with the
			// back stack count plus two as its depth argument.
			HtmlConnection.setJson(act,currentPage,mainFragment,fm.getBackStackEntryCount()+2,Quiz.getLevels(CacheManager.getLanguage()),isMain,titel);	

			MainFragment.refreshLayout();
		}
	}

	/**
	 * The toolbar shows sTitle as it was before this call, and newTitle is kept only if no title
	 * is stored yet, so the first non-null title stays; nothing happens before the toolbar exists.
	 */
	public static void setTitel(String newTitle) {		
		if(toolbar!=null){
			if (sTitle != null) {
				toolbar.setTitle(sTitle);
			}
			if (newTitle != null && sTitle==null) {
				sTitle=newTitle;
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		MainFragment.refreshLayout();
		super.onResume();
	}

	/**
	 * Must be called before onCreate, whose refreshStartCards iterates this list.
	 */
	public static void setMenuItems(List<StartCard> sc) {
		startCards =sc;
	}

	/**
	 * Returns at once if entries already exist. Otherwise it adds one drawer item per StartCard in
	 * group 1, with the item id equal to its index, and keeps a Page per card for index matching.
	 */
	private static void refreshStartCards() {

		if ( menuItems.length > 0) {
			return;
		}

		Menu menu = navigationView.getMenu();
		// Makes group 1 exclusively checkable, so checking one entry unchecks the others in the
		// group.
		menu.setGroupCheckable(1, true, true);

		menuItems = new Page[startCards.size()];

		int i = 0;		

		for (StartCard s : startCards) {
			MenuItem item = menu.add(1, i, 0, s.title);
			Drawable drawable = act.getResources().getDrawable(s.image);
			item.setIcon(drawable);
			menuItems[i] = new Page(act, String.valueOf(s.image), s.title, s.link);
			menuItems[i].setMenuItem(item);
			i++;
		}
	}

	/**
	 * Unlike refreshStartCards, icons come from each Page's bitmap, and the new MenuItems replace
	 * the ones the selection listener compares by identity.
	 */
	private static void refreshMenue(){		
		navigationView.getMenu().clear();		
		Menu menu = navigationView.getMenu();
		menu.setGroupCheckable(1, true, true);			

		for (int i = 0; i < menuItems.length; i++) {
			MenuItem item = menu.add(1, i, 0, menuItems[i].getName());		
			Drawable drawable =  new BitmapDrawable(act.getResources(), menuItems[i].getIcon()) ;
			item.setIcon(drawable);
			menuItems[i].setMenuItem(item);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar actions click
		switch (item.getItemId()) {		
		case R.id.action_rightside: {
			// Shows the menu built by initSubMenuItems; until post or page data has been set there
			// is no menu and the tap is ignored.
			if (mMenuDialogFragment != null) mMenuDialogFragment.show(fm, "ContextMenuDialogFragment");
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {	
	}
	
	/**
	 * MainFragment.goBack gets the first chance to handle back; if it declines, a single remaining
	 * entry closes the activity instead of popping to an empty container, otherwise the top entry
	 * is popped.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = act.getSupportFragmentManager();
		int c= fm.getBackStackEntryCount();
		Logger.d("c:"+c);
		if (!MainFragment.goBack()) {
			if (c==1)
				finish();
			else
				super.onBackPressed(); 
		}
	}
}
