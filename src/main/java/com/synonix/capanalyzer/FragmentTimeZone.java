/*
 * Lets the user pick a time zone from whole-hour GMT offsets, preselecting the current
 * GlobalData.timeZone. Confirming stores the choice in GlobalData, makes it the JVM default time
 * zone, persists it as the time_zone setting and returns to the system fragment. A handler loop
 * re-sets the title every GlobalData.refreshInterval until onDestroy.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class FragmentTimeZone extends Fragment {
    private RecyclerViewAdapter adapter;
    private Handler handler = new Handler();
    /**
     * refresh reposts this runnable, so it runs in a loop until its callbacks are removed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_zone, container, false);
        ArrayList<String> timeZoneList = new ArrayList<>();
        // Builds 27 entries from GMT+14 down to GMT-12; zero is written without a sign and
        // negatives take their minus from the integer, so i = -5 gives GMT-5.
        for(int i = 14; i >= -12; i --){
            if(i > 0) timeZoneList.add("GMT+" + i);
            else if(i == 0) timeZoneList.add("GMT");
            else timeZoneList.add("GMT" + i);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewTimeZone);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, RecyclerView.VERTICAL, false));
        this.adapter = new RecyclerViewAdapter(timeZoneList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Preselects the stored zone; a row is highlighted only if the stored string equals one of
        // these entries exactly.
        adapter.selectedData = GlobalData.timeZone;
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK does nothing while no row is selected, as after tapping the selected row
                // again.
                if (adapter.selectedData == null) return;
                GlobalData.timeZone = adapter.selectedData;
                // TimeZone.getTimeZone parses custom GMT+N ids, and setting the default makes
                // formatting that uses the default zone follow the choice.
                TimeZone.setDefault(TimeZone.getTimeZone(GlobalData.timeZone));
                GlobalData.setGlobalSettingsItem("time_zone", GlobalData.timeZone);
                ((MainActivity)EsyUtils.app).showFragmentSystem();
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        // Removing first keeps at most one pending runnable.
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.time_zone));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the refresh loop with the fragment.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Shows each zone string, highlighting the one equal to selectedData.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        public List<String> list;
        public RecyclerViewAdapter(List<String> list) {
            this.list = list;
        }

        public String selectedData = null;

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_zone, parent, false);
            RecyclerViewAdapter.ViewHolder viewHolder = new RecyclerViewAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, int position) {
            String data = list.get(position);
            holder.textViewTimeZone.setText(data);
            holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles the selection; notifyDataSetChanged rebinds every row so
                    // only one highlight remains.
                    if (selectedData != null && selectedData.equals(data)) selectedData = null;
                    else selectedData = data;
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewTimeZone;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = itemView.findViewById(R.id.imageViewBg);
                textViewTimeZone = itemView.findViewById(R.id.textViewTimeZone);
            }
        }
    }
}
