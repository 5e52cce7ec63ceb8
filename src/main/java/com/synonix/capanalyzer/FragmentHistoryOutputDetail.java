/*
 * Shows the full breakdown of one stored output record, the one placed in
 * GlobalData.lockedOutputData before this fragment is shown: its time, output, qualified rate,
 * total defective and a count per defect type, with label text from the record's settings for four
 * of them. Some rows are hidden depending on an enabled feature, the product id and the record's
 * work mode. The back button removes this fragment, and the load-settings button makes the
 * record's settings the current analysis settings and opens the advanced screen.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synonix.capanalyzer.data.AnalysisSettings;
import com.synonix.capanalyzer.data.GlobalConst;
import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.capanalyzer.data.OutputData;
import com.synonix.lib.EsyUtils;

public class FragmentHistoryOutputDetail extends Fragment {
	
	public FragmentHistoryOutputDetail() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_detail, container, false);
		
		view.findViewById(R.id.buttonBack).setOnClickListener(v -> {
			((MainActivity) EsyUtils.app).removeFragment(this);
		});
		
		view.findViewById(R.id.buttonLoadSettings).setOnClickListener(v -> {
			// Marks the current settings as taken from a history record.
			GlobalData.isHistorySettings = true;
			synchronized (GlobalData.lock) {
				// Assigns the record's settings object itself, not a copy, under the shared lock,
				// so later changes made through currentAnalysisSettings reach this record's
				// settings too.
				GlobalData.currentAnalysisSettings = GlobalData.lockedOutputData.settings;
			}
			((MainActivity) EsyUtils.app).showFragmentAdvanced();
		});
		
		// Must be non-null; every field below is read from it unchecked. The qualified rate is
		// truncated to two decimals as in the history list: output 3 with waste 1 shows "66.660%",
		// and output 0 shows "100.000%".
		OutputData outputData = GlobalData.lockedOutputData;
		
		((TextView) view.findViewById(R.id.textViewOverlappingObjectText)).setText(
				outputData.settings.getOverlappingObjectText());
		((TextView) view.findViewById(R.id.textViewMissingObjectText)).setText(
				outputData.settings.getMissingObjectText());
		((TextView) view.findViewById(R.id.textViewSurplusObjectText)).setText(
				outputData.settings.getSurplusObjectText());
		((TextView) view.findViewById(R.id.textViewGapDetectedText)).setText(
				outputData.settings.getGapDetectedObjectText());
		
		((TextView) view.findViewById(R.id.textViewTitle)).setText(outputData.getDateTime());
		((TextView) view.findViewById(R.id.textViewOutput)).setText(String.valueOf(outputData.output));
		((TextView) view.findViewById(R.id.textViewQualifiedRate)).setText(String.format("%.3f%%",
				(outputData.output > 0 ? Math.floor((outputData.output - outputData.getWaste()) * 10000f /
						outputData.output) / 100.0 : 100)));
		((TextView) view.findViewById(R.id.textViewDefective)).setText(String.valueOf(outputData.getWaste()));
		
		((TextView) view.findViewById(R.id.textViewSurplusObject)).setText(
				String.format("%d", outputData.wasteFragmentTooMany));
		((TextView) view.findViewById(R.id.textViewGapDetected)).setText(
				String.format("%d", outputData.wasteGap));
		((TextView) view.findViewById(R.id.textViewOverlappingObject)).setText(
				String.format("%d", outputData.wasteFragmentTooBig));
		((TextView) view.findViewById(R.id.textViewMissingObject)).setText(
				String.format("%d", outputData.wasteFragmentAbsent));
		((TextView) view.findViewById(R.id.textViewMisplacedObject)).setText(
				String.format("%d", outputData.wasteFragmentPhaseError));
		
		// When this feature is available, all eight high- and low-value bound views, labels and
		// counts alike, are hidden; their counts are still filled in below.
		boolean isHighVersion = GlobalData.isFeatureAvailable(GlobalConst.FEATURE_HIDE_HIGH_N_LOW_VALUE);
		
		view.findViewById(R.id.textViewHighValueOutOfUpperBoundText).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewHighValueOutOfUpperBound).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewHighValueOutOfLowerBoundText).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewHighValueOutOfLowerBound).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewLowValueOutOfUpperBoundText).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewLowValueOutOfUpperBound).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewLowValueOutOfLowerBoundText).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.textViewLowValueOutOfLowerBound).setVisibility(isHighVersion ? View.GONE : View.VISIBLE);
		
		((TextView) view.findViewById(R.id.textViewHighValueOutOfUpperBound)).setText(
				String.format("%d", outputData.wasteHighValueOutOfUpperBound));
		((TextView) view.findViewById(R.id.textViewHighValueOutOfLowerBound)).setText(
				String.format("%d", outputData.wasteHighValueOutOfLowerBound));
		((TextView) view.findViewById(R.id.textViewLowValueOutOfUpperBound)).setText(
				String.format("%d", outputData.wasteLowValueOutOfUpperBound));
		((TextView) view.findViewById(R.id.textViewLowValueOutOfLowerBound)).setText(
				String.format("%d", outputData.wasteLowValueOutOfLowerBound));
		
		TextView textViewRupturedCapsuleText = (TextView) view.findViewById(R.id.textViewRupturedCapsuleText);
		TextView textViewRupturedCapsule = (TextView) view.findViewById(R.id.textViewRupturedCapsule);
		
		// The ruptured-capsule row shows only for the capsule and ternary composite work modes, and
		// never on the internal analyzer.
		if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0) {
			// The work mode comes from the record's own settings, not the current ones.
			textViewRupturedCapsuleText.setVisibility((outputData.settings.workMode == AnalysisSettings.WORK_MODE_CAPSULE
					|| outputData.settings.workMode == AnalysisSettings.WORK_MODE_TERNARY_COMPOSITE) ? View.VISIBLE : View.GONE);
		} else {
			textViewRupturedCapsuleText.setVisibility(View.GONE);
		}
		
		// The value copies the label's visibility, so this must follow the branch above.
		textViewRupturedCapsule.setVisibility(textViewRupturedCapsuleText.getVisibility());
		// Shows the leaked count with its share of output truncated to two decimals: 1 leaked out
		// of 3 gives floor(10000 / 3) = 3333, shown as "1(33.33%)"; output 0 gives "1(0.00%)".
		textViewRupturedCapsule.setText(String.format("%d(%.2f%%)", outputData.wasteCapsuleLeaked,
				(outputData.output > 0 ? Math.floor(outputData.wasteCapsuleLeaked * 10000f /
						outputData.output) / 100.0 : 0)));
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
