/*
 * Binds a list of stations to rows of item_station, showing each name and, when an
 * OnStationActionListener is given, a checkbox and click handlers. The checkbox state is read from
 * the user's stations in Preferences, matched by URL, at each bind. Handlers look their station up
 * by the holder's current adapter position when the event fires, so a row reports the station now
 * shown there, with that position written into its id.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnerex.iptv.R;

import java.util.ArrayList;
import java.util.List;

import data.Preferences;
import data.StationRecord;
import model.Station;

/**
 * Shows each station's name. With a listener, a row also reports taps, long presses and a toggle
 * that tells whether the station is among the user's stations.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder> {

    public interface OnStationActionListener {
        void onStationClick(Station station);

        boolean onStationLongClick(Station station);

        void onStationToggle(Station station, boolean enabled);
    }

    private final Context context;
    private final OnStationActionListener listener;
    private List<Station> stations = new ArrayList<>();

    public StationAdapter(Context context) {
        this(context, null);
    }

    public StationAdapter(Context context, OnStationActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setStations(List<Station> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }

    public void clear() {
        stations = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_station, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Station station = stations.get(position);
        holder.name.setText(station.getName());
        holder.toggle.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        if (listener == null) {
            return;
        }
        // A recycled holder still carries the previous row's listener; clearing it first stops
        // setChecked from reporting a toggle for a station the user never touched.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(isUserStation(station));
        holder.toggle.setOnCheckedChangeListener((button, checked) -> listener.onStationToggle(shown(holder), checked));
        holder.itemView.setOnClickListener(v -> listener.onStationClick(shown(holder)));
        holder.itemView.setOnLongClickListener(v -> listener.onStationLongClick(shown(holder)));
    }

    // The station of a row, with its position in the list shown as its id.
    private Station shown(ViewHolder holder) {
        // For example, after a search leaves a single row, that row's station is returned with id
        // 0, whatever its index in the full list.
        Station station = stations.get(holder.getAdapterPosition());
        station.setId(holder.getAdapterPosition());
        return station;
    }

    private boolean isUserStation(Station station) {
        // Reads and parses the saved stations on every call, so a toggle saved elsewhere shows on
        // the next bind with no cache to refresh; two stations with the same URL count as the same
        // one.
        for (StationRecord record : new Preferences(context).getStations()) {
            if (record.getUrl().equals(station.getUrl())) {
                return true;
            }
        }
        return false;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CheckBox toggle;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            toggle = itemView.findViewById(R.id.toggle);
        }
    }
}
