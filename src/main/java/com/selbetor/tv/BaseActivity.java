/*
 * Serves as a shared base for list screens: it parses server JSON into channel and category
 * records, opens the viewer for a chosen channel, and drives the account, registration, feedback
 * and code-claim dialogs. Each dialog button builds a JSON body shaped as {"parameters": {...}}
 * with an optional top-level "uuid", wraps it in a request object and runs it through a loader
 * together with a completion listener and the shared progress dialog. The response handlers user,
 * registrationConfirm, credentialsSend, feedback and authorize take the parsed reply and choose
 * the next dialog or a toast; user and authorize pick their path from the reply's "uuid" and
 * "result" values. The session key, current page, current view and help flag live in one private
 * SharedPreferences file, which the options menu reads to decide what to show. The menu and the
 * login item are cached in fields, and authorize later uses both to switch the login entry between
 * login and logout.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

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

/**
 * Activity base that also acts as the completion listener passed to its own loader requests, so
 * subclasses receive every reply through resultCallback.
 */
public class BaseActivity extends ActionBarActivity  implements SelbeTorPlayer_JAPI_Loader.CompleteListener {
  /**
   * Login menu item saved when the user taps it in onOptionsItemSelected; authorize changes its
   * title and icon, so that tap must happen before an authorize reply is handled.
   */
  public MenuItem item;
  /**
   * Latest menu passed to onCreateOptionsMenu, onPrepareOptionsMenu or selectMenu; authorize looks
   * up the profile and feedback items in it.
   */
  public Menu menu;
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  /**
   * One progress dialog shared by every loader started here; it is created in onCreate, dismissed
   * in onStop and set to null in onDestroy, so requests work only between onCreate and onDestroy.
   */
  private ProgressDialog dialogmain = null;
  protected AbsListView listView;
  /**
   * Private preferences holding sessionKey, currentPage, currentView and helpViewed; opened in
   * onCreate and reopened in selectMenu and logoutDialog.
   */
  protected SharedPreferences settings;
  /**
   * Selected pager page; null means not yet restored, in which case onCreate reads it from
   * preferences and clamps it to 0..3.
   */
  protected Integer currentPage = null;
  public String versionName;
  public ViewPager viewPager;

  /**
   * Plain record for one channel entry of the server JSON; loadChannels sets every field, with ids
   * decoded from strings and missing optional text stored as an empty string.
   */
  public static class channel {
    Integer id;
    Integer global_type_id;
    Integer test;
    Integer guest;
    Integer orderby;
    String name;
    String logo;
    String message;
    String description;
    String link;
    String poster;
  }
  
  /**
   * Category record; channels holds the ids listed in the category's comma-separated "channels"
   * string.
   */
  public static class category {
    Integer id;
    Integer orderby;
    String name;
    String logo;
    List<Integer> channels;
  }
  
  /**
   * Packet record with a list of purchasable items; no parser for it appears in this class.
   */
  public static class packet {
    Integer id;
    Integer required_id;
    Integer orderby;
    String name;
    String logo;
    List<Integer> channels;
    List<packet_item> items;
  }
  
  /**
   * One purchasable option of a packet: display title, price text, url, and period and start date
   * as longs.
   */
  public static class packet_item {
    String title;
    String price;
    String url;
    Long period;
    Long start_date;
  }
  
  /**
   * Reads categories.types into category records, skipping any entry whose id or name is null;
   * returns null instead of an empty list.
   */
  public List<category> loadCategories(JSONObject json) {
    List<category> result = new ArrayList<category>();
    try {
      // Throws if "categories" or its "types" array is missing; the catch below then ends parsing
      // with whatever was already collected.
      JSONArray njs = json.getJSONObject("categories").getJSONArray("types");

      for (int i = 0; i < njs.length(); i += 1) {
        if (njs.getJSONObject(i).isNull("id") == false && njs.getJSONObject(i).isNull("name") == false) {
          category c = new category();
          c.name = njs.getJSONObject(i).getString("name");
          // Integer.decode also accepts hex and octal forms, so an id string "0x1A" becomes 26 and
          // "010" becomes 8.
          c.id = Integer.decode(njs.getJSONObject(i).getString("id"));
          // Missing orderby becomes 0 here, unlike channels, which default to a large value.
          c.orderby = njs.getJSONObject(i).optInt("orderby");
          c.logo = njs.getJSONObject(i).optString("logo");
          c.channels = new ArrayList<Integer>();
          if (njs.getJSONObject(i).isNull("channels") == false) {
            // Splits on commas with any surrounding spaces, so " 3 , 5,x" yields "3", "5" and "x";
            // the try below drops "x" and keeps 3 and 5.
            List<String> channels = Arrays.asList(njs.getJSONObject(i).getString("channels").toString().split("\\s*,\\s*"));
            for (int ii = 0; ii < channels.size(); ii ++) {
              try {
                c.channels.add(Integer.decode(channels.get(ii)));
              } catch (NumberFormatException e) {};
            }
          }
          // Each category is added in array order; sorting, if any, is up to the caller.
          result.add(c);
        }
      }
    } catch (Exception e) {
      String error = e.getMessage();
      if (error.length() > 0) {
        Log.v("ERROR", error);
      }
    };
    // An empty result is reported as null, so callers must check for null rather than for an empty
    // list.
    if (result.size() <= 0) {
      result = null;
    }
    return result;
  }
  
