/*
 * Plays one TV channel's HLS streams in a full-screen Vitamio VideoView, with a sliding programme
 * guide over the picture. onCreate sends a "streams" and a "channel_neighbours" request and starts
 * a timer whose ticks request or refresh the guide; resultCallback routes each answer by its
 * action into loadStreams, loadChannels or loadEpg. loadStream picks a stream (saved, preferred,
 * or the next one in a swipe direction) and starts playback, while loadNeighbour restarts the
 * activity on the adjacent channel. Taps, flings, pinches, D-pad keys and two buttons drive these
 * calls. The fields epg, epgRequestingNow, streams and channels are shared between timer ticks run
 * on the UI thread, loader callbacks and the epgUpdate task, and the video layout and stream id
 * are saved per channel in onStop and read back in onCreate.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.selbetor.tv.SelbeTorPlayer_JAPI_Loader.CompleteListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class SelbeTorPlayer_View extends BaseActivity implements SelbeTorPlayer_JAPI_Loader.CompleteListener
{
	/**
	 * URL of the stream being played; loadStream sets it just before handing it to setVideoPath.
	 */
	private String													path								= "";
	private Context ctx																	= null;
	/**
	 * Shown while connecting and buffering, passed to the streams loader, hidden in onPrepared and
	 * at buffering end, and dismissed in onDestroy.
	 */
	private ProgressDialog dialog														= null;

	public static Animation											slideLeftIn 						= null;

	public static Animation											slideLeftOut 						= null;

	public static Animation											slideRightIn 						= null;

	public static Animation											slideRightOut 						= null;

	/**
	 * Parsed "streams" answer; stays null until resultCallback stores it, and loadStream returns
	 * early while it is null.
	 */
	private streams_content											streams 							= null;

	/**
	 * channelId comes from the "channel_id" intent extra; streamId is the id of the stream now
	 * playing, where 0 means none chosen yet, and is restored per channel from preferences.
	 */
	private int														channelId 							= 0,
																	streamId 							= 0;

	/**
	 * One stream kept by loadStreams: only entries with a url and an id, with protocol "hls" and a
	 * title other than "auto". Both bitrates are 0 when absent or not a number.
	 */
	private class channel_stream
	{
		String														title,
																	title_short,
																	message,
																	url,
																	protocol;
		Integer														id,
																	audio_bitrate,
																	video_bitrate;
	}
	
	/**
	 * Channel data from the streams answer. A non-empty message carries the server's or a parse
	 * error's text and becomes the alert text when no stream can start.
	 */
	private class streams_content
	{
		Integer														autostart,
																	prefered;
		List<channel_stream>										streams;

		String														title,
																	message,
																	name,
																	screenshot,
																	screenshotaspect,
																	link,
																	logo,
																	poster;
		Integer														screenshotrate;
	}

	/**
	 * Copied from streams.screenshot in loadStream; the image shows under the player until the
	 * video reports its size.
	 */
	private String													screenshot 							= null; 
	/**
	 * Direction codes for loadStream and loadNeighbour; loadStream also takes 0 for the first pick
	 * after the streams answer.
	 */
	private static final int										SWIPE_LEFT 							= 1;
	private static final int										SWIPE_RIGHT 						= 2;
	private static final int										SWIPE_UP 							= 3;
	private static final int										SWIPE_DOWN 							= 4;

	/**
	 * Built as «name» [short title] in loadStream and shown in the upper bar and a toast.
	 */
	private String													title 								= "";
	private ImageButton						modeBtn;
	private VideoView												mVideoView;
	/**
	 * Holds the screenshot; stays null until loadStream first starts a stream with a screenshot,
	 * which is why onVideoSizeChanged checks it.
	 */
	private ImageView												imageview 							= null;

	/**
	 * isVideo turns true once the player reports a video size and gates layout reapplying and the
	 * screenshot; isTrayOpened is true while the panel is being dragged and blocks tap toggling
	 * and vertical channel flings; isEpgScrollable records whether epgFull is in the panel's
	 * actionableViews.
	 */
	private boolean													isVideo 							= false, 
																	isTrayOpened 						= false, 
																	isEpgScrollable						= false;

	private SharedPreferences										settings							= null;

	/**
	 * rotatestate cycles 0, 1, 2 through the rotate button; orientation is the display rotation
	 * read once in onCreate; currentVideoLayout stays in 0 to 3 and is passed to setVideoLayout.
	 */
	private int														rotatestate 						= 0, 
																	orientation 						= 0, 
																	currentVideoLayout 					= 0;

	private Timer													timer 								= null;

	/**
	 * Seconds added to each guide time in loadEpg and subtracted from the request start in the
	 * timer. With the value 60, a time_start of 1000 becomes (1000 + 60) * 1000 = 1,060,000 ms.
	 */
	private int														epgCorrection 						= 60;

	/**
	 * Start and stop are epoch milliseconds after the correction.
	 */
	private class epg_program
	{
		long														time_start,
																	time_stop;
		String														title;
	}

	/**
	 * Null means the next timer tick must request the guide; set in resultCallback and reset to
	 * null by epgUpdate when no programme covers the current time.
	 */
	private List<epg_program>										epg 								= null;
	/**
	 * Keyed by channel id, filled from the "channel_neighbours" answer and read only by
	 * loadNeighbour.
	 */
	private Map<Integer, BaseActivity.channel> 						channels 							= null;
	/**
	 * Set when a tick sends a guide request, cleared in epgUpdate.onPostExecute; while true every
	 * tick returns at once.
	 */
	private boolean													epgRequestingNow 					= false;

	private SlidingUpPanelLayout 									layout;
	private TextView 												epgFull;

	/**
	 * Walks the guide list off the UI thread to find the programme covering now, its progress and
	 * the programmes after it, then onPostExecute writes the labels on the UI thread. The views
	 * are looked up when the task is constructed, which happens on the UI thread in a timer tick
	 * or in resultCallback.
	 */
	private class epgUpdate extends AsyncTask<List<epg_program>, Integer, Boolean>
	{
		String														curTitle = "",
																	curTimeStart = "",
																	curTimeStop = "";
		Integer														curProgress = 0;

		String														fullProgram = "",
																	curTime = "";
		TextView													epgMini 							= (TextView)findViewById(R.id.epg),
																	epgFull 							= (TextView)findViewById(R.id.epg_full),
																	timeStart 							= (TextView)findViewById(R.id.epg_time_start),
																	timeStop 							= (TextView)findViewById(R.id.epg_time_stop),
																	time = (TextView)findViewById(R.id.upper_time);
		ProgressBar													pBar 								= (ProgressBar)findViewById(R.id.progressBar1);
		Boolean														showProgress						= false;

		/**
		 * The progress bar is shown for loading only while the mini label still holds the
		 * no-content or loading text, so publishProgress updates have something visible.
		 */
		protected void onPreExecute()
		{
			String													title = epgMini.getText().toString();
			if (title.contentEquals(getString(R.string.epg_no_content)) || title.contentEquals(getString(R.string.epg_loading)))
			{
				showProgress = true;
				pBar.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Returns true when a programme covers now; curTime is set in every case so the clock
		 * label updates even on failure.
		 */
		@Override
		protected Boolean doInBackground(List<epg_program>... params)
		{
			long currentTime = System.currentTimeMillis();
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			curTime = sdf.format(new Date(currentTime));
			if (params.length > 0)
			{
				List<epg_program> epg = params[0];

				Boolean found = false;
				if (epg != null && epg.size() > 0)
				{
					for (int i = 0; i < epg.size(); i++)
					{
						if (isCancelled()) break;
						if (epg.get(i).time_start <= currentTime && currentTime < epg.get(i).time_stop)
						{
							found = true;
							// Long division before the floor gives one hundredth of the programme
							// length. A 3,600,000 ms programme gives 36,000 ms; 900,000 ms after
							// its start the progress is 900,000 / 36,000 = 25.
							double onePercent = Math.floor((epg.get(i).time_stop - epg.get(i).time_start) / 100);
							curProgress = (int)Math.floor((currentTime - epg.get(i).time_start) / onePercent);
							curTimeStart = sdf.format(new Date(epg.get(i).time_start));
							curTimeStop = sdf.format(new Date(epg.get(i).time_stop));
							curTitle = epg.get(i).title;
							
							// If the labels already show this programme, fullProgram stays empty
							// and onPostExecute keeps the existing full listing.
							if (epgMini.getText().toString().contentEquals(curTitle) && timeStop.getText().toString().contentEquals(curTimeStop) && timeStart.getText().toString().contentEquals(curTimeStart)) return true;
						}
						else
						if (found)
						{
							// Integer steps: with 30 entries 100 / 30 is 3, so entry 10 reports
							// 30; with more than 100 entries the step is 0.
							if (showProgress) publishProgress(100 / epg.size() * i);
							// Only entries after the current one in list order are appended;
							// entries before it are skipped because found is still false.
							fullProgram += "\n" + sdf.format(new Date(epg.get(i).time_start)) + " - " + sdf.format(new Date(epg.get(i).time_stop)) + " - " + epg.get(i).title;
						}
					}
					// No programme covering the current time counts as no content, so the list
					// is cleared and requested again.
					return found;
				}
			}
			// No list argument counts as no content.
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... params)
		{
			// Each progress update relabels the mini line as loading.
			epgMini.setText(R.string.epg_loading);
			pBar.setProgress(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// On success fullProgram replaces the full listing only when it has entries, and the
			// progress bar takes the programme's percent.
			if (result)
			{
				if (fullProgram.length() > 0) epgFull.setText(fullProgram);
				pBar.setProgress(curProgress);
				epgMini.setText(curTitle);
				timeStart.setText(curTimeStart);
				timeStop.setText(curTimeStop);
				pBar.setVisibility(View.VISIBLE);
				timeStart.setVisibility(View.VISIBLE);
				timeStop.setVisibility(View.VISIBLE);
			}
			else
			{
				epgFull.setText("");
				timeStart.setText("");
				timeStop.setText("");
				epgMini.setText(R.string.epg_no_content);
				pBar.setVisibility(View.GONE);

				// Assigns the activity's field, so the next timer tick sends a fresh guide
				// request.
				epg = null;
			}
			time.setText(curTime);
			// Clearing the flag lets the next tick run either the walk or a new request.
			epgRequestingNow = false;
		}
	}

	/**
	 * UI-thread walk over the guide list that writes the labels directly. Returns false for an
	 * empty list or when the current programme is already shown, true otherwise; unlike epgUpdate
	 * it appends following programmes to the existing full text instead of replacing it.
	 */
	private boolean updateEpg(List<epg_program> epg)
	{
		ProgressBar pBar 					= (ProgressBar) findViewById(R.id.progressBar1);
		TextView epgMini 					= (TextView)findViewById(R.id.epg),
				epgFull 					= (TextView)findViewById(R.id.epg_full),
				timeStart 					= (TextView)findViewById(R.id.epg_time_start),
				timeStop 					= (TextView)findViewById(R.id.epg_time_stop);
		boolean found 						= false;
		if (epg != null && epg.size() > 0)
		{
			for (int i = 0; i < epg.size(); i++)
			{
				long currentTime = System.currentTimeMillis();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String title = epg.get(i).title;
				if (epg.get(i).time_start <= currentTime && currentTime < epg.get(i).time_stop)
				{
					found = true;
					// Same percent arithmetic as in epgUpdate, cast to int: a 3,600,000 ms
					// programme gives 36,000 and 900,000 ms in gives 25.
					int onePercent = (int) Math.floor((epg.get(i).time_stop - epg.get(i).time_start) / 100);
					int percent = (int) Math.floor((currentTime - epg.get(i).time_start) / onePercent);
					pBar.setProgress(percent);
					
					String time_start = sdf.format(new Date(epg.get(i).time_start)), time_stop = sdf.format(new Date(epg.get(i).time_stop));
					if (epgMini.getText().toString().contentEquals(title) && timeStop.getText().toString().contentEquals(time_stop) && timeStart.getText().toString().contentEquals(time_start)) return false;
					epgMini.setText(title);
					timeStart.setText(time_start);
					timeStop.setText(time_stop);
					pBar.setVisibility(View.VISIBLE);
					timeStart.setVisibility(View.VISIBLE);
					timeStop.setVisibility(View.VISIBLE);
				}
				else
				if (found)
				{
					epgFull.setText(epgFull.getText() + "\n" + sdf.format(new Date(epg.get(i).time_start)) + " - " + sdf.format(new Date(epg.get(i).time_stop)) + " - " + title);
				}
			}
		}
		else
		{
			epgMini.setText(R.string.epg_no_content);
			epgFull.setText("");
			pBar.setVisibility(View.GONE);
			timeStart.setVisibility(View.GONE);
			timeStop.setVisibility(View.GONE);

			return false;
		}

		return true;
	}

	/**
	 * Never returns null: entries missing title, time_start or time_stop are skipped, an entry
	 * whose times fail to decode is logged and dropped, and a missing "epg" array yields whatever
	 * was collected, often an empty list.
	 */
	private List<epg_program> loadEpg(JSONObject jObject)
	{
		List<epg_program> result = new ArrayList<epg_program>();
		JSONArray jArray 					= null;
		epg_program epgitem;
		try
		{
			jArray = jObject.getJSONArray("epg");

			if (jArray.length() > 0)
			{
				for (int i = 0; i < jArray.length(); i++)
				{
					if (jArray.getJSONObject(i).isNull("title") || jArray.getJSONObject(i).isNull("time_start") || jArray.getJSONObject(i).isNull("time_stop")) continue;
					
					try
					{
						// Times come in seconds; shift by the correction and convert to milliseconds
						epgitem = new epg_program();
						// Long.decode also accepts hex and octal prefixes; a decode failure throws
						// NumberFormatException into the inner catch.
						epgitem.time_start = (Long.decode(jArray.getJSONObject(i).getString("time_start")) + epgCorrection) * 1000;
						epgitem.time_stop = (Long.decode(jArray.getJSONObject(i).getString("time_stop")) + epgCorrection) * 1000;
						epgitem.title = jArray.getJSONObject(i).getString("title");
						result.add(epgitem);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) { }
		
		return result;
	}
	
	/**
	 * Every field is preset to 0 or "" so callers can call length() and compare without null
	 * checks, and streams is always a list.
	 */
	private streams_content loadStreams(JSONObject jObject)
	{
		JSONArray jArray 					= null;

		streams_content result 				= new streams_content();
		result.streams 						= new ArrayList<channel_stream>();
		
		result.autostart 					= 0;
		result.prefered 					= 0;
		result.screenshotrate				= 0;
		
		result.name 						= "";
		result.screenshot 					= "";
		result.screenshotaspect 			= "";
		result.link 						= "";
		result.logo							= "";
		result.poster 						= "";
		result.message 						= "";
		try
		{
			// A top-level "message" marks an error answer; then no streams are parsed and the
			// message becomes the alert text.
			if (!jObject.isNull("message"))
			{
				result.message 				= jObject.getString("message");
			}
			else
			{
				JSONObject jgeneral			= null;
				// Any missing level of streams.channel.general throws JSONException, whose text
				// goes to result.message in the outer catch.
				jgeneral					= jObject.getJSONObject("streams").getJSONObject("channel").getJSONObject("general");
				result.autostart 			= jgeneral.optInt("autostart"); 
				// Missing or non-numeric values give 0, so loadStream's preferred-id match never
				// hits an id of 0.
				result.prefered 			= jgeneral.optInt("prefered", 0);
				result.screenshotrate		= jgeneral.optInt("screenshotrate");

				result.name 				= jgeneral.optString("name");
				result.screenshot 			= jgeneral.optString("screenshot");
				result.screenshotaspect 	= jgeneral.optString("screenshotaspect");
				result.link 				= jgeneral.optString("link");
				result.logo 				= jgeneral.optString("logo");
				result.poster 				= jgeneral.optString("poster");
				
				result.message 				= jgeneral.optString("message"); 
				
				jArray = jObject.getJSONObject("streams").getJSONObject("channel").getJSONArray("stream");

				channel_stream stream;
				if (jArray != null && jArray.length() > 0)
				{
					for (int i = 0; i < jArray.length(); i++)
					{
						// Drops entries without url or id, not "hls", or titled "auto"; only these
						// are ever offered by loadStream.
						if (jArray.getJSONObject(i).isNull("url") || jArray.getJSONObject(i).optString("protocol").compareTo("hls") != 0 || jArray.getJSONObject(i).isNull("id") || jArray.getJSONObject(i).optString("title").compareTo("auto") == 0) continue;
						try
						{
							stream = new channel_stream();
							// A bad id throws into the catch below, which drops the entry and
							// records the exception text.
							stream.id = Integer.decode(jArray.getJSONObject(i).getString("id"));
							stream.title = jArray.getJSONObject(i).optString("title");
							stream.title_short = jArray.getJSONObject(i).optString("title_short");
							stream.message = jArray.getJSONObject(i).optString("message");
							stream.url = jArray.getJSONObject(i).getString("url");
							
							stream.audio_bitrate = 0;
							stream.video_bitrate = 0;

							try
							{
								// Bitrates that fail to decode leave 0, so loadStream adds nothing
								// for them.
								if (!jArray.getJSONObject(i).isNull("audio_bitrate")) stream.audio_bitrate = Integer.decode(jArray.getJSONObject(i).getString("audio_bitrate"));
							}
							catch (NumberFormatException e) { }

							try
							{
								if (!jArray.getJSONObject(i).isNull("video_bitrate")) stream.video_bitrate = Integer.decode(jArray.getJSONObject(i).getString("video_bitrate"));
							}
							catch (NumberFormatException e) { }

							result.streams.add(stream);
						}
						catch (Exception e) 
						{
							// A failed entry overwrites message with its exception text while
							// earlier valid entries stay in the list.
							result.message = e.getMessage();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
		}
		// getMessage can return null, and loadStream calls length() on this value.
		if (result.message == null) result.message = "";
		return result;
	}

	/**
	 * One Toast reused everywhere: setText then show, so each new message replaces the previous
	 * one.
	 */
	private Toast													toast 								= null;
	
	/**
	 * Distances are in pixels and velocity in pixels per second, as reported by MotionEvent and
	 * onFling.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private static final int									SWIPE_MIN_DISTANCE					= 120,
																	SWIPE_MAX_OFF_PATH					= 150,
																	SWIPE_THRESHOLD_VELOCITY			= 200;

		/**
		 * A tap shows or hides the bottom guide layout and the upper bar together, but only while
		 * the panel is not being dragged.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (!isTrayOpened) 
			{
			LinearLayout l = (LinearLayout) findViewById(R.id.layout);
			RelativeLayout r = (RelativeLayout) findViewById(R.id.upper_layout);
			if (l.getVisibility() == View.VISIBLE)
			{
				l.setVisibility(View.GONE);
				r.setVisibility(View.GONE);
			}
			else
			{
				l.setVisibility(View.VISIBLE);
				r.setVisibility(View.VISIBLE);
			}
			}
			return true;
		}

		/**
		 * Horizontal flings step streams even while the panel is dragged; vertical flings switch
		 * channels only when it is not.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			System.out.println(" in onFling() :: ");

			// Ignore diagonal flings
			if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH && !isTrayOpened && Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
			// Finger moving right to left calls SWIPE_RIGHT, the next stream in list order.
			// Example: x from 500 to 300 is 200 > 120, and with velocity over 200 it steps right.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				loadStream(SWIPE_RIGHT, false);
			}
			else
			if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				loadStream(SWIPE_LEFT, false);
			}

			if (!isTrayOpened)
			{
				// Finger moving up calls SWIPE_DOWN, which loadNeighbour maps to the channel with
				// the next lower orderby; finger moving down calls SWIPE_UP, the next higher
				// orderby.
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					loadNeighbour(SWIPE_DOWN);
				}
				else
				if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					loadNeighbour(SWIPE_UP);
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * The timer fires every 5 seconds and hands each tick to the main thread, where the callbacks
	 * change epg and epgRequestingNow. While a request or walk is in flight, epgRequestingNow makes
	 * each tick return at once.
	 */
	private TimerTask												timerTask 							= new TimerTask()
	{
		// Runs on the Timer thread; all work is posted to the UI thread so the shared fields are
		// only touched there.
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (epgRequestingNow) return;

					// With a list in memory, only the walk runs; with none, a request is sent and
					// the flag stops further ticks until the answer is handled.
					if (epg != null)
					{
						epgUpdate eu = new epgUpdate();
				        eu.execute(epg);
					}
					else
					{
						epgRequestingNow = true;

						// Seconds minus the correction, mirroring the addition in loadEpg, so the
						// requested window starts at the displayed now.
						long currentTime = System.currentTimeMillis() / 1000 - epgCorrection;

						JSONObject postData = new JSONObject();
						JSONObject subObj = new JSONObject();
						try
						{
							subObj.put("channel_id", channelId);
							subObj.put("time_start", currentTime);
							// Window of 86,400 seconds (24 hours) after the start, at most 50
							// entries.
							subObj.put("time_stop", 24*60*60 + currentTime);
							subObj.put("limit", "50");
							postData.put("parameters", subObj);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						CityCommPlayer_JAPI_Request request = new CityCommPlayer_JAPI_Request("epg", postData) {};
						// No dialog is passed, so guide requests show no progress dialog; the
						// answer comes back to resultCallback as action "epg".
						new SelbeTorPlayer_JAPI_Loader(SelbeTorPlayer_View.this.ctx, (CompleteListener) SelbeTorPlayer_View.this.ctx, null).execute(request);
					}
				}
			});
		}
	};

	/**
	 * Finds the neighbour channels by orderby among the loaded channels: the nearest higher and the
	 * nearest lower orderby. A missing
	 * channel map or a missing current channel leaves both ids at -1, which is caught below.
	 */
	private void loadNeighbour(int direction)
	{
		// Stay -1 when the map is null or the current channel is absent; the NullPointerException
		// from those lookups lands in the empty catch.
		int												next_channel_id 	= -1,
														prev_channel_id 	= -1;
		try
		{
			if (channels.size() > 0)
			{
				// Only an orderby above 0 is searched. Example: current orderby 5, others 3, 7 and
				// 9 give next 7 and prev 3.
				int orderby = channels.get(channelId).orderby;
				if (orderby > 0)
				{
				    Iterator<Map.Entry<Integer, BaseActivity.channel>> entries = channels.entrySet().iterator();
				    while (entries.hasNext()) {
				        Map.Entry<Integer, BaseActivity.channel> thisEntry = entries.next();
				        Integer key = thisEntry.getKey();
				        BaseActivity.channel value = thisEntry.getValue();
				        if (key != channelId)
				        {
				        	// Lookups by next_channel_id and prev_channel_id rely on each value's
				        	// id equalling its map key.
				        	if (value.orderby > orderby && (next_channel_id < 0 || value.orderby < channels.get(next_channel_id).orderby)) next_channel_id = value.id;
				        	else
				        	if (value.orderby < orderby && (prev_channel_id < 0 || value.orderby > channels.get(prev_channel_id).orderby)) prev_channel_id = value.id;
				        }
				    }
				}
			}
		}
		catch (Exception e) { }

		Intent intent;
		// Playback stops before finish so the new instance for the neighbour channel starts with
		// the stream closed; ids of 0 or less mean no neighbour and give a toast.
		if ( direction == SWIPE_UP)
		{
			if (next_channel_id > 0)
			{
				intent = new Intent(ctx, SelbeTorPlayer_View.class);
	    		intent.putExtra("channel_id", next_channel_id);
	    		mVideoView.stopPlayback();
	    		finish();
				startActivity(intent);
			}
			else
			{
				toast.setText(getString(R.string.view_swipe_nothing_up));
				toast.show();
			}
		}
		else
		{
			if (prev_channel_id > 0)
			{
				intent = new Intent(ctx, SelbeTorPlayer_View.class);
	    		intent.putExtra("channel_id", prev_channel_id);
	    		mVideoView.stopPlayback();
	    		finish();
				startActivity(intent);
			}
			else
			{
				toast.setText(getString(R.string.view_swipe_nothing_down));
				toast.show();
			}
		}
	}
	
	/**
	 * Direction 0 picks the initial stream, SWIPE_LEFT and SWIPE_RIGHT step to the previous or
	 * next playable entry. first forces a restart even when the pick equals streamId, as after the
	 * streams answer.
	 */
	private void loadStream(int direction, boolean first)
	{
		// Before the streams answer has arrived there is nothing to step to.
		if (streams == null) return;
		boolean success 					= false;
		int number 							= -1;
		int prefered 						= streams.prefered;
		String message						= streams.message;
		// Base of the buffer estimate; stream bitrates divided by 1024 are added to it below.
		int bitrate 						= 512;
		screenshot 							= streams.screenshot;
		try
		{
			if (streams.streams.size() > 0)
			{
				for (int i = 0; i < streams.streams.size(); ++i)
				{
					if (streams.streams.get(i).url.length() > 0)
					{
						// The first entry with a url is the fallback pick; entries without a url
						// contribute their message for the error alert.
						if (number < 0) number = i;
						if (streams.streams.get(i).id > 0)
						{
							int streamid = streams.streams.get(i).id;
							// With no saved stream the preferred id wins on the first pick; with a
							// saved or current streamId that entry wins. Example: ids 3, 5, 8 with
							// streamId 5 pick index 1.
							if (direction == 0 && streamId == 0 && streamid == prefered)
							{
								number = i;
							}
							else
							if (streamId != 0 && streamid == streamId)
							{
								number = i;
							}
						}
					}
					else
					if (streams.streams.get(i).message.length() > 0)
					{
						message = streams.streams.get(i).message;
					}
				}
				
				// Step to the nearest playable stream in the swipe direction
				if (direction > 0)
				{
					// Continuing the example, SWIPE_RIGHT from index 1 finds id 8 at index 2,
					// which has a url and differs from streamId, so index 2 is chosen.
					int streamid = -1, start = number, next = number;
					if (direction == SWIPE_LEFT)
					{
						// The walk stops at index 0 or at the first neighbour with an id of 0 or
						// less; if nothing qualifies, number stays on the current entry.
						for (int i = start; i >= 0; --i)
						{
							if (i - 1 >= 0 && streams.streams.get(i - 1).id > 0)
							{
								next = i - 1;
								streamid = streams.streams.get(next).id;
								if (streams.streams.get(next).url.length() > 0 && streamId != streamid) 
								{
									number = next;
									break;
								}
							}
							else
								break;
						}
					}
					else
					if (direction == SWIPE_RIGHT)
					{
						for (int i = start; i < streams.streams.size(); ++i)
						{
							if (i + 1 < streams.streams.size() && streams.streams.get(i + 1).id > 0)
							{
								next = i + 1;
								streamid = streams.streams.get(next).id;
								if (streams.streams.get(next).url.length() > 0 && streamId != streamid) 
								{
									number = next;
									break;
								}
							}
							else
								break;
						}
					}
				}

				// If no entry had a url, number is -1, this lookup throws, and the catch leaves
				// success false so the error path runs.
				if (streams.streams.get(number).url.length() > 0 && streams.streams.get(number).id > 0)
				{
					path = streams.streams.get(number).url;

					if (path.length() > 0)
					{
						int streamid = streams.streams.get(number).id;
						// A stream starts when none is chosen yet, on the first call, or when the
						// pick differs; a swipe that only found the current stream leaves success
						// false and shows the nothing-left or nothing-right toast.
						if (streamId == 0 || (streamId > 0 && (first || streamId != streamid)))
						{
							// Title, upper bar and toast change only when both the channel name
							// and the short title are non-empty.
							if (streams.name.length() > 0)
							{
								if (streams.streams.get(number).title_short.length() > 0)
								{
									title = String.format("«%s» [%s]", streams.name, streams.streams.get(number).title_short);
									
									TextView chname = (TextView) findViewById(R.id.upper_name);
									chname.setText(title);
									
									toast.setText(title);
									toast.show();
								}
							}
							// Example: 512 + 131072 / 1024 + 2097152 / 1024 = 512 + 128 + 2048 =
							// 2688, giving a buffer size of 2688 * 24 = 64,512.
							if (streams.streams.get(number).audio_bitrate > 0)
							{
								try
								{
									bitrate += streams.streams.get(number).audio_bitrate / 1024;
								} 
								catch (Exception e) { }
							}
							if (streams.streams.get(number).video_bitrate > 0)
							{
								try
								{
									bitrate += streams.streams.get(number).video_bitrate / 1024;
								} 
								catch (Exception e) { }
							}
							success = true;

							streamId = streamid;
						}
					}
				}
			}
		}
		catch (Exception e) { }

		if (success)
		{
			isVideo = false;
			// isVideo is reset so the screenshot may show again until the new stream reports its
			// size.
			mVideoView.stopPlayback();

			if (!mVideoView.isPlaying())
			{
				dialog.setMessage(getString(R.string.view_channel_connecting));
				dialog.show();
			}

			mVideoView.setBackgroundColor(getResources().getColor(R.color.black));
			// The screenshot is loaded without memory or disk cache, and the listener shows it
			// only if no video size has been reported meanwhile.
			if (screenshot != null)
			{
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.NONE)
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

				imageview = (ImageView) findViewById(R.id.image);
				imageLoader.displayImage(screenshot, imageview, options, new SimpleImageLoadingListener() 
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
					{
						if (!isVideo)
						{
							imageview.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			mVideoView.setVideoChroma(0);
			mVideoView.setBackgroundColor(getResources().getColor(R.color.black));

			mVideoView.setBufferSize(bitrate * 24);
			mVideoView.setVideoPath(path);
			mVideoView.setBufferSize(bitrate * 24);
			mVideoView.requestFocus();
			mVideoView.start();
		}
		else
		{
			// A failed first pick shows an alert with the server or stream message, or a default
			// text, and its OK button closes the activity; failed swipes only show a toast.
			if (direction == 0)
			{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
				dlgAlert.setTitle(getString(R.string.base_title_error)).setMessage(message.length() > 0 ? message : getString(R.string.view_channel_not_available)).setIcon(android.R.drawable.ic_dialog_info)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}

						});
				dlgAlert.create().show();
			}
			else
			if (direction == SWIPE_LEFT)
			{
				toast.setText(getString(R.string.view_swipe_nothing_left));
				toast.show();
			}
			else
			if (direction == SWIPE_RIGHT)
			{
				toast.setText(getString(R.string.view_swipe_nothing_right));
				toast.show();
			}
		}
	}
	
	/**
	 * Called with each loader answer; any action other than "epg" or "channel_neighbours" is
	 * treated as the streams answer and starts the first stream with first set to true.
	 */
	@Override
	public void resultCallback(CityCommPlayer_JAPI_Response response)
	{
		String action = response.getAction();
		if (action == "epg")
		{
			// loadEpg never returns null, so an empty list still runs epgUpdate, whose false
			// result sets epg back to null and clears the flag.
			epg = loadEpg(response.getObject());
			
			if (epg != null)
			{
				epgUpdate eu = new epgUpdate();
				eu.execute(epg);
			}
			else
			{
				epgRequestingNow = false;
			}
		}
		else
		if (action == "channel_neighbours")
		{
			channels = loadChannels(response.getObject());
		}
		else
		{
			streams = loadStreams(response.getObject());
			loadStream(0, true);
		}
	}

	/**
	 * Pinch resizing: height is scaled and clamped to 100 to 4000 pixels, and width follows the
	 * video aspect ratio.
	 */
	private class MyScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float 											factor 							= detector.getScaleFactor(),
															new_ratio 						= mVideoView.getVideoAspectRatio();
			ViewGroup.LayoutParams 							lp 								= mVideoView.getLayoutParams();

			// The compound assignment truncates back to int: a height of 600 with factor 1.5
			// becomes 900, and a ratio of 1.78 then gives a width of 1602.
			lp.height										*= factor;
			if (lp.height < 100) lp.height					= 100;
			else
			if (lp.height > 4000) lp.height					= 4000;
			lp.width										= (int) (lp.height * new_ratio);
	        mVideoView.setLayoutParams(lp);

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
		}
	}

	GestureDetector													gestureDetector;
	ScaleGestureDetector											scaleDetector;

	/**
	 * Restarts playback on return; the stored layout is reapplied only once a video size is known.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (mVideoView != null)
		{
			if (isVideo) 
			{
				mVideoView.setVideoLayout(currentVideoLayout, 0);
				mVideoView.refreshDrawableState();
				mVideoView.requestFocus();
			}
			mVideoView.start();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Nothing was loaded when onCreate returned early on a failed library check.
		if (settings == null) return;

		SharedPreferences.Editor editor 		= settings.edit();
		// Keys are per channel, so each channel remembers its own layout and last stream, read
		// back in onCreate.
		editor.putInt("vmodeq-" + channelId, currentVideoLayout);
		editor.putInt("chlastq-" + channelId, streamId);
		editor.commit();
	}

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    
	    // Both stay null when onCreate returned early on a failed library check.
	    if (dialog != null) dialog.dismiss();
	    if (timer != null) timer.cancel();
	    dialog = null;
	    timer = null;
	}
	
	/**
	 * After rotation or resize the stored layout is reapplied so the picture fits the new surface.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mVideoView != null && isVideo)
		{
			mVideoView.setVideoLayout(currentVideoLayout, 0);
			mVideoView.refreshDrawableState();
			mVideoView.requestFocus();
		}
	}

	/**
	 * Order matters: dialog and toast exist before the listeners and requests that use them,
	 * preferences are read before the streams answer can reach loadStream, and the timer starts
	 * last.
	 */
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// When the libraries are not ready the activity returns with settings, dialog and timer
		// still null, which onStop and onDestroy check.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		ctx = this;
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.mediaplayer);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mVideoView.setZOrderMediaOverlay(true);

		Display display 									= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Compared with 1 in the rotate button handler to decide which orientation to lock first.
		orientation 										= display.getOrientation();

		Bundle extras 										= getIntent().getExtras();
		assert extras 										!= null;
		channelId 											= extras.getInt("channel_id");

		dialog 												= new ProgressDialog(this);
		// Created with no text; every use sets the text before show.
		toast 												= Toast.makeText(this, null, Toast.LENGTH_SHORT);
		
		// Any playback error closes the activity after a toast; returning true marks the error
		// handled.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				toast.setText(getString(R.string.view_player_playing_error));
				toast.show();
				finish();
				return true;
			}
		});

		// Playback speed is forced to normal and the connecting dialog is hidden once the stream
		// is ready.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.setPlaybackSpeed(1.0f);
				dialog.hide();
			}
		});
		
		// A reported size means real video: the screenshot is hidden, its pending load cancelled,
		// and the stored layout applied.
		mVideoView.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{

			@Override
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
			{
				if (imageview != null)
				{
					imageview.setVisibility(View.GONE);
				}
				imageLoader.cancelDisplayTask(imageview);
				isVideo = true;
				
				mVideoView.setVideoLayout(currentVideoLayout, 0);
				mVideoView.setBackgroundDrawable(null);
				mVideoView.requestFocus();
			}
		});

		mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			// Remembers whether buffering paused a playing stream, so buffering end restarts only
			// in that case.
			private boolean needResume;
			@Override
			public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
			{

				switch (what)
				{
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
						if (mediaPlayer.isPlaying())
						{
							mVideoView.pause();
							needResume = true;
						}
						dialog.setMessage(getString(R.string.view_player_buffering));
						dialog.show();
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						// imageview is used without a null check here; it is set whenever isVideo
						// can be true after a stream with a screenshot started.
						if (needResume)
						{
							if (isVideo)
							{
								mVideoView.setVideoLayout(currentVideoLayout, 0);
								mVideoView.setBackgroundDrawable(null);
								imageview.setVisibility(View.GONE);
								mVideoView.requestFocus();
							}
							needResume = false;
							mVideoView.start();
						}
						dialog.hide();
						break;
				}
				return true;
			}
		});
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				toast.setText(getString(R.string.view_player_stream_end));
				toast.show();
				finish();
			}
		});

		gestureDetector										= new GestureDetector(ctx, new MyGestureDetector());
		scaleDetector 										= new ScaleGestureDetector(ctx, new MyScaleDetector());
		
		modeBtn 											= (ImageButton) findViewById(R.id.upper_button);
		// Each click steps the layout 0, 1, 2, 3 and back to 0, naming the new mode in a toast.
		modeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (currentVideoLayout)
				{
					case 0:
						currentVideoLayout = 1;
						mVideoView.setVideoLayout(currentVideoLayout, 0);
						toast.setText(getString(R.string.video_mode_scale));
						toast.show();
						break;
					case 1:
						currentVideoLayout = 2;
						mVideoView.setVideoLayout(currentVideoLayout, 0);
						toast.setText(getString(R.string.video_mode_stretch));
						toast.show();
						break;
					case 2:
						currentVideoLayout = 3;
						mVideoView.setVideoLayout(currentVideoLayout, 0);
						toast.setText(getString(R.string.video_mode_zoom));
						toast.show();
						break;
					case 3:
						currentVideoLayout = 0;
						mVideoView.setVideoLayout(currentVideoLayout, 0);
						toast.setText(getString(R.string.video_mode_origin));
						toast.show();
						break;
				}
			}
		});
		
		ImageButton rotateBtn 								= (ImageButton) findViewById(R.id.rotate_button);
		rotateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// States 0 and 1 lock the two orientations in an order chosen by the startup
				// orientation; state 2 returns to sensor control.
				switch (rotatestate)
				{
					case 0:
						rotatestate = 1;
						if (orientation == 1)
						{
							toast.setText(getString(R.string.video_rotate_portrait));
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						else
						{
							toast.setText(getString(R.string.video_rotate_landscape));
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					case 1:
						rotatestate = 2;
						if (orientation == 1)
						{
							toast.setText(getString(R.string.video_rotate_landscape));
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						else
						{
							toast.setText(getString(R.string.video_rotate_portrait));
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;
					case 2:
						rotatestate = 0;
						toast.setText(getString(R.string.video_rotate_auto));
					    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
				}
				toast.show();
			}
		});
		
		epgFull = (TextView)findViewById(R.id.epg_full);	
		
	    layout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
		layout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
	    // The rotate and mode buttons are added here; epgFull is added and removed by the panel
	    // listener as the panel opens and slides.
	    layout.actionableViews = new ArrayList<View>();
	    layout.actionableViews.add(rotateBtn);
	    layout.actionableViews.add(modeBtn);

	    layout.setPanelSlideListener(new MyPanelSlideListener());
		layout.setOnTouchListener(new MyOnTouchListener());

		mVideoView.setOnKeyListener(new MyOnKeyListener());
				
	    settings 											= getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
		
		// The saved stream id makes loadStream prefer it over the channel's preferred stream.
		streamId 											= settings.getInt("chlastq-" + channelId, 0);
		currentVideoLayout 									= settings.getInt("vmodeq-" + channelId, 1);
		// Clamped to 0 to 3, the range the mode cycling and setVideoLayout calls use.
		if (currentVideoLayout < 0) currentVideoLayout 			= 0;
		else
		if (currentVideoLayout > 3) currentVideoLayout 			= 3;

		JSONObject postData = new JSONObject();
		JSONObject subObj = new JSONObject();
		try
		{
			// Channel id and logo size (60 dp in pixels) are sent as strings.
			subObj.put("channel_id", Integer.toString(channelId));
			subObj.put("protocol", "hls");
			subObj.put("logo_px", Integer.toString(Utils.dpToPx(60)));
			postData.put("parameters", subObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		CityCommPlayer_JAPI_Request request = new CityCommPlayer_JAPI_Request("streams", postData) {};
		// This loader gets the dialog, so the first load shows progress; its answer leads to
		// loadStreams and loadStream(0, true).
		new SelbeTorPlayer_JAPI_Loader(ctx, (CompleteListener) ctx, dialog).execute(request);

		JSONObject postData2 = new JSONObject();
		JSONObject subObj2 = new JSONObject();
		try
		{
			subObj2.put("channel_id", Integer.toString(channelId));
			subObj2.put("protocol", "hls");
			subObj2.put("logo_px", Integer.toString(Utils.dpToPx(60)));
			// Same parameters as the streams request plus same_global_type; the answer fills
			// channels for loadNeighbour.
			subObj2.put("same_global_type", 1);
			postData2.put("parameters", subObj2);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		CityCommPlayer_JAPI_Request request2 = new CityCommPlayer_JAPI_Request("channel_neighbours", postData2) {};
		new SelbeTorPlayer_JAPI_Loader(ctx, (CompleteListener) ctx, null).execute(request2);

		// Refresh the EPG every 5 seconds
		timer = new Timer();
		// A delay of 0 makes the first tick, and so the first guide request, run right away.
		timer.schedule(timerTask, 0L, 5 * 1000L);
	}
	
	 /**
	  * Tracks the guide panel: the first slide event marks the tray as opened and hides the upper
	  * bar, and expanded, collapsed and anchored states clear the mark.
	  */
	 private class MyPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener
	 {

	      public void onPanelSlide(View panel, float slideOffset) 
	      {
	    	  // Later slide events drop epgFull from actionableViews; the first slide event only
	    	  // hides the bar and sets the mark.
	    	  if (isTrayOpened)
	    	  {
	    		  panel.getParent().requestTransparentRegion(mVideoView); 
	    		  if (isEpgScrollable)
	    		  {
	    			  layout.actionableViews.remove(epgFull);
	    			  isEpgScrollable = false;
	    		  }
	    	  }
	    	  else
	    	  {
	    		  RelativeLayout l = (RelativeLayout) findViewById(R.id.upper_layout);
	    	      if (l.getVisibility() == View.VISIBLE) l.setVisibility(View.GONE);  
	    	      isTrayOpened = true;
	    	  }
	      }

	      /**
	       * Once fully expanded, epgFull is added to actionableViews a single time, guarded by
	       * isEpgScrollable.
	       */
	      public void onPanelExpanded(View panel) 
	      {
		      isTrayOpened = false;

		      RelativeLayout l 				= (RelativeLayout) findViewById(R.id.upper_layout);
		      l.setVisibility(View.GONE);
    		  if (!isEpgScrollable)
    		  {
		      layout.actionableViews.add(epgFull);
    			  isEpgScrollable = true;
    		  }
	      }

	      /**
	       * Collapsing brings the upper bar back.
	       */
	      public void onPanelCollapsed(View panel) 
	      {
		      isTrayOpened = false;

		      RelativeLayout l 				= (RelativeLayout) findViewById(R.id.upper_layout);
		      l.setVisibility(View.VISIBLE);
	      }

	      public void onPanelAnchored(View panel) 
	      {
		      isTrayOpened = false;
	      }
	}

	  private class MyOnTouchListener implements View.OnTouchListener {

	      @Override
	      public boolean onTouch(View v, MotionEvent event) 
	      {
	    	// Short-circuit: the scale detector only sees events the gesture detector did not
	    	// consume; true is returned only when neither consumed the event.
	    	return !gestureDetector.onTouchEvent(event) && !scaleDetector.onTouchEvent(event);
	      }

	  }
	  
	/**
	 * Remote-control keys: volume keys act on key down, all other keys on any other action, and
	 * false is always returned so the default key handling still runs.
	 */
	private class MyOnKeyListener implements View.OnKeyListener
	{
		LinearLayout guideLayout;
		RelativeLayout upperLayout;
		SlidingUpPanelLayout slidingLayout;
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch(keyCode) 
				{
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_MUTE:
				case KeyEvent.KEYCODE_VOLUME_UP:
					mVideoView.onKeyDown(keyCode, event);
					break;
				}
			}
			else
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_CENTER:
						if (!isTrayOpened)
						{
							guideLayout 				= (LinearLayout) findViewById(R.id.layout);
							upperLayout 				= (RelativeLayout) findViewById(R.id.upper_layout);
						if (guideLayout.getVisibility() == View.VISIBLE)
						{
							slidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
							// While the panel is expanded, the centre key only collapses it and
							// leaves the bars visible.
							if (slidingLayout.isExpanded()) 
							{
								slidingLayout.collapsePane();
								break;
							}
							guideLayout.setVisibility(View.GONE);
							upperLayout.setVisibility(View.GONE);
						}
						else
						{
							guideLayout.setVisibility(View.VISIBLE);
							upperLayout.setVisibility(View.VISIBLE);
						}
						}
						break;
					// With the guide hidden, down cycles the layout forward like the mode button;
					// with it shown, it collapses the panel.
					case KeyEvent.KEYCODE_DPAD_DOWN:
						guideLayout 					= (LinearLayout) findViewById(R.id.layout);
						if (guideLayout.getVisibility() == View.GONE)
						{
							switch (currentVideoLayout)
							{
								case 0:
									currentVideoLayout = 1;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_scale));
									toast.show();
									break;
								case 1:
									currentVideoLayout = 2;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_stretch));
									toast.show();
									break;
								case 2:
									currentVideoLayout = 3;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_zoom));
									toast.show();
									break;
								case 3:
									currentVideoLayout = 0;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_origin));
									toast.show();
									break;
							}
						}
						else
						{
							isTrayOpened = false;
							// The guide layout gets its own listener so keys keep working when it
							// holds focus.
							guideLayout.setOnKeyListener(new MyOnKeyListener());

							slidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
							slidingLayout.collapsePane();
						}
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						guideLayout 					= (LinearLayout) findViewById(R.id.layout);
						if (guideLayout.getVisibility() == View.GONE)
						{
							// Up cycles backward: 0 goes to 3, 3 to 2, 2 to 1, 1 to 0.
							switch (currentVideoLayout)
							{
								case 0:
									currentVideoLayout = 3;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_zoom));
									toast.show();
									break;
								case 1:
									currentVideoLayout = 0;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_origin));
									toast.show();
									break;
								case 2:
									currentVideoLayout = 1;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_scale));
									toast.show();
									break;
								case 3:
									currentVideoLayout = 2;
									mVideoView.setVideoLayout(currentVideoLayout, 0);
									toast.setText(getString(R.string.video_mode_stretch));
									toast.show();
									break;
							}
						}
						else
						{
							isTrayOpened = false;
							guideLayout.setOnKeyListener(new MyOnKeyListener());

							slidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
							slidingLayout.expandPane();
						}
						break;
					// Left and right step to the previous or next stream like horizontal flings.
					case KeyEvent.KEYCODE_DPAD_LEFT:
						loadStream(SWIPE_LEFT, false);
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						guideLayout = (LinearLayout) findViewById(R.id.layout);
						loadStream(SWIPE_RIGHT, false);
						break;
					// Back stops playback before closing so the stream is released.
					case KeyEvent.KEYCODE_BACK:
						mVideoView.stopPlayback();
						finish();
						break;
				}
			}
			return false;
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
	    // Same consume rule as the panel's touch listener, for touches outside it.
	    return !gestureDetector.onTouchEvent(event) && !scaleDetector.onTouchEvent(event);
    }

	@Override
	public void onBackPressed()
	{
		Log.d("CDA", "onBackPressed Called");
		// Playback is stopped before finish so the stream is released.
		mVideoView.stopPlayback();
		finish();
	}
}
