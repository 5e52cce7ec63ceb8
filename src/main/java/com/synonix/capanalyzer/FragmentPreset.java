/*
 * Lists saved analysis presets newest first, a page of at most DB_QUERY_SIZE at a time ordered by
 * modifiedTime, and lets the user select one to delete after confirmation or to load as the
 * current settings. pageDown, pageUp and pageRefresh each query AnalysisSettings.loadList from a
 * timestamp taken from the shown page, replace adapter.list wholesale and clear the selection. The
 * selection lives in adapter.selectedData and is read by the button handlers. A handler loop
 * re-sets the title every GlobalData.refreshInterval from creation until onDestroy.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPreset extends Fragment {
    private RecyclerViewPresetAdapter adapter;
    private Handler handler = new Handler();
    /**
     * refresh reposts this runnable, so once started it runs in a loop until its callbacks are
     * removed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private Button buttonPageUp;
    private Button buttonPageDown;
    private Button buttonDelete;

    /**
     * Page size passed to loadList as the row count of each query.
     */
    public static final int DB_QUERY_SIZE = 11;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset, container, false);
        ArrayList<AnalysisSettings> dataList = new ArrayList<>();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewPreset);
        recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app, RecyclerView.VERTICAL, false));
        this.adapter = new RecyclerViewPresetAdapter(dataList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        this.buttonPageUp = view.findViewById(R.id.buttonPageUp);
        // With resetTimestamp false the next page starts below the oldest preset now shown.
        this.buttonPageUp.setOnClickListener(v -> pageUp());
        this.buttonPageDown = view.findViewById(R.id.buttonPageDown);
        this.buttonPageDown.setOnClickListener(v -> pageDown(false));
        this.buttonDelete = view.findViewById(R.id.buttonDelete);
        this.buttonDelete.setOnClickListener(v -> {
            // Delete is ignored while no row is selected.
            if (adapter.selectedData == null) return;
            MessageBox.show(getResources().getString(R.string.delete_preset_prompt), MessageBox.MODE_OKCANEL, (View v1, int result) -> {
                if (result == MessageBox.RESULT_OK) {
                    // If the preset being deleted is the one recorded as last loaded, the record
                    // is cleared so it no longer names a preset that is gone.
                    if(GlobalData.getGlobalSettingsItem("last_settings_name") != null &&
                            GlobalData.getGlobalSettingsItem("last_settings_name").compareTo(adapter.selectedData.name) == 0){
                        GlobalData.setGlobalSettingsItem("last_settings_name", "");
                    }
                    AnalysisSettings.deleteAnalysisSettings(adapter.selectedData.name);
                    // A page of at most one row holds only the deleted preset, so newer presets
                    // are fetched instead; a successful pageUp clears selectedData, which is how
                    // the next check tells whether anything loaded.
                    if(adapter.list.size() <= 1){
                        pageUp();
                        // With no newer presets pageUp leaves the page as it is, so it is reloaded.
                        if (adapter.selectedData != null) pageRefresh();
                    }else pageRefresh();
                }
            });
        });
        view.findViewById(R.id.buttonLoad).setOnClickListener(v -> {
            if (adapter.selectedData == null) return;
            // The name is stored only when it differs from the recorded one.
            if(GlobalData.getGlobalSettingsItem("last_settings_name") == null ||
                    GlobalData.getGlobalSettingsItem("last_settings_name").compareTo(adapter.selectedData.name) != 0){
                GlobalData.setGlobalSettingsItem("last_settings_name", adapter.selectedData.name);
            }
            // The swap of currentAnalysisSettings is made under GlobalData.lock, the lock the
            // other GlobalData accesses in this code hold.
            synchronized (GlobalData.lock){
                GlobalData.currentAnalysisSettings = (AnalysisSettings)adapter.selectedData.clone();
            }
            GlobalData.isHistorySettings = false;
            // Only the external and MAC analyzer product ids push the loaded settings to
            // servoSystem.
            if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_EXT_ANALYZER) == 0 ||
                    GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_MAC_ANALYZER) == 0){
                GlobalData.servoSystem.writeSettings();
            }
            ((MainActivity)EsyUtils.app).showFragmentAdvanced();
        });
        // adapter.list is still empty here, so pageDown starts from the current time and loads the
        // newest DB_QUERY_SIZE presets.
        pageDown(false);
        // Starts the title refresh loop.
        refresh();
        return view;
    }

    public void refresh() {
        // Removing first keeps at most one pending runnable however often refresh is called.
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.load_preset));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the refresh loop with the fragment.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Rows show a preset's name and modified time; list is replaced by the paging methods and
     * selectedData is matched by equals.
     */
    public class RecyclerViewPresetAdapter extends RecyclerView.Adapter<RecyclerViewPresetAdapter.ViewHolder> {
        public List<AnalysisSettings> list;
        public RecyclerViewPresetAdapter(List<AnalysisSettings> list) {
            this.list = list;
        }

        public AnalysisSettings selectedData = null;

        @Override
        public RecyclerViewPresetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset, parent, false);
            RecyclerViewPresetAdapter.ViewHolder viewHolder = new RecyclerViewPresetAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewPresetAdapter.ViewHolder holder, int position) {
            AnalysisSettings data = list.get(position);
            holder.textViewName.setText(data.name);
            // Formats the millisecond modifiedTime in the configured GlobalData.timeZone.
            holder.textViewModifiedTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss", GlobalData.timeZone).format(new Date(data.modifiedTime)));
            holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                // Tapping the selected row deselects it, tapping another selects it;
                // notifyDataSetChanged rebinds all rows so the old highlight is cleared.
                if (selectedData != null && selectedData.equals(data)) selectedData = null;
                else selectedData = data;
                adapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView imageViewBg;
            TextView textViewName;
            TextView textViewModifiedTime;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg = itemView.findViewById(R.id.imageViewBg);
                textViewName = itemView.findViewById(R.id.textViewName);
                textViewModifiedTime = itemView.findViewById(R.id.textViewModifiedTime);
            }
        }
    }

    /**
     * Queries presets strictly older than the last (oldest) shown row, newest first, or older than
     * now when resetTimestamp is true; for a page spanning times 900 down to 500 the query is
     * modifiedTime < 500. An empty result keeps the current page, so paging past the end leaves
     * the last page on screen.
     */
    private void pageDown(boolean resetTimestamp) {
        List<AnalysisSettings> dataList = new ArrayList<>();
        long timeStamp = System.currentTimeMillis();
        if (!resetTimestamp && adapter.list != null && !adapter.list.isEmpty())
            timeStamp = adapter.list.get(adapter.list.size() - 1).modifiedTime;
        synchronized (GlobalData.lock){
            dataList = AnalysisSettings.loadList(timeStamp, DB_QUERY_SIZE, "<", "DESC");
        }
        if (dataList.isEmpty()) return;
        adapter.list = dataList;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Queries presets strictly newer than the first (newest) shown row in ascending order, so the
     * DB_QUERY_SIZE closest above it are taken; if the first row is at 900 these are the nearest
     * newer times above 900. An empty result keeps the current page.
     */
    private void pageUp() {
        List<AnalysisSettings> dataList = new ArrayList<>();
        long timeStamp = System.currentTimeMillis();
        if (adapter.list != null && !adapter.list.isEmpty())
            timeStamp = adapter.list.get(0).modifiedTime;
        synchronized (GlobalData.lock){
            dataList = AnalysisSettings.loadList(timeStamp, DB_QUERY_SIZE, ">", "ASC");
        }
        if (dataList.isEmpty()) return;
        // Reverses the ascending query result to the newest-first order the list displays.
        dataList.sort((a1, a2) -> a1.modifiedTime > a2.modifiedTime ? -1 : +1);
        adapter.list = dataList;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the page starting at its newest shown time with an inclusive bound, keeping the page
     * in place after a deletion.
     */
    private void pageRefresh() {
        List<AnalysisSettings> dataList = new ArrayList<>();
        long timeStamp = System.currentTimeMillis();
        if (adapter.list != null && !adapter.list.isEmpty())
            timeStamp = adapter.list.get(0).modifiedTime;
        synchronized (GlobalData.lock){
            dataList = AnalysisSettings.loadList(timeStamp, DB_QUERY_SIZE, "<=", "DESC");
        }
        // Unlike paging, an empty result replaces the list, so deleting the last preset empties it.
        dataList.sort((a1, a2) -> a1.modifiedTime > a2.modifiedTime ? -1 : +1);
        adapter.list = dataList;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }
}