  /**
   * Builds a map from channel id to channel, read from channels.channels or, when the top-level
   * "channels" key is null or absent, from channel_neighbours.channels; returns null if nothing
   * was parsed.
   */
  public Map<Integer, channel> loadChannels(JSONObject json) {
    Map<Integer, channel> result = new HashMap<Integer, channel>();
    try {
      JSONArray njs;
      if (json.isNull("channels") == true) {
        njs = json.getJSONObject("channel_neighbours").getJSONArray("channels");
      } else {
        njs = json.getJSONObject("channels").getJSONArray("channels");
      }
      // Walks the array from its end, so when two entries share an id the one nearer the start of
      // the array is put last and wins.
      for (int i = njs.length() - 1; i >= 0; i -= 1) {
        if (njs.getJSONObject(i).isNull("id") == false && njs.getJSONObject(i).isNull("name") == false) {
          channel c = new channel();
          c.name = njs.getJSONObject(i).getString("name");
          c.id = Integer.decode(njs.getJSONObject(i).getString("id"));
          c.global_type_id = njs.getJSONObject(i).optInt("global_type_id");
          c.test = njs.getJSONObject(i).optInt("test");
          c.guest = njs.getJSONObject(i).optInt("guest");
          // A channel without orderby gets 999999999, which sorts it after every channel that has
          // a smaller explicit order.
          c.orderby = njs.getJSONObject(i).optInt("orderby", 999999999);
          c.logo = njs.getJSONObject(i).optString("logo");
          c.message = njs.getJSONObject(i).optString("message");
          c.description = njs.getJSONObject(i).optString("description");
          c.link = njs.getJSONObject(i).optString("link");
          c.poster = njs.getJSONObject(i).optString("poster");
          // The key is the decoded id, so ids written as "7" and "07" land on the same entry.
          result.put(c.id, c);
        }
      }
    } catch (Exception e) {
      String error = e.getMessage();
      if (error.length() > 0) {
        Log.v("ERROR", error);
      }
    };
    if (result.size() <= 0) {
      result = null;
    }
    return result;
  }

  /**
   * Sorts the given list in place and returns that same list, ordering by orderby and then by id;
   * both fields must be non-null, which loadChannels guarantees.
   */
  public List<channel> sortChannels(List<channel> arr) {
    Collections.sort(arr, new Comparator<channel>() {
      @Override
      public int compare(channel lhs, channel rhs) {
        // Ties on orderby fall back to id: orderby 5/id 9 and orderby 5/id 3 sort as id 3 first.
        return lhs.orderby.compareTo(rhs.orderby) == 0 ? lhs.id.compareTo(rhs.id) : lhs.orderby.compareTo(rhs.orderby);
      }
    });
    return arr;
  }
  
