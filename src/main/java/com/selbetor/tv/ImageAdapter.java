/*
 * Backs a grid of channel tiles, each showing a channel's name and logo. A tile is greyed out with
 * a clock, money or lock badge when the channel carries a message or is a test channel. The
 * constructor copies the channel list, opens the shared preferences and hands an image loader
 * configuration to the process-wide ImageLoader singleton. A mode string passed in steers both
 * getView's decoration rules and the listener classes. The start methods guard every launch with
 * the channel's message. A non-empty message shows a dialog instead of opening the player, the
 * tutorial or the channel screen.
 */
package com.selbetor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	/**
	 * A copy of the caller's list, so later changes to that list do not reach the grid; every
	 * position used by getView indexes into this copy.
	 */
	private List<BaseActivity.channel>	content;
	private Context			context;
	private Favorites_View	favorites;
	private Packets_View	packets;
	/**
	 * Mode string from the creator, compared against "clickPacket", "addFavorite" and
	 * "removeFavorite". In "clickPacket" mode only test channels are dimmed; any other value dims
	 * channels that carry a message.
	 */
	private String			longClickAction;
    /**
     * The ImageLoader singleton, shared with every other adapter and with ImageCategoryActivity.
     */
    protected ImageLoader 	imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options;
    private SharedPreferences settings;

	public ImageAdapter(Context c, List<BaseActivity.channel> data, Favorites_View inFav, Packets_View inPackets, String inAction) {
		content = new ArrayList<BaseActivity.channel>(data);
		context = c;
		favorites = inFav;
		packets = inPackets;
		longClickAction = inAction;
		
        // The same preferences file ImageCategoryActivity writes; "helpViewed" is read on click
        // and "sessionKey" on every getView.
        settings = c.getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);

		
        File cacheDir = Utils.getCacheDirectory(c);

		// LIFO order serves the most recently requested logo first, and the lowered thread
		// priority keeps decoding behind the UI thread.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.discCache(new UnlimitedDiscCache(cacheDir)) //Чтоб не удалял кэш
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		
		ImageLoader.getInstance().init(config);

		// Logos are loaded at their own size, with no downscaling. They are cached both in memory
		// and on disc, so a recycled tile showing the same URL again does not refetch it.
		options = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.NONE)
			.cacheInMemory(true)
	        .cacheOnDisc(true)
	        .considerExifParams(true)
	        .bitmapConfig(Bitmap.Config.ARGB_8888)
	        .build();
	}

	/**
	 * Get the size of the Adapter
	 */
	@Override
	public int getCount() {
		// One tile per channel in the copied list; an empty list gives an empty grid.
		return content.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; callers such as ImageCategoryActivity look channels up by
		// position in their own list instead.
		return null;
	}

	/**
	 * Get the item id
	 */
	@Override
	public long getItemId(int iID) {

		// The position doubles as the id, so ids are only stable while the list order is.
		return iID;
	}
	
	/**
	 * Requires a non-null message. Any non-empty message marks the channel as unplayable: it is
	 * shown in an info dialog with an error title and nothing is started. Otherwise the player
	 * opens with the channel id in the "channel_id" extra.
	 */
	public void startViewActivity(BaseActivity.channel curChannel)
	{
		if (curChannel.message.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Ошибка")
	         .setMessage(curChannel.message)
	         .setIcon(android.R.drawable.ic_dialog_info)
	         .setNeutralButton(android.R.string.ok, 
	        	 new DialogInterface.OnClickListener() {
	             // The OK button does nothing beyond the dialog's own dismissal.
	             public void onClick(DialogInterface dialog, int id) {
	        	  
		 	}
	        });
         
            AlertDialog alert = builder.create();
            alert.show();			
		}
		else
		{
        	// helpViewed defaults to false, so until something stores true every playable tap
        	// opens Tutorial_View with the same "channel_id" extra instead of the player.
        	boolean helpViewed = settings.getBoolean("helpViewed", false);
        	Intent intent = null;
        	if (helpViewed)
        		intent = new Intent(context, SelbeTorPlayer_View.class);
        	else
        		 intent = new Intent(context, Tutorial_View.class);
		    
		    intent.putExtra("channel_id", curChannel.id);
		    context.startActivity(intent);
		}		
	}
	/**
	 * Same message guard as startViewActivity, but a playable channel opens Channel_View and the
	 * tutorial is never shown.
	 */
	public void startChannelActivity(BaseActivity.channel curChannel)
	{
		if (curChannel.message.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Ошибка")
	         .setMessage(curChannel.message)
	         .setIcon(android.R.drawable.ic_dialog_info)
	         .setNeutralButton(android.R.string.ok, 
	        	 new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) {
	        	  
		 	}
	        }); 
         
            AlertDialog alert = builder.create();
            alert.show();			
		}
		else
		{
		    Intent intent = new Intent(context, Channel_View.class);
		    
		    intent.putExtra("channel_id", curChannel.id);
		    context.startActivity(intent);
		}		
	}
	
    /**
     * Reports every key release as handled without acting on it.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return true;
    }
   
    /**
     * Binds one channel to a click. "clickPacket" mode routes it to the channel screen, and every
     * other mode routes it to the player or the tutorial.
     */
    private class MyOnClickListener implements View.OnClickListener {
    	BaseActivity.channel curChannel;
    	
		public MyOnClickListener(BaseActivity.channel data) {
			super();
			curChannel = data;
		}
    	
		@Override
		public void onClick(View v) {
			if (longClickAction == "clickPacket")
			{
				startChannelActivity(curChannel);				
			}
			else
			{
				startViewActivity(curChannel);		
			}
		}
    }

    private class MyOnLongClickListener implements View.OnLongClickListener {
    	BaseActivity.channel curChannel;
    	
		public MyOnLongClickListener(BaseActivity.channel data) {
			super();
			curChannel = data;
		}
    	
		@Override
		public boolean onLongClick(View v) {
			// Only the two favourite modes change Favorites_View. Any other mode still returns
			// true, so the long click is consumed and no normal click follows it.
			if (longClickAction == "addFavorite")
			{
				favorites.addChannel(curChannel);
			}
			else if (longClickAction == "removeFavorite")
			{
				favorites.removeChannel(curChannel);
			}
			
			return true;
		}
    }

    private class MyOnKeyListener implements View.OnKeyListener {
    	BaseActivity.channel curChannel;
    	
		public MyOnKeyListener(BaseActivity.channel data) {
			super();
			curChannel = data;
		}
    	
    	@Override
    	public boolean onKey(View v, int keyCode, KeyEvent event) {
    		// Shows the channel name and key code as a short toast and consumes every key event.
    		Toast.makeText(context, "Key Pressed: " + curChannel.name + " " + keyCode, Toast.LENGTH_SHORT).show();
            return true;
    	}
    	    	
    }
    
    
	/**
	 * When Android passes a recycled convertView, it still carries the dimming, badge and alpha of
	 * the channel it showed before. For that reason, every property a branch below may change is
	 * first reset to the active grey look.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem = convertView;
		
		if (convertView == null)
		{
			final LayoutInflater  mInflater;

			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItem = mInflater.inflate(R.layout.item_grid_image, parent, false);
		}
		
		final ImageView imageView = (ImageView) listItem.findViewById(R.id.image);
		ImageView imageLocked = (ImageView) listItem.findViewById(R.id.locked);
		final TextView textView = (TextView)listItem.findViewById(R.id.channelName);
		final ProgressBar spinner = (ProgressBar)listItem.findViewById(R.id.loading);
		Resources res = context.getResources();

		imageView.setAlpha(255);
		spinner.setBackgroundColor(res.getColor(R.color.gray));
		imageView.setBackgroundColor(res.getColor(R.color.gray));
		textView.setBackgroundColor(res.getColor(R.color.gray));
		textView.setTextColor(res.getColor(R.color.lightgray));
		listItem.setBackgroundColor(res.getColor(R.color.gray));
		imageLocked.setVisibility(View.GONE);

		// Empty when no user is logged in; it only decides whether a test channel with guest == 2
		// gets the money badge.
		String sessionKey = settings.getString("sessionKey", "");
		
		// In packet mode the message is ignored and only test == 1 dims the tile with a clock
		// badge.
		if (longClickAction == "clickPacket")
		{
			if (content.get(position).test==1)
			{
				imageLocked.setVisibility(View.VISIBLE);
				imageLocked.setImageDrawable(res.getDrawable(R.drawable.perm_group_system_clock));
				imageLocked.setAlpha(64);
				imageView.setBackgroundColor(res.getColor(R.color.gray_inactive));
				spinner.setBackgroundColor(res.getColor(R.color.gray_inactive));
				textView.setBackgroundColor(res.getColor(R.color.gray_inactive));
				listItem.setBackgroundColor(res.getColor(R.color.gray_inactive));
				textView.setTextColor(res.getColor(R.color.lightgray_inactive));
				imageView.setAlpha(64);
			}
		}
		else
		{
			// Outside packet mode, a non-empty message dims the tile and picks a badge. A test
			// channel gets money when logged in and guest == 2, otherwise a clock. A non-test
			// channel gets money when guest == 2, otherwise a lock. Example: test 1, guest 2,
			// sessionKey "" gives the clock.
			if (content.get(position).message.length() > 0)
			{
				imageView.setBackgroundColor(res.getColor(R.color.gray_inactive));
				spinner.setBackgroundColor(res.getColor(R.color.gray_inactive));
				textView.setBackgroundColor(res.getColor(R.color.gray_inactive));
				listItem.setBackgroundColor(res.getColor(R.color.gray_inactive));
				imageLocked.setVisibility(View.VISIBLE);
				imageView.setAlpha(64);
				textView.setTextColor(res.getColor(R.color.gray_tr2));
				if (content.get(position).test==1)
				{
					textView.setTextColor(res.getColor(R.color.lightgray_inactive));
					if (sessionKey.length() > 0 && content.get(position).guest == 2)
						imageLocked.setImageDrawable(res.getDrawable(R.drawable.ic_money));
					else
						imageLocked.setImageDrawable(res.getDrawable(R.drawable.perm_group_system_clock));
					imageLocked.setAlpha(64);
				}
				else if (content.get(position).guest == 2)
				{
					textView.setTextColor(res.getColor(R.color.lightgray_inactive));
					imageLocked.setImageDrawable(res.getDrawable(R.drawable.ic_money));
					imageLocked.setAlpha(64);
				}
				else
				{
					textView.setTextColor(res.getColor(R.color.lightgray_inactive));
					imageLocked.setImageDrawable(res.getDrawable(R.drawable.ic_lock_idle_lock));	
					imageLocked.setAlpha(64);
				}
			}
		}
		
		
		// An empty logo skips loading and clears what a recycled view showed or was loading.
		if (content.get(position).logo.length() > 0)
		{
	        // While loading, the image is hidden and the spinner shown. A failure hides both,
	        // leaving only the name. Completion shows the image and hides the spinner.
	        imageLoader.displayImage(content.get(position).logo, imageView, options, new SimpleImageLoadingListener(){	        
	        	@Override
		        public void onLoadingStarted(String imageUri, View view) {
		            imageView.setVisibility(View.GONE);
		            spinner.setVisibility(View.VISIBLE);
		        }
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		            imageView.setVisibility(View.GONE);
		            spinner.setVisibility(View.GONE);
		        }
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            imageView.setVisibility(View.VISIBLE);
		            spinner.setVisibility(View.GONE);
		        }
		    });
		}
		else
		{
			imageLoader.cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
			spinner.setVisibility(View.GONE);
		}
		
		// The name is set for every tile, with or without a logo.
		textView.setText(content.get(position).name);

		return listItem;
	}
	
}
