/*
 * Builds and manages the favorites grid for a host Context, which must also be a
 * SelbeTorPlayer_JAPI_Loader.CompleteListener because every request casts it to one. setChannels
 * must be called first, since loadFavorites resolves favorite ids through that map and returns
 * null without it. returnView, addChannel and removeChannel send "favorites" requests. The host
 * passes each reply to processAPIResponse, which builds a new list with loadFavorites, stores it
 * in curContent and redraws with createView. curContent holds the cached favorites and channel map
 * that all these methods share.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class Favorites_View {
	/**
	 * favorites stays null until returnView finds a session key; addChannel and removeChannel
	 * treat null as not authorized and send nothing.
	 */
	private class content {
		List<BaseActivity.channel> favorites = null;
		Map<Integer, BaseActivity.channel> channels = null;
	}

	private Context context;
	private Toast toast;
	content curContent;
	protected AbsListView listView;
	private View view;

	public Favorites_View(Context _context) {
		context = _context;
		curContent = new content();
		// A single toast shown at the top centre, 10 px down, is reused for every message.
		toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
		
		curContent.favorites = null;
		curContent.channels = null;

		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once; returnView hands back this same view each time.
		view = inf.inflate(R.layout.favorites, null);
		
	}

	/**
	 * Favorites are loaded only when a session key is stored. The request is sent while the cached
	 * list is empty, so a failed load is sent again; later calls redraw the cached list.
	 */
	public View returnView() {
		final TextView tv = (TextView) view.findViewById(R.id.textauth);
		final CustomGridView gv = (CustomGridView) view.findViewById(R.id.gridview);
		
		SharedPreferences prefs = context.getSharedPreferences("CityCommPlayerTV"
				, Context.MODE_PRIVATE);
		// An empty session key means no login, so no request is sent.
		String session = prefs.getString("sessionKey", "");
		if(session.length() > 0) {
			if(curContent.favorites != null && curContent.favorites.size() > 0) {
				createView(curContent.favorites);
			} else {
				// An empty list is set before the request is sent, so add/remove can work.
				curContent.favorites = new ArrayList<BaseActivity.channel>();

				tv.setText(context.getString(R.string.favorites_loading));

				JSONObject object = new JSONObject();
				JSONObject parameters = new JSONObject();
				try {
					parameters.put("global_type_id", "1,3,4");
					parameters.put("protocol", "hls");
					parameters.put("logo_px", Integer.toString(Utils.dpToPx(60)));
					object.put("parameters", parameters);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CityCommPlayer_JAPI_Request req = new CityCommPlayer_JAPI_Request("favorites", object) {};
				// No progress dialog is passed, so the load runs without one.
				new SelbeTorPlayer_JAPI_Loader(context, ((SelbeTorPlayer_JAPI_Loader.CompleteListener)context), null).execute(req);
			}
		} else {
			// Without a session, the text view shows the authorization notice and the grid is
			// hidden.
			tv.setText(context.getString(R.string.base_authorization_required));
			
			tv.setVisibility(View.VISIBLE);
			gv.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Handles two reply shapes: a full list under favorites.favorites, or an add/remove result
	 * with result, method and channel_id. A reply matching neither returns an empty list, which
	 * the caller stores, clearing the cache.
	 */
	private List<BaseActivity.channel> loadFavorites(JSONObject object) {

		List<BaseActivity.channel> channels = new ArrayList<BaseActivity.channel>();
		
		// Returning null makes processAPIResponse keep the current list and view.
		if(curContent.channels == null)
			return null;
		
		try {
			if(!object.isNull("favorites") && !object.getJSONObject("favorites").isNull("favorites")) {
				JSONArray favorites = object.getJSONObject("favorites").getJSONArray("favorites");
				// Walks the array backwards, so server order [5, 9, 2] becomes [2, 9, 5] in the
				// grid.
				for (int i = favorites.length()-1; i >= 0; i--) {
					
					// Entries without a channel_id are skipped.
					if(favorites.getJSONObject(i).isNull("channel_id"))
						continue;
					int channelId = -1;
					
					try{
						channelId = favorites.getJSONObject(i).getInt("channel_id");
					} catch(NumberFormatException excpt) {
						continue; 
					}
					
					// Ids missing from the channel map are dropped instead of creating empty
					// entries.
					if(curContent.channels.containsKey(channelId)) {
						BaseActivity.channel curChannel = curContent.channels.get(channelId);
						channels.add(curChannel);
					}
				}
			} else if(!object.isNull("favorites") && !object.getJSONObject("favorites").isNull("result") && 
					!object.getJSONObject("favorites").isNull("method") && !object.getJSONObject("favorites").isNull("channel_id") && 
					object.getJSONObject("favorites").getString("method").length() > 0) {
				JSONObject favoritesJSON = object.getJSONObject("favorites");
				// Add and remove work on a copy of the current list, leaving
				// curContent.favorites unchanged until the caller stores the result; a refused
				// add or remove keeps the list as it was.
				channels = new ArrayList<BaseActivity.channel>(curContent.favorites);
				
				// A result other than 1 leaves the copy as it was, but the message is still shown.
				if(favoritesJSON.getInt("result") == 1) {
					
					// Integer.decode also accepts "0x" hex and leading-zero octal, e.g. "012"
					// gives 10.
					int channelId = Integer.decode(favoritesJSON.getString("channel_id"));
					
					if(favoritesJSON.getString("method").compareTo("add") == 0) {
						if(curContent.channels.containsKey(channelId)) {
							BaseActivity.channel curChannel = curContent.channels.get(channelId);
							channels.add(curChannel);
						}
					} else if(favoritesJSON.getString("method").compareTo("remove") == 0) {
						// Positions are taken from the cached list and removed from the copy,
						// which starts with the same order.
						for(int ii = 0; ii < curContent.favorites.size(); ++ii) {
							if(curContent.favorites.get(ii).id == channelId)
								channels.remove(ii);
						}
					}
				}
				String responseMessage = favoritesJSON.optString("message");
				toast.setText(responseMessage);
				toast.show();
			}
		} catch (Exception e) {
			// keep whatever was collected before the failure
		}
		
		return channels;
	}

	/**
	 * Shows the grid when the list is non-empty and returns true; otherwise it shows the hint and
	 * returns false. Clicking an item opens the player, and a long click asks for removal.
	 */
	private boolean createView(List<BaseActivity.channel> channels) {
		final List<BaseActivity.channel> curFavs = new ArrayList<BaseActivity.channel>(channels);

		listView = (CustomGridView) view.findViewById(R.id.gridview);
		TextView tv = (TextView) view.findViewById(R.id.textauth);
		boolean result = false;

		if (curFavs.size() > 0) {
			((CustomGridView) listView).setAdapter(new ImageAdapter(context, curFavs, this, null, "removeFavorite"));
			listView.setDrawSelectorOnTop(true);

            // Position lookups use this copy, which has the same order as the adapter's list.
            final List<BaseActivity.channel> thisChannels = new ArrayList<BaseActivity.channel>(channels);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

	            	BaseActivity.channel curChannel = thisChannels.get(position);
	            	removeChannel(curChannel);

		            return true;
	            }
	        });
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	            	BaseActivity.channel curChannel = thisChannels.get(position);
	            	startViewActivity(curChannel);
	            }
	        });
			listView.requestFocus();
			tv.setVisibility(View.GONE);

			listView.setVisibility(View.VISIBLE);

			result = true;
		} else {
			// With no favorites, the hint text replaces the hidden grid.
			tv.setText(context.getString(R.string.favorites_hint));
			tv.setVisibility(View.VISIBLE);
			listView.requestFocus();
			
			listView.setVisibility(View.GONE);
		}

		return result;
	}

	private void startViewActivity(BaseActivity.channel curChannel) {
		
		// A channel with a non-empty message gets a dialog showing that message instead of the
		// player.
		if(curChannel.message.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Ошибка").setMessage(curChannel.message).setIcon(android.R.drawable.ic_dialog_info)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		Intent intent = new Intent(context, SelbeTorPlayer_View.class);
		// The player reads the channel through the "channel_id" extra.
		intent.putExtra("channel_id", curChannel.id);
		if (intent != null)
			context.startActivity(intent);
	}

	/**
	 * Sends an add request only when the id is not already cached; a duplicate gets
	 * favorites_add_failed. While the cached list is empty, it also requests the full list with
	 * the same parameters as returnView.
	 */
	public void addChannel(BaseActivity.channel channel) {
		String message = context.getString(R.string.favorites_request_sent);
		
		if(curContent.favorites != null) {
			boolean exist = false;
			for(int ii = 0; ii < curContent.favorites.size(); ++ii) {
				if(curContent.favorites.get(ii).id == channel.id)
					exist = true;
			}
			if(!exist) {

				JSONObject object = new JSONObject();
				JSONObject parameters = new JSONObject();
				try {
					parameters.put("method", "add");
					parameters.put("channel_id", Integer.toString(channel.id));
					object.put("parameters", parameters);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CityCommPlayer_JAPI_Request req = new CityCommPlayer_JAPI_Request("favorites", object) {};
				new SelbeTorPlayer_JAPI_Loader(context, ((SelbeTorPlayer_JAPI_Loader.CompleteListener)context), null).execute(req);
			} else
				message = context.getString(R.string.favorites_add_failed);
			
			if(curContent.favorites.size() == 0) {
				JSONObject object = new JSONObject();
				JSONObject parameters = new JSONObject();
				try {
					parameters.put("global_type_id", "1,3,4");
					parameters.put("protocol", "hls");
					parameters.put("logo_px", Integer.toString(Utils.dpToPx(60)));
					object.put("parameters", parameters);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				CityCommPlayer_JAPI_Request req = new CityCommPlayer_JAPI_Request("favorites", object) {};
				new SelbeTorPlayer_JAPI_Loader(context, ((SelbeTorPlayer_JAPI_Loader.CompleteListener)context), null).execute(req);
			}
		} else
			message = context.getString(R.string.base_authorization_required);
		
		// The toast shows favorites_request_sent unless a failure or authorization message
		// replaced it.
		toast.setText(message);
    	toast.show();
	}
	
	/**
	 * Sends a remove request only for an id present in the cached list; otherwise it shows
	 * favorites_remove_failed.
	 */
	public void removeChannel(BaseActivity.channel channel) {
		String message = context.getString(R.string.favorites_request_sent);
		
		if(curContent.favorites != null) {
			boolean exist = false;
			for(int ii = 0; ii < curContent.favorites.size(); ++ii) {
				if(curContent.favorites.get(ii).id == channel.id)
					exist = true;
			}
			if(exist) {
				JSONObject object = new JSONObject();
				JSONObject parameters = new JSONObject();
				try {
					parameters.put("method", "remove");
					parameters.put("channel_id", Integer.toString(channel.id));
					object.put("parameters", parameters);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CityCommPlayer_JAPI_Request req = new CityCommPlayer_JAPI_Request("favorites", object) {};
				new SelbeTorPlayer_JAPI_Loader(context, ((SelbeTorPlayer_JAPI_Loader.CompleteListener)context), null).execute(req);
			} else
				message = context.getString(R.string.favorites_remove_failed);
		} else
			message = context.getString(R.string.base_authorization_required);
		
		toast.setText(message);
    	toast.show();
	}
	
	
	public void setChannels(Map<Integer, BaseActivity.channel> channels) {
		// Copies the map, so later changes to the caller's map do not affect the lookups in
		// loadFavorites.
		curContent.channels = new HashMap<Integer, BaseActivity.channel>(channels);
	}
	
	/**
	 * Checks run in order: a failed call shows the exception text or a generic failure; a
	 * top-level message is shown in the text view and the list is left unchanged; only after that
	 * does a "favorites" reply go through loadFavorites.
	 */
	public void processAPIResponse(CityCommPlayer_JAPI_Response result) { 

		final String action = result.getAction();
		JSONObject object = result.getObject();
		
		if(object == null){
			final String response = result.getException();
			final TextView tv = (TextView) view.findViewById(R.id.textauth);
			if(response != null) {
				tv.setText(response);
			} else
				tv.setText(context.getString(R.string.favorites_loading_failed));
		} else if(object.optString("message").length() > 0) {
			final String response = object.optString("message");
			final TextView tv = (TextView) view.findViewById(R.id.textauth);
			String msg = context.getString(R.string.favorites_loading_failed);
			if(response.length() > 0)
				msg = response;
			tv.setText(msg);
			
		} else if(action == "favorites") {
			List<BaseActivity.channel> favs = loadFavorites(object);
			// A null result, which means the channel map was not set, leaves the cache and grid
			// untouched.
			if(favs != null) {
				curContent.favorites = favs;
				createView(curContent.favorites);
			}
		}
	}
}
