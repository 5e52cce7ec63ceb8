/*
 * Shows saved output records in a list and lets the user select rows by tapping, delete the
 * selected records, or clear everything after a confirmation prompt. onCreateView copies the
 * records into a local list while holding GlobalData.lock and hands that list to the adapter. The
 * two button handlers change both storage and that list, then refresh the adapter. The adapter's
 * selectedList is shared between the row click handlers, which toggle entries, and the delete
 * button, which consumes it.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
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

public class FragmentHistory extends Fragment{
	/**
	 * Assigned near the end of onCreateView and read by the button handlers and the row click
	 * listeners, which can only fire once the view exists.
	 */
	public RecyclerViewHistoryAdapter adapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.history));

		rootView.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (GlobalData.lock) {
					// Selected items are removed from the database and the adapter's copy
					// together, while still holding the lock.
					for (OutputData data : adapter.selectedList) {
						OutputData.deleteOutputData(data.timeStamp);
						adapter.list.remove(data);
					}
				}
				// Emptied after the loop so the removed records stop counting as selected for the
				// next delete.
				adapter.selectedList.clear();
				adapter.notifyDataSetChanged();
			}
		});
		rootView.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.show(getResources().getString(R.string.clear_history_ouput_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
					@Override
					public void onResult(View view, int btValue) {
						if (btValue == MessageBox.RESULT_OK) {
							// Runs only when the user confirms with OK; the local list is then
							// emptied so the view matches the cleared storage.
							OutputData.clearAll();

							adapter.list.clear();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});

		// The adapter works on its own copy taken under the lock, so deleting or clearing must
		// update both this copy and the database.
		List<OutputData> list = new ArrayList<>();
		synchronized (GlobalData.lock) {
			// The largest long and int values are passed as the bound and the count, together with
			// the "<=" comparison and "DESC" order.
			list.addAll(OutputData.loadList(Long.MAX_VALUE, Integer.MAX_VALUE, "<=", "DESC"));
		}
		RecyclerView recyclerViewAlert = (RecyclerView) rootView.findViewById(R.id.recyclerViewAlert);

		LinearLayoutManager manager = new LinearLayoutManager(EsyUtils.app,LinearLayoutManager.VERTICAL,false);
		recyclerViewAlert.setLayoutManager(manager);
		adapter = new RecyclerViewHistoryAdapter(list);
		recyclerViewAlert.setItemAnimator(new DefaultItemAnimator());
		recyclerViewAlert.setAdapter(adapter);
		return rootView;
	}

	public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter<RecyclerViewHistoryAdapter.ViewHolder> {
		private List<OutputData> list;
		private List<OutputData> selectedList = new ArrayList<>();

		public RecyclerViewHistoryAdapter(List<OutputData> list) {
			this.list = list;
		}

		@Override
		public RecyclerViewHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
			RecyclerViewHistoryAdapter.ViewHolder viewHolder = new RecyclerViewHistoryAdapter.ViewHolder(view);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final RecyclerViewHistoryAdapter.ViewHolder holder, int position) {
			// Declared final so the click listener below toggles this exact record.
			final OutputData data = list.get(position);

			holder.textViewStickName.setText(data.settings.name);
			holder.textViewDate.setText(data.getDateTime());
			holder.textViewOutput.setText(String.valueOf(data.output));
			holder.textViewWaste.setText(String.valueOf(data.getWaste()));
			// Qualified rate is (output - waste) / output as a percentage; for example output 200
			// and waste 10 gives 95.00%. Because of the 100f factor this is float division, so an
			// output of 0 produces NaN or infinity instead of throwing.
			holder.textViewQualifiedRate.setText(String.format("%.2f%%", 100f * (data.output - data.getWaste()) / data.output));

			// The lookup uses equals, so the highlight image is shown only for records currently
			// in selectedList.
			holder.imageViewBg.setVisibility(selectedList.indexOf(data) == -1 ? View.INVISIBLE : View.VISIBLE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row toggles it: it is added if absent and removed if present, so a
					// record is never listed twice.
					if (selectedList.indexOf(data) == -1) {
						selectedList.add(data);
					} else {
						selectedList.remove(data);
					}

					// A full refresh rebinds every row so each highlight matches the new
					// selection.
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		/**
		 * Finds each row's child views once when the row is inflated, so binding only sets their
		 * values.
		 */
		class ViewHolder extends RecyclerView.ViewHolder {
			ImageView imageViewBg;
			TextView textViewStickName, textViewDate, textViewOutput, textViewWaste, textViewQualifiedRate;

			ViewHolder(View itemView) {
				super(itemView);

				imageViewBg = (ImageView) itemView.findViewById(R.id.imageViewBg);
				textViewStickName = (TextView) itemView.findViewById(R.id.textViewStickName);
				textViewDate = (TextView) itemView.findViewById(R.id.textViewDate);
				textViewOutput = (TextView) itemView.findViewById(R.id.textViewOutput);
				textViewWaste = (TextView) itemView.findViewById(R.id.textViewWaste);
				textViewQualifiedRate = (TextView) itemView.findViewById(R.id.textViewQualifiedRate);
			}
		}
	}
}
