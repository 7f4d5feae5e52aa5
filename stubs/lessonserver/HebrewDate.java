// Stand-in for the lesson server: a replacement written for this project, serving what the app's
// request classes ask for. This file turns a civil day into a Hebrew-calendar day for "jewishDate".
package lessonserver;

import java.time.LocalDate;

/** A Hebrew calendar date (arithmetic calendar, months numbered from Nisan = 1). */
record HebrewDate(int year, int month, int day) {

    private static final long EPOCH = -1373427; // R.D. (1 = Jan 1 of year 1) of 1 Tishrei AM 1
    private static final long RD_OF_1970 = 719163; // R.D. of 1970-01-01
    private static final String[] MONTHS = {"", "Nisan", "Iyar", "Sivan", "Tammuz", "Av", "Elul",
            "Tishrei", "Cheshvan", "Kislev", "Tevet", "Shevat", "Adar", "Adar II"};

    static HebrewDate of(LocalDate date) {
        long fixed = date.toEpochDay() + RD_OF_1970;
        int y = (int) ((fixed - EPOCH) / 366) + 1; // a guess, then walked to the right year
        while (newYear(y) > fixed) y--;
        while (newYear(y + 1) <= fixed) y++;
        long left = fixed - newYear(y);
        int m = 7;
        while (left >= monthLength(m, y)) {
            left -= monthLength(m, y);
            m = m == lastMonth(y) ? 1 : m + 1;
        }
        return new HebrewDate(y, m, (int) left + 1);
    }

    String monthName() {
        return month == 12 && leap(year) ? "Adar I" : MONTHS[month];
    }

    static boolean leap(int y) { return Math.floorMod(7L * y + 1, 19) < 7; }

    private static int lastMonth(int y) { return leap(y) ? 13 : 12; }

    private static long elapsedDays(int y) {
        long months = Math.floorDiv(235L * y - 234, 19);
        long parts = 12084 + 13753 * months;
        long days = 29 * months + Math.floorDiv(parts, 25920);
        return Math.floorMod(3 * (days + 1), 7) < 3 ? days + 1 : days;
    }

    private static long newYear(int y) {
        long ny0 = elapsedDays(y - 1), ny1 = elapsedDays(y), ny2 = elapsedDays(y + 1);
        int delay = ny2 - ny1 == 356 ? 2 : ny1 - ny0 == 382 ? 1 : 0;
        return EPOCH + ny1 + delay;
    }

    private static int monthLength(int m, int y) {
        long yearLength = newYear(y + 1) - newYear(y);
        if (m == 2 || m == 4 || m == 6 || m == 10 || m == 13) return 29;
        if (m == 12 && !leap(y)) return 29;
        if (m == 8 && yearLength % 10 != 5) return 29; // Cheshvan is long only in complete years
        if (m == 9 && yearLength % 10 == 3) return 29; // Kislev is short only in deficient years
        return 30;
    }
}
