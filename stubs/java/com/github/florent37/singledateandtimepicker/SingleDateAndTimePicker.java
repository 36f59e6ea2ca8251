/* Stand-in for SingleDateAndTimePicker (not served here): the app implements only its listener. */
package com.github.florent37.singledateandtimepicker;

import java.util.Date;

public class SingleDateAndTimePicker {
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }
}
