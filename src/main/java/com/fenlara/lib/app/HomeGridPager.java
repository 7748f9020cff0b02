/*
 * Shows a category's items as a horizontally swiped grid, one fragment page per slice of at most
 * itemsPerPage items. onCreate reads the intent extras and the optional options JSON to pick the
 * category key and configure the nav bar, then starts DbListTask. That task looks up the category
 * and its items off the UI thread, then builds MyAdapter and attaches it to the ViewPager.
 * MyAdapter slices the list per page and passes each slice to ItemGridFragment through its
 * arguments; ItemGridAdapter draws each item as a GridCategory with its square icon. itemsPerPage
 * is static and shared, and onCreate sets it before the adapter is built.
 */
package com.fenlara.lib.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemAdapter;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.Category;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.DbGenerator;
import com.fenlara.lib.data.Itinerary;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.CirclePageIndicator;
import com.fenlara.lib.widget.GridCategory;
import com.fenlara.lib.widget.NavBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeGridPager extends FragmentActivity {

	private static final String TAG="Home";
    
	protected NavBar topBar;
	
	private boolean clearstack = false; 
	
	/** returnType */
	protected int listType;

	/** sort control */
	protected int sort; 
    
    /** Main list of items */
    protected BaseItemList list = null;
    protected ArrayList<Itinerary> itineraries = null;
    
    MyAdapter mAdapter;

    ViewPager mPager;

	protected String key = null;	
	private AssetHelper assetHelper;
		    
    @Override
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_grid_pager);
        
        assetHelper = AssetHelper.getInstance(this);
        
        // Page size is grid columns times rows from resources, e.g. 3 columns and 4 rows give 12
        // items per page; it must be set before DbListTask finishes because MyAdapter reads it for
        // every page count and slice.
        itemsPerPage = getResources().getInteger(R.integer.layout_grid_columns) * getResources().getInteger(R.integer.layout_grid_rows);
        
        topBar = (NavBar) findViewById(R.id.topbar);
        topBar.setLeftBtnAction(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
        topBar.hideRightBtn();

        // Instantiate the ViewPager; its adapter is set once the list is loaded.
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive, so swiping back does not
        // rebuild their grids.
        mPager.setOffscreenPageLimit(3);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        setTitle(getString(R.string.app_name));
        // With no type extra the list type stays 0.
        listType = 0;
        if(extras != null){
        	if (extras.containsKey("com.fenlara.extra.type")) {
            	listType = extras.getInt("com.fenlara.extra.type");
            }
        	if(extras.containsKey("com.fenlara.extra.title")){
        		setTitle(extras.getString("com.fenlara.extra.title"));
        	}
        	if(extras.containsKey("com.fenlara.extra.key")){
        		key = extras.getString("com.fenlara.extra.key");
        	}
        	if(extras.containsKey("com.fenlara.extra.clearstack")){
        		clearstack = extras.getBoolean("com.fenlara.extra.clearstack");
        	}
        	if(extras.containsKey("com.fenlara.extra.options")){
	    		try {
	    			JSONObject options = new JSONObject(extras.getString("com.fenlara.extra.options"));
	    			Log.d(TAG, "Got options: "+options.toString(2));
	    			// When options are given, their "ref" value replaces any key from the extras;
	    			// optString yields an empty string if "ref" is absent, so the key is then
	    			// empty rather than kept.
	    			key = options.optString("ref");
	    			String styleId = options.optString("styleId");
	    			// A styleId matching the hidden-navbar style removes the top bar from the
	    			// layout entirely.
	    			if(styleId.equals(getResources().getString(R.string.layout_hiddennavbar_style_id))){
	    				topBar.setVisibility(View.GONE);
	    			}
	    			// The null fallback means the info button appears whenever the options contain
	    			// a showInfo entry, whatever its value.
	    			if(options.optString("showInfo",null) != null){
						// info button
	    				topBar.setRightDrawableResource(R.drawable.btn_info);
			            topBar.setRightBtnAction(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
			    				HomeActivity.onInfoBtnClick(HomeGridPager.this);
							}
			            	
			            });
			            topBar.showRightBtn();
	    			}
	    		} catch (JSONException e) {
	    			// Only the JSON constructor throws here, so a malformed string skips all
	    			// option handling while the extras read above stay in effect.
	    			Log.e(TAG, "Error parsing tabs config.json: "+ e.getMessage());
	    		}
	    	}
        }
    	// The key may still be null here if neither the extras nor the options supplied one; it is
    	// passed as is to the category lookup.
    	new DbListTask().execute(key);
        
        // set background image
        String[] bgImages = getResources().getStringArray(R.array.layout_grid_background_images);
        // Only the first configured background image is used.
        if (bgImages.length > 0) {
        	ImageView bgImageView = (ImageView) findViewById(R.id.grid_background_image);
        	String bgUrl = DbGenerator.fullImageSizeAwareUrl(this, bgImages[0]);
        	assetHelper.fetchBitmapOnThread(this, bgUrl, bgImageView, new AssetHelper.ImageSetter() {		
        		@Override
        		public void setImage(ImageView thumb, Drawable img) {
        			thumb.setImageDrawable(img);
        			
        			Matrix mDrawMatrix = new Matrix();
        			mDrawMatrix.reset();
                    
                    final int dwidth = img.getIntrinsicWidth();
                    final int dheight = img.getIntrinsicHeight();
                    
                    img.setBounds(0,0, dwidth, dheight);
                    
                    final int vwidth = thumb.getWidth();
                    final int vheight = thumb.getHeight();
                    
                    float scale;
                    float dx = 0, dy = 0;
                    float halfFactor = .5f;
                    
                    // Compares aspect ratios by cross-multiplying, avoiding division. For a
                    // 400x800 view and a 1000x1000 image, 1000*800 > 400*1000, so the image is
                    // scaled to the view height (0.8), drawn 800 wide, and shifted by
                    // (400-800)*0.5 = -200 to centre it horizontally.
                    if (dwidth * vheight > vwidth * dheight) {
                        scale = (float) vheight / (float) dheight; 
                        dx = (vwidth - dwidth * scale) * halfFactor;
                    } else {
                        scale = (float) vwidth / (float) dwidth;
                        // Otherwise the image is scaled to the view width. The leftover height is
                        // split evenly only for landscape images. A portrait image, e.g. 500x1000
                        // in an 800x400 view, gets factor 0, so its top stays aligned and the
                        // bottom is cropped.
                        dy = (vheight - dheight * scale) * (dwidth > dheight ? halfFactor : 0);
                    }
                    
                    mDrawMatrix.setScale(scale, scale);
                    mDrawMatrix.postTranslate(dx, dy);
                    
                    thumb.setImageMatrix(mDrawMatrix);
        		    
        		}
			});
        }

    }

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// When embedded in a parent activity the press is handed to it; with no parent the press
		// is consumed and this activity stays open.
		if(getParent() != null){
			getParent().onBackPressed();
		}
	}
	/**
	 * Set the list
	 * @param list
	 */
	protected void setList(BaseItemList list) {
		this.list = list;
	}
	
	/**
	 * AsyncTask Method for database querying
	 * 
	 */
	public class DbListTask extends AsyncTask<Object, Void, BaseItemList> {
		/**
		 * Runs when the task is constructed, which happens on the UI thread in onCreate.
		 */
		DataAdapter dataAdapter = DataAdapter.getInstance(getContext());
		private Category category = null;
		
		private Context getContext() {
			return HomeGridPager.this;
		}

		@Override
        protected void onPreExecute() {
			topBar.showProgress(true);
        }

		@Override
		protected BaseItemList doInBackground(Object... params) {
			// The single parameter is the category key from onCreate; the category is stored in
			// the field so it is found before its items are fetched.
			String searchArg = (String) params[0];
			
			// Find the category first
			category = dataAdapter.getCategory(searchArg);
			
			// Then load the items belonging to that category
			return dataAdapter.getList(category);
		}
		
		@Override
		protected void onPostExecute(BaseItemList result) {
			// Runs on the UI thread, so the pager and indicator can be touched here; a fresh
			// adapter replaces any earlier one.
			mAdapter = new MyAdapter(getSupportFragmentManager(), result);
			mPager.setAdapter(mAdapter);
			// The page indicator is shown only when there are at least two pages; otherwise it
			// keeps its layout visibility.
			if(mAdapter.getCount() > 1) {
		        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		        indicator.setViewPager(mPager);
		        indicator.setVisibility(View.VISIBLE);
			}
			topBar.showProgress(false);
		}
	}
	
    public static class ItemGridAdapter extends BaseItemAdapter {
    	
    	public ItemGridAdapter(Context context, BaseItemList list) {
    		super(context, list);
			
			assetHelper = AssetHelper.getInstance(context);
		}

		private AssetHelper assetHelper;

		public int getCount() {
            return getList().size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so setItem and the icon load below must run on every bind
            // to replace the previous item's content.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
            	convertView = new GridCategory(getContext());
            }
            ((GridCategory)convertView).setItem(getList().get(position));
            final String iconUrl = getList().get(position).iconSquare;
            ImageView view = (ImageView) convertView.findViewById(R.id.icon);
            // Loads the item's square icon into the icon view inside the GridCategory cell.
            assetHelper.loadImage(iconUrl, view);
            return convertView;
        }
    }
    
    /**
     * Default of 6 items per page until onCreate overwrites it from the grid resources.
     */
    private static int itemsPerPage = 6;
    
    public static class MyAdapter extends FragmentPagerAdapter {
    	BaseItemList items;
        public MyAdapter(FragmentManager fm, BaseItemList items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            // Rounds up so a partial last page still counts, e.g. 13 items at 6 per page give
            // ceil(2.17) = 3 pages.
            return (int) Math.ceil((double)items.size()/itemsPerPage);
        }

        @Override
        public Fragment getItem(int position) {
        	// Page index times page size gives the slice bounds, e.g. page 2 at 6 per page gives
        	// start 12 and end 18. On the last page end can pass the list size (18 with 13 items),
        	// and that value goes to BaseItemList.subList unchanged.
        	int start = position * itemsPerPage;
        	int end = start + itemsPerPage;
        	BaseItemList subList = items.subList(start, end);
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // that position yet.
            return ItemGridFragment.newInstance(position, subList);
        }
    }
    
    public static class ItemGridFragment extends Fragment {
        private BaseItemList items;

		int mNum;

        /**
         * Create a new instance of ItemGridFragment, providing "num"
         * and the page's items as arguments.
         */
        static ItemGridFragment newInstance(int num, BaseItemList items) {
            ItemGridFragment f = new ItemGridFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            // The page's items travel in the arguments bundle so a fragment rebuilt by the
            // framework gets the same slice back.
            args.putSerializable("items", items);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number and items from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page number falls back to 1 and the grid gets an empty list.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
            items = getArguments() != null ? (BaseItemList) getArguments().getSerializable("items") : new BaseItemList();
        }

        /**
         * The Fragment's UI is a grid of this page's items.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.home_grid, container, false);
        	GridView gridview = (GridView) view.findViewById(R.id.gridview);
        	gridview.setAdapter(new ItemGridAdapter(getActivity(), items));
        	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A tap acts only on GridCategory cells and only when the hosting activity
					// sits inside a MainActivity, which then shows the item; otherwise nothing
					// happens.
					if(view instanceof GridCategory){
						if(getActivity().getParent() instanceof MainActivity){
				        	BaseItem item = ((GridCategory)view).getItem();
				        	MainActivity mainActivity = (MainActivity) getActivity().getParent();
							mainActivity.showGenericItem(item);
						}
					}
				}
        	});
        	return view;
        }
    }
    
}
