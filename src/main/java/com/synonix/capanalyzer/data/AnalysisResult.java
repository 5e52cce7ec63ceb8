/*
 * Turns one frame of sampled readings into a list of detected objects and at most one alert, then
 * offers derived views of that result. calculate() is the entry point: it resets the alert from
 * the gap count, checks the buffer length, clears objectList, snapshots the global settings under
 * GlobalData.lock and runs either calPureStick (segment averaging) or calNormal (peak and trough
 * detection). Both paths report through setAlert, where the first alert raised wins. settings is
 * null after construction, so toRecord and getPhaseDeviation need calculate (or an assigned
 * settings) to have run first. clone() deep-copies settings, sampleBuffer and objectList.
 */
package com.synonix.capanalyzer.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class AnalysisResult implements Cloneable {
    public int adcSampleActive;
    public AnalysisSettings settings;//帧对应的分析设置

    public int versionCode;
    public int curDensity;
    public int mcuProgramVersion;

    public String ip;

    /**
     * Raw sample values that calculate analyses; left null by the constructor, so it must be
     * assigned before calculate or clone.
     */
    public int[] sampleBuffer;
    /**
     * Expected sample count; calculate raises a data-overflow alert when it differs from
     * sampleBuffer.length, and the encoder check and precision math use it.
     */
    public int sampleCount;

    public int stickStart;

    /**
     * Holds one alert code; setAlert only replaces Alert.TYPE_NONE, so the first problem found is
     * the one kept.
     */
    public int alert;

    public int sampleTime;

    public int analysisTime;
    public long sampleInterval;
    public long timeStamp;


    /**
     * Objects found by the last calculate, in sample order; cleared at the start of every
     * calculate.
     */
    public ArrayList<Object> objectList;

    /**
     * More than one gap makes calculate start with a gap alert instead of none.
     */
    public int gapCount;

    /**
     * Per-frame summary built by toRecord: the timestamp plus one fragment per object, capped at
     * AnalysisSettings.OBJECT_SETTINGS_MAX.
     */
    public static class Record {
        public long timeStamp;
        public ArrayList<RecordFragment> fragmentList = new ArrayList<>();// 分析结果列表
    }

    /**
     * Either absolute values or ratios to the material standards, chosen by
     * settings.usePercentange; phase is always the offset from the standard phase.
     */
    public static class RecordFragment {
        public float height;
        public float phase;//相位
        public float width;//宽度
        public float highValue;//波峰
        public float lowValue;//波谷
    }

    /**
     * One detected object; peak and trough fields are indices into sampleBuffer, phase and width
     * are in stick-length units. The name hides java.lang.Object inside this class, which is why
     * clone methods spell out java.lang.Object.
     */
    public static class Object implements Cloneable {
        public float phase;//相位
        public float width;//宽度
        public int highValue;//波峰
        public int lowValue;//波谷

        public int peakStart;//波峰起点index
        public int peakEnd;//波峰终点index
        public int troughStart;//波谷起点index
        public int troughEnd;//波谷终点index

        /**
         * Reads tag-length-value records: a short tag, a short length, then the value. Known tags
         * read one short value and leave the length unused; any other tag skips length bytes. Tag
         * 1199 also goes through the skip, then ends the loop, so it closes the object. Values are
         * signed 16-bit in the buffer's byte order; phase and width are hundredths, e.g. raw 1250
         * becomes 12.5. A buffer without tag 1199 runs until getShort throws
         * BufferUnderflowException.
         */
        public void decode(ByteBuffer byteBuffer) {
            short frag = -1;
            while (frag != 1199) {
                frag = byteBuffer.getShort();
                int ml = byteBuffer.getShort();
                switch (frag) {
                    case 1101:
                        highValue = byteBuffer.getShort();
                        break;
                    case 1102:
                        lowValue = byteBuffer.getShort();
                        break;
                    case 1103:
                        phase = byteBuffer.getShort() / 100.0f;
                        break;
                    case 1104:
                        width = byteBuffer.getShort() / 100.0f;
                        break;
                    case 1105:
                        peakStart = byteBuffer.getShort();
                        break;
                    case 1106:
                        peakEnd = byteBuffer.getShort();
                        break;
                    case 1107:
                        troughStart = byteBuffer.getShort();
                        break;
                    case 1108:
                        troughEnd = byteBuffer.getShort();
                        break;
                    default:
                        ((Buffer) byteBuffer).position(byteBuffer.position() + ml);
                }
            }
        }

        @JsonIgnore
        @Override
        public java.lang.Object clone() {
            // All fields are primitives, so the shallow copy from super.clone is a full copy; on
            // an exception null is returned.
            Object obj = null;
            try {
                obj = (Object) super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }

        @JsonIgnore
        public int getHeight() {
            // Peak-to-trough height, e.g. high 900 and low 300 give 600; @JsonIgnore keeps it out
            // of JSON as a property.
            return highValue - lowValue;
        }
    }

    public AnalysisResult() {
        settings = null;
        // Records the build version from GlobalData at creation time.
        versionCode = GlobalData.versionCode;
        curDensity = 0;
        mcuProgramVersion = 0;

        alert = Alert.TYPE_NONE;
        adcSampleActive = 0;
        stickStart = 0;
        sampleCount = 0;

        analysisTime = 0;
        gapCount = 0;

        sampleTime = 0;

        sampleInterval = 0;
        objectList = new ArrayList<>();
    }

    /**
     * First-wins: once alert is set, later calls do nothing until calculate resets alert. For
     * example, a missing-object alert stays even if a side object is found afterwards.
     */
    public void setAlert(int curAlert){
        if(alert==Alert.TYPE_NONE){
            alert = curAlert;
        }
    }

    /**
     * Stick length covered by one sample, e.g. stickLength 100 over 400 samples gives 0.25; null
     * settings, zero length or zero count return 0 instead of dividing.
     */
    public float getSamplePrecision(AnalysisSettings currentAnalysisSettings) {
        if (currentAnalysisSettings == null || currentAnalysisSettings.stickLength == 0 || sampleCount == 0)
            return 0;
        return currentAnalysisSettings.stickLength * 1.0f / sampleCount;
    }

    @JsonIgnore
    @Override
    public java.lang.Object clone() {
        // Deep copy: settings, the sample array and every object are copied, so the clone can be
        // changed without touching this result. settings and sampleBuffer must be non-null here.
        AnalysisResult obj = null;
        try {
            obj = (AnalysisResult) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        obj.settings = (AnalysisSettings) settings.clone();

        obj.sampleBuffer = sampleBuffer.clone();

        obj.objectList = new ArrayList<>();
        for (Object f : objectList) {
            obj.objectList.add((Object) f.clone());
        }
        return obj;
    }

    /**
     * Returns the mean phase offset only when every object lies outside the band stdPhase ±
     * (ardCompletePrecision + per-sample precision) on the same side. An object inside the band,
     * or a sign change against the running sum, gives 0. Example: band 0.75, offsets +1.0 and +2.0
     * sum to 3.0 and average 1.5; offsets +1.0 and -1.0 stop at the second and return 0.
     */
    @JsonIgnore
    public float getPhaseDeviation() {//获取平均偏差
        float deviation = 0;
        if (sampleCount == 0 || objectList.isEmpty()) return deviation;
        // Per-sample precision widens the band by one sample's length, same as getSamplePrecision.
        float pd = settings.stickLength * 1.0f / sampleCount;

        for (int i = 0; i < objectList.size(); i++) {
            Object obj = objectList.get(i);
            if (obj.phase - settings.objectSettingsList[i].stdPhase > settings.ardCompletePrecision + pd) {
                if (deviation < 0) {
                    deviation = 0;
                    break;
                }
                deviation += (obj.phase - settings.objectSettingsList[i].stdPhase);
            } else if (obj.phase - settings.objectSettingsList[i].stdPhase < (settings.ardCompletePrecision + pd) * -1) {
                if (deviation > 0) {
                    deviation = 0;
                    break;
                }
                deviation += (obj.phase - settings.objectSettingsList[i].stdPhase);
            } else {
                deviation = 0;
                break;
            }
        }
        // After a break deviation is already 0, so dividing still returns 0.
        deviation /= objectList.size();
        return deviation;
    }

    @JsonIgnore
    public Record toRecord() {
        Record ratioRes = new Record();
        ratioRes.timeStamp = timeStamp;

        // Indexes objectSettingsList by the same i, so it needs at least that many entries.
        for (int i = 0; i < Math.min(AnalysisSettings.OBJECT_SETTINGS_MAX, objectList.size()); i++) {
            RecordFragment rObj = new RecordFragment();
            AnalysisSettings.MaterialSettings material = settings.getMaterial(i);
            Object obj = objectList.get(i);
            rObj.phase = obj.phase - settings.objectSettingsList[i].stdPhase;
            if (settings.usePercentange) {
                rObj.height = material.getStdHeight() > 0 ? obj.getHeight() * 1.0f / material.getStdHeight() : 1;
                rObj.width = material.stdWidth > 0 ? obj.width * 1.0f / material.stdWidth : 1;
                rObj.highValue = material.stdHighValue > 0 ? obj.highValue * 1.0f / material.stdHighValue : 1;
                rObj.lowValue = material.stdLowValue > 0 ? obj.lowValue * 1.0f / material.stdLowValue : 1;
            } else {
                rObj.height = obj.getHeight();
                rObj.width = obj.width;
                rObj.highValue = obj.highValue;
                rObj.lowValue = obj.lowValue;
            }
            ratioRes.fragmentList.add(rObj);
        }
        return ratioRes;
    }

    @JsonIgnore
    void calPureStickFragment(ArrayList<Integer> dataList) {
        int[] sortedDataList = new int[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            sortedDataList[i] = dataList.get(i);
        }
        Arrays.sort(sortedDataList);
        Object fragment = new Object();
        int calCount = (int) (sortedDataList.length * settings.celluloseAcetateCalFactor);
        int highValue = 0;
        for (int i = 0; i < calCount; i++) {
            highValue += sortedDataList[sortedDataList.length - 1 - i];
        }
        fragment.highValue = calCount > 0 ? highValue / calCount : 0;

        int lowValue = 0;
        for (int i = 0; i < calCount; i++) {
            lowValue += sortedDataList[i];
        }
        fragment.lowValue = calCount > 0 ? lowValue / calCount : 0;
        objectList.add(fragment);
        // Material is looked up after the add, so it matches the index of this fragment.
        AnalysisSettings.MaterialSettings material = settings.getMaterial(objectList.size() - 1);
        // The extreme lower-bound check only runs when the global product id equals
        // GlobalConst.PRODUCT_ID_INT_ANALYZER.
        if(GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER)==0){
            if (fragment.lowValue < material.stdLowValue - settings.lowValueExtremeLowerLimit) {
                setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_EXTREME_LOWER_BOUND);
            }
        }
        // Percentage mode multiplies standards by the factors (stdHighValue 800 × 1.1 alerts above
        // 880); otherwise factors are absolute offsets (800 + 50 alerts above 850).
        if (settings.usePercentange) {
            if (fragment.getHeight() > material.heightUpperBoundFactor * material.getStdHeight()) {
                setAlert(Alert.TYPE_DENSITY_DIFF_OUT_OF_UPPER_BOUND);
            }
            if (fragment.getHeight() < material.heightLowerBoundFactor * material.getStdHeight()) {
                setAlert(Alert.TYPE_DENSITY_DIFF_OUT_OF_LOWER_BOUND);
            }
            if (fragment.highValue > material.highValueUpperBoundFactor * material.stdHighValue) {//高值高过标准
                setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND);
            }
            if (fragment.highValue < material.highValueLowerBoundFactor * material.stdHighValue) {//高值低于标准
                setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND);
            }
            if (fragment.lowValue > material.lowValueUpperBoundFactor * material.stdLowValue) {//低值高过标准
                setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND);
            }
            if (fragment.lowValue < material.lowValueLowerBoundFactor * material.stdLowValue) {//低值低于标准
                setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND);
            }
        } else {
            if (fragment.getHeight() > material.getStdHeight() + material.heightUpperBoundFactor) {
                setAlert(Alert.TYPE_DENSITY_DIFF_OUT_OF_UPPER_BOUND);
            }
            if (fragment.getHeight() < material.getStdHeight() - material.heightLowerBoundFactor) {
                setAlert(Alert.TYPE_DENSITY_DIFF_OUT_OF_LOWER_BOUND);
            }
            if (fragment.highValue > material.stdHighValue + material.highValueUpperBoundFactor) {//高值高过标准
                setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND);
            }
            if (fragment.highValue < material.stdHighValue - material.highValueLowerBoundFactor) {//高值低于标准
                setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND);
            }
            if (fragment.lowValue > material.stdLowValue + material.lowValueUpperBoundFactor) {//低值高过标准
                setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND);
            }
            if (fragment.lowValue < material.stdLowValue - material.lowValueLowerBoundFactor) {//低值低于标准
                setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND);
            }
        }
    }

    //针对醋酸纤维素胶囊的分析
    @JsonIgnore
    void calPureStick() {
        ArrayList<Integer> tempSortedDataList = new ArrayList<Integer>();
        for (int i = 0; i < sampleBuffer.length; i++) {
            float iPos = i * 1.0f * settings.stickLength / sampleBuffer.length;
            boolean iPosIgnored = false;
            for (AnalysisSettings.IgnoreField ignoreField : settings.ignoreFieldList) {
                if (iPos >= ignoreField.startPoint && iPos < ignoreField.endPoint) {
                    iPosIgnored = true;
                    break;
                }
            }
            if (iPosIgnored) {//忽略区域将数据分段计算
                if (!tempSortedDataList.isEmpty()) {
                    calPureStickFragment(tempSortedDataList);
                    tempSortedDataList.clear();
                }
            } else {
                tempSortedDataList.add(sampleBuffer[i]);
            }
        }
        // Flushes the last run, which has no ignored sample after it.
        if (!tempSortedDataList.isEmpty()) {
            calPureStickFragment(tempSortedDataList);
        }
    }

    /**
     * Marks one local extreme in sampleBuffer; calNormal keeps these in index order.
     */
    public static class CheckPoint {
        public CheckPoint(int index, boolean isPeak) {
            this.index = index;
            this.isPeak = isPeak;
        }

        public boolean isPeak;//表示是否为波峰
        public int index;//表示波峰或波谷对应的位置
    }

    @JsonIgnore
    void calNormal() {
        // Half-window in samples, e.g. peakCheckWidth 4 with 400 samples on a 100-long stick gives
        // 8 samples on each side.
        int peakCheckSampleCount = (int) (settings.peakCheckWidth / 2.0f * sampleBuffer.length / settings.stickLength);//一半长度
        int troughCheckSampleCount = (int) (settings.troughCheckWidth / 2.0f * sampleBuffer.length / settings.stickLength);//一半长度
        // The outer scan skips the smaller half-window at each end; inner loops still bounds-check
        // j because the larger window can run past the ends.
        int checkSampleCount = Math.min(peakCheckSampleCount, troughCheckSampleCount);//总是用小值判断

        int cpStart = 0;//检查点数量
        CheckPoint[] cpList = new CheckPoint[sampleBuffer.length];//记录所有波峰波谷点

        // A trough sentinel at index 0 gives the first peak a left trough; a matching one is added
        // at the last index after the scan.
        cpList[cpStart++] = new CheckPoint(0, false);
        boolean[] adcSampleDataIgnoreArray = new boolean[sampleBuffer.length];//检测点是否被忽略

        for (int i = 0; i < sampleBuffer.length; i++) {
            // Integer math truncates the position, e.g. sample 41 of 400 on a 100-long stick maps
            // to 10.
            int pos = settings.stickLength * i / sampleBuffer.length;
            boolean posIgnored = false;
            for (AnalysisSettings.IgnoreField ignoreField : settings.ignoreFieldList) {
                if (pos >= ignoreField.startPoint && pos < ignoreField.endPoint) {
                    posIgnored = true;
                    break;
                }
            }
            adcSampleDataIgnoreArray[i] = posIgnored;
        }
        for (int i = checkSampleCount; i < sampleBuffer.length - checkSampleCount; i++) {//i表示检测点
            if (adcSampleDataIgnoreArray[i]) continue;//被忽略区域
            //根据和周围点的关系判断是否为波峰
            boolean isPeak = true;
            // The window minimum starts at 4096, so it only drops when a window sample is lower.
            int branchMin = 4096;//采样点下左右队列最小值（所属分支）
            // A peak needs every non-ignored sample in its window, including itself, to be no more
            // than peakTolerance above it.
            for (int j = i - peakCheckSampleCount; j <= i + peakCheckSampleCount; j++) {
                if (j < 0 || j >= sampleBuffer.length || adcSampleDataIgnoreArray[j]) continue;
                if (sampleBuffer[j] - sampleBuffer[i] <= settings.peakTolerance) {//波峰左右点允许略大
                    branchMin = Math.min(branchMin, sampleBuffer[j]);
                } else {
                    isPeak = false;
                    break;
                }
            }
            // A peak must also rise more than peakCheckHeightThreshold above the window minimum,
            // e.g. 900 over a minimum of 400 passes a threshold of 200. A sample accepted as a
            // peak is not tested as a trough.
            if (isPeak && sampleBuffer[i] - branchMin > settings.peakCheckHeightThreshold) {
                cpList[cpStart++] = new CheckPoint(i, true);
                continue;
            }

            //根据和周围点的关系判断是否为波谷
            boolean isTrough = true;
            int branchMax = 0;//采样点下左右队列最大值（所属分支）
            // Trough mirror of the peak test: no window sample may lie more than troughTolerance
            // below it.
            for (int j = i - troughCheckSampleCount; j <= i + troughCheckSampleCount; j++) {
                if (j < 0 || j >= sampleBuffer.length || adcSampleDataIgnoreArray[j]) continue;
                if (sampleBuffer[i] - sampleBuffer[j] <= settings.troughTolerance) {
                    branchMax = Math.max(branchMax, sampleBuffer[j]);
                } else {
                    isTrough = false;
                    break;
                }
            }

            if (isTrough && branchMax - sampleBuffer[i] > settings.troughCheckHeightThreshold) {
                cpList[cpStart++] = new CheckPoint(i, false);
            }
        }
        cpList[cpStart++] = new CheckPoint(sampleBuffer.length - 1, false);
        int ci = 0;

        // Walks runs of same-type checkpoints. The last trough of a run is the left trough, the
        // peak run spans beginIndex..endIndex, and the next entry is the right trough. Example:
        // T0, T50, P60, P62, T90, T399 gives trough 50, peaks 60..62, trough 90. The ci++ at the
        // end moves to T90, which becomes the next left trough.
        while (ci < cpStart) {
            int lastTroughIndex = cpList[ci].index;
            while (ci < cpStart - 1 && (cpList[ci].isPeak == cpList[ci + 1].isPeak)) {
                lastTroughIndex = cpList[++ci].index;
            }

            // The trough run reached the end sentinel, so no peak is left to pair.
            if (ci == cpStart - 1) {//剩下一个波谷，结束
                break;
            }
            ci++;
            int beginIndex = cpList[ci].index;
            int endIndex = beginIndex;
            while ((ci < cpStart - 1 && (cpList[ci].isPeak == cpList[ci + 1].isPeak))) {
                endIndex = cpList[++ci].index;
            }
            // The end sentinel is a trough, so a peak run always stops before it and ci + 1 is in
            // range.
            int nextTroughIndex = cpList[ci + 1].index;

            int highValue = 0;
            // Takes the maximum over every sample from the first to the last peak of the run, not
            // only the peak points.
            for (int i = beginIndex; i <= endIndex; i++) {
                highValue = Math.max(sampleBuffer[i], highValue);
            }

            int lowValue;
            // Except on the INT analyzer product, an object touching a sentinel trough uses the
            // higher trough; otherwise the troughs are averaged, e.g. 300 and 340 give 320
            // normally and 340 at an edge.
            if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) != 0 &&(lastTroughIndex == 0 || nextTroughIndex == sampleBuffer.length - 1)) {
                //当前波峰是首个或者最后的波峰时，取较大的波谷值
                lowValue = Math.max(sampleBuffer[lastTroughIndex], sampleBuffer[nextTroughIndex]);
            } else {
                lowValue = (sampleBuffer[lastTroughIndex] + sampleBuffer[nextTroughIndex]) / 2;
            }

            // Indexing by the accepted count means a rejected candidate does not use up a material
            // slot.
            AnalysisSettings.MaterialSettings material = settings.getMaterial(objectList.size());
            boolean fragValid = true;
            float validPhase = 0;
            float validWidth = 0;
            if (material.type == AnalysisSettings.MaterialSettings.TYPE_COMPOSITE) {
                // Composite objects span trough to trough; the width line uses integer math, e.g.
                // (90 − 50) × 100 / 400 = 10.
                validPhase = (nextTroughIndex + lastTroughIndex) / 2.0f * settings.stickLength / sampleBuffer.length;//精胶所在位置
                validWidth = (nextTroughIndex - lastTroughIndex) * settings.stickLength / sampleBuffer.length;

                //判断高度和宽度是否在正常范围内
                if (settings.usePercentange) {
                    if (highValue - lowValue < material.getStdHeight() * material.heightLowerBoundFactor)
                        fragValid = false;
                } else {
                    if (highValue - lowValue < material.getStdHeight() - material.heightLowerBoundFactor)
                        fragValid = false;
                }
                if (fragValid) {
                    if (validWidth < material.widthLowerBoundFactor * material.stdWidth)
                        fragValid = false;
                }
            } else if (material.type == AnalysisSettings.MaterialSettings.TYPE_CAPSULE) {
                // Capsules use the peak run itself, e.g. peaks 60..62 on a 100-long stick over 400
                // samples give phase 15.25 and width 0.5.
                validPhase = (endIndex + beginIndex) * 1.0f / 2 * settings.stickLength / sampleBuffer.length;
                validWidth = (endIndex - beginIndex) * 1.0f * settings.stickLength / sampleBuffer.length;
                if (settings.usePercentange) {
                    // With stdHeight 600, factor 0.8 and a rupture threshold of 0.5, heights under
                    // 480 are rejected as debris, and heights from 300 to 479 also raise the
                    // ruptured-capsule alert.
                    if (highValue - lowValue < material.getStdHeight() * material.heightLowerBoundFactor) {//判定为杂物
                        fragValid = false;
                        //检测是否药囊破损
                        if(highValue - lowValue >= material.getStdHeight() * settings.rupturedCapsuleThreshold){
                            setAlert(Alert.TYPE_RUPTURED_CAPSULE);
                        }
                    }
                } else {
                    if (highValue - lowValue < material.getStdHeight() - material.heightLowerBoundFactor) {//判定为杂物
                        fragValid = false;
                    }
                }
            }

            // Materials of any other type keep fragValid true with phase and width 0.
            if (fragValid) {
                if (objectList.size() >= AnalysisSettings.OBJECT_SETTINGS_MAX) {
                    //结果溢出，直接返回错误，不对后续数据分析
                    setAlert(Alert.TYPE_SURPLUS_OBJECT);
                    // The break only leaves the pairing loop; the side, count and bound checks
                    // below still run.
                    break;
                }

                Object fragment = new Object();
                fragment.highValue = highValue;
                fragment.lowValue = lowValue;
                fragment.phase = validPhase;
                fragment.width = validWidth;
                fragment.peakStart = beginIndex;
                fragment.peakEnd = endIndex;
                fragment.troughStart = lastTroughIndex;
                fragment.troughEnd = nextTroughIndex;
                objectList.add(fragment);
            }
            ci++;
        }

        // Side check: walking outward from the first peak start (and later the last peak end),
        // skip while values climb toward the peak. At each point where the outer neighbour is
        // higher, measure how far the outer samples rise above it before dropping below it. A rise
        // above sideObjectThreshold, e.g. 150 against 100, flags a side object; smaller rises let
        // the walk continue.
        boolean sideReject = false;
        int firstPeakIndex = objectList.isEmpty() ? -1 : objectList.get(0).peakStart;
        int lastPeakIndex = objectList.isEmpty() ? -1 : objectList.get(objectList.size() - 1).peakEnd;

        //首检测，向左检索
        if (firstPeakIndex != -1) {
            for (int i = firstPeakIndex; i > 0; i--) {
                if (sampleBuffer[i] - sampleBuffer[i - 1] >= 0) {//非递减
                    continue;
                }
                int maxUpperLenOnLeftSide = 0;
                for (int j = i - 1; j >= 0; j--) {
                    if (sampleBuffer[j] >= sampleBuffer[i]) {
                        maxUpperLenOnLeftSide = Math.max(maxUpperLenOnLeftSide, sampleBuffer[j] - sampleBuffer[i]);
                    } else {
                        break;
                    }
                }
                if (maxUpperLenOnLeftSide > settings.sideObjectThreshold) {
                    sideReject = true;
                    break;
                }
            }
            //末位检测，向右检索
            if (!sideReject) {
                for (int i = lastPeakIndex; i < sampleBuffer.length - 1; i++) {
                    if (sampleBuffer[i + 1] - sampleBuffer[i] <= 0) {//非递增
                        continue;
                    }
                    int maxUpperLenOnRightSide = 0;
                    for (int j = i + 1; j <= sampleBuffer.length - 1; j++) {
                        if (sampleBuffer[j] >= sampleBuffer[i]) {
                            maxUpperLenOnRightSide = Math.max(maxUpperLenOnRightSide, sampleBuffer[j] - sampleBuffer[i]);
                        } else {
                            break;
                        }
                    }
                    if (maxUpperLenOnRightSide > settings.sideObjectThreshold) {
                        sideReject = true;
                        break;
                    }

                }
            }
        }

        // Fewer objects than this raises missing-object, more raises surplus, and only an exact
        // count gets the per-object checks.
        int stdObjCount = settings.getStdFragmentCount();

        if (objectList.size() > stdObjCount) {
            setAlert(Alert.TYPE_SURPLUS_OBJECT);
        } else if (objectList.size() >= stdObjCount) {
            //对结果进行检测
            for (int i = 0; i < settings.objectSettingsList.length; i++) {
                int materialIndex = settings.objectSettingsList[i].materialIndex;
                if (materialIndex == -1) break;
                AnalysisSettings.MaterialSettings material = settings.getMaterial(materialIndex);

                Object obj = objectList.get(i);
                if (obj.width > material.widthUpperBoundFactor * material.stdWidth) {
                    setAlert(Alert.TYPE_OVERLAPPING_OBJECT);
                }
                if (settings.usePercentange) {
                    if (obj.getHeight() > material.heightUpperBoundFactor * material.getStdHeight()) {
                        setAlert(Alert.TYPE_OVERLAPPING_OBJECT);
                    }
                    if (obj.highValue > material.highValueUpperBoundFactor * material.stdHighValue) {//高值高过标准
                        setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND);
                    }
                    if (obj.highValue < material.highValueLowerBoundFactor * material.stdHighValue) {//高值低于标准
                        setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND);
                    }
                    if (obj.lowValue > material.lowValueUpperBoundFactor * material.stdLowValue) {//低值高过标准
                        setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND);
                    }
                    if (obj.lowValue < material.lowValueLowerBoundFactor * material.stdLowValue) {//低值低过标准
                        setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND);
                    }
                } else {
                    if (obj.getHeight() > material.getStdHeight() + material.heightUpperBoundFactor) {
                        setAlert(Alert.TYPE_OVERLAPPING_OBJECT);
                    }
                    if (obj.highValue > material.stdHighValue + material.highValueUpperBoundFactor) {//高值高过标准
                        setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_UPPER_BOUND);
                    }
                    if (obj.highValue < material.stdHighValue - material.highValueLowerBoundFactor) {//高值低于标准
                        setAlert(Alert.TYPE_HIGH_VALUE_OUT_OF_LOWER_BOUND);
                    }
                    if (obj.lowValue > material.stdLowValue + material.lowValueUpperBoundFactor) {//低值高过标准
                        setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_UPPER_BOUND);
                    }
                    if (obj.lowValue < material.stdLowValue - material.lowValueLowerBoundFactor) {//低值低过标准
                        setAlert(Alert.TYPE_LOW_VALUE_OUT_OF_LOWER_BOUND);
                    }
                }
            }
            //未发现问题的情况下才检测相位
            if (alert == Alert.TYPE_NONE) {
                for (int i = 0; i < objectList.size(); i++) {
                    Object obj = objectList.get(i);
                    AnalysisSettings.MaterialSettings material = settings.getMaterial(settings.objectSettingsList[i].materialIndex);
                    if (Math.abs(obj.phase - settings.objectSettingsList[i].stdPhase) > material.phaseTolerance) {
                        setAlert(Alert.TYPE_MISPLACED_OBJECT);
                        break;
                    }
                }
            }
        } else {
            setAlert(Alert.TYPE_MISSING_OBJECT);//对象缺失或者不完整
        }
        // Raised last, so with first-wins it only shows when nothing else was found.
        if (sideReject && settings.workMode != AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE) {
            setAlert(Alert.TYPE_SIDE_OBJECT_DETECTED);
        }
    }

    @JsonIgnore
    public void calculate() {
        alert = gapCount>1?Alert.TYPE_GAP_DETECTED:Alert.TYPE_NONE;

        if (sampleBuffer.length != sampleCount) {
            setAlert(Alert.TYPE_DATA_OVERFLOW);
        }
        objectList.clear();
        synchronized (GlobalData.lock){
            // The clone under the global lock keeps this frame's settings fixed even if the global
            // settings change later, and clone() and toRecord reuse them.
            this.settings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        }

        if (GlobalData.esyProductId.compareTo(GlobalConst.PRODUCT_ID_INT_ANALYZER) == 0) {//不同的产品，不同的配置
            // The sample count scaled by sampleFactor must lie within the tolerance of
            // stdEncoderResolution, e.g. 400 × 2.5 = 1000 against 1024 ± 20 raises an encoder
            // error.
            if (Math.abs(sampleCount * settings.sampleFactor - settings.stdEncoderResolution) > settings.encoderResolutionTolerance) {
                setAlert(Alert.TYPE_ENCODER_ERR);
            }
        }

        if (settings.workMode == AnalysisSettings.WORK_MODE_CELLULOSE_ACETATE) {
            calPureStick();
        } else {
            calNormal();
        }
    }
}
