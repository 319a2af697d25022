/*
 * Shows a searchable one-column list of stations read from the stored playlist JSON. Tapping a
 * station opens it in ViewerActivity, and toggling one posts a create or delete event on EventBus.
 * The "website" extra picks how the playlist is refreshed: "one" scrapes HTML tables on a worker
 * thread, "two" loads a page through PlaylistFetcher with JavaScript on and cuts items out of the
 * raw text, and "fromUser" gets no load button. Both refresh paths build a JSON array of groups of
 * {title, link} objects, save it as the playlist and restart this activity with the same title, so
 * onCreate reloads from the saved data. The search box sets filteredStations and showingAll, which
 * decide how a clicked position maps back into stations.
 */
package com.melnerex.iptv.activity;

import config.Urls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.iptv.Iptv;
import com.melnerex.iptv.R;

import fetch.PlaylistFetcher;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import adapter.StationAdapter;

import data.EventBus;
import data.Preferences;
import data.StationEvent;
import data.StationRecord;

import model.Station;
import model.StationList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends AppCompatActivity implements StationAdapter.OnStationActionListener {

    Preferences prefs;
    StationAdapter adapter;
    List<Station> stations = new ArrayList<>();
    /**
     * Holds the current search matches; it is only read while showingAll is false.
     */
    List<Station> filteredStations;
    /**
     * Index into stations of the station last opened.
     */
    int selectedIndex;
    /**
     * Created on each load click and dismissed by the load callbacks, so it has to exist before
     * startLoad runs.
     */
    ProgressDialog progressDialog;
    Context context;
    String title;
    /**
     * Selects the refresh path in startLoad and whether the load menu is shown; onCreate replaces
     * it with the intent extra.
     */
    String website = "";
    /**
     * True while the search text is empty, which means adapter positions equal positions in
     * stations.
     */
    boolean showingAll = true;


    /**
     * Matches case-insensitively on any substring of the name, so a query "News" matches "BBC
     * news". Stations with a null name never match. A new list is built on each call.
     */
    private void filterStations(String query) {
        filteredStations = new ArrayList<>();
        for (Station station : stations) {
            if (station.getName() != null && station.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredStations.add(station);
            }
        }
        adapter.setStations(filteredStations);
    }

    /**
     * When a filter is active, the position is looked up in filteredStations and mapped back with
     * indexOf, which finds the first equal element. For example, if position 0 of the filter holds
     * the entry at stations[7], index 7 is opened.
     */
    private void openStation(int position) {
        if (!showingAll) {
            selectedIndex = stations.indexOf(filteredStations.get(position));
        } else {
            selectedIndex = position;
        }
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("name", this.stations.get(selectedIndex).getName());
        intent.putExtra("url", this.stations.get(selectedIndex).getUrl());
        startActivity(intent);
    }

    private void loadStations() {
        try {
            // The playlist is stored as a bare JSON array. Wrapping it as {"data": [...]} lets
            // Gson map it onto StationList. If the playlist is malformed, the stations are
            // left unchanged.
            JSONArray jsonArray = new JSONArray(prefs.getPlaylist());
            JSONObject value = new JSONObject();
            value.put("data", jsonArray);
            // getData replaces the whole list, and the adapter is then pointed at the new list.
            stations = new Gson().fromJson(value.toString(), StationList.class).getData();
            adapter.setStations(stations);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread because the Jsoup fetch blocks on network I/O. Each HTML table
     * becomes one group. Cell 0 of a row gives the title, and the first code element in cell 2
     * gives the link. An IOException is swallowed, so json keeps whatever groups were finished and
     * reloadAfterScrape still runs.
     */
    private void scrapeOne() {
        int trIndex;
        JSONObject js;
        JSONArray json = new JSONArray();
        JSONArray group = null;
        try {
            for (Element table : Jsoup.connect(Urls.decode(Urls.ONE_URL)).get().select("table")) {
                group = new JSONArray();
                trIndex = 0;
                // The first row of each table is the header
                for (Element row : table.select("tr")) {
                    if (trIndex > 0) {
                        js = new JSONObject();
                        String nm = row.select("td").get(0).text();
                        // Rows whose name is exactly "XXX" are left out of the group.
                        if (!nm.equals("XXX")) {
                            js.put("title", nm);
                            js.put("link", row.select("td").get(2).getElementsByTag("code").get(0).text());
                            group.put(js);
                        }
                    }
                    trIndex++;
                }
                // A table that has only a header row still adds an empty group.
                json.put(group);
            }
        } catch (IOException ignore) {
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Dismissing the dialog and starting an activity must happen on the UI thread.
        runOnUiThread(() -> reloadAfterScrape(json));
    }

    private void reloadAfterScrape(JSONArray finalJson) {
        progressDialog.dismiss();
        // An empty result only closes the dialog and keeps the current list and stored playlist.
        if (finalJson.length() > 0) {
            prefs.save("db_PLAYLIST", finalJson.toString());
            Intent intent = new Intent(getApplicationContext(), StationsActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("website", "one");
            // The new StationsActivity reads the freshly saved playlist in onCreate;
            // overridePendingTransition(0, 0) suppresses the transition animation.
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    private void parseItems(JSONArray finalStartJson, String items) {
        // Cut the item list out of the raw response and split it into single entries. A response
        // without these keys, such as an error page, only closes the dialog.
        try {
            // The text is cut from the first "items" key to before the last "path" key, then from
            // the first "name" key to before the last "path" key again. If any key is missing,
            // indexOf returns -1 and substring throws.
            items = items.substring(items.indexOf("\"items\""));
            items = items.substring(0, items.lastIndexOf("\"path\""));
            items = items.substring(items.indexOf("\"name\""));
            items = items.substring(0, items.lastIndexOf("\"path\""));
            // Object boundaries "},{" become "};{" so the text can be split on ";"; the added "{"
            // restores the opening brace of the first entry.
            items = items.replace("},{", "};{");
            items = "{" + items;
        } catch (StringIndexOutOfBoundsException e) {
            hideProgressOnUi();
            return;
        }
        String[] itemList = items.split(";");
        JSONObject js;
        JSONArray category = new JSONArray();
        String[] categoryList;
        String categoryName;
        String categoryStream;
        String[] categoryNameList;
        String[] categoryStreamList;
        for (String s : itemList) {
            js = new JSONObject();
            // The first comma field is taken as the name and the second as the stream. For a name
            // field "name":"playlist_abc.m3u8", splitting on ":" and removing quotes, ".m3u8" and
            // "playlist_" gives the title abc. For the stream, only the text between the first and
            // second colon is kept.
            categoryList = s.split(",");
            if (categoryList.length > 1) {
                categoryName = categoryList[0];
                categoryStream = categoryList[1];
                categoryNameList = categoryName.split(":");
                if (categoryNameList[1].contains("playlist_")) {
                    categoryName = categoryNameList[1].replace("\"", "").replace(".m3u8", "").replace("playlist_", "");
                    try {
                        js.put("title", categoryName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                categoryStreamList = categoryStream.split(":");
                if (categoryStreamList[1].contains("m3u8")) {
                    categoryStream = categoryStreamList[1].replace("\"", "");
                    try {
                        js.put("link", categoryStream);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An entry may carry only a title or only a link; entries with neither are
                // dropped.
                if (js.length() > 0) {
                    category.put(js);
                }
            }
        }
        // All parsed entries go into one group, appended to the array created in startLoad.
        finalStartJson.put(category);
        // parseItems runs inside the fetcher's callback, so the UI work is posted to the main
        // thread.
        runOnUiThread(() -> reloadAfterParse(finalStartJson));
    }

    private void reloadAfterParse(JSONArray finalJson) {
        progressDialog.dismiss();
        // The group is always appended, so after a successful cut the playlist is saved and the
        // activity restarted even when the group is empty.
        if (finalJson.length() > 0) {
            prefs.save("db_PLAYLIST", finalJson.toString());
            Intent intent = new Intent(getApplicationContext(), StationsActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("website", "two");
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    private void fetchAndParse(PlaylistFetcher request, JSONArray startJson, String items) {
        // Second step of the "two" path: after the page has loaded, fetchContent hands the page
        // text to parseItems.
        request.fetchContent(response -> parseItems(startJson, response));
    }

    private void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * Called from background work, because the dialog has to be dismissed on the UI thread.
     */
    private void hideProgressOnUi() {
        runOnUiThread(this::hideProgress);
    }

    private void onLoadClicked(View v) {
        // The dialog is indeterminate and not cancelable, so it stays until a load path dismisses
        // it.
        progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.update), true, false);
        startLoad();
    }

    private void startLoad() {
        Thread thread;
        // "one" needs a worker thread for the blocking scrape. "two" returns at once because
        // PlaylistFetcher drives its own callbacks. "fromUser" only closes the dialog. Any other
        // value returns and leaves the dialog showing.
        switch (website) {
            case "one":
                thread = new Thread(this::scrapeOne);
                break;
            case "two":
                JSONArray startJson = new JSONArray();
                PlaylistFetcher request = new PlaylistFetcher(getApplicationContext());
                request.setJavaScriptEnabled(true);
                request.load(Urls.decode(Urls.TWO_URL), response -> fetchAndParse(request, startJson, response));
                return;
            case "fromUser":
                thread = new Thread(this::hideProgressOnUi);
                break;
            default:
                return;
        }
        thread.start();
    }

    @Override
    public void onStationClick(Station station) {
        // The station's id is used as the list position passed to openStation.
        openStation(station.getId());
    }

    @Override
    public boolean onStationLongClick(Station station) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onStationToggle(Station station, boolean enabled) {
        StationRecord model = new StationRecord();
        // The record carries the id as a string. enabled posts CREATE_STATION, and false posts
        // DELETE_STATION.
        model.setId(station.getId() + "");
        model.setName(station.getName());
        model.setUrl(station.getUrl());
        model.setGroup(station.getGroup());
        EventBus.instance.post(enabled ?
                new StationEvent(StationEvent.Action.CREATE_STATION, model) :
                new StationEvent(StationEvent.Action.DELETE_STATION, model));
    }

    @Override
    public void onBackPressed() {
        // progressDialog stays null until the first load click.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_stations);
        // The menu callbacks call website.equals, so a missing extra would throw there.
        website = getIntent().getStringExtra("website");
        title = getIntent().getExtras().getString("title");
        // Wrapping the title in small tags and taking toString of the parsed result yields plain
        // text, which turns any HTML entities into characters.
        title = Html.fromHtml("<small>" + title + "</small>").toString();

        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        prefs = new Preferences(this);
        adapter = new StationAdapter(this, this);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new GridLayoutManager(this, 1));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);

        // The adapter is emptied before loadStations fills it from the stored playlist.
        adapter.clear();

        loadStations();

        ((Iptv) getApplicationContext()).registerActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The load button is added for every source except "fromUser".
        if (!website.equals("fromUser")) {
            getMenuInflater().inflate(R.menu.menu_load, menu);
        }

        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                adapter.clear();
                // An empty query restores the full list, so positions match stations again.
                if (query.equals("")) {
                    showingAll = true;
                    adapter.setStations(stations);
                } else {
                    showingAll = false;
                    filterStations(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the submit to SearchView's default handling.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!website.equals("fromUser")) {
            // The button sits inside the load item's action view, and its listener is attached
            // again each time the menu is prepared.
            Button btnLoad = MenuItemCompat.getActionView(menu.findItem(R.id.load))
                    .findViewById(R.id.btn_load);
            btnLoad.setOnClickListener(this::onLoadClicked);
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
