package com.melnerex.iptv.activity;

import model.ChannelInfo;
import config.Urls;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.iptv.Iptv;
import com.melnerex.iptv.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import adapter.RecyclerItemClickListener;
import adapter.StationAdapter;
import data.Preferences;
import fetch.PlaylistDownloader;
import fetch.PlaylistFetcher;
import model.Station;
import model.StationList;

/**
 * Lists the stations of one group from the saved playlist, chosen with the spinner. The "website"
 * extra ("one" or "two") selects the source used to refresh the playlist and to open a station.
 */
public class StationListActivity extends AppCompatActivity {

    Context context;
    Preferences storage;

    ProgressDialog progressDialog;
    int spinnerIndex = 0;
    List<Station> stations = new ArrayList<>();
    List<Station> filteredStations;
    StationAdapter stationAdapter;
    boolean showAllStations = true;

    int selectedIndex;
    String selectedName;
    String selectedUrl;
    String playlistText;
    String channelsJson;

    String website = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setar a orientação em modo retrato.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Tela cheia sem barra de status e sem barra de título.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_station_list);

        context = this;

        // Dados recebidos pela Intent.
        Intent intent = getIntent();
        website = intent.getStringExtra("website");

        // Storage.
        storage = new Preferences(this);

        // Adapter.
        stationAdapter = new StationAdapter(this);

        // Spinner.
        Spinner spinner = findViewById(R.id.playlist);

        // The spinner also reports its initial selection once it is laid out. Stations for index 0
        // may therefore load a second time after the call at the end of onCreate.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerIndex = position;
                stationAdapter.clear();

                loadStations();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        List<String> items = new ArrayList<>();
        // getStringExtra returns null when the extra is missing, and website.equals would then
        // throw, so callers must pass "one" or "two". Spinner items map by position to the inner
        // arrays of the saved playlist. For "one", their order must match the order of the scraped
        // tables.
        if (website.equals("one")) {
            // Adiciona os dados ao spinner.
            items.add(getResources().getString(R.string.kind_of));
            items.add(getResources().getString(R.string.language));
            items.add(getResources().getString(R.string.country));
        } else if (website.equals("two")) {
            // Adiciona os dados ao spinner.
            items.add(getResources().getString(R.string.country));
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // RecyclerView.
        RecyclerView rv = findViewById(R.id.rv);

        // Configura o RecyclerView.

        // GridLayoutManager(context, nº de colunas).
        rv.setLayoutManager(new GridLayoutManager(this, 1));

        rv.setItemAnimator(new DefaultItemAnimator());

        rv.setAdapter(stationAdapter);

        // Adiciona um OnItemTouchListener ao RecyclerView para interceptar eventos de toque.
        rv.addOnItemTouchListener(new RecyclerItemClickListener(this, rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Abre uma lista de estações.
                openStation(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Limpa lista.
        stationAdapter.clear();

        // Carregar uma playlist.
        loadStations();

        ((Iptv) getApplicationContext()).registerActivity(this);

    }

   @Override
   public void onBackPressed() {
       // The dialog is dismissed before finishing so it is not left attached to a finishing
       // window.
       if (progressDialog != null) progressDialog.dismiss();
       finish();
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Search.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Load.
        getMenuInflater().inflate(R.menu.menu_load, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                stationAdapter.clear();

                // An empty query restores the full list and sets showAllStations, so openStation
                // uses the position directly.
                if (s.equals("")) {
                    // Carregar a lista de estações.
                    showAllStations = true;
                    stationAdapter.setStations(stations);
                } else {
                    // Filtrar as estações.
                    showAllStations = false;
                    filterStations(s);
                }

                // Retorna true se a consulta foi tratada, ou false se o SearchView deve executar a ação padrão de mostrar sugestões (se houver sugestões disponíveis nesse caso).
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Load.
        MenuItem loadItem = menu.findItem(R.id.load);

        // Obter o ActionView.
        View actionView = MenuItemCompat.getActionView(loadItem);

        // Obter o Button do ActionView.
        Button btnLoad = actionView.findViewById(R.id.btn_load);

        // Event.
        btnLoad.setOnClickListener(this::onLoadClicked);

        return super.onPrepareOptionsMenu(menu);
    }

    // Filtrar as estações.
    private void filterStations(String name) {
        filteredStations = new ArrayList<>();
        for (Station station : stations) {
            // This is a case-insensitive substring match on the station name. Stations with a null
            // name never match.
            if (station.getName() != null && station.getName().toLowerCase().contains(name.toLowerCase())) {
                filteredStations.add(station);
            }
        }
        stationAdapter.setStations(filteredStations);
    }

    // Load.
    private void onLoadClicked(View view) {

        // The user cannot cancel this dialog; it is dismissed in restartWithPlaylistOne or
        // restartWithPlaylistTwo.
        progressDialog = ProgressDialog.show(context, null, "Update data ...", true, false);

        startUpdate();
    }

    // Iniciar o processo de atualização.
    private void startUpdate() {
        if (website.equals("one")) {
            // This is run on a background thread.
            new Thread(this::scrapePlaylistTable).start();
        } else if (website.equals("two")) {
            // Conteúdo encontrado após análise.
            JSONArray fullResult = new JSONArray();

            PlaylistFetcher fetcher = new PlaylistFetcher(getApplicationContext());
            fetcher.setJavaScriptEnabled(true);
            fetcher.load(Urls.decode(Urls.TWO_URL), page -> onPageLoaded(fetcher, fullResult, page));
        }
    }

    // Página carregada: obtém o conteúdo e analisa.
    private void onPageLoaded(PlaylistFetcher fetcher, JSONArray fullResult, String page) {
        fetcher.fetchContent(content -> parsePlaylistPage(fullResult, content));
    }

    // Extrai os títulos e links das playlists (.m3u8) do conteúdo da página.
    private void parsePlaylistPage(JSONArray fullResult, String content) {
        // The page is sliced as text, not parsed as JSON. The slice runs from the first "items"
        // key to the last "path" key, then from the first "name" key. Replacing "},{" with "};{"
        // lets split(";") return one object per entry.
        // A page without these keys, such as an error page, only closes the dialog.
        String[] entries;
        try {
            String items = content.substring(content.indexOf("\"items\""), content.lastIndexOf("\"path\""));
            entries = ("{" + items.substring(items.indexOf("\"name\""), items.lastIndexOf("\"path\"")).replace("},{", "};{"))
                    .split(";");
        } catch (StringIndexOutOfBoundsException e) {
            runOnUiThread(progressDialog::dismiss);
            return;
        }

        JSONArray ja = new JSONArray();
        for (String entry : entries) {
            JSONObject jo = new JSONObject();
            // Field 0 is expected to hold the name and field 1 the path; entries with fewer than
            // two comma-separated fields are skipped. For name "playlist_news.m3u8" and path
            // "/x/news.m3u8" this gives title "news" and link "/x/news.m3u8".
            String[] fields = entry.split(",");
            if (fields.length > 1) {
                String[] nameField = fields[0].split(":");
                if (nameField[1].contains("playlist_")) {
                    String title = nameField[1].replace("\"", "").replace(".m3u8", "").replace("playlist_", "");
                    try {
                        jo.put("title", title);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String[] pathField = fields[1].split(":");
                if (pathField[1].contains("m3u8")) {
                    String link = pathField[1].replace("\"", "");
                    try {
                        jo.put("link", link);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // An object is kept if it got either a title or a link; entries with neither are
                // dropped.
                if (jo.length() > 0) {
                    ja.put(jo);
                }
            }
        }

        // All entries go into one inner array, which is why the "two" spinner has a single item at
        // index 0.
        fullResult.put(ja);

        // Run on UI thread!
        runOnUiThread(() -> restartWithPlaylistDelayed(fullResult));
    }

    // Carrega os links das playlists da tabela.
    private void scrapePlaylistTable() {

        // tables result
        JSONArray listResult = new JSONArray();

        try {
            // connect, get the page and select only its tables
            for (Element table : Jsoup.connect(Urls.decode(Urls.ONE_URL)).get().select("table")) {

                // create a json array to put data in
                JSONArray ja = new JSONArray();

                // iterate the table rows
                int i = 0;
                for (Element row : table.select("tr")) {

                    // jump over the first one
                    if (i > 0) {
                        // create a json object to put data in
                        JSONObject jo = new JSONObject();

                        // get title
                        String title = row.select("td").get(0).text();

                        // title is not XXX
                        if (!title.equals("XXX")) {

                            // let's put the title and the link in json object
                            jo.put("title", title);
                            jo.put("link", row.select("td").get(2).getElementsByTag("code").get(0).text());

                            // add to json array
                            ja.put(jo);
                        }
                    }

                    i++;
                }

                // add to list result
                listResult.put(ja);
            }
        } catch (IOException e) {
            // Sem conexão: resultado vazio.
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Run on UI thread!
        runOnUiThread(() -> restartWithPlaylistOne(listResult));
    }

    private void restartWithPlaylistOne(JSONArray listResult) {
        progressDialog.dismiss();

        // Verifica se existem dados.
        if (listResult.length() > 0) {

            // Salva a playlist.
            storage.save("db_PLAYLIST", listResult.toString());

            // This relaunches the activity without animation so the new instance rereads the saved
            // playlist. The "website" extra must be passed again, or onCreate fails on it.
            Intent intent = new Intent(getApplicationContext(), StationListActivity.class);
            intent.putExtra("website", "one");
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    private void restartWithPlaylistTwo(JSONArray fullResult) {
        progressDialog.dismiss();

        // Verifica se existem dados.
        if (fullResult.length() > 0) {

            // Salva a playlist.
            storage.save("db_PLAYLIST", fullResult.toString());

            Intent intent = new Intent(getApplicationContext(), StationListActivity.class);
            intent.putExtra("website", "two");
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    private void restartWithPlaylistDelayed(JSONArray fullResult) {
        // The Handler is created on the UI thread, since this is reached through runOnUiThread, so
        // the restart runs there after a 1000 ms delay.
        new Handler().postDelayed(() -> restartWithPlaylistTwo(fullResult), 1000);
    }

    // Carregar uma playlist.
    private void loadStations() {
        try {

            JSONArray playlist = new JSONArray(storage.getSavedPlaylist());

            JSONObject object = new JSONObject();
            // This throws JSONException, caught below, when the saved text is not a JSON array or
            // spinnerIndex is beyond its inner arrays. The list then keeps its previous content.
            // Wrapping the array under "data" gives the shape converted to StationList.
            object.put("data", playlist.getJSONArray(spinnerIndex));

            StationList response = new Gson().fromJson(object.toString(), StationList.class);
            stations = response.getData();

            // Atualiza a lista.
            stationAdapter.setStations(stations);
            showAllStations = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Abrir uma estação.
    private void openStation(final int position) {
        // Get index selected.
        selectedIndex = showAllStations ? position : stations.indexOf(filteredStations.get(position));

        // Get name content.
        selectedName = stations.get(selectedIndex).getName();

        // Get url content.
        selectedUrl = stations.get(selectedIndex).getUrl();

        // Set ProgressDialog text.
        progressDialog = ProgressDialog.show(context, null, "Loading ...", true, false);

        if (website.equals("one")) {
            // Create a new thread to download and parse the data.
            new PlaylistTask().execute();
        } else if (website.equals("two")) {
            // Create a new thread to download and parse the data.
            new KodiPlaylistTask().execute();
        }
    }

    // Faz o download e analisa os dados.
    @SuppressLint("StaticFieldLeak")
    private class PlaylistTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Faz o download dos dados.
            playlistText = new PlaylistDownloader().download(selectedUrl);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // A null result means the download failed; the user gets the no-internet message and
            // stays here.
            if (playlistText != null) {

                // After splitting on "#EXTINF:", each chunk is one entry; the leading chunk
                // holding "#EXTM3U" is skipped.
                String[] content = playlistText.split("#EXTINF:");

                JSONArray source = new JSONArray();
                // Let's iterate the top level elements
                for (String element : content) {
                    if (!element.contains("#EXTM3U")) {
                        JSONObject jo = new JSONObject();
                        String[] data = element.split(",");
                        try {
                            String name = data[1].contains("https") ? data[1].substring(0, data[1].indexOf("https://")).replace("\n", "") : data[1].substring(0, data[1].indexOf("http://")).replace("\n", ""); // extract name
                            String url  = data[1].contains("https") ? data[1].substring(data[1].indexOf("https://")).replace("\n", "").replace("\r", "") : data[1].substring(data[1].indexOf("http://")).replace("\n", "").replace("\r", ""); // extract url address

                            jo.put("name", name);
                            jo.put("url", url);

                            if (data[0].contains("tvg-logo")) {
                                jo.put("logo", data[0].substring(data[0].indexOf("tvg-logo") + 8).split(" ")[0].replace("=", "").replace("\"", "").replace("\n", ""));
                            } else {
                                jo.put("logo", "");
                            }

                            source.put(jo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                channelsJson = source.toString();

                // Verifica se existem dados.
                if (source.length() > 0) {

                    // Salva a playlist.
                    storage.save("db_CHANNELS", channelsJson);

                    // Exibe a lista de canais.
                    Intent intent = new Intent(context, StationsActivity.class);
                    intent.putExtra("title", stations.get(selectedIndex).getName());
                    intent.putExtra("website", "one");
                    startActivity(intent);
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Kodi.
    // Faz o download e analisa os dados.
    @SuppressLint("StaticFieldLeak")
    private class KodiPlaylistTask extends AsyncTask<Void, Void, Void> {
        private final String extinfTag = "#EXTINF:-1";

        private final String licenseTypeTag = "#KODIPROP:inputstream.adaptive.license_type=";

        private final String licenseKeyTag = "#KODIPROP:inputstream.adaptive.license_key=";

        private final String tvgNameTag = "tvg-name=";
        private final String tvgLogoTag = "tvg-logo=";
        private final String groupTitleTag = "group-title=";

        private final String separator = ",";

        private final String httpPrefix = "http://";
        private final String httpsPrefix = "https://";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            List<ChannelInfo> channelList = new ArrayList<>();

            // This is run on a background thread.
            new Thread(() -> {
                try {
                    URLConnection urlConnection = new URL(Urls.decode(Urls.KODI_URL) + selectedUrl).openConnection();
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String line;
                    ChannelInfo channelInfo = new ChannelInfo();
                    while ((line = br.readLine()) != null) {
                        // Quotes are removed first so attribute values appear bare, e.g.
                        // tvg-name=News instead of tvg-name="News". The splits below rely on this.
                        line = line.replaceAll("\"", "");

                        // License lines are stored on the pending ChannelInfo, so they apply to
                        // the next channel whose URL follows. They must come before that URL line.
                        if (line.startsWith(licenseTypeTag)) {
                            channelInfo.setLicenseType(line.split(licenseTypeTag)[1].trim());

                        } else if (line.startsWith(licenseKeyTag)) {
                            channelInfo.setLicenseKey(line.split(licenseKeyTag)[1].trim());

                        } else if (line.startsWith(extinfTag)) {
                            channelInfo.setTvgName(line.split(tvgNameTag).length > 1 ?
                                    line.split(tvgNameTag)[1].split(tvgLogoTag)[0] : line.split(separator)[1]);
                            channelInfo.setGroupTitle(line.split(groupTitleTag).length > 1 ?
                                    line.split(groupTitleTag)[1].split(separator)[0] : "");
                            channelInfo.setTvgLogo(line.split(tvgLogoTag).length > 1 ?
                                    line.split(tvgLogoTag)[1].split(groupTitleTag)[0] : "");

                        } else if (line.startsWith(httpPrefix) || line.startsWith(httpsPrefix)) { // URL
                            channelInfo.setUrl(line);

                            channelList.add(channelInfo);
                            channelInfo = new ChannelInfo();
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(context, context.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show());
                } finally {
                    // Verifica se existe somente um canal?
                    if (channelList.size() == 1) {
                        // A single channel skips the list and plays directly; only its name and
                        // URL are passed on.
                        Intent intent = new Intent(StationListActivity.this, ViewerActivity.class);
                        intent.putExtra("name", channelList.get(0).getName());
                        intent.putExtra("url", channelList.get(0).getUrl());
                        startActivity(intent);

                    // Vários canais.
                    } else if (channelList.size() > 1) {
                        JSONArray source = new JSONArray();
                        // Let's iterate the top level elements
                        for (int i = 0; i < channelList.size(); i++) {
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("name", channelList.get(i).getName());
                                jo.put("url", channelList.get(i).getUrl());
                                jo.put("logo", channelList.get(i).getLogo());

                                source.put(jo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        channelsJson = source.toString();

                        // Verifica se existem dados.
                        if (channelsJson.length() > 0) {

                            // Salva a playlist.
                            storage.save("db_CHANNELS", channelsJson);

                            // Exibe a lista de canais.
                            Intent intent = new Intent(context, StationsActivity.class);
                            intent.putExtra("title", stations.get(selectedIndex).getName());
                            intent.putExtra("website", "two");
                            startActivity(intent);
                        }
                    }
                }
            }).start();
        }
    }
}
