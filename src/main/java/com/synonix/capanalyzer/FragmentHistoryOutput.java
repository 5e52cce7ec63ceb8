/*
 * Pages through stored OutputData records by timestamp, DB_QUERY_SIZE rows at a time, and shows
 * each page newest first with name, date, output, defect count and qualified rate. pageDown and
 * pageUp move to older or newer records by querying from the timestamp at the bottom or top of the
 * current page, and pageRefresh reloads the page from its top timestamp. The adapter's list and
 * selectedData are the shared state: each page load replaces the list and clears the selection,
 * and the delete, clear and detail buttons act on that selection. The title is re-set on a
 * repeating timer.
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
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistoryOutput extends Fragment {
	
	private Handler handler = new Handler();
	private Runnable refreshRunnable = ()-> refresh();
	/**
	 * Rows per page, passed as the limit of every query.
	 */
	public static final int DB_QUERY_SIZE = 11;
	
	public RecyclerViewHistoryAdapter adapter;
	
	public FragmentHistoryOutput() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		
		view.findViewById(R.id.buttonPageUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageUp();
			}
		});
		view.findViewById(R.id.buttonPageDown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageDown();
			}
		});
		view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.selectedData == null) {
					return;
				}
				synchronized (GlobalData.lock) {
					OutputData.deleteOutputData(adapter.selectedData.timeStamp);
				}
				// Deleting the only row on the page would leave it blank, so the view moves to the
				// newer page instead. With no newer records pageUp leaves the page as it is, so it
				// is reloaded.
				if (adapter.list.size() <= 1) {
					pageUp();
					// pageUp clears selectedData only when it loads a page, so a selection still
					// set here means no newer records existed and the current page must be
					// reloaded to drop the deleted row.
					if (adapter.selectedData != null) {
						pageRefresh();
					}
				} else {
					pageRefresh();
				}
			}
		});
		view.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.show(getResources().getString(R.string.clear_history_ouput_prompt),
						MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
							@Override
							public void onResult(View v, int result) {
								if (result == MessageBox.RESULT_OK) {
									// Empties the store, then the on-screen list in place; nothing
									// is queried again.
									OutputData.clearAll();
									adapter.list.clear();
									adapter.selectedData = null;
									adapter.notifyDataSetChanged();
								}
							}
						});
			}
		});
		view.findViewById(R.id.buttonDetail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.selectedData == null) {
					return;
				}
				// The detail fragment reads this record when it builds its view, so it must be set
				// before that fragment is shown.
				GlobalData.lockedOutputData = adapter.selectedData;
				((MainActivity) EsyUtils.app).showFragmentHistoryOutputDataDetail();
			}
		});
		
		RecyclerView recyclerView = view.findViewById(R.id.recyclerViewAlert);
		recyclerView.setLayoutManager(new LinearLayoutManager(EsyUtils.app,
				LinearLayoutManager.VERTICAL, false));
		adapter = new RecyclerViewHistoryAdapter(new ArrayList<>());
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		
		// Starts on the newest page: with an empty list pageDown queries from one day past now.
		pageDown();
		
		refresh();
		return view;
	}
	
	public void pageUp() {
		long timeStart = System.currentTimeMillis();
		if (adapter.list != null && !adapter.list.isEmpty()) {
			// Newest shown timestamp; the query asks for rows after it in ascending order, giving
			// the nearest newer ones.
			timeStart = adapter.list.get(0).timeStamp;
		}
		List<OutputData> list = OutputData.loadList(timeStart, DB_QUERY_SIZE, ">", "ASC");
		if (list.isEmpty()) {
			return;
		}
		// The ascending result is turned to descending so the page reads newest first, matching
		// pageDown.
		list.sort((o1, o2)-> o1.timeStamp > o2.timeStamp ? -1 : 1);
		adapter.list = list;
		adapter.selectedData = null;
		adapter.notifyDataSetChanged();
	}
	
	public void pageDown() {
		// 24 * 3600 * 1000 is 86,400,000 ms, so records stamped up to a day ahead of the device
		// clock still appear on the first page.
		long timeEnd = System.currentTimeMillis() + 24 * 3600 * 1000;
		if (adapter.list != null && !adapter.list.isEmpty()) {
			// Oldest shown timestamp; the query asks for strictly older rows, newest first.
			timeEnd = adapter.list.get(adapter.list.size() - 1).timeStamp;
		}
		List<OutputData> list = OutputData.loadList(timeEnd, DB_QUERY_SIZE, "<", "DESC");
		if (list.isEmpty()) {
			return;
		}
		adapter.list = list;
		adapter.selectedData = null;
		adapter.notifyDataSetChanged();
	}
	
	public void pageRefresh() {
		long timeStart = System.currentTimeMillis();
		if (adapter.list != null && !adapter.list.isEmpty()) {
			timeStart = adapter.list.get(0).timeStamp;
		}
		// "<=" keeps the top row itself; unlike the page moves, an empty result is accepted and
		// leaves an empty page.
		adapter.list = OutputData.loadList(timeStart, DB_QUERY_SIZE, "<=", "DESC");
		adapter.selectedData = null;
		adapter.notifyDataSetChanged();
	}
	
	public void refreshTitle() {
		((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.history_output));
	}
	
	public void refresh() {
		handler.removeCallbacks(refreshRunnable);
		refreshTitle();
		handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(refreshRunnable);
	}
	
	public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.ViewHolder> {
		
		private List<OutputData> list;
		private OutputData selectedData;
		
		public RecyclerViewHistoryAdapter(List<OutputData> list) {
			this.list = list;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
			ViewHolder viewHolder = new ViewHolder(view);
			
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final OutputData data = list.get(position);
			
			holder.textViewName.setText(data.settings.name);
			holder.textViewDate.setText(data.getDateTime());
			holder.textViewOutput.setText(String.valueOf(data.output));
			// The rate below is (output - waste) / output as a percentage truncated to two
			// decimals: output 3 with waste 1 gives floor(2 * 10000 / 3) = 6666, shown as
			// "66.660%"; output 0 shows "100.000%".
			holder.textViewDefective.setText(String.valueOf(data.getWaste()));
			holder.textViewQualifiedRate.setText(
					String.format("%.3f%%", (data.output > 0
							? Math.floor((data.output - data.getWaste()) * 100f * 100 / data.output) / 100.0 : 100)));
			// Called on data, so a null selectedData simply means no highlight.
			holder.imageViewBg.setVisibility(data.equals(selectedData) ? View.VISIBLE : View.INVISIBLE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the daily check point list, a tap always selects and never clears the
					// selection.
					selectedData = data;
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
			TextView textViewName;
			TextView textViewDate;
			TextView textViewOutput;
			TextView textViewDefective;
			TextView textViewQualifiedRate;
			
			ViewHolder(View itemView) {
				super(itemView);
				imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
				textViewName = (TextView) itemView.findViewById(R.id.textViewName);
				textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
				textViewOutput = (TextView) itemView.findViewById(R.id.textViewOutput);
				textViewDefective = (TextView) itemView.findViewById(R.id.textViewDefective);
				textViewQualifiedRate = (TextView) itemView.findViewById(R.id.textViewQualifiedRate);
			}
		}
	}
}
