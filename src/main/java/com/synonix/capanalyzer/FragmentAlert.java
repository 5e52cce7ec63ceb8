/*
 * Shows alerts in a list and lets the user lock one analysis result for the detail view. The list
 * is a snapshot copied from GlobalData under GlobalData.lock: the live alertList while nothing is
 * locked, or lockedAlertList while GlobalData.lockedAnalysisResult is set. The adapter keeps one
 * selected alert, toggled by tapping a row. Lock fixes a result and switches to the detail
 * fragment; unlock clears the lock and reloads the live alerts. A Handler calls refresh every
 * GlobalData.refreshInterval to reset the title until onDestroy stops it.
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

import com.synonix.capanalyzer.data.Alert;
import com.synonix.capanalyzer.data.AnalysisResult;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentAlert extends Fragment {
    /**
     * The no-argument Handler is bound to the Looper of the thread that constructs the fragment,
     * so the refresh runs on that thread.
     */
    private Handler handler = new Handler();
    private RecyclerViewAlertAdapter adapter;
    /**
     * Kept so the unlock listener can reach buttonClear; inside that listener the click parameter
     * named view hides this field.
     */
    private View view;

    /**
     * Calls refresh, which posts this runnable again, so the refresh repeats for as long as the
     * fragment lives.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alert, container, false);

        // The adapter gets its own copy, so later changes to the GlobalData lists do not appear
        // until the adapter's list is replaced.
        ArrayList<Alert> dataList = new ArrayList<>();
        if(GlobalData.lockedAnalysisResult==null) {
            synchronized (GlobalData.lock) {
                dataList.addAll(GlobalData.alertList);
            }
            // Clear is offered only for live alerts; the locked list stays as it was when it was
            // locked.
            view.findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
        }
        else {
            synchronized (GlobalData.lock) {
                dataList.addAll(GlobalData.lockedAlertList);
            }
            view.findViewById(R.id.buttonClear).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's list is a separate copy, so it is cleared here as well as the
                // stored alerts.
                Alert.clearAlert();
                adapter.list.clear();
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.buttonLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, the current result itself is locked and lockedAlertList keeps
                // its previous contents.
                if(adapter.selectedData==null) {
                    GlobalData.lockedAnalysisResult = GlobalData.currentAnalysisResult;
                    ((MainActivity) EsyUtils.app).showFragmentViewDetail();
                }
                else {
                    // An alert without a result cannot be locked, and the click does nothing.
                    if(adapter.selectedData.getResult()==null) {
                        return;
                    }
                    GlobalData.lockedAnalysisResult = (AnalysisResult) adapter.selectedData.getResult().clone();
                    synchronized (GlobalData.lock) {
                        GlobalData.lockedAlertList.clear();
                        // The locked list becomes exactly what the adapter is showing at this
                        // moment.
                        GlobalData.lockedAlertList.addAll(adapter.list);
                    }
                    ((MainActivity) EsyUtils.app).showFragmentViewDetail();
                }
            }
        });

        view.findViewById(R.id.buttonUnlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlock does nothing unless a result is locked. Otherwise it drops the selection,
                // loads a fresh copy of the live alerts and shows Clear again.
                if (GlobalData.lockedAnalysisResult != null) {
                    GlobalData.lockedAnalysisResult = null;

                    ArrayList<Alert> dataList = new ArrayList<>();
                    synchronized (GlobalData.lock) {
                        dataList.addAll(GlobalData.alertList);
                    }

                    adapter.selectedData = null;
                    adapter.list = dataList;
                    adapter.notifyDataSetChanged();
                    FragmentAlert.this.view.findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewAlert);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EsyUtils.app, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new RecyclerViewAlertAdapter(dataList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refresh();
        return view;
    }

    public void refresh() {
        // Removing the pending callback first keeps at most one refresh queued, even when refresh
        // is called from outside the loop.
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.alert));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop so the runnable no longer fires after the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    public class RecyclerViewAlertAdapter extends RecyclerView.Adapter<RecyclerViewAlertAdapter.ViewHolder> {
        /**
         * The single selected alert, or null. Rows are matched to it with equals.
         */
        public Alert selectedData;
        public List<Alert> list;

        public RecyclerViewAlertAdapter(List<Alert> list) {
            this.list = list;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewBg;
            TextView textViewCategory;
            TextView textViewTime;

            ViewHolder(View itemView) {
                super(itemView);
                imageViewBg=(ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewCategory = (TextView) itemView.findViewById(R.id.textViewCategory);
                textViewTime=(TextView) itemView.findViewById(R.id.textViewTime);
            }
        }

        @NonNull
        @Override
        public RecyclerViewAlertAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewAlertAdapter.ViewHolder holder, int position) {
            Alert data = list.get(position);

            // The alert whose time equals the locked result's timeStamp is drawn red. For example,
            // an alert with time 1000 is red while the locked result has timeStamp 1000.
            if(GlobalData.lockedAnalysisResult!=null && GlobalData.lockedAnalysisResult.timeStamp==data.time)
                holder.textViewCategory.setTextColor(0xFFC50500);
            else
                holder.textViewCategory.setTextColor(0xFF000000);
            // The time is appended in base 36. For example, a time of 36 is written "(10)".
            holder.textViewCategory.setText(data.toString()+"("+Long.toString(data.time, 36)+")");
            holder.textViewTime.setText(EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss", GlobalData.timeZone).format(new Date(data.time)));
            // The background marker is visible only on the row equal to the selected alert.
            holder.imageViewBg.setVisibility(selectedData==null?View.INVISIBLE:(selectedData.equals(data)?View.VISIBLE:View.INVISIBLE));

            //to handle click event
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the selected row clears the selection; tapping any other row moves
                    // it there. The whole list is rebound so the previous marker is hidden.
                    if(selectedData==null || !selectedData.equals(data)) {
                        selectedData = data;
                    }
                    else {
                        selectedData = null;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
