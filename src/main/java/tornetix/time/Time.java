package tornetix.time;

import java.util.Date;

public class Time {

    /**
     * @return the current time
     */
    public static Date nowDate() {
        // Every call returns a new Date, so a caller may change it without affecting others.
        return new Date();
    }

}
