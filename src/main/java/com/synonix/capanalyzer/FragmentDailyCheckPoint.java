/*
 * Lists the daily check points held in GlobalData.historyCheckPointList and lets the user add,
 * change or delete one through a full-screen popup dialog. The adapter holds that same list
 * object, so each edit changes the global list in place, re-sorts it by getLocalTime, saves it
 * with HistoryCheckPoint.save and then calls notifyDataSetChanged to redraw. Modify and Delete act
 * on the adapter's selectedData, which a row tap sets or clears. While the fragment lives, refresh
 * re-posts itself every GlobalData.refreshInterval to keep the activity title set.
 */
package com.synonix.capanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.HistoryCheckPoint;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

import java.time.LocalTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentDailyCheckPoint extends Fragment {
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; refreshRunnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};
	private RecyclerViewAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_daily_check_point, container, false);
		
		RecyclerView recyclerView = view.findViewById(R.id.recyclerViewCheckPoint);
		recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app,
				LinearLayoutManager.VERTICAL, false));
		// Passes the global list itself, not a copy, so the add, modify and delete handlers below
		// change what the adapter shows and only need notifyDataSetChanged afterwards.
		adapter = new RecyclerViewAdapter(GlobalData.historyCheckPointList);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		
		// 添加
		view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				
				final View contentView = layoutInflater.inflate(R.layout.dialog_daily_check_point, null);
				// MATCH_PARENT on both sides makes the dialog cover the whole window.
				final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				
				// Focus lets the edit box inside the popup receive keyboard input.
				popupWindow.setFocusable(true);
				// 不能响应外部触控事件（隐藏）
				popupWindow.setOutsideTouchable(false);
				// 显示PopupWindow
				View rootView = EsyUtils.app.getWindow().getDecorView();
				popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
				
				((TextView) contentView.findViewById(R.id.textViewTitle)).setText(EsyUtils.app.getString(R.string.add));
				contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EsyEditText editTextShiftEnd =
								(EsyEditText) contentView.findViewById(R.id.editTextShiftEnd);
						
						TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);
						try {
							// Used only as a check: ISO local time such as "08:30" or "08:30:15"
							// passes, while "8:30" or "25:00" throws into the catch, so nothing is
							// added and the dialog stays open showing the error text.
							LocalTime.parse(editTextShiftEnd.getCurrentText());
							
							HistoryCheckPoint data = new HistoryCheckPoint();
							data.hhmmText = editTextShiftEnd.getCurrentText();
							GlobalData.historyCheckPointList.add(data);
							// Keeps the list ordered by getLocalTime, so the new entry takes its
							// place among the others instead of staying at the end.
							Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
								@Override
								public int compare(HistoryCheckPoint o1, HistoryCheckPoint o2) {
									return o1.getLocalTime().compareTo(o2.getLocalTime());
								}
							});
							HistoryCheckPoint.save();
							
							// A fresh add starts with nothing selected, so Modify and Delete do
							// nothing until a row is tapped again.
							adapter.selectedData = null;
							adapter.notifyDataSetChanged();
							
							popupWindow.dismiss();
							
						} catch (Exception e) {
							textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
						}
					}
				});
				contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			}
		});
		// 修改
		view.findViewById(R.id.buttonModify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modify needs a selected row; with none the tap is ignored and no dialog opens.
				if (adapter.selectedData == null) {
					return;
				}
				LayoutInflater layoutInflater = (LayoutInflater) EsyUtils.app.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				
				final View contentView = layoutInflater.inflate(R.layout.dialog_daily_check_point, null);
				final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				
				popupWindow.setFocusable(true);
				// 不能响应外部触控事件（隐藏）
				popupWindow.setOutsideTouchable(false);
				// 显示PopupWindow
				View rootView = EsyUtils.app.getWindow().getDecorView();
				popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
				
				final EsyEditText editTextShiftEnd =
						(EsyEditText) contentView.findViewById(R.id.editTextShiftEnd);
				// Prefills the box with the entry's current text so the user edits it rather than
				// retyping it.
				editTextShiftEnd.setText(adapter.selectedData.hhmmText);
				
				((TextView) contentView.findViewById(R.id.textViewTitle)).setText(EsyUtils.app.getString(R.string.modify));
				contentView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView textViewResult = (TextView) contentView.findViewById(R.id.textViewResult);
						try {
							LocalTime.parse(editTextShiftEnd.getCurrentText());
							
							// Writes into the selected object, which is the same instance held in
							// the global list, so no insertion is needed; the selection is kept
							// and stays highlighted after the re-sort.
							adapter.selectedData.hhmmText = editTextShiftEnd.getCurrentText();
							Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
								@Override
								public int compare(HistoryCheckPoint o1, HistoryCheckPoint o2) {
									return o1.getLocalTime().compareTo(o2.getLocalTime());
								}
							});
							HistoryCheckPoint.save();
							adapter.notifyDataSetChanged();
							
							popupWindow.dismiss();
							
						} catch (Exception e) {
							textViewResult.setText(EsyUtils.app.getString(R.string.wrong_format));
						}
					}
				});
				contentView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			}
		});
		// 删除
		view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.selectedData == null) {
					return;
				}
				// List.remove(Object) drops the first element equal to the selection.
				GlobalData.historyCheckPointList.remove(adapter.selectedData);
				HistoryCheckPoint.save();
				// The removed object must not stay selected, or a later Modify or Delete would act
				// on an entry no longer in the list.
				adapter.selectedData = null;
				adapter.notifyDataSetChanged();
			}
		});
		
		refresh();
		return view;
	}
	
	public void refresh() {
		// Removing any pending run first keeps at most one refresh queued, even when refresh is
		// called again while an earlier one is still posted.
		handler.removeCallbacks(refreshRunnable);
		refreshTitle();
		// refreshRunnable calls refresh again, so this repeats every refreshInterval until
		// onDestroy removes the callback.
		handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
	}
	
	public void refreshTitle() {
		((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.daily_check_point));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the self-posting loop so refreshTitle is not called after the fragment is
		// destroyed.
		handler.removeCallbacks(refreshRunnable);
	}
	
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
		public List<HistoryCheckPoint> list;
		/**
		 * The chosen row, or null for none; matched with equals and read by the fragment's Modify
		 * and Delete buttons.
		 */
		public HistoryCheckPoint selectedData = null;
		
		public RecyclerViewAdapter(List<HistoryCheckPoint> list) {
			this.list = list;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_check_point, parent, false);
			ViewHolder viewHolder = new ViewHolder(view);
			
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final HistoryCheckPoint data = list.get(position);
			
			holder.textViewShiftEnd.setText(data.hhmmText);
			// INVISIBLE rather than GONE keeps the highlight image's space in the row layout.
			holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ?
					View.VISIBLE : View.INVISIBLE);
			
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the selected row again clears the selection and tapping another row
					// moves it there; the whole list is redrawn so the old highlight is turned off
					// too.
					if (selectedData != null && selectedData.equals(data)) {
						selectedData = null;
					} else {
						selectedData = data;
					}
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
			TextView textViewShiftEnd;
			
			ViewHolder(View itemView) {
				super(itemView);
				imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
				textViewShiftEnd = (TextView) itemView.findViewById(R.id.textViewShiftEnd);
			}
		}
	}
}