  /**
   * A channel that carries a message cannot be opened; the message is shown in an alert instead,
   * otherwise the player or the tutorial is started for the channel id.
   */
  public void startViewActivity(channel ch) {
    // Requires message to be non-null; loadChannels always stores a string here, empty when the
    // field is missing.
    if (ch.message.length() > 0) {  
      AlertDialog.Builder a = new AlertDialog.Builder(this);
      // Fixed error title with the server message as the body and an OK button that only closes
      // the dialog.
      a.setTitle("Ошибка").setMessage(ch.message)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
          };
        });
      AlertDialog alert = a.create();
      // Keeps the soft keyboard hidden when the alert appears; the same call is made before every
      // dialog shown in this class.
      alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      alert.show();
    } else {
      // Until helpViewed is true in preferences, every channel tap goes to the tutorial screen
      // first; this class only reads the flag.
      final Boolean showedHelp = settings.getBoolean("helpViewed", false);
      Intent intent;
      if (showedHelp == true) {
        intent = new Intent(this, SelbeTorPlayer_View.class);
      } else {
        intent = new Intent(this, Tutorial_View.class);
      }
      // The viewer receives just the channel id, so it must resolve the channel from its own data.
      intent.putExtra("channel_id", ch.id);
      startActivity(intent);
    }
  }

  /**
   * Hides the shared progress dialog and saves the current page, so a later onCreate can restore
   * it.
   */
  @Override     
  public void onStop() {   
    super.onStop();
    dialogmain.dismiss();

    final SharedPreferences.Editor editor = settings.edit();
    if (currentPage != null) {
      editor.putInt("currentPage", currentPage);
    }
    // commit writes synchronously, so the page is on disk before the activity stops.
    editor.commit();
  }

  /**
   * Drops the progress dialog reference; loaders started after this would receive null.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    dialogmain = null;
  }

  /**
   * Sets up the action bar, version name, progress dialog and preferences, then restores the page
   * number.
   */
  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {     
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    try {
      // versionName stays null if the package lookup fails.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {    }
    // Must run before any request method, since each loader is given this dialog.
    dialogmain = new ProgressDialog(this);

    settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
    // On Honeycomb and later the menu is built only in onCreateOptionsMenu, so it is invalidated
    // here to rebuild it with the current login state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.invalidateOptionsMenu();
    }
    
    // Restores the saved page (default 1) and clamps it to 0..3, so a stored 7 becomes 3 and a
    // stored -2 becomes 0.
    if (currentPage == null) {
      currentPage = settings.getInt("currentPage", 1);
      if (currentPage < 0) {
        currentPage = 0;
      } else if (currentPage > 3) {
        currentPage = 3;
      }
    }
  }

  /**
   * Completion callback of the loader; empty here, so replies to requests that pass this activity
   * as listener are handled only by an override.
   */
  @Override
  public void resultCallback(CityCommPlayer_JAPI_Response results) {
  } 


  /**
   * On Honeycomb and later the menu is filled once here; older versions fill it in
   * onPrepareOptionsMenu instead.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      selectMenu(menu);
    }
    this.menu = menu;
    return true;
  }

  /**
   * Before Honeycomb this runs each time the menu opens, rebuilding it so the login items reflect
   * the current session key.
   */
  @SuppressLint("NewApi")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      selectMenu(menu);
    }
    this.menu = menu;
    return true;
  }

  /**
   * Rebuilds the menu from scratch and sets it up for the login state: with a session key, profile
   * and feedback are visible and the login item reads as logout; without one they are hidden and
   * it reads as login.
   */
  public void selectMenu(Menu menu) {
    // Clearing first avoids duplicate items when this runs again on each menu preparation.
    menu.clear();
    getMenuInflater().inflate(R.menu.main_menu, menu);
    MenuItem item_login = menu.findItem(R.id.item_login);
    // Reopens preferences so a session key written since onCreate is seen.
    settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
    String sessionKey = settings.getString("sessionKey", "");
    item_login.setVisible(true);
    MenuItem item_profile = menu.findItem(R.id.item_profile);
    MenuItem item_feedback = menu.findItem(R.id.item_feedback);
    if (sessionKey.length() > 0) {
      item_profile.setVisible(true);
      item_feedback.setVisible(true);
      item_login.setTitle(R.string.menu_item_logout);
      item_login.setIcon(R.drawable.ic_action_sign_out);
    } else {
      item_profile.setVisible(false);
      item_feedback.setVisible(false);
      item_login.setTitle(R.string.menu_item_login);
      item_login.setIcon(R.drawable.ic_menu_login);
    }
    this.menu = menu;
  }

  /**
   * Builds, but does not show, the login dialog; OK sends an "authorize" request with the typed
   * credentials, Register starts registration, and the forgot button starts credential recovery.
   */
  public AlertDialog loginDialog(final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    final LayoutInflater factory = LayoutInflater.from(c);
    final View textEntryView = factory.inflate(R.layout.login, null);
    TextView explanation = (TextView) textEntryView.findViewById(R.id.loginRegisterExplanation);
    // Makes links in the explanation text clickable.
    explanation.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog.Builder alert = new AlertDialog.Builder(c);
    alert.setTitle(R.string.base_title_authorization);
    alert.setView(textEntryView);
    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        EditText userNameEditText = (EditText) textEntryView.findViewById(R.id.userNameEditText);
        EditText passwordEditText = (EditText) textEntryView.findViewById(R.id.passwordEditText);
        JSONObject params = new JSONObject();
        JSONObject pp = new JSONObject();
        try {
          pp.put("username", userNameEditText.getText().toString());
          pp.put("password", passwordEditText.getText().toString());
          // Body sent: {"parameters": {"username": ..., "password": ...}}; a JSONException only
          // prints a trace and the request is still sent.
          params.put("parameters", pp);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Request for the "authorize" endpoint, built as an anonymous subclass with no added
        // members.
        CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("authorize", params) {
        };
        // Each press starts a new loader with the caller's context and listener and the shared
        // progress dialog.
        new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
      }
    });
    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });
    alert.setNeutralButton(R.string.answer_register, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Starts registration with no "uuid" value, so user() later shows the registration form.
        userInitiate(false, c, cl);
      }
    });
    // The dialog is created before the forgot button's listener so that listener can dismiss it.
    final AlertDialog dial = alert.create();
    Button f = (Button) textEntryView.findViewById(R.id.forgotBtn);
    f.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dial.dismiss();
        // Closes the login dialog and starts recovery with uuid "credentials".
        userInitiate(true, c, cl);
     }
    });

     return dial;

  }
  /**
   * Sends the "initiate" method to the "user" endpoint; with forgotCredentials true it adds uuid
   * "credentials", which user() uses to choose the recovery path over the registration path.
   */
  public void userInitiate(Boolean forgotCredentials, Context c, SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    JSONObject params = new JSONObject();
    JSONObject pp = new JSONObject();
    try {
      pp.put("method", "initiate");
      params.put("parameters", pp);
      // A null Boolean here would throw on unboxing; every caller in this class passes a literal.
      if (forgotCredentials == true) {
        params.put("uuid", "credentials");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
    };
    new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
  }
  
  /**
   * Asks the "user" endpoint to send a code by e-mail, passing the captcha answer and challenge;
   * callers here pass uuid "code" for registration and "credentials" for recovery.
   */
  public void codeSend(String email, String code, String challenge, String uuid, Context c, SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    JSONObject params = new JSONObject();
    JSONObject pp = new JSONObject();

    try {
      pp.put("challenge", challenge);
      pp.put("captcha", code);
      pp.put("email", email);
      pp.put("method", "send_code");
      params.put("parameters", pp);
      params.put("uuid", uuid);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
    };
    new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
  }

  /**
   * Shows the registration confirmation dialog for a "user" reply: a top-level message skips the
   * dialog and is only toasted; otherwise the dialog collects the e-mailed code and captcha
   * answer, then the user.message value is toasted.
   */
  public void registrationConfirm(JSONObject json, final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    String message = json.optString("message"); 
    if (message.length() == 0) {
      try {
        if (json.isNull("user") == false) {
          // captcha holds the image address given to the image loader; challenge is echoed back
          // unchanged in later requests.
          final String captcha = json.getJSONObject("user").optString("captcha");
          final String challenge = json.getJSONObject("user").optString("challenge");
          // The reply's uuid stands for the e-mail address; when it is empty or the marker "code",
          // the address is unknown and the e-mail field is shown for the user to fill.
          final String email = json.optString("uuid");
          LayoutInflater factory = LayoutInflater.from(c);
          final View textEntryView = factory.inflate(R.layout.registration_confirm, null);
          final ImageView imageview = (ImageView) textEntryView.findViewById(R.id.registration_image);
          final ProgressBar loading = (ProgressBar) textEntryView.findViewById(R.id.registration_loading);
          final EditText emailEdit = (EditText) textEntryView.findViewById(R.id.emailEdit);
          final EditText imageCodeEdit = (EditText) textEntryView.findViewById(R.id.imageCodeEdit);

          if ((email.length() == 0)||(email.compareTo("code") == 0)) {
            TextView emailView = (TextView) textEntryView.findViewById(R.id.emailTextView);
            emailView.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.VISIBLE);
          }

          // No memory or disk caching, so each captcha image is downloaded afresh instead of
          // reusing an old one.
          DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
          // Shows the spinner while loading, the image when done, and neither on failure, leaving
          // only the input fields.
          imageLoader.displayImage(captcha, imageview, options, new SimpleImageLoadingListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingStarted(String imageUri, View view) {
              imageview.setVisibility(View.GONE);
              loading.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              imageview.setVisibility(View.GONE);
              loading.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              imageview.setVisibility(View.VISIBLE);
              loading.setVisibility(View.GONE);
            }
          });

          AlertDialog.Builder alert = new AlertDialog.Builder(c);
          alert.setTitle(R.string.base_title_registration_confirm);
          alert.setView(textEntryView);
          alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The code field is read when OK is pressed, not when the dialog is built.
              final EditText code = (EditText) textEntryView.findViewById(R.id.codeEdit);
              JSONObject params = new JSONObject();
              JSONObject pp = new JSONObject();

              String sendEmail;
              // A known address from uuid takes priority; otherwise the typed one is used, e.g.
              // uuid "code" sends the e-mail field's text.
              if (email.length() > 0 && email.compareTo("code") != 0) {
                sendEmail = email;
              } else {
                sendEmail = emailEdit.getText().toString();
              }

              try {
                pp.put("challenge", challenge);
                pp.put("captcha", imageCodeEdit.getText().toString());
                pp.put("email", sendEmail);
                pp.put("code", code.getText().toString());
                pp.put("method", "confirm_registration");
                params.put("parameters", pp);
                // uuid is only sent when the address came from the reply, so a typed address
                // travels only inside "parameters".
                if (email.length() > 0 && email.compareTo("code") != 0) {
                  params.put("uuid", sendEmail);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
              CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
              };
              // Confirmation replies go to the same listener, which can send them back through
              // user().
              new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
            }
          });
          alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
          });
          // Resend requests a new code through codeSend with uuid "code", using the same address
          // choice as the OK button.
          alert.setNeutralButton(R.string.answer_code_resend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (email.length() > 0 && email.compareTo("code") != 0) {
                codeSend(email, imageCodeEdit.getText().toString(), challenge, "code", c, cl);
              } else {
                codeSend(emailEdit.getText().toString(), imageCodeEdit.getText().toString(), challenge, "code", c, cl);
              }
            }
          });
          AlertDialog dialog = alert.create();
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          dialog.show();

          // Read only after the dialog is shown, so a message inside user is toasted on top of the
          // dialog.
          message = json.getJSONObject("user").optString("message");
        } 
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (message.length() > 0) {
      Toast toast = Toast.makeText(getApplication(), message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Shows the credential recovery dialog; uuid "credentials" is the first stage, asking for e-mail
   * and captcha to request a code, and any other uuid (e.g. "credentials2") also asks for the
   * e-mailed code and sends "send_credentials".
   */
  public void credentialsSend(JSONObject json, final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    String message = json.optString("message"); 
    if (message.length() == 0) {
      try {
        if (json.isNull("user") == false) {
          LayoutInflater factory = LayoutInflater.from(c);
          final View textEntryView = factory.inflate(R.layout.credentials_send, null);
          final String captcha = json.getJSONObject("user").optString("captcha");
          final String challenge = json.getJSONObject("user").optString("challenge");
          final EditText emailEdit = (EditText) textEntryView.findViewById(R.id.emailEdit);
          final EditText imageCodeEdit = (EditText) textEntryView.findViewById(R.id.imageCodeEdit);
          // Read from the top level of the reply, not from the user object.
          final String uuid = json.optString("uuid");
          final ImageView imageview = (ImageView) textEntryView.findViewById(R.id.registration_image);
          final ProgressBar loading = (ProgressBar) textEntryView.findViewById(R.id.registration_loading);
          final EditText codeEdit = (EditText) textEntryView.findViewById(R.id.codeEdit);

          TextView codeTextView = (TextView) textEntryView.findViewById(R.id.codeTextView);

          // In the first stage no code has been sent yet, so the code label and field are hidden.
          if (uuid.compareTo("credentials") == 0) {
            codeTextView.setVisibility(View.GONE);
            codeEdit.setVisibility(View.GONE);
          }

          // Same uncached captcha loading as in registrationConfirm.
          DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
          imageLoader.displayImage(captcha, imageview, options, new SimpleImageLoadingListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingStarted(String imageUri, View view) {
              imageview.setVisibility(View.GONE);
              loading.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              imageview.setVisibility(View.GONE);
              loading.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              imageview.setVisibility(View.VISIBLE);
              loading.setVisibility(View.GONE);
            }
          });

          AlertDialog.Builder alert = new AlertDialog.Builder(c);
          // The title differs between the two recovery stages.
          if (uuid.compareTo("credentials") == 0) {
            alert.setTitle(R.string.base_title_operation_request);
          } else {
            alert.setTitle(R.string.base_title_forgot_credentials);
          }
          alert.setView(textEntryView);
          alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              
              // First stage: asks for a code via codeSend with uuid "credentials"; user() moves
              // the next reply to the second stage.
              if (uuid.compareTo("credentials") == 0) {
                codeSend(emailEdit.getText().toString(), imageCodeEdit.getText().toString(), challenge, "credentials", c, cl);
              } else {
                JSONObject params = new JSONObject();
                JSONObject pp = new JSONObject();
                try {
                  pp.put("challenge", challenge);
                  pp.put("captcha", imageCodeEdit.getText().toString());
                  pp.put("email", emailEdit.getText().toString());
                  pp.put("code", codeEdit.getText().toString());
                  pp.put("method", "send_credentials");
                  params.put("parameters", pp);
                  // The current uuid is sent back, so a second-stage request carries
                  // "credentials2".
                  params.put("uuid", uuid);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
                };
                new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
              }
            }
          });
          alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
          });
          
          // Only the second stage offers resending the code, again with uuid "credentials".
          if (uuid.compareTo("credentials2") == 0) {
            alert.setNeutralButton(R.string.answer_code_resend, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                codeSend(emailEdit.getText().toString(), imageCodeEdit.getText().toString(), challenge, "credentials", c, cl);
              }
            });
          }
          
          AlertDialog dialog = alert.create();
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          dialog.show();

          // Any user.message from the reply is toasted after the dialog is shown.
          message = json.getJSONObject("user").optString("message");
        } 
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (message.length() > 0) {
      Toast toast = Toast.makeText(getApplication(), message, Toast.LENGTH_LONG);
      toast.show();
    }
  }
  
  /**
   * Routes a "user" endpoint reply: recovery replies (uuid "credentials" or "credentials2") go to
   * credentialsSend, confirmation replies (result 2 or uuid "code") to registrationConfirm, and
   * the rest show the registration form when a captcha is present.
   */
  public void user(JSONObject json, Context c, SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    String message = json.optString("message");
    if (message.length() == 0) {
      try {
        if (json.isNull("user") == false) {
          // A missing result reads as 0.
          int result = json.getJSONObject("user").optInt("result");
          if ((json.optString("uuid").compareTo("credentials") == 0)||(json.optString("uuid").compareTo("credentials2") == 0)) {
            // A successful first recovery stage moves to the second: uuid "credentials" with
            // result 1 becomes uuid "credentials2" with result 2, so the check below fails and
            // credentialsSend shows the code-entry stage.
            if (json.optString("uuid").compareTo("credentials") == 0 && result == 1) {
              json.remove("uuid");
              json.put("uuid", "credentials2");
              result = 2;
            } 
            // uuid "credentials2" with result 1 ends recovery without a dialog; only the message
            // is shown.
            if ((json.optString("uuid").compareTo("credentials2") == 0)&&(result == 1)) {
              
            } else {
              credentialsSend(json, c, cl);
            }
            
          } else {
            // result 2 means the server expects a confirmation code, and uuid "code" comes from
            // authorize or a resend, so both lead to the confirmation dialog.
            if ((result == 2)||(json.optString("uuid").compareTo("code") == 0)) {
              registrationConfirm(json, c, cl);
            } else {
              String captcha = json.getJSONObject("user").optString("captcha");
              String challenge = json.getJSONObject("user").optString("challenge");
              // Without a captcha address no registration form is shown, only the message.
              if (captcha.length() > 0) {
                LayoutInflater factory = LayoutInflater.from(c);
                final View textEntryView = factory.inflate(R.layout.registration, null);

                CheckBox explanation = (CheckBox) textEntryView.findViewById(R.id.registrationExplanation);
                // The terms checkbox text can contain links; its checked state is required before
                // sending.
                explanation.setMovementMethod(LinkMovementMethod.getInstance());

                final ImageView imageview = (ImageView) textEntryView.findViewById(R.id.registration_image);
                final ProgressBar loading = (ProgressBar) textEntryView.findViewById(R.id.registration_loading);
                DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
                imageLoader.displayImage(captcha, imageview, options, new SimpleImageLoadingListener() {
                  @SuppressWarnings("deprecation")
                  @Override
                  public void onLoadingStarted(String imageUri, View view) {
                    imageview.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                  }

                  @SuppressWarnings("deprecation")
                  @Override
                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageview.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                  }

                  @SuppressWarnings("deprecation")
                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageview.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                  }
                });

                AlertDialog.Builder alert = new AlertDialog.Builder(c);

                alert.setTitle(R.string.base_title_registration);
                alert.setView(textEntryView);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    final EditText login = (EditText) textEntryView.findViewById(R.id.loginEdit);
                    final EditText newPassword = (EditText) textEntryView.findViewById(R.id.passwordEdit);
                    final EditText confirmPassword = (EditText) textEntryView.findViewById(R.id.confirmPasswordEdit);
                    final EditText email = (EditText) textEntryView.findViewById(R.id.emailEdit);
                    final EditText imageCodeEdit = (EditText) textEntryView.findViewById(R.id.imageCodeEdit);
                    JSONObject params = new JSONObject();
                    JSONObject pp = new JSONObject();
                    // Checks in order: terms accepted, password not empty, password equals
                    // confirmation; each failure shows its own toast and sends nothing.
                    if (explanation.isChecked()) {
                      if (newPassword.getText().length() > 0) {
                        // Compares the strings exactly, so "abc" and "abc " count as a mismatch.
                        if (newPassword.getText().toString().compareTo(confirmPassword.getText().toString()) == 0) {
                          try {
                            pp.put("challenge", challenge);
                            pp.put("captcha", imageCodeEdit.getText().toString());
                            pp.put("password", newPassword.getText().toString());
                            pp.put("email", email.getText().toString());
                            pp.put("username", login.getText().toString());
                            pp.put("method", "register");
                            params.put("parameters", pp);
                            // The typed e-mail becomes uuid, which registrationConfirm later reads
                            // as the known address.
                            params.put("uuid", email.getText().toString());
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                          CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
                          };
                          new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
                        } else {
                          Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_password_mismatch), Toast.LENGTH_LONG);
                          toast.show();
                        }
                      } else {
                        Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_password_required), Toast.LENGTH_LONG);
                        toast.show();
                      }
                    } else {
                      Toast toast = Toast.makeText(getApplication(), getString(R.string.base_user_tos_approval), Toast.LENGTH_LONG);
                      toast.show();
                    }
                  }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {

                  }
                });
                AlertDialog dialog = alert.create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.show();
              }
            }
          }
          // Falls back to user.message when no top-level message was set.
          if (message.length() == 0) {
            message = json.getJSONObject("user").optString("message");
          }
          
        } 
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // The same toast pattern ends each handler, so one reply can show a dialog and a toast
    // together.
    if (message.length() > 0) {
      Toast toast = Toast.makeText(getApplication(), message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Starts feedback by sending "initiate" to the "feedback" endpoint; the reply is expected to
   * carry a captcha and challenge for feedback().
   */
  public void feedbackInitiate(Context c, SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    JSONObject params = new JSONObject();
    JSONObject pp = new JSONObject();
    try {
      pp.put("method", "initiate");
      params.put("parameters", pp);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("feedback", params) {
    };
    new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
  }

  /**
   * Handles a "feedback" reply: with a captcha it shows a form whose OK sends the text with the
   * captcha answer as "send_feedback"; in every case feedback.message, if present, is toasted.
   */
  public void feedback(JSONObject json, final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    String message = json.optString("message");
    if (message.length() == 0) {
      try {
        if (json.isNull("feedback") == false) {
          String captcha = json.getJSONObject("feedback").optString("captcha");
          final String challenge = json.getJSONObject("feedback").optString("challenge");
          // An empty captcha address means no form, e.g. after feedback was accepted, leaving just
          // the message.
          if (captcha.length() > 0) {
            LayoutInflater factory = LayoutInflater.from(c);
            final View textEntryView = factory.inflate(R.layout.feedback, null);

            TextView explanation = (TextView) textEntryView.findViewById(R.id.feedbackExplanation);
            explanation.setMovementMethod(LinkMovementMethod.getInstance());

            final ImageView imageview = (ImageView) textEntryView.findViewById(R.id.feedback_image);
            final ProgressBar loading = (ProgressBar) textEntryView.findViewById(R.id.feedback_loading);
            // Same uncached captcha loading as the account dialogs, but with the feedback layout's
            // views.
            DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
            
            imageLoader.displayImage(captcha, imageview, options, new SimpleImageLoadingListener() {
              @SuppressWarnings("deprecation")
              @Override
              public void onLoadingStarted(String imageUri, View view) {
                imageview.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
              }

              @SuppressWarnings("deprecation")
              @Override
              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageview.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
              }

              @SuppressWarnings("deprecation")
              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageview.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
              }
            });
            
            AlertDialog.Builder alert = new AlertDialog.Builder(c);
       
            alert.setTitle(R.string.base_title_feedback);
            alert.setView(textEntryView);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                final EditText feedbackEdit = (EditText) textEntryView.findViewById(R.id.feedbackEdit);
                final EditText imageCodeEdit = (EditText) textEntryView.findViewById(R.id.imageCodeEdit);
                JSONObject params = new JSONObject();
                JSONObject pp = new JSONObject();
                try {
                  pp.put("challenge", challenge);
                  pp.put("captcha", imageCodeEdit.getText().toString());
                  // The feedback text is sent as typed, with no length or emptiness check.
                  pp.put("content", feedbackEdit.getText().toString());
                  pp.put("method", "send_feedback");
                  params.put("parameters", pp);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("feedback", params) {
                };
                new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
              }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            });
            AlertDialog dialog = alert.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
          }
          // Read even when the form was shown, so a reply with both captcha and message shows
          // both.
          message = json.getJSONObject("feedback").optString("message");
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (message.length() > 0) {
      Toast toast = Toast.makeText(getApplication(), message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Builds a yes/no logout confirmation; yes clears the stored session key and restarts this
   * activity so the menu is rebuilt without it.
   */
  public AlertDialog logoutDialog(final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(c);
    alert.setTitle(R.string.base_title_authorization);
    alert.setMessage(getString(R.string.base_deauthorization_question));
    alert.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Reopens preferences and overwrites the session key with an empty string, which
        // selectMenu and onOptionsItemSelected read as logged out.
        settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionKey", ""); 
        editor.commit();
        Toast toast = Toast.makeText(getApplication(), getString(R.string.base_deauthorization_success), Toast.LENGTH_LONG);
        toast.show();
        // Restarts with the same intent so onCreate and the menu setup run again in the logged-out
        // state.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
      }
    });
    alert.setNegativeButton(R.string.answer_no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });
    return alert.create();
  }

  /**
   * Builds the dialog for claiming a code; OK sends "code_claim" with the typed code to the
   * "packets" endpoint.
   */
  public AlertDialog claimDialog(final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    final LayoutInflater factory = LayoutInflater.from(c);
    final View textEntryView = factory.inflate(R.layout.code_claim, null);
    TextView explanation = (TextView) textEntryView.findViewById(R.id.codeClaimExplanation);
    explanation.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog.Builder alert = new AlertDialog.Builder(c);
    alert.setTitle(R.string.base_title_code_claim);
    alert.setView(textEntryView);
    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        EditText codeEditText = (EditText) textEntryView.findViewById(R.id.codeEditText);
        JSONObject params = new JSONObject();
        JSONObject pp = new JSONObject();
        try {
          pp.put("method", "code_claim");
          pp.put("code", codeEditText.getText().toString());
          params.put("parameters", pp);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Unlike the account requests, this goes to the "packets" endpoint.
        CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("packets", params) {
        };
        new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
      }
    });
    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });
    return alert.create();
  }
  
  /**
   * Builds the account deletion dialog; OK sends "delete_account" with the current password, and
   * an empty password field only shows a toast.
   */
  public AlertDialog profileDeleteDialog(final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    final LayoutInflater factory = LayoutInflater.from(c);
    final View textEntryView = factory.inflate(R.layout.profile_delete, null);
    TextView explanation = (TextView) textEntryView.findViewById(R.id.profileDeleteExplanation);
    explanation.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog.Builder alert = new AlertDialog.Builder(c);
    alert.setTitle(R.string.base_title_profile_delete);
    alert.setView(textEntryView);
    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        EditText oldPasswordEdit = (EditText) textEntryView.findViewById(R.id.oldPasswordEdit);
        JSONObject params = new JSONObject();
        JSONObject pp = new JSONObject();
        try {
          if (oldPasswordEdit.getText().length() > 0) {
            pp.put("method", "delete_account");
            pp.put("old_password", oldPasswordEdit.getText());
            params.put("parameters", pp);
            CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
            };
            new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
          } else {
            Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_password_required), Toast.LENGTH_LONG);
            toast.show();
          }
        } catch (JSONException e) {
          // A JSONException is shown to the user with the error title prefixed.
          Toast toast = Toast.makeText(getApplication(), getString(R.string.base_title_error) + e.getMessage(), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    });
    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });
    return alert.create();
  }
  
  /**
   * Builds the profile dialog: it requires the current password, optionally changes password
   * and/or e-mail, and sends "modify_settings" only if at least one change was entered.
   */
  public AlertDialog profileDialog(final Context c, final SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    final LayoutInflater factory = LayoutInflater.from(c);
    final View textEntryView = factory.inflate(R.layout.profile, null);
    TextView explanation = (TextView) textEntryView.findViewById(R.id.profileExplanation);
    explanation.setMovementMethod(LinkMovementMethod.getInstance());

    AlertDialog.Builder alert = new AlertDialog.Builder(c);
    alert.setTitle(R.string.base_title_profile);
    alert.setView(textEntryView);
    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        final EditText oldPasswordEdit = (EditText) textEntryView.findViewById(R.id.oldPasswordEdit);
        final EditText newPasswordEdit = (EditText) textEntryView.findViewById(R.id.newPasswordEdit);
        final EditText confirmPasswordEdit = (EditText) textEntryView.findViewById(R.id.confirmPasswordEdit);
        final EditText emailEdit = (EditText) textEntryView.findViewById(R.id.emailEdit);

        JSONObject params = new JSONObject();
        JSONObject pp = new JSONObject();
        // Counts requested changes; e.g. a new e-mail with an empty new password gives 1 and the
        // request is sent, while both empty gives 0 and a "nothing to change" toast.
        int nothing = 0;
        try {
          if (oldPasswordEdit.getText().length() > 0) {
            if (newPasswordEdit.getText().length() > 0) {

              // A new password must equal its confirmation exactly; on mismatch the return below
              // leaves without sending the e-mail change either.
              if (newPasswordEdit.getText().toString().compareTo(confirmPasswordEdit.getText().toString()) == 0) {
                pp.put("password", newPasswordEdit.getText().toString());
                nothing += 1;
              } else {
                Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_password_mismatch), Toast.LENGTH_LONG);
                toast.show();
                return;
              }
            }
            if (emailEdit.getText().length() > 0) {
              pp.put("email", emailEdit.getText().toString());
              nothing += 1;
            }
            if (nothing > 0) {
              pp.put("method", "modify_settings");
              pp.put("old_password", oldPasswordEdit.getText());
              params.put("parameters", pp);
              CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
              };
              new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
            } else {
              Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_nothing), Toast.LENGTH_LONG);
              toast.show();
            }
          } else {
            Toast toast = Toast.makeText(getApplication(), getString(R.string.base_profile_password_required), Toast.LENGTH_LONG);
            toast.show();
          }
        } catch (JSONException e) {
          Toast toast = Toast.makeText(getApplication(), getString(R.string.base_title_error) + e.getMessage(), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    });
    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {

      }
    });
    // Opens the deletion dialog over this one with the same context and listener.
    alert.setNeutralButton(R.string.answer_unregister, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        AlertDialog dial = profileDeleteDialog(c, cl);
        dial.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dial.show();
      }
    });

    return alert.create();
  }
  /**
   * Handles an "authorize" reply: a positive result stores the session key and restarts the
   * activity, 0 starts the confirmation flow with uuid "code", and other results only show the
   * server message.
   */
  public void authorize(JSONObject json, Context c, SelbeTorPlayer_JAPI_Loader.CompleteListener cl) {
    String message = json.optString("message");
    if (message.length() == 0) {
      String sessionKey = "";
      try {
        if (json.isNull("authorize") == false) {
          // A missing result becomes -800, which takes the error-message path.
          int result = json.getJSONObject("authorize").optInt("result", -800);
          //authorize ok
          if (result > 0) {
            sessionKey = json.getJSONObject("authorize").optString("session_key");
          } else {
            // result 0 shows the reply's message and sends "initiate" with uuid "code", whose
            // reply user() routes to registrationConfirm.
            if (result == 0){ 
              message = json.getJSONObject("authorize").optString("message");
              JSONObject params = new JSONObject();
              JSONObject pp = new JSONObject();
              try {
                pp.put("method", "initiate");
                params.put("parameters", pp);
                params.put("uuid", "code");
              } catch (JSONException e) {
                e.printStackTrace();
              }
              CityCommPlayer_JAPI_Request job = new CityCommPlayer_JAPI_Request("user", params) {
              };
              new SelbeTorPlayer_JAPI_Loader(c, cl, dialogmain).execute(job);
            } else {
              message = json.getJSONObject("authorize").optString("message");
            }
          }
        } 
      }
      catch (JSONException e) {
        e.printStackTrace();
      }

      // Needs the menu field and the login item from onOptionsItemSelected to be set, otherwise
      // these calls fail on null.
      MenuItem item_profile = menu.findItem(R.id.item_profile);
      MenuItem item_feedback = menu.findItem(R.id.item_feedback);
      // The menu items are updated before the restart; with no key they return to the logged-out
      // state.
      if (sessionKey.length() > 0) {
        item_profile.setVisible(true);
        item_feedback.setVisible(true);
        item.setTitle(R.string.menu_item_logout);
        item.setIcon(R.drawable.ic_action_sign_out);
        final SharedPreferences settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Saved with commit so the restarted activity reads the new key in selectMenu.
        editor.putString("sessionKey", sessionKey);
        editor.commit();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
      } else {
        item_profile.setVisible(false);
        item_feedback.setVisible(false);
        item.setTitle(R.string.menu_item_login);
        item.setIcon(R.drawable.ic_menu_login);
      }
    } 
    if (message.length() > 0) {
      Toast toast = Toast.makeText(getApplication(), message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Handles menu choices; the refresh and view switch cases save view and page and restart, while
   * the rest open dialogs, start requests or act on the pager and image cache.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.item_refresh: {
        // Decides by the runtime simple class name, so refresh reopens the category screen only
        // from ImageCategoryActivity and the grid screen from any other subclass.
        final String curActivityName = this.getClass().getSimpleName();
        final SharedPreferences.Editor editor = settings.edit();
        Intent intent;
        if (curActivityName.compareTo("ImageCategoryActivity") == 0) {
          intent = new Intent(this, ImageCategoryActivity.class);
          editor.putString("currentView", "category"); 
        } else {
          intent = new Intent(this, ImageGridActivity.class);
          // currentView records which screen was opened last.
          editor.putString("currentView", "grid"); 
        }
        if (currentPage != null) {
          editor.putInt("currentPage", currentPage);
        }
        editor.commit();
        finish();
        startActivity(intent);
      }
      return true;
      // Switches between the two screens: from ImageGridActivity it opens the category screen,
      // from any other class the grid screen.
      case R.id.item_change_view:
        final String curActivityName = this.getClass().getSimpleName();
        final SharedPreferences.Editor editor = settings.edit();
        Intent intent;
        if (curActivityName.compareTo("ImageGridActivity") == 0) {
          intent = new Intent(this, ImageCategoryActivity.class);
          editor.putString("currentView", "category");
        } else {
          intent = new Intent(this, ImageGridActivity.class);
          editor.putString("currentView", "grid");
        }
        if (currentPage != null) {
          editor.putInt("currentPage", currentPage);
        }
        
        editor.commit();
        finish();
        startActivity(intent);
        return true;
      case R.id.item_code_claim: {
        // Claiming a code needs a stored session key; without one only a toast is shown.
        final String sessionKey = settings.getString("sessionKey", "");
        if (sessionKey.length() == 0) {
          Toast toast = Toast.makeText(getApplication(), getString(R.string.base_authorization_required), Toast.LENGTH_LONG);
          toast.show();
        } else {
          AlertDialog dialog = claimDialog(this, this);
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          dialog.show();
        }
      }
      return true;

      // The profile item is visible only when logged in, as set by selectMenu.
      case R.id.item_profile: {
        AlertDialog dialog = profileDialog(this, this);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
      }
      return true;

      case R.id.item_feedback:
        feedbackInitiate(this, this);
        return true;
      case R.id.item_login:
        // Saves the tapped item for authorize, which changes its title and icon after a login
        // reply.
        this.item = item;
        final String sessionKey = settings.getString("sessionKey", "");

        // The stored session key decides between the login and the logout dialog.
        if (sessionKey.length() == 0) {
          AlertDialog dialog = loginDialog(this, this);
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          dialog.show();
        } else {
          AlertDialog dialog = logoutDialog(this, this);
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          dialog.show();
        }
        return true;
      case R.id.item_packets:
        // Moves the pager to page 4, outside the 0..3 range restored in onCreate; viewPager must
        // be non-null when this item is chosen.
        viewPager.setCurrentItem(4);
        return true;
      case R.id.item_clear_memory_cache:
        // Clears the image loader's in-memory cache and then its disk cache for these items.
        imageLoader.clearMemoryCache();
        return true;
      case R.id.item_clear_disc_cache:
        imageLoader.clearDiscCache();
        return true;
      default:
        // Unhandled items return false so the default handling can run.
        return false;
    }
  }
}
