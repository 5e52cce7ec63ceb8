/*
 * Manages the customized material list in
 * GlobalData.currentAnalysisSettings.customizedMaterialTypeList. The adapter holds positions 0 to
 * n-1 into that list, and each row's text comes from materialIndex2Str. Three buttons append a
 * material type, up to 24 entries, and Delete removes the selected position while keeping at least
 * one. After each change the materials are rebuilt for the current work mode, the settings are
 * saved, and refreshAdapter renumbers the rows and clears the selection. A Handler reposts refresh
 * every GlobalData.refreshInterval until onDestroy.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisSettings.MaterialSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentCutomizeMaterial extends Fragment {
    private Handler handler = new Handler();
    private RecyclerViewAdapter adapter;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_material, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewMaterial);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EsyUtils.app, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list starts empty and is filled by refreshAdapter just below.
        adapter = new RecyclerViewAdapter(new ArrayList<>());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshAdapter();

        view.findViewById(R.id.buttonAddCapsule).setOnClickListener(view1 -> handleNewMaterial(MaterialSettings.TYPE_CAPSULE));
        view.findViewById(R.id.buttonAddCompound).setOnClickListener(view1 -> handleNewMaterial(MaterialSettings.TYPE_COMPOSITE));
        view.findViewById(R.id.buttonAddCelluloseAcetate).setOnClickListener(view1 -> handleNewMaterial(MaterialSettings.TYPE_CELLULOSE_ACETATE));

        view.findViewById(R.id.buttonDelete).setOnClickListener(view12 -> {
            if (adapter.selectedData == null) {
                return;
            }

            // The size is read under the lock, and the check is made after the lock is released.
            int listSize = 0;
            synchronized (GlobalData.lock) {
                listSize = GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size();
            }
            // At least one material must remain. For example, with one entry Delete only shows a
            // message.
            if (listSize <= 1) {
                MessageBox.show(getResources().getString(R.string.at_least_one_material_needed), MessageBox.MODE_OK, null);
                return;
            }
            synchronized (GlobalData.lock) {
                // intValue() makes this call List.remove(int index), not remove(Object). For
                // example, selection 2 removes the third type.
                GlobalData.currentAnalysisSettings.customizedMaterialTypeList.remove(adapter.selectedData.intValue());
                // The materials are rebuilt so the settings match the shortened type list.
                GlobalData.currentAnalysisSettings.createMaterialsByWorkMode(GlobalData.currentAnalysisSettings.workMode);
            }
            GlobalData.saveCurrentSettings();
            // Positions after the removed entry shift down, so the rows are renumbered. For
            // example, four entries minus one become rows 0 to 2.
            refreshAdapter();
        });

        refresh();
        return view;
    }

    private void handleNewMaterial(int newMaterialType) {
        int listSize = 0;
        synchronized (GlobalData.lock) {
            listSize = GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size();
        }
        // at most 24 materials may be customized
        if (listSize >= 24) {
            // The limit is passed into the message text as its format argument.
            MessageBox.show(String.format(getResources().getString(R.string.no_more_material_allowed), 24), MessageBox.MODE_OK, null);
            return;
        }

        synchronized (GlobalData.lock) {
            // Before the new type is appended, each object's material index is set to -1, which is
            // not a list position, and its stdPhase is set to 0.
            for (int i = 0; i < GlobalData.currentAnalysisSettings.objectSettingsList.length; i++) {
                GlobalData.currentAnalysisSettings.objectSettingsList[i].materialIndex = -1;
                GlobalData.currentAnalysisSettings.objectSettingsList[i].stdPhase = 0.0f;
            }
            GlobalData.currentAnalysisSettings.customizedMaterialTypeList.add(newMaterialType);
            GlobalData.currentAnalysisSettings.createMaterialsByWorkMode(GlobalData.currentAnalysisSettings.workMode);
            // The current material index goes back to the first position.
            GlobalData.currentAnalysisSettings.curMaterialIndex = 0;
        }
        GlobalData.saveCurrentSettings();
        refreshAdapter();
    }

    /**
     * Builds positions rather than copying the types. Row text is looked up from the settings each
     * time a row is bound.
     */
    public void refreshAdapter() {
        ArrayList<Integer> list = new ArrayList<>();
        synchronized (GlobalData.lock) {
            for (int i = 0; i < GlobalData.currentAnalysisSettings.customizedMaterialTypeList.size(); i++) {
                list.add(i);
            }
        }
        adapter.list = list;
        adapter.selectedData = null;
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        // Reschedules itself through refreshRunnable, and the callback is removed first so only
        // one stays queued.
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.customize_material));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop once the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * The selected position, compared with equals so that boxed Integers are matched by value.
         */
        public Integer selectedData=null;
        public List<Integer> list;

        public RecyclerViewAdapter(List<Integer> list) {
            this.list = list;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewField;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg=(ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewField = (TextView) itemView.findViewById(R.id.textViewField);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customize_material, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Integer data = list.get(position);

            synchronized (GlobalData.lock) {
                // Read under the lock because the settings are shared with the other code that
                // uses GlobalData.
                holder.textViewField.setText(GlobalData.currentAnalysisSettings.materialIndex2Str(data));
            }
            holder.imageViewBg.setVisibility(selectedData==null || !selectedData.equals(data)?View.INVISIBLE:View.VISIBLE);

            holder.itemView.setOnClickListener(view -> {
                // Tapping the selected row clears the selection; tapping another row selects it.
                // All rows are then rebound.
                if(selectedData==null || !selectedData.equals(data)) {
                    selectedData = data;
                }
                else {
                    selectedData = null;
                }
                adapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
