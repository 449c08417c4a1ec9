/*
 * Builds the paid-packets screen inside one inflated layout. returnView checks for a stored
 * session key, then either redraws cached packets or starts an asynchronous packet list request
 * through SelbeTorPlayer_JAPI_Loader, which reports back to the context. processAPIResponse takes
 * the reply: list replies go through loadPackets and then createView, and claim replies return
 * their message. Parsing depends on setChannels having been called first, because packets refer to
 * channels only by id and are resolved against that map. Each drawn packet card has buy buttons
 * and a channel grid whose first tap swaps in a second adapter.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast") public class Packets_View {
	
	/**
	 * Holds the last parsed packet list and the channel map keyed by channel id; channels stays
	 * null until setChannels is called.
	 */
	private class content {
		List<BaseActivity.packet> packets = null;
		Map<Integer, BaseActivity.channel> channels = null;
	}
	
	/**
	 * Shared by returnView, loadPackets, createView and processAPIResponse, so a stored packet
	 * list survives between returnView calls.
	 */
	content curContent;
	private Context context;
	private Toast toast;
	private View view;
	protected AbsListView listView;
	
	public Packets_View(Context context) {
		this.context = context;

		curContent = new content();
		// A single toast with no text yet, placed 10 px below the top edge; the buy buttons reuse
		// it through setText.
		toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
		
		curContent.packets = null;
		curContent.channels = null;
		// Inflated once with no parent; returnView always returns this same instance, and
		// createView and processAPIResponse change its children in place.
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.packets, null);
	}
	
	public View returnView() {
		TextView tv = (TextView) view.findViewById(R.id.textauth);
		LinearLayout lv = (LinearLayout) view.findViewById(R.id.main);

		SharedPreferences settings = context.getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
		// An empty key means the user is not signed in, so the authorization notice replaces the
		// list.
		String sessionKey = settings.getString("sessionKey", "");
		if (sessionKey.length() > 0) {
			// A non-empty cached list is redrawn without a network call; an empty list counts as
			// not loaded and triggers a new request.
			if (curContent.packets != null && curContent.packets.size() > 0) {
				createView(curContent.packets, "");
			} else {
				curContent.packets = new ArrayList<BaseActivity.packet>();
				JSONObject object = new JSONObject();
				JSONObject parameters = new JSONObject();
	    		try {
					parameters.put("protocol", "hls");
					parameters.put("method", "list");
					// Asks the server for logos 40 dp wide, converted to device pixels and sent as
					// a string.
					parameters.put("logo_px", Integer.toString(Utils.dpToPx(40)));
		  			object.put("parameters", parameters);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
	    		CityCommPlayer_JAPI_Request request = new CityCommPlayer_JAPI_Request("packets", object){}; 
	    		// No progress dialog is passed; the context is cast to CompleteListener, so it
	    		// must implement that interface or a ClassCastException is thrown here.
	    		new SelbeTorPlayer_JAPI_Loader(context, (SelbeTorPlayer_JAPI_Loader.CompleteListener) context, null).execute(request);
			}
		} else {
			tv.setText(context.getString(R.string.base_authorization_required));
			tv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Returns null while no channel map is set, which makes processAPIResponse skip drawing;
	 * otherwise returns the packets found under packets.packets and skips entries without
	 * packet_id.
	 */
	private List<BaseActivity.packet> loadPackets(JSONObject object) {
		List<BaseActivity.packet> result = new ArrayList<BaseActivity.packet>();
		
		if (curContent.channels == null) {
			result = null;
		} else {
			// Any exception here, such as a missing channels string, stops parsing; the packets
			// already added are still returned.
			try {
				if (!object.isNull("packets") && !object.getJSONObject("packets").isNull("packets")) {
					JSONArray packetsData = object.getJSONObject("packets").getJSONArray("packets");
					for (int i=0; i < packetsData.length(); i++) {
						JSONObject pktData = packetsData.getJSONObject(i);
						if (!pktData.isNull("packet_id")) {
							BaseActivity.packet tmpPacket = new BaseActivity.packet();
							tmpPacket.channels = new ArrayList<Integer>();
							tmpPacket.items = new ArrayList<BaseActivity.packet_item>();
							
							tmpPacket.id = pktData.getInt("packet_id");
							tmpPacket.name = pktData.optString("packet_name");
							tmpPacket.required_id = pktData.optInt("required_id");
							tmpPacket.logo = pktData.optString("packet_logo");
							List<String> channels =
				  	          Arrays.asList(pktData.getString("channels").toString().split("\\s*,\\s*"));
							for (int ii = 0; ii < channels.size(); ii++) {
								try {
									tmpPacket.channels.add(Integer.decode(channels.get(ii)));
								} catch (NumberFormatException nfe) {
								}
							}
							if (!pktData.isNull("packet_items")) {
								JSONArray pktItemsData = pktData.getJSONArray("packet_items");
								for (int ii=0; ii < pktItemsData.length(); ii++) {
									JSONObject pktItemData = pktItemsData.getJSONObject(ii);
									// An item is kept only when both url and title are present; a
									// missing price becomes an empty string through optString.
									if (!pktItemData.isNull("url") && !pktItemData.isNull("title")) {
										BaseActivity.packet_item packetItem = new BaseActivity.packet_item();
										packetItem.title = pktItemData.optString("title");
										packetItem.url = pktItemData.optString("url");
										packetItem.price = pktItemData.optString("price");
										packetItem.start_date = 0L;
										packetItem.period = 0L;
										// optString gives "" for a missing key and Long.decode
										// rejects it, so an absent or non-numeric start_date or
										// period stays 0.
										try {
											packetItem.start_date = Long.decode(pktItemData.optString("start_date"));
										} catch (NumberFormatException nfe) {
										}
										try {
											packetItem.period = Long.decode(pktItemData.optString("period"));
										} catch (NumberFormatException nfe) {
										}
										tmpPacket.items.add(packetItem);
									}
								}
							}
							result.add(tmpPacket);
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	
	/**
	 * Sorts the given list in place and returns that same list, ordered by test, then by orderby,
	 * then by id; for example, two channels with equal test and orderby are ordered by their id.
	 */
	public List<BaseActivity.channel> sortChannels(List<BaseActivity.channel> channels) {
		Collections.sort(channels, new Comparator<BaseActivity.channel>() {
		    @Override
		    public int compare(BaseActivity.channel lhs, BaseActivity.channel rhs) {
		    	int result;
		    	result = lhs.test.compareTo(rhs.test);
		        if (result == 0) {
		        	result = lhs.orderby.compareTo(rhs.orderby);
		        	result = result == 0 ? lhs.id.compareTo(rhs.id) : result;
		        }
		        return result;
		    }
		});
		
		return channels;
	}
	
	public void startChannelActivity(BaseActivity.channel curChannel) {
		// A channel with a non-empty message only shows that message in an info dialog and is not
		// opened.
		if (curChannel.message.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Ошибка")
			.setMessage(curChannel.message)
			.setIcon(android.R.drawable.ic_dialog_info)    
		    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		    {
		    	// Empty on purpose: the neutral button only closes the dialog.
		    	public void onClick(DialogInterface dialog, int which) 
		        {
		        }
		    });
			AlertDialog alert= builder.create();
			alert.show();
		} else {
			Intent intent = new Intent(context, Channel_View.class);
			intent.putExtra("channel_id", curChannel.id);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * Returns false only when there is no message and the list is empty; a non-empty message shows
	 * the generic packets_none string, not the message itself, and returns true.
	 */
	private boolean createView(List<BaseActivity.packet> packets, String message) {
		// Iterates over a copy, so reassigning curContent.packets while drawing does not affect
		// this pass.
		List<BaseActivity.packet> curPkts = new ArrayList<BaseActivity.packet>(packets);
		LinearLayout lv = (LinearLayout) view.findViewById(R.id.main);
		TextView tv = (TextView) view.findViewById(R.id.textauth);

		if (message.length() > 0) {
			tv.setText(context.getString(R.string.packets_none));
			tv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		} else {
			if (curPkts.size() > 0) {
				
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Clears earlier cards, so a redraw does not show each packet twice.
				lv.removeAllViews();
				
				for (int ci = 0; ci < curPkts.size(); ci++) {
					BaseActivity.packet curPkt = curPkts.get(ci);
					List<BaseActivity.packet_item> curPktItems = new ArrayList<BaseActivity.packet_item>(curPkts.get(ci).items);
					List<BaseActivity.channel> curPktChannels = new ArrayList<BaseActivity.channel>();
					
					// собираем известные каналы пакета
					for (int chi = 0; chi < curPkt.channels.size(); chi++) {
						int channelId = curPkt.channels.get(chi);
						
						// Ids missing from the channel map are dropped silently.
						if (curContent.channels.containsKey(channelId)) {
							BaseActivity.channel curChannel = curContent.channels.get(channelId);
							curPktChannels.add(curChannel);
						}
						
					}
					
					// A packet gets a card only if at least one of its channels is known and it
					// has at least one buy item; for example, a packet with items but only unknown
					// channel ids is not shown.
					if (curPktChannels.size() > 0 && curPktItems.size() > 0) {
						final View custom = inflater.inflate(R.layout.ac_packet_grid, null);
						TextView textView = (TextView) custom.findViewById(R.id.title);
						textView.setText(curPkt.name);
						
						LinearLayout ll = (LinearLayout) custom.findViewById(R.id.layout);
						ll.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						    	// The header's parent is the card, so packet_content is looked up
						    	// there; the arrow icon follows the new state, with next for shown
						    	// and previous for hidden.
						    	LinearLayout parent = (LinearLayout) v.getParent();
						    	if (parent != null) {
						    		LinearLayout cur = (LinearLayout) parent.findViewById(R.id.packet_content);
						    		if (cur != null) {
						    			int newVisibility = (cur.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
						    			ImageView img = (ImageView) v.findViewById(R.id.image_collapse);
						    			if (img != null) {
						    				img.setImageDrawable((newVisibility == View.VISIBLE ? 
						    						context.getResources().getDrawable(R.drawable.ic_find_next_holo_dark) :
						    						context.getResources().getDrawable(R.drawable.ic_find_previous_holo_dark)));
						    			}
						    			cur.setVisibility(newVisibility);
						    		}
						    	}
						    }
						});
						
						// Sorts curPktChannels in place; the final copy lets the click listeners
						// below index the same order the adapters show.
						final List<BaseActivity.channel> thisChannels = new ArrayList<BaseActivity.channel>(sortChannels(curPktChannels));
						
						LinearLayout buyLayout = (LinearLayout) custom.findViewById(R.id.buy_list);
						for (int ii = 0; ii < curPktItems.size(); ii++) {
							final BaseActivity.packet_item curItem = curPktItems.get(ii);
							View v = inflater.inflate(R.layout.item_buy_button, buyLayout, false);
							TextView tvt = (TextView)v.findViewById(R.id.buy_title);
							TextView tvm = (TextView)v.findViewById(R.id.buy_price);
							tvt.setText(curItem.title);
							tvm.setText(curItem.price);
							final String url = curItem.url;
							v.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Items without a URL show a toast instead of opening the
									// browser.
									if (url.length() > 0) {
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
										context.startActivity(browserIntent);
									} else {
										toast.setText("Это пакет пока купить нельзя!");
								    	toast.show();
									}
								}
							});
							buyLayout.addView(v);
						}
						
						
						CustomGridView listView = (CustomGridView) custom.findViewById(R.id.gridview);
						listView.setAdapter(new ImagePacketAdapter(context, thisChannels, null, Packets_View.this, "clickPacket"));
						// Built ahead of time over the same sorted list and used only after the
						// first grid tap replaces the initial ImagePacketAdapter.
						final ImageAdapter ad = new ImageAdapter(context, thisChannels, null, this, "clickPacket");
						    
						listView.setDrawSelectorOnTop(true);
						// первый клик переключает сетку на список каналов, следующие открывают канал
						class ChannelClickListener implements AdapterView.OnItemClickListener {
						    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						    	float scale = context.getResources().getDisplayMetrics().density;
								// Converts 66 dp to pixels with rounding; at density 1.5 this is
								// 66 × 1.5 + 0.5 = 99.5, truncated to 99.
								int pixels = (int) (66 * scale + 0.5f);
								// The tapped cell's parent is the grid itself; the listener is
								// replaced, so later positions index thisChannels, which is the
								// list that ad displays.
								CustomGridView grid = (CustomGridView) view.getParent();
								if (grid != null) {
									grid.setColumnWidth(pixels);
									grid.setAdapter(ad);
									grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
									    	BaseActivity.channel curChannel = thisChannels.get(position);
									    	startChannelActivity(curChannel);
										}
									});
						    	}
						    }
						}
						listView.setOnItemClickListener(new ChannelClickListener());
						listView.requestFocus();
						lv.addView(custom);
					}
				}
				// The list is shown even when every packet was filtered out, in which case it is
				// empty.
				tv.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			} else {
				tv.setText(context.getString(R.string.packets_none));
				tv.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				return false;
			}
		}
		return true;
	}
	
	public void setChannels(Map<Integer, BaseActivity.channel> channels) {
		// Copies the map, so later changes to the caller's map are not seen; this must happen
		// before a list reply arrives.
		curContent.channels = new HashMap<Integer, BaseActivity.channel>(channels);
	}

    /**
     * Returns the server message only for a code_claim reply with result 1; every other path
     * returns null, and error text goes into textauth.
     */
    public String processAPIResponse(CityCommPlayer_JAPI_Response response) {
	    String action = response.getAction();
	    JSONObject object = response.getObject();
	    String message;
	    TextView tv = (TextView) view.findViewById(R.id.textauth);
	    if (object == null) {
	    	String exception = response.getException();
			if (exception != null) {
				tv.setText(exception);
			} else {
				tv.setText(context.getString(R.string.packets_loading_failed));
			}
	    } else {
	    	message = object.optString("message");
        	// A non-empty top-level message or a transport exception carried by the response
        	// counts as a failure; the message is shown when there is one.
        	if (object == null || message.length() > 0 || response.exception != null) {
        		String error = context.getString(R.string.packets_loading_failed);
        		if (message.length() > 0) {
        			error = message;
        		}
				tv.setText(error);
        	} else {
        		if ("packets".equals(action)) {
        			// тащим каналы в packet обекты и сохраняем в objects
					String method = object.optString("method");
					try {
						// Reads packets.message instead; when packets is absent, a stack trace is
						// printed and message stays the empty top-level value.
						message = object.getJSONObject("packets").optString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    				if ("code_claim".equals(method)) {
    					int result = 0;
						try {
							result = object.getJSONObject("packets").optInt("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
    					if (result == 1) {
    						return message;
    					} else {
    						if (message.length() > 0) {
    							// A failed claim shows its message as a separate toast; nothing is
    							// returned to the caller.
    							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    						}
    					}
    				} else {
        				List<BaseActivity.packet> pkts = loadPackets(object);
        				// Null means no channel map was set, so both the cached list and the
        				// screen are left unchanged.
        				if (pkts != null) {
	        				curContent.packets = pkts;
							createView(curContent.packets, message);
        				}
    				}
        		}
        	}
	    }
	    return null;
	}
	
}
