package app.util;

import com.pelsavio.android.base.util.Log;

public abstract class LogModeSwitchMap {
    /**
     * Sized by mode count. AppNameWithClass maps to 1, AppNameWithMethod to 2, and other modes
     * stay 0.
     */
    public static final int[] $SwitchMap$com$pelsavio$android$base$util$Log$Mode = new int[Log.Mode.values().length];

    static {
        $SwitchMap$com$pelsavio$android$base$util$Log$Mode[Log.Mode.AppNameWithClass.ordinal()] = 1;
        $SwitchMap$com$pelsavio$android$base$util$Log$Mode[Log.Mode.AppNameWithMethod.ordinal()] = 2;
    }
}
