package com.synonix.lib.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An edit box bound through its android:tag to a field of the class given to initStatic.
 * "T:field" names a static field of that class, "T:currentAnalysisSettings:field" a field of the
 * object held in its static field currentAnalysisSettings. T is "I" (int), "F" (float) or "S"
 * (String). An edit is done on the IME action Done, on Enter, or when the box loses focus.
 * Untagged boxes have no binding; their listeners get the raw text.
 */
public class EsyEditText extends EditText {

    public interface OnEditTextDoneListener {
        void onEditTextDone(EsyEditText editText, String text);
    }

    public interface OnInputRejectedListener {
        void onInputRejected(EsyEditText v);
    }

    private static Object lock;
    private static String className;
    private static HashMap<String, Pair> constraintMap;
    private static OnInputRejectedListener onInputRejectedListener;

    /**
     * The type prefix of the tag, "I", "F" or "S"; null when untagged.
     */
    public String tagType;
    private String fieldPath;
    private String shownText;
    private final ArrayList<OnEditTextDoneListener> listenerList = new ArrayList<>();

    /**
     * Must run before any tagged box is created. A constraint Pair holds (min, max) of the value,
     * or of the string length for "S"; its key is the whole tag. onRejected is called with the box
     * whose input failed to parse or lies outside its range.
     */
    public static void initStatic(Object lock, String className, HashMap<String, Pair> constraintMap, OnInputRejectedListener onRejected) {
        EsyEditText.lock = lock;
        EsyEditText.className = className;
        EsyEditText.constraintMap = constraintMap;
        EsyEditText.onInputRejectedListener = onRejected;
    }

    public EsyEditText(Context context) {
        super(context);
        init();
    }

    public EsyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EsyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getTag() != null) {
            String[] parts = String.valueOf(getTag()).split(":", 2);
            tagType = parts[0];
            fieldPath = parts[1];
        }
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                onEditDone();
            }
            // Not consumed, so Done still hides the soft keyboard.
            return false;
        });
        refresh();
        shownText = getCurrentText();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            onEditDone();
        }
    }

    /**
     * Listeners run in the order they were set, after the bound field has been written.
     */
    public void setOnEditTextDoneListener(OnEditTextDoneListener listener) {
        listenerList.add(listener);
    }

    /**
     * Re-reads the bound field and shows it. The lock is reentrant, so callers may hold it.
     */
    public void refresh() {
        if (fieldPath == null) {
            return;
        }
        try {
            Object value;
            synchronized (lock) {
                value = accessField(null);
            }
            setTextEx(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentText() {
        return getText().toString();
    }

    /**
     * Shows text without writing the field or calling listeners.
     */
    public void setTextEx(String text) {
        setText(text);
        shownText = getCurrentText();
    }

    /**
     * Does nothing while the text is what was last shown or accepted, so Done followed by the
     * focus loss counts once.
     */
    private void onEditDone() {
        String text = getCurrentText();
        if (text.equals(shownText)) {
            return;
        }
        shownText = text;
        if (fieldPath != null) {
            boolean accepted;
            try {
                Object value = "I".equals(tagType) ? Integer.valueOf(text) : "F".equals(tagType) ? Float.valueOf(text) : text;
                Pair constraint = constraintMap.get(String.valueOf(getTag()));
                double checked = "S".equals(tagType) ? text.length() : ((Number) value).doubleValue();
                accepted = constraint == null
                        || (checked >= ((Number) constraint.first).doubleValue() && checked <= ((Number) constraint.second).doubleValue());
                if (accepted) {
                    synchronized (lock) {
                        accessField(value);
                    }
                }
            } catch (Exception e) {
                accepted = false;
            }
            if (!accepted) {
                onInputRejectedListener.onInputRejected(this);
                refresh();
                return;
            }
        }
        for (OnEditTextDoneListener listener : listenerList) {
            listener.onEditTextDone(this, text);
        }
    }

    /**
     * Walks the tag path from className on every call, since the objects on it are replaced.
     * Writes value first when it is not null, then returns the field's value.
     */
    private Object accessField(Object value) throws Exception {
        String[] names = fieldPath.split(":");
        Object target = null;
        Field field = Class.forName(className).getField(names[0]);
        for (int i = 1; i < names.length; i++) {
            target = field.get(target);
            field = target.getClass().getField(names[i]);
        }
        if (value != null) {
            field.set(target, value);
        }
        return field.get(target);
    }
}
