/*
 * Keeps a sorted list of daily check point times, stored as JSON under the global setting
 * dailyShiftEndList and held in GlobalData.historyCheckPointList. load parses and sorts the list,
 * save writes it back, and getCurrentCheckPointTimeStamp turns the next check point after a given
 * moment into epoch milliseconds. That lookup relies on the ascending order that load produces.
 */
package com.synonix.capanalyzer.data;

import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Unknown JSON fields are skipped, and getLocalTime is ignored, so only hhmmText is written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryCheckPoint {
    public String hhmmText;

    @JsonIgnore
    public LocalTime getLocalTime() {
        // hhmmText must be an ISO local time such as 08:30; anything else throws
        // DateTimeParseException.
        return LocalTime.parse(this.hhmmText);
    }

    public static void load() {
        String dailyShiftEndListText = GlobalData.getGlobalSettingsItem("dailyShiftEndList");
        if (dailyShiftEndListText != null) {
            try {
                GlobalData.historyCheckPointList = EsyUtils.om.readValue(dailyShiftEndListText, new TypeReference<ArrayList<HistoryCheckPoint>>(){});
                // A single entry with a null time discards the whole list, not just that entry.
                boolean hasEmpty = false;
                for (HistoryCheckPoint checkPoint : GlobalData.historyCheckPointList) {
                    if (checkPoint.hhmmText == null) {
                        hasEmpty = true;
                        break;
                    }
                }
                if (hasEmpty) {
                    GlobalData.historyCheckPointList.clear();
                }
                // Sorting parses every entry, so an unparsable time throws here and the catch
                // below replaces the list with an empty one.
                Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                    @Override
                    public int compare(HistoryCheckPoint a, HistoryCheckPoint b) {
                        return a.getLocalTime().compareTo(b.getLocalTime());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.historyCheckPointList = new ArrayList<>();
            }
        } else {
            GlobalData.historyCheckPointList = new ArrayList<>();
        }
    }

    public static void save() {
        try {
            GlobalData.setGlobalSettingsItem("dailyShiftEndList", EsyUtils.om.writeValueAsString(GlobalData.historyCheckPointList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the sorted list and returns the first of today's check points that is later than
     * lastTickTime, where today means the current date on the device rather than the date of
     * lastTickTime. With check points 08:00 and 20:00 and lastTickTime at 12:00 today, it returns
     * 20:00 today; at 21:30 none qualify, so it returns 08:00 tomorrow. The list must hold at
     * least one entry, because the fallback reads index 0.
     */
    public static long getCurrentCheckPointTimeStamp(long lastTickTime) {
        for (int i = 0; i < GlobalData.historyCheckPointList.size(); i++) {
            LocalTime checkPointHHMM = LocalTime.parse(GlobalData.historyCheckPointList.get(i).hhmmText);
            Calendar checkPointTime = Calendar.getInstance();
            checkPointTime.set(Calendar.HOUR_OF_DAY, checkPointHHMM.getHour());
            checkPointTime.set(Calendar.MINUTE, checkPointHHMM.getMinute());
            checkPointTime.set(Calendar.SECOND, 0);
            checkPointTime.set(Calendar.MILLISECOND, 0);
            if (checkPointTime.getTimeInMillis() > lastTickTime) {
                return checkPointTime.getTimeInMillis();
            }
        }

        // 今天的检查点都已过去，取明天的第一个检查点
        LocalTime checkPointHHMM = LocalTime.parse(GlobalData.historyCheckPointList.get(0).hhmmText);
        Calendar checkPointTime = Calendar.getInstance();
        checkPointTime.set(Calendar.HOUR_OF_DAY, checkPointHHMM.getHour());
        checkPointTime.set(Calendar.MINUTE, checkPointHHMM.getMinute());
        checkPointTime.set(Calendar.SECOND, 0);
        checkPointTime.set(Calendar.MILLISECOND, 0);
        checkPointTime.add(Calendar.DATE, 1);
        return checkPointTime.getTimeInMillis();
    }
}
