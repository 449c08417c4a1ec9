/*
 * Grid adapter that draws one image tile per channel from its own copy of a channel list, loading
 * logos through the Universal Image Loader singleton. The constructor configures and initialises
 * that loader with disk and memory caching. Each getView call resets the tile's grey look, dims
 * test channels, and either starts a logo load that switches between a spinner and the image, or
 * cancels any pending load. startViewActivity shows a channel's message in an alert, or opens the
 * player with the channel id when there is none. The inner click listener swaps the parent grid to
 * a packets adapter with narrower columns, and the long-click listener toasts the channel name.
 */
package com.selbetor.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class ImagePacketAdapter extends BaseAdapter {
	private Context context;
  /**
   * Copied in the constructor, so later changes to the caller's list do not alter what this grid
   * shows; the channel objects themselves are shared.
   */
  private List<BaseActivity.channel> content; 
  
  private Packets_View packets;
  private Favorites_View favorites;
  

  protected ImageLoader imageLoader = ImageLoader.getInstance();
  protected DisplayImageOptions options;
  private String longClickAction;

  public ImagePacketAdapter(Context c, List<BaseActivity.channel> source, Favorites_View new_favorites, Packets_View new_packets, String new_longClickAction) 
  {
      content = new ArrayList<BaseActivity.channel>(source);
      context = c;
      favorites = new_favorites;
      packets = new_packets;
      longClickAction = new_longClickAction;
      
      
      File cacheDir = Utils.getCacheDirectory(c);
      
      // Runs loads below normal priority with an unlimited disk cache in the app cache directory
      // and MD5 file names. It keeps one size per image in memory, and LIFO order means the most
      // recently requested tiles load first.
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
      .threadPriority(Thread.NORM_PRIORITY - 2)
      .discCache(new UnlimitedDiscCache(cacheDir))
      .denyCacheImageMultipleSizesInMemory()
      .discCacheFileNameGenerator(new Md5FileNameGenerator())
      .tasksProcessingOrder(QueueProcessingType.LIFO)
      .build();
      
      ImageLoader.getInstance().init(config);            
      // Images are shown unscaled, cached in memory and on disk, rotated per EXIF data, and
      // decoded as ARGB_8888.
      options = new DisplayImageOptions.Builder()
      .imageScaleType(ImageScaleType.NONE)
      .cacheInMemory(true)
      .cacheOnDisc(true)
      .considerExifParams(true)
      .bitmapConfig(Bitmap.Config.ARGB_8888)
      .build(); 
  }
  
  @Override
  public int getCount() {
      return content.size();
  }

  @Override
  public Object getItem(int position) {
      // No channel is returned here, and item ids are simply positions.
      return null;
  }

  @Override
  public long getItemId(int position) {
      return position;
  }
  
  public void startViewActivity(final BaseActivity.channel curChannel) {
    // A non-empty channel message blocks playback: it is shown in an alert titled with an error
    // label, whose OK button only closes it. Otherwise the player activity starts with the channel
    // id.
    if (curChannel.message.length() > 0)
    {
       
       AlertDialog.Builder builder = new AlertDialog.Builder(context);
       builder.setTitle("Ошибка")
       .setMessage(curChannel.message)
       .setIcon(android.R.drawable.ic_dialog_info)
       .setNeutralButton(android.R.string.ok, 
           new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int whichButton){}
           })
       ;
       AlertDialog alert = builder.create();
       alert.show();
     } else {
       final Intent viewIntent = new Intent(context, SelbeTorPlayer_View.class);
       viewIntent.putExtra("channel_id", curChannel.id);
       context.startActivity(viewIntent);
    }
  }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
      // Recycled views are reused as they are, and only a null convertView inflates a new tile.
      View view = convertView;
      final ProgressBar spinner;
      final ImageView imageView;
      
      if (convertView == null) {
          LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = vi.inflate(R.layout.item_packet_image, parent, false);
      }
      
      imageView = (ImageView) view.findViewById(R.id.image);
      spinner = (ProgressBar) view.findViewById(R.id.loading);
      

      final Resources res = context.getResources();
      
      // Every colour and the alpha are reset first, because a recycled tile may still carry the
      // dimmed look of an earlier test channel.
      imageView.setAlpha(255);
      spinner.setBackgroundColor(res.getColor(R.color.gray));
      imageView.setBackgroundColor(res.getColor(R.color.gray));
      view.setBackgroundColor(res.getColor(R.color.gray));
      
      // A test value of 1 marks an inactive tile: a darker grey and an image alpha of 64 out of
      // 255, about a quarter opacity.
      if (content.get(position).test == 1)
      {
          imageView.setBackgroundColor(res.getColor(R.color.gray_inactive));
          spinner.setBackgroundColor(res.getColor(R.color.gray_inactive));
          view.setBackgroundColor(res.getColor(R.color.gray_inactive));
          
          imageView.setAlpha(64);      
      }      
      
      
      
      // An empty logo starts no image load and clears what a recycled view showed or was loading.
      if (content.get(position).logo.length() > 0) 
      {
          // While loading, the image is hidden and the spinner shown. A failure hides both,
          // leaving the grey tile, and completion shows the image and hides the spinner.
          imageLoader.displayImage(content.get(position).logo, imageView, options, 
              new SimpleImageLoadingListener() {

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
          
          
      return view;
  }
  
  // при клике перестраиваем сетку под адаптер пакетов
  private class MyOnClickListener implements View.OnClickListener 
  {
      BaseActivity.channel curChannel; 
      
      public MyOnClickListener(BaseActivity.channel new_channel) {
            this.curChannel = new_channel;
      }
      @Override
      public void onClick(View v) {
  
      	// Converts a 66 dp button width to pixels, rounding to nearest; for example, at density
      	// 1.5 it gives 66*1.5+0.5 = 99.5, cast to 99.
      	float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (66*scale + 0.5f); // размер кнопки
          
        // The clicked view's parent is taken as the grid. Its adapter is replaced by an
        // ImageAdapter over the same channels, with no favorites view, the packets view, and the
        // "clickPacket" action.
        final CustomGridView listView = (CustomGridView) v.getParent();
        if (listView != null)
        {
             listView.setColumnWidth(dpAsPixels);
             listView.setAdapter(new ImageAdapter(context, content, null, packets, "clickPacket"));                
        }
          
      }

      
  }
  private class MyOnLongClickListener implements View.OnLongClickListener 
  {
      BaseActivity.channel curChannel;
      
      public MyOnLongClickListener(BaseActivity.channel new_channel) {
            curChannel = new_channel;
        }
      @Override
      public boolean onLongClick(View v) {
          // Returning true consumes the long press, so no click is delivered afterwards.
          Toast.makeText(context, "LONG: " + curChannel.name, Toast.LENGTH_SHORT).show();                  
          return true;
      }   
  }  
  
  

}
