/*
 * onCreate configures the image loader and creates the progress dialog and the favourites and
 * packets views. It then either redisplays content retained across a configuration change or
 * requests fresh data. A stored session key is first checked with "checkauthorization", and
 * requestData runs after that answer. Every answer returns to resultCallback, which dispatches on
 * the action name. It fills curContent and calls displayResults once both halves are set, and
 * passes favourites and packets answers to their views. It finishes the activity on failures of
 * other actions. Back sends the user to the home screen rather than closing the screen.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel catalogue screen. Its pages are favorites followed by one page per global type, then
 * the packets page. Data arrives through two asynchronous requests, and both results must be
 * present before anything is displayed.
 */
public class ImageCategoryActivity extends BaseActivity implements SelbeTorPlayer_JAPI_Loader.CompleteListener {
	private Favorites_View favorites;
	private Packets_View packets;
	private DisplayImageOptions options;
    private ProgressDialog dialog = null;
	/**
	 * Holds the answers of the current request round. requestData replaces it, and it is handed
	 * across configuration changes by onRetainCustomNonConfigurationInstance.
	 */
	private content curContent;
	
	/**
	 * A null field means that answer has not arrived yet; displayResults is only reached once both
	 * are non-null.
	 */
	private class content
	{
	    Map<Integer, channel> channels = null;
	    List<category> categories = null;
	}

