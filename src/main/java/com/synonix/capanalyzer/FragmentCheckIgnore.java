/*
 * Edits the list of ignore fields, each a start and end float, held in
 * GlobalData.currentAnalysisSettings. The adapter wraps that same list object, so changes made
 * under GlobalData.lock appear once notifyDataSetChanged runs. Add and Modify open a full-screen
 * popup with two inputs. OK parses both values, updates the list, sorts it by startPoint, saves
 * the settings and closes the popup. Delete removes the selected entry. A Handler reposts refresh
 * every GlobalData.refreshInterval to reset the title until onDestroy.
 */
package com.synonix.capanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

import java.util.List;
import java.util.Locale;

public class FragmentCheckIgnore extends Fragment {
    private Handler handler = new Handler();
    /**
     * Its selectedData is an element of the settings list itself, so Modify and Delete act on that
     * stored entry.
     */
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
        View view = inflater.inflate(R.layout.fragment_check_ignore, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewCheckIgnoreField);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EsyUtils.app, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        synchronized (GlobalData.lock) {
            // The constructor keeps the list reference, so the adapter reads the live settings
            // list and not a snapshot.
            adapter = new RecyclerViewAdapter(GlobalData.currentAnalysisSettings.ignoreFieldList);
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        //to create add Popup Window
        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the popup window supplies its own container.
                View contentView = inflater.inflate(R.layout.dialog_check_ignore, null);
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Focusable so the edit fields receive key input; touches outside do not close it,
                // leaving OK and Cancel as the buttons that dismiss it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                // Centred over the activity's decor view so the popup covers the whole screen.
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                TextView textViewTitle = (TextView) contentView.findViewById(R.id.textViewTitle);
                textViewTitle.setText(EsyUtils.app.getString(R.string.add));

                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EsyEditText editTextStartPoint = (EsyEditText) contentView.findViewById(R.id.editTextStartPoint);
                        EsyEditText editTextEndPoint = (EsyEditText) contentView.findViewById(R.id.editTextEndPoint);
                        TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);

                        try {
                            AnalysisSettings.IgnoreField ignoreField = new AnalysisSettings.IgnoreField();
                            // Float.parseFloat throws on empty or non-numeric text. Both values
                            // are parsed before the new entry is added to the list, so bad input
                            // adds nothing.
                            ignoreField.startPoint = Float.parseFloat(editTextStartPoint.getCurrentText());
                            ignoreField.endPoint = Float.parseFloat(editTextEndPoint.getCurrentText());

                            synchronized (GlobalData.lock) {
                                GlobalData.currentAnalysisSettings.ignoreFieldList.add(ignoreField);
                                // Keeps the list ascending by startPoint. For example, adding
                                // start 5.0 to starts [1.0, 8.0] gives [1.0, 5.0, 8.0].
                                GlobalData.currentAnalysisSettings.ignoreFieldList.sort((o1, o2) -> o1.startPoint>o2.startPoint?1:-1);
                            }
                            // Saved outside the lock, after the list is updated.
                            GlobalData.saveCurrentSettings();
                            // The selection is cleared because the sort may move rows to new
                            // positions.
                            adapter.selectedData=null;
                            adapter.notifyDataSetChanged();
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The popup stays open with an error message so the user can correct
                            // the input.
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
                        }
                    }
                });
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        //to create modify Popup Window
        view.findViewById(R.id.buttonModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Modify needs a selected entry; with none, no popup is shown.
                if(adapter.selectedData==null)
                    return;

                LayoutInflater inflater = (LayoutInflater) EsyUtils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.dialog_check_ignore, null);
                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(EsyUtils.app.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                EsyEditText editTextStartPoint = (EsyEditText) contentView.findViewById(R.id.editTextStartPoint);
                EsyEditText editTextEndPoint = (EsyEditText) contentView.findViewById(R.id.editTextEndPoint);
                // Prefilled with two decimals and a decimal point in every locale, so e.g. 3.14159
                // shows as 3.14, and pressing OK without editing stores 3.14.
                editTextStartPoint.setText(String.format(Locale.US, "%.2f", adapter.selectedData.startPoint));
                editTextEndPoint.setText(String.format(Locale.US, "%.2f", adapter.selectedData.endPoint));

                TextView textViewTitle = (TextView) contentView.findViewById(R.id.textViewTitle);
                textViewTitle.setText(EsyUtils.app.getString(R.string.modify));

                contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);

                        try {
                            // Both values are parsed before either field changes, so an invalid
                            // end value leaves the entry untouched.
                            float startPoint = Float.parseFloat(editTextStartPoint.getCurrentText());
                            float endPoint = Float.parseFloat(editTextEndPoint.getCurrentText());

                            synchronized (GlobalData.lock) {
                                // selectedData is the same object that is stored in the list, so
                                // these assignments edit it in place. The list is sorted again
                                // because startPoint may have changed.
                                adapter.selectedData.startPoint=startPoint;
                                adapter.selectedData.endPoint=endPoint;
                                GlobalData.currentAnalysisSettings.ignoreFieldList.sort((o1, o2) -> o1.startPoint>o2.startPoint?1:-1);
                            }
                            GlobalData.saveCurrentSettings();
                            // The selection is kept; it still refers to the edited object wherever
                            // the sort placed it.
                            adapter.notifyDataSetChanged();
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            // Nothing is saved, and the popup stays open with the error shown.
                            textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
                        }
                    }
                });
                contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter.selectedData==null)
                    return;

                synchronized (GlobalData.lock) {
                    // Removes the element equal to the selection. The selection came from this
                    // list, so that entry is removed.
                    GlobalData.currentAnalysisSettings.ignoreFieldList.remove(adapter.selectedData);
                }
                GlobalData.saveCurrentSettings();
                // The selection is cleared because its object is no longer in the list.
                adapter.selectedData=null;
                adapter.notifyDataSetChanged();
            }
        });

        refresh();
        return view;
    }

    public void refresh() {
        // Removing the pending callback first keeps at most one refresh queued.
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.check_ignore));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop once the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        public AnalysisSettings.IgnoreField selectedData=null;
        public List<AnalysisSettings.IgnoreField> list;

        public RecyclerViewAdapter(List<AnalysisSettings.IgnoreField> list) {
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
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_ignore, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewAdapter.ViewHolder holder, int position) {
            AnalysisSettings.IgnoreField data = list.get(position);

            // Formats with the default locale, so the decimal separator follows the device. For
            // example, 3.5 may show as "3,50", while the Modify dialog prefills US-style text.
            holder.textViewField.setText(String.format("%.2f - %.2f", data.startPoint, data.endPoint));
            // The marker is visible only on the row equal to the selected entry.
            holder.imageViewBg.setVisibility(selectedData==null || !selectedData.equals(data)?View.INVISIBLE:View.VISIBLE);

            holder.itemView.setOnClickListener(view -> {
                // Tapping the selected row clears the selection; tapping another row selects it.
                // All rows are rebound so only one marker shows.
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
