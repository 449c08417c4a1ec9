/*
 * Shows the main channel screen as a swipeable pager. On start it reuses a channel map kept across
 * a configuration change, or checks a stored session key with the server first, or requests the
 * channel list directly. Server answers come back through resultCallback, which dispatches on the
 * action name. Channel data becomes a map for displayResults, while favorites and packets answers
 * go to their own views. displayResults builds a favorites page, one grid per channel type 1, 3
 * and 4, and a packets page, and the pager remembers the selected page. The progress dialog made
 * in onCreate is handed to each loader started here and dismissed in onStop.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridActivity extends BaseActivity implements SelbeTorPlayer_JAPI_Loader.CompleteListener 
{
    
    private Context context;
    /**
     * Filled from the channel answer and handed to the next instance by
     * onRetainCustomNonConfigurationInstance, so a rotated activity rebuilds the pager without a
     * new request.
     */
    private Map<Integer, channel> channels = null;
    /**
     * Created in onCreate before any request starts and passed to every loader this activity runs.
     */
    private ProgressDialog dialog = null;
    private Favorites_View favorites;
    private Packets_View packets;

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes any progress dialog a loader still shows once the activity leaves the screen.
        dialog.dismiss();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dialog = null;
    }

    /**
     * Routes a loader answer by its action name. A null object means the request failed: its
     * exception text, if any, is shown, and the activity closes unless the action was packets or
     * favorites, so failures on those pages leave the grid open. A non-empty "message" field is
     * handled the same way for the other actions. Otherwise authorize, user and feedback go to the
     * base-class helpers, favorites and packets go to their views, checkauthorization leads to the
     * channel request, and any other action is read as channel data.
     */
    @Override    
    @SuppressLint("NewApi")
    public void resultCallback(CityCommPlayer_JAPI_Response playerResponse)
    {
        JSONObject result = playerResponse.getObject();
        String action = playerResponse.getAction();

        if (result == null)
        {
          String exception = playerResponse.getException();  
          if (exception != null) Toast.makeText(this, exception, Toast.LENGTH_SHORT).show();
          
          if (action != "packets" && action != "favorites") {
            finish();
          }
        } else {
          
          String tMessage = result.optString("message", "");
          if (tMessage.length() > 0 && action != "packets" && action != "favorites")
          {
            if (tMessage.length() > 0) Toast.makeText(this, tMessage, Toast.LENGTH_SHORT).show();
            finish();
          } else {
            if (action.compareTo("authorize") == 0)
            {
                authorize(result, this, this);
            } else if (action == "user") {
                user(result, this, this);
            } else if (action == "feedback") {
                feedback(result, this, this);
            } else if (action.compareTo("favorites") == 0) {
                if(favorites != null)
                {
                    favorites.processAPIResponse(playerResponse);
                }                
            } else if (action.compareTo("checkauthorization") == 0) {
                // A missing "result" field counts as 0, so anything other than an explicit 1
                // clears the stored key. On Honeycomb and later the options menu is then rebuilt.
                if (result.optInt("result", 0) != 1)
                {
                    // сессия неактивная, сбрасываем в настройках
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("sessionKey", "");
                    editor.commit();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
                }
                // The channel list is requested in both cases, so an expired session only drops
                // the key and does not stop loading.
                requestData();
            }else if(action.compareTo("packets") == 0) {
                if(packets != null)
                {
                    // A non-null message from the packets view restarts this activity with its own
                    // intent, which reloads everything from scratch, and then shows the message.
                    String message = packets.processAPIResponse(playerResponse);
                    if(message != null)
                    {
                      Intent intent = getIntent();
                      finish();
                      startActivity(intent);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // The field is replaced even when loadChannels gives null, but the pager is only
                // rebuilt for a real map.
                channels = loadChannels(result);
                if (channels != null) displayResults(channels);
            }
          }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns null until the first channel answer, in which case the next instance requests
        // again instead of rebuilding.
        return channels;
    }

    /**
     * Rebuilds the whole pager from the channel map: the favorites page first, then one grid per
     * channel type, then the packets page.
     */
    private void displayResults(final Map<Integer, channel> channels)
    {
        final List<View> pages = new ArrayList<View>();
        View view = null;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Favorites gets the full map, not a per-type subset.
        favorites.setChannels(channels);
        pages.add(favorites.returnView());
          
        // заполнение главного экрана
        for (int i = 1; i <= 4; i++)
        {
            // Type 2 is skipped, which matches the "1,3,4" filter sent in requestData. The loop
            // therefore makes three grid pages, at pager positions 1 to 3, after favorites at 0.
            if(i == 2) continue;
            view = inflater.inflate(R.layout.ac_image_grid, null);
            
            final List<channel> curChannels = new ArrayList<channel>();
            // Every channel is scanned once per type. The matches are sorted by sortChannels, and
            // that sorted list is both given to the adapter and used by the listeners, so grid
            // positions line up.
            Iterator<Map.Entry<Integer, channel>> iterator = channels.entrySet().iterator();
            while (iterator.hasNext()) {
                 final channel curChannel = iterator.next().getValue();
                 if (curChannel.global_type_id == i) curChannels.add(curChannel);
            }
            final List<channel> thisChannels = sortChannels(curChannels);
            // The base-class listView field is overwritten on each pass, so after the loop it
            // holds the type 4 grid.
            listView = (CustomGridView) view.findViewById(R.id.gridview);
            ((CustomGridView)listView).setAdapter(new ImageAdapter(this, thisChannels, favorites, null, "addFavorite"));
            listView.setDrawSelectorOnTop(true);

            // A long press adds the tile's channel to favorites. Returning true consumes the
            // press, so no click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
                {
                    final channel curChannel = thisChannels.get(position);
                    favorites.addChannel(curChannel);
                    return true;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
                {
                    final channel curChannel = thisChannels.get(position);
                    startViewActivity(curChannel);
                }
            });
            listView.requestFocus();
            
            pages.add(view);
        }
        // The packets page follows the type pages, so it is page 4.
        packets.setChannels(channels);
        pages.add(packets.returnView());
        
        
        
        // адаптер для страниц
        SelbeTorPlayer_PageAdapter pageAdapter = new SelbeTorPlayer_PageAdapter(pages, this);
        // A new pager is built on every call and replaces the whole content view.
        viewPager = new ViewPager(this);
        
        // The tab strip is added as a pager child pinned to the top, full width and as tall as its
        // content.
        PagerTabStrip myPagerTabStrip = new PagerTabStrip(this);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewPager.LayoutParams.WRAP_CONTENT;
        params.width = ViewPager.LayoutParams.FILL_PARENT;
        params.gravity = Gravity.TOP;
        viewPager.addView(myPagerTabStrip, params);
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // Keeping the selected index lets a later rebuild in this activity reopen the same
                // page through setCurrentItem.
                currentPage = position; 

            }
        });
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
          viewPager.setPageTransformer(true, 
                                     new ViewPager.PageTransformer() {
                                         @SuppressLint("NewApi")
                                         @Override
                                         public void transformPage(View view, float position) {
                                            // Scales each page by its distance from the centre. At
                                            // position 0, |0-1| = 1 gives scale 1.0. At ±0.5 the
                                            // value is 0.5, giving 0.75. At ±1 it is 0, giving
                                            // 0.5, so neighbouring pages shrink as they slide
                                            // away.
                                            final float normalizedposition = Math.abs(Math.abs(position) - 1);
                                            view.setScaleX(normalizedposition / 2 + 0.5f);
                                            view.setScaleY(normalizedposition / 2 + 0.5f);
                                         }
                     });        
        viewPager.setAdapter(pageAdapter);
        // Set after the adapter, so the index refers to the new pages.
        viewPager.setCurrentItem(currentPage);
        setContentView(viewPager); 
    }
    
    /**
     * Builds the "channels" request: types 1, 3 and 4, HLS streams, and a logo size of 60 dp
     * converted to pixels and sent as a string. A JSONException is only printed, and the request
     * is still sent.
     */
    private void requestData()
    {
        JSONObject request = new JSONObject();
        JSONObject parameters = new JSONObject();
        try {            
            parameters.put("global_type_id", "1,3,4");
            parameters.put("protocol", "hls");
            parameters.put("logo_px", Integer.toString(Utils.dpToPx(60)));
            request.put("parameters", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        // The empty braces create an anonymous subclass of the request type.
        CityCommPlayer_JAPI_Request playerRequest = new CityCommPlayer_JAPI_Request("channels"/*method*/, request) {};
        new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(playerRequest);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // When the Vitamio libraries are not ready, onCreate returns before any field below is set
        // and no request starts.
        if (!LibsChecker.checkVitamioLibs(this)) return;    
        
        dialog = new ProgressDialog(this); 
        // Both views must exist before displayResults runs, because it calls setChannels on each.
        favorites = new Favorites_View(this);
        packets = new Packets_View(this);
        settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
        context = this;
        // A retained map means this is a recreated instance, so the pager is rebuilt at once
        // without contacting the server.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained != null) {
        	channels = (Map<Integer, channel>)retained;
        	displayResults(channels);
        } else {
          // With a stored session key the server checks it first, and the checkauthorization
          // answer then triggers requestData.
          String sessionKey = settings.getString("sessionKey", "");
          if (sessionKey.length() > 0)
          {
              JSONObject request = new JSONObject();    
              CityCommPlayer_JAPI_Request playerRequest = new CityCommPlayer_JAPI_Request("checkauthorization", request) {};
              new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(playerRequest);
          } else {
              requestData();
          }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair the system does not call onBackPressed, so a first, non-repeated back key
        // press is routed to it by hand. The key is still passed on to super.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
           Log.d("CDA", "onKeyDown Called");
           onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
  
    @Override
    public void onBackPressed() {
       Log.d("CDA", "onBackPressed Called");
       // Back opens the home screen in a new task instead of finishing, so this activity and its
       // loaded grid stay alive for the user's return.
       Intent setIntent = new Intent(Intent.ACTION_MAIN);
       setIntent.addCategory(Intent.CATEGORY_HOME);
       setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       startActivity(setIntent);
    }    
}
