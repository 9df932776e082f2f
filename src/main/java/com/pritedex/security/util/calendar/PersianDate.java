package com.pritedex.security.util.calendar;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The Solar Hijri (Persian) date of a Gregorian date. The first day of each Persian year is found
 * with Borkowski's leap-year arithmetic, which holds for Persian years -61 to 3177.
 */
public class PersianDate {
    // Persian years at which the 33-year leap cycle restarts
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192,
            2262, 2324, 2394, 2456, 3178};

    private final int year;
    private final int dayOfYear;

    public PersianDate(GregorianCalendar calendar) {
        int gregorianYear = calendar.get(Calendar.YEAR);
        long day = dayNumber(gregorianYear, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        int persianYear = gregorianYear - 621;
        long firstDay = dayNumber(gregorianYear, 3, marchDayOfNowruz(persianYear));
        if (day < firstDay) {
            persianYear--;
            firstDay = dayNumber(gregorianYear - 1, 3, marchDayOfNowruz(persianYear));
        }
        year = persianYear;
        dayOfYear = (int) (day - firstDay) + 1;
    }

    public int getYear() {
        return year;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    /** The day of March, in the Gregorian year persianYear + 621, on which persianYear begins. */
    private static int marchDayOfNowruz(int persianYear) {
        int gregorianYear = persianYear + 621;
        int leapsSinceEpoch = -14;
        int cycleStart = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            jump = BREAKS[i] - cycleStart;
            if (persianYear < BREAKS[i])
                break;
            leapsSinceEpoch += jump / 33 * 8 + jump % 33 / 4;
            cycleStart = BREAKS[i];
        }
        int n = persianYear - cycleStart;
        leapsSinceEpoch += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4)
            leapsSinceEpoch++;
        int gregorianLeaps = gregorianYear / 4 - (gregorianYear / 100 + 1) * 3 / 4 - 150;
        return 20 + leapsSinceEpoch - gregorianLeaps;
    }

    /** Days since a fixed epoch of the proleptic Gregorian calendar. */
    private static long dayNumber(int year, int month, int day) {
        return LocalDate.of(year, month, day).toEpochDay();
    }
}