	/**
	 * The progress dialog is shared with every loader started here; dismissing it on stop keeps it
	 * from outliving the visible screen.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		dialog.dismiss();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		dialog = null;
	}
		
	
	/**
	 * Builds the page list in order: favourites, one page each for global types 1, 3 and 4, then
	 * packets. It replaces the content view with a freshly built ViewPager on every call.
	 */
	private void displayResults(content contentData)
	{
		List<View> viewList = new ArrayList<View>();

		LayoutInflater  mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		favorites.setChannels(contentData.channels);
		viewList.add(favorites.returnView());


		if (contentData != null && contentData.categories != null && contentData.channels != null)
		{
			// Type 2 is skipped, matching the "1,3,4" filter requestData sends. A page is still
			// added when none of its categories has channels of that type.
			for (int globalTypeId = 1; globalTypeId <= 4; globalTypeId++)
			{
				if (globalTypeId != 2)
				{
			        View item = mInflater.inflate(R.layout.category_view, null);
			        LinearLayout categoryLayout = (LinearLayout)item.findViewById(R.id.main);
			        
					for (int curCat = 0; curCat < contentData.categories.size(); curCat++)
					{
						category curCategory = contentData.categories.get(curCat);			
						
						List<channel> curCatChannels = new ArrayList<channel>();
						// Category channel ids missing from the channels map are dropped. Example:
						// a category listing ids 5 and 7, where 5 is type 1 and 7 is type 3,
						// appears on the first type page with 5 and on the second with 7.
						for (int chanNum = 0; chanNum < curCategory.channels.size(); chanNum++)
						{
							int channelId = curCategory.channels.get(chanNum);
							if (contentData.channels.containsKey(channelId))
							{
								channel curChannel = contentData.channels.get(channelId);
								if (curChannel.global_type_id == globalTypeId)
								{
									curCatChannels.add(curChannel);
								}
							}		
						}
						
						// A category with no channels of this type gets no section at all.
						if (curCatChannels.size() > 0)
						{
			    	        View viewLayout = mInflater.inflate(R.layout.ac_category_grid, null);
			    	        TextView textView = (TextView)viewLayout.findViewById(R.id.title);
			    	        textView.setText(curCategory.name);
			    	        LinearLayout ll = ((LinearLayout) viewLayout.findViewById(R.id.layout)); 
			    	        // Tapping a header toggles the grid that shares its parent layout and
			    	        // swaps the arrow icon to match.
			    	        ll.setOnClickListener(new View.OnClickListener() { 
			    	        	public void onClick(View header) 
			    	            { 
			    	        		LinearLayout parentLL = (LinearLayout) header.getParent();
			    	        		
			    	        		if (parentLL != null)
			    	        		{
			    	        			CustomGridView gridview = (CustomGridView) parentLL.findViewById(R.id.gridview);
			    	        			
			    	        			if (gridview != null)
			    	        			{
			    	        				// The new state is the opposite of the current one, so
			    	        				// repeated taps alternate between hidden and shown.
			    	        				int newMode = gridview.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE;

			    	        				ImageView imgview = (ImageView) header.findViewById(R.id.image_collapse);
			    	        				
			    	        				if (imgview != null)
			    	        				{
			    	        					if (newMode == View.VISIBLE)
			    	        					{
			    	        						imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_find_next_holo_dark));
			    	        					}
			    	        					else
			    	        					{
			    	        						imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_find_previous_holo_dark));			    	        						
			    	        					}
			    	        				}
			    	        				
			    	        				gridview.setVisibility(newMode);
			    	        			}
			    	        		}
			    	            }
			    	        });
			    	        
			    	        // The item listeners below index into this sorted copy, and the
			    	        // adapter copies it again in the same order, so a grid position maps
			    	        // to the same channel in both.
			    	        final List<channel> thisChannels = new ArrayList<channel>(sortChannels(curCatChannels));
			    	        
			    	        CustomGridView listView = (CustomGridView)viewLayout.findViewById(R.id.gridview);
			    	        listView.setAdapter(
			    	        	new ImageAdapter(ImageCategoryActivity.this, thisChannels, favorites, null, "addFavorite"));
			    	        listView.setDrawSelectorOnTop(true);
			    	        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    	            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			        				channel curChannel = thisChannels.get(position);
			        				
			        				favorites.addChannel(curChannel);
			        				
			    	            	return true;
			    	            }
			    	        });
			    	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        				channel curChannel = thisChannels.get(position);
			            			startViewActivity(curChannel);		
								}
			    	        });
			    	        listView.requestFocus();
    	        
			    	        final ImageView imageview = (ImageView) viewLayout.findViewById(R.id.image);
            
			    	        // The category logo only becomes visible once it has loaded.
			    	        imageLoader.displayImage(curCategory.logo, imageview, options, new SimpleImageLoadingListener(){
				    	        
						        @Override
						        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						            imageview.setVisibility(View.VISIBLE);
						        }
						    });
			    	        
			    	        categoryLayout.addView(viewLayout);
						}
					}
	    	        viewList.add(item);
				}
				
			}
			// The packets page follows the type pages, so it is page 4.
			packets.setChannels(contentData.channels);
			viewList.add(packets.returnView());
    
			// A new pager is built on every call. currentPage, kept by the listener below, makes
			// it reopen on the page last selected.
			SelbeTorPlayer_PageAdapter adapter = new SelbeTorPlayer_PageAdapter(viewList, this);
	        viewPager = new ViewPager(this);
	        final PagerTabStrip myPagerTabStrip = new PagerTabStrip(this); 
	        ViewPager.LayoutParams params = new ViewPager.LayoutParams(); 
	        params.height = ViewPager.LayoutParams.WRAP_CONTENT; 
	        params.width = ViewPager.LayoutParams.MATCH_PARENT; 
	        params.gravity = Gravity.TOP; 
	        viewPager.addView(myPagerTabStrip, params);
	        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
	        {
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					currentPage = position;
				}
	        });
	        
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		    	viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
		    		// Shrink pages as they move away from the center
		    		@SuppressLint("NewApi")
					public void transformPage(View flipper, float position) {
		    			// Scale runs from 1 at the centre to 0.5 one page away. Example: position
		    			// 0 gives |0 - 1| = 1, scale 1; position 0.5 gives 0.5, scale 0.75;
		    			// position 1 or -1 gives 0, scale 0.5.
		    			float normalizedposition = Math.abs(Math.abs(position) - 1);
		    			flipper.setScaleX(normalizedposition / 2 + 0.5f);
		    			flipper.setScaleY(normalizedposition / 2 + 0.5f);
		    		}
		    	});

	        viewPager.setAdapter(adapter);
	        viewPager.setCurrentItem(currentPage);
	        setContentView(viewPager);
		}		
	}

	@Override
	@SuppressLint("NewApi")
	public void resultCallback(CityCommPlayer_JAPI_Response result){
		
		// For a null object, the exception text, if any, is toasted. Only a failed favourites or
		// packets request leaves the screen open; any other failure finishes the activity.
		String action = result.getAction();

		JSONObject object = result.getObject();
		
		if (object == null)
		{
			String exc = result.getException();
			
			if (exc != null)
			{
		        Toast.makeText(this, exc, Toast.LENGTH_SHORT).show();
			}
			if (action!="packets" && action!="favorites")
				finish();
		}
		else
		{
			String message = object.optString("message");
			
			
			// A server message on any action other than packets or favourites is toasted and ends
			// the activity.
			if (message.length() > 0 && action!="packets" && action!="favorites")
			{
				if (message.length() > 0)
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

				finish();
			}
			else
			{
				// The two answers can arrive in either order. Whichever comes second finds both
				// fields set and triggers the single displayResults call.
				if (action == "channels" || action == "categories")
				{	
					if (action == "categories")
					{
						curContent.categories = loadCategories(object);
						
						if (curContent.categories != null && curContent.channels != null)
						{
							displayResults(curContent);
						}	
					}
					else if (action == "channels")
					{
				        curContent.channels = loadChannels(object);
				        
						if (curContent.categories != null && curContent.channels != null)
						{
							displayResults(curContent);
						}	
					}
				}
				else if (action == "favorites")
				{
					if (favorites!=null)
					{
						favorites.processAPIResponse(result);
					}	
				}
				else if (action == "packets")
				{
					// A non-null claim message restarts the activity with its own intent, so the
					// catalogue is fetched again, then toasts the message.
					String claimMessage = packets.processAPIResponse(result);
			        if (claimMessage != null)
			        {
	        			Intent localIntent = getIntent();
	        			finish();
	        			startActivity(localIntent);
	        			Toast.makeText(this, claimMessage, Toast.LENGTH_SHORT).show();						
					}
				}
				else if (action.compareTo("checkauthorization") == 0)
				{
					// Any result other than 1 clears the stored session key and rebuilds the
					// options menu where the platform supports it. Either way the data is then
					// requested, so the catalogue loads even when the check fails.
					int checkResult = object.optInt("result");
					
					if (checkResult != 1)
					{
						SharedPreferences.Editor userData = settings.edit();
						userData.putString("sessionKey", "");
						userData.commit();
				        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				        	invalidateOptionsMenu();
				        }
					}	
					
					requestData();
				}
				else if (action == "authorize")
				{
					// Authorisation, feedback and user answers are handed to the shared
					// BaseActivity handlers with this activity as context and listener.
					this.authorize(object, this, this);
				}
				else if (action == "feedback")
				{
					this.feedback(object, this, this);
				}
				else if (action == "user")
				{
					this.user(object, this, this);
				}
			}				
		}
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return curContent;
    }	

    /**
     * A fresh content object discards any half-filled earlier round. Both requests run in parallel
     * and report back to resultCallback.
     */
    private void requestData()
	{
    	curContent = new content();
    	
		JSONObject data = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("global_type_id", "1,3,4");
			params.put("protocol", "hls");
			params.put("logo_px", Integer.toString(Utils.dpToPx(60)));
			data.put("parameters", params);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
					
		CityCommPlayer_JAPI_Request request = new CityCommPlayer_JAPI_Request("channels", data) {};								   
		new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(request);

			JSONObject data2 = new JSONObject();
			JSONObject params2 = new JSONObject();
			try {
				params2.put("category_id", "1");
				params2.put("global_type_id", "1,3,4");			
				params2.put("protocol", "hls");
				params2.put("logo_px", Integer.toString(Utils.dpToPx(60)));
				params2.put("with_channels", Integer.toString(Utils.dpToPx(60)));
				data2.put("parameters", params2);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				
			CityCommPlayer_JAPI_Request request2 = new CityCommPlayer_JAPI_Request("categories", data2) {};								   
			new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(request2);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        File cacheDir = Utils.getCacheDirectory(this);

		// Created before any loader is started, because each loader receives this dialog.
		dialog = new ProgressDialog(this);
	
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.discCache(new UnlimitedDiscCache(cacheDir)) //Чтоб не удалял кэш
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		
		ImageLoader.getInstance().init(config);
		
		options = new DisplayImageOptions.Builder()
	        .imageScaleType(ImageScaleType.NONE)
			.cacheInMemory(true)
	        .cacheOnDisc(true)
	        .considerExifParams(true)
	        .bitmapConfig(Bitmap.Config.ARGB_8888)
	        .build();	

		settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);

		// Both views must exist before displayResults, which calls setChannels on them.
		favorites = new Favorites_View(this);
		packets = new Packets_View(this);

        // After a configuration change, the retained content is displayed without contacting the
        // server once both answers are in it; half-filled content is requested again.
        Object data = getLastCustomNonConfigurationInstance();
        
        if (data != null && ((content)data).channels != null && ((content)data).categories != null){
        	curContent = (content)data;
			displayResults(curContent);	
        }
        else
        {
			// A stored session key is verified with the server before the catalogue is requested;
			// without one, the catalogue is requested directly.
			String sessionKey = settings.getString("sessionKey", "");
	        
	        if (sessionKey.length() > 0)
	        {
	        	JSONObject data2 = new JSONObject();
	        	
				CityCommPlayer_JAPI_Request request2 = new CityCommPlayer_JAPI_Request("checkauthorization", data2) {};								   
				new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(request2);
	        }
	        else
			{
				requestData();
			}
	        
        }
	}
	

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
	    // Platforms before Eclair have no onBackPressed callback. On those versions a first back
	    // press is routed to it here, and the event still goes on to the default handling
	    // afterwards.
	    if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ECLAIR  
	        && keyCode == KeyEvent.KEYCODE_BACK 
	        && event.getRepeatCount() == 0) {
	        Log.d("CDA", "onKeyDown Called");
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
    	Log.d("CDA", "onBackPressed Called");
		// Back opens the home screen in a new task instead of finishing, so this activity stays in
		// its stack.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
    	setIntent.addCategory(Intent.CATEGORY_HOME);
    	setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(setIntent);
	}
	
}
