/*
 * Feeds a RecyclerView with location choices: a fixed first row for the device's current location,
 * one row per saved labelled location, and a fixed last row for adding a location. The row count
 * and view types come from the held list. onCreateViewHolder inflates one of three cell layouts
 * per type, and onBindViewHolder fills the labels and a checkmark from LocationService and
 * UserSettings. The checkmark marks the row whose index matches UserSettings.activeLocation, with
 * -1 meaning the current-location row. Every row passes taps, with its live adapter position, to
 * the supplied ItemClickListener.
 */
package com.elvevio.Fragments.Settings

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.UserSettings
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.listeners.ItemClickListener

class LocationAdapter(fragment: Fragment, locations: List<LabelledLocation>, private val listener: ItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

// list reference
    private var locations: List<LabelledLocation> = locations;

    // Reloads the locations from the user settings
    fun reloadLocations() {
        // Swapping the list and calling notifyDataSetChanged makes the RecyclerView recompute the
        // row count and rebind every row; without the notify it would keep the old count.
        locations = UserSettings.locations;
        notifyDataSetChanged();
    }

// Item count and view types
    override fun getItemCount(): Int {
        // The two extra rows are the current-location cell and the add cell, so three saved
        // locations give 5 rows and an empty list still gives 2.
        return locations.count() + 2;
    }

    // 0: current location, 1: saved location, 2: add-location cell
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0;
        }
        // This is checked after position 0, so with an empty list position 1 becomes the add cell;
        // saved locations fill positions 1 through their count.
        if (position == itemCount - 1) {
            return 2;
        }
        else {
            return 1;
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> CurrentLocationHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.currentlocation_cell, parent, false));

            1 -> ExplorerLocationHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.explorer_location_cell, parent, false));

            else -> AddLocationHolder(LayoutInflater
                .from(parent.context)
                .inflate(R.layout.add_new_location_cell, parent, false));
        }

    }

// Binding

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d("DROPLETDEBUG", "Binding Chat View Holder: " + position);
        when(holder.itemViewType)
        {
            0 -> {
                val currentHolder = holder as CurrentLocationHolder;
                currentHolder.getLocationLabel().text = LocationService.currentLocation?.name;

                // hide the checkmark if another location is active
                currentHolder.getCheckMark().visibility = (if (UserSettings.activeLocation == -1) { View.VISIBLE} else { View.GONE });
            }

            1 -> {
                // Saved rows are shifted by one because of the current-location row, so position 1
                // reads index 0; getOrNull gives an empty label instead of throwing when the index
                // is out of range.
                val location = UserSettings.locations.getOrNull(position - 1);
                val explorerHolder = holder as ExplorerLocationHolder;
                explorerHolder.getLocationLabel().text = location?.name;

                // if there this is not the active location, hide the checkmark
                explorerHolder.getCheckMark().visibility = (if (UserSettings.activeLocation == (position - 1)) { View.VISIBLE} else { View.GONE });

            }

            else -> {
                // addNewLocation
            }

        }

        holder.itemView.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // The position is read at click time rather than captured at bind time, so it
                // matches the row's place after later changes.
                listener.onItemClick(holder.itemView, holder.getAdapterPosition());
            }
        });
    }

// Cell holders

    class CurrentLocationHolder(private val view: View) :RecyclerView.ViewHolder(view) {
        private val locationLabel: TextView = view.findViewById(ViewIds.currentLocationLabel);
        fun getLocationLabel(): TextView {
            return locationLabel;
        }

        private val checkMark: ImageView = view.findViewById(ViewIds.currentLocationCheckMark);
        fun getCheckMark(): ImageView {
            return checkMark;
        }
    }

    class ExplorerLocationHolder(private val view: View) :RecyclerView.ViewHolder(view) {
        private val locationLabel: TextView = view.findViewById(ViewIds.explorerLocationLabel);
        fun getLocationLabel(): TextView {
            return locationLabel;
        }

        private val checkMark: ImageView = view.findViewById(ViewIds.explorerCheckMark);
        fun getCheckMark(): ImageView {
            return checkMark;
        }
    }
    class AddLocationHolder(private val view: View) :RecyclerView.ViewHolder(view) {
        private val attachmentImage: ImageView = view.findViewById(ViewIds.outgoingAttachmentImageView);
        private val dateLabel: TextView = view.findViewById(ViewIds.outgoingAttachmentMessageDateLabel);
    }

}
