package com.jrummyapps.android.preferences.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.squareup.picasso.Picasso;
import com.jrummyapps.android.resources.R;
import com.jrummyapps.android.theme.app.BaseActivity;
import com.jrummyapps.android.util.HttpUtils;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenSourceLibrariesActivity extends BaseActivity {

  static final Pattern GITHUB_URL_PATTERN = Pattern.compile("^(http[s]?://github\\.com/[\\w-]+)/[\\w-]+$");
  static final Pattern GITHUB_IO_PATTERN = Pattern.compile("^http[s]?://([\\w-]+).github.io/.*$");

  /**
   * The adapter reads this list directly, so it must be filled before the adapter is set in
   * onCreate.
   */
  final ArrayList<OpenSourceLibrary> libraries = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null && savedInstanceState.containsKey("libraries")) {
      ArrayList<OpenSourceLibrary> libs = savedInstanceState.getParcelableArrayList("libraries");
      if (libs != null) {
        libraries.addAll(libs);
      }
    }

    setContentView(R.layout.activity_open_source_libraries);
    //noinspection ConstantConditions
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The resource is read only when nothing was restored from the bundle.
    int resId = getIntent().getIntExtra("id", R.raw.open_source_libraries);
    if (libraries.isEmpty()) {
      libraries.addAll(OpenSourceLibrary.loadLibraries(this, resId));
    }
    final ListView list = (ListView) findViewById(android.R.id.list);
    list.setAdapter(new LibraryAdapter());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("libraries", libraries);
  }

  @Override
  public int getThemeId() {
    return getResourceManager().getThemeId();
  }

  /**
   * Makes the avatar open the project owner's GitHub page, built from either URL form.
   */
  private void bindLinkClick(OpenSourceLibrary library, ImageView avatar) {
    Matcher githubUrlMatcher = GITHUB_URL_PATTERN.matcher(library.url);
    Matcher githubIoMatcher = GITHUB_IO_PATTERN.matcher(library.url);

    final String url;
    if (githubUrlMatcher.matches()) {
      url = githubUrlMatcher.group(1);
    } else if (githubIoMatcher.matches()) {
      url = "https://github.com/" + githubIoMatcher.group(1);
    } else {
      // A recycled row may still hold a listener from an earlier GitHub library, and turning
      // clickability off keeps that listener from firing here.
      avatar.setClickable(false);
      return;
    }

    avatar.setClickable(true);
    avatar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // If no app can open the link, the tap does nothing.
          startActivity(IntentUtils.createWebIntent(url));
        } catch (ActivityNotFoundException e) {
          // ignore
        }
      }
    });
  }

  private static class OpenSourceLibrary implements Parcelable {

    final String project;
    final String url;
    final String licenseUrl;
    final String authors;
    final String license;
    /**
     * 0 means the JSON gave no year.
     */
    final int year;

    /**
     * Not final because a GitHub lookup fills it in after parsing.
     */
    String avatar;

    /**
     * Reads the whole resource in 4096-byte chunks, then parses it as a JSON array with one
     * library per object. Any read or JSON error is rethrown unchecked, so a malformed resource
     * fails onCreate. The result is sorted by project name ignoring case.
     */
    static List<OpenSourceLibrary> loadLibraries(Context context, int resId) {
      List<OpenSourceLibrary> libraries = new ArrayList<>();
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = context.getResources().openRawResource(resId);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
          baos.write(buffer, 0, read);
        }
        is.close();
        baos.close();

        JSONArray array = new JSONArray(baos.toString());
        for (int i = 0, size = array.length(); i < size; i++) {
          libraries.add(new OpenSourceLibrary(array.getJSONObject(i)));
        }
      } catch (IOException | JSONException e) {
        throw new RuntimeException(e);
      }

      Collections.sort(libraries, new Comparator<OpenSourceLibrary>() {
        @Override
        public int compare(OpenSourceLibrary lhs, OpenSourceLibrary rhs) {
          return lhs.project.compareToIgnoreCase(rhs.project);
        }
      });
      return libraries;
    }

    /**
     * A missing "license_url", "project", "license", "authors" or "url" throws. A missing year
     * becomes 0, and a missing avatar becomes an empty string.
     */
    private OpenSourceLibrary(JSONObject jsonObject) throws JSONException {
      licenseUrl = jsonObject.getString("license_url");
      project = jsonObject.getString("project");
      license = jsonObject.getString("license");
      authors = jsonObject.getString("authors");
      url = jsonObject.getString("url");
      year = jsonObject.optInt("year", 0);
      avatar = jsonObject.optString("avatar");
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The avatar is not carried, so it
     * is null after a restore, and loadAvatar treats that like an empty one.
     */
    OpenSourceLibrary(Parcel in) {
      this.project = in.readString();
      this.url = in.readString();
      this.licenseUrl = in.readString();
      this.authors = in.readString();
      this.license = in.readString();
      this.year = in.readInt();
    }

    String getCopyrightText(Context context) {
      StringBuilder builder = new StringBuilder(context.getString(R.string.copyright));
      builder.append(" © ");

      if (year > 0) {
        builder.append(year).append(' ');
      }

      builder.append(authors).append('\n').append(license);

      return builder.toString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.project);
      dest.writeString(this.url);
      dest.writeString(this.licenseUrl);
      dest.writeString(this.authors);
      dest.writeString(this.license);
      dest.writeInt(this.year);
    }

    public static final Creator<OpenSourceLibrary> CREATOR = new Creator<OpenSourceLibrary>() {
      @Override
      public OpenSourceLibrary createFromParcel(Parcel source) {
        return new OpenSourceLibrary(source);
      }

      @Override
      public OpenSourceLibrary[] newArray(int size) {
        return new OpenSourceLibrary[size];
      }
    };
  }

  /**
   * Binds each library into a row and reuses recycled rows.
   */
  private final class LibraryAdapter extends BaseAdapter {

    private final LayoutInflater inflater = LayoutInflater.from(OpenSourceLibrariesActivity.this);

    @Override
    public int getCount() {
      return libraries.size();
    }

    public OpenSourceLibrary getLibrary(int position) {
      return libraries.get(position);
    }

    @Override
    public Object getItem(int i) {
      return getLibrary(i);
    }

    @Override
    public long getItemId(int i) {
      // The position serves as the id because the list order is fixed after sorting.
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A view is inflated only when none is offered for reuse.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.list_item_open_source_license, parent, false);
      }
      TextView title = (TextView) convertView.findViewById(R.id.title);
      TextView license = (TextView) convertView.findViewById(R.id.license_info);
      ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
      TextView btnLicenseUrl = (TextView) convertView.findViewById(R.id.btn1);
      TextView btnUrl = (TextView) convertView.findViewById(R.id.btn2);

      final OpenSourceLibrary library = getLibrary(position);

      title.setText(library.project);
      license.setText(library.getCopyrightText(getApplicationContext()));
      // New listeners are set on every bind, replacing those a recycled row held for another
      // library.
      btnLicenseUrl.setOnClickListener(new LinkClickListener(library.licenseUrl));
      btnUrl.setOnClickListener(new LinkClickListener(library.url));
      bindLinkClick(library, avatar);

      loadAvatar(library, avatar);

      return convertView;
    }

    // Without a bundled avatar, looks up the GitHub user's avatar for the project URL.
    private void loadAvatar(final OpenSourceLibrary library, final ImageView avatar) {
      // Marks the library the row shows now, so a lookup that ends after the row is recycled
      // leaves it alone.
      avatar.setTag(library);
      if (TextUtils.isEmpty(library.avatar)) {
        // Clears any image left from the row's earlier library while the lookup runs.
        avatar.setImageDrawable(null);
        // The first path segment is taken as the user name. A URL with no path throws, and the
        // outer catch skips the lookup.
        if (library.url.startsWith("https://github.com/")) {
          try {
            Uri uri = Uri.parse(library.url);
            List<String> pathSegments = uri.getPathSegments();
            String username = pathSegments.get(0);
            String url = "https://api.github.com/users/" + username
                + "?access_token=YOUR_GITHUB_ACCESS_TOKEN";
            final Request request = new Request.Builder().url(url).build();

            // The view is changed only inside runOnUiThread. Failures are only logged, so the
            // avatar stays empty.
            HttpUtils.enqueue(request, 2, new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Logger.error(e);
              }

              @Override
              public void onResponse(Call call, final Response response) {
                try {
                  JSONObject jsonObject = new JSONObject(response.body().string());
                  Resources res = avatar.getContext().getResources();
                  int size = res.getDimensionPixelSize(R.dimen.github_avatar);
                  // Adds the size in pixels of the github_avatar dimension as an "s" parameter on
                  // the returned avatar URL.
                  String url = jsonObject.getString("avatar_url") + "&s=" + String.valueOf(size);
                  // Storing the URL on the library means later binds take the else branch and load
                  // it directly without another lookup.
                  library.avatar = url;
                  System.out.println(library.avatar);
                  // The image is bound on the UI thread, if the row still shows this library.
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      if (avatar.getTag() == library) {
                        Picasso.with(avatar.getContext()).load(library.avatar).into(avatar);
                      }
                    }
                  });
                } catch (Exception e) {
                  // ignored
                }
              }
            });
          } catch (Exception e) {
            //ignored
          }
        }
      } else {
        // The avatar URL is already known, from the JSON or an earlier lookup.
        Picasso.with(avatar.getContext()).load(library.avatar).into(avatar);
      }
    }

    @Override
    public boolean isEnabled(int position) {
      // Rows cannot be selected, so taps reach only the buttons and the avatar.
      return false;
    }
  }

  /**
   * Opens its URL with ACTION_VIEW, and does nothing when no app can handle it.
   */
  private final class LinkClickListener implements View.OnClickListener {
    private final String url;

    LinkClickListener(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View v) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        // ignore
      }
    }
  }
}
