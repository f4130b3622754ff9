/*
 * Parses a cron-like schedule string into a list of entries, each holding the sorted minute, hour,
 * day, month and weekday values it accepts plus an optional offset. The constructor splits the
 * pattern on ";" and builds one CronEntry per part. A field given as "r" is filled with one random
 * value and remembered, so that randomizeEntries can draw a new value later or the constructor can
 * pin it to the minute, hour or day of a given timestamp. Months come out zero-based; the other
 * fields keep the values written in the pattern.
 */
package ch.dorlevan.nxdroid.core.util;

import ch.dorlevan.nxdroid.core.NxCore;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class CronSchedule {

    /**
     * One entry per ";"-separated part of the pattern, in pattern order; stays empty for a null or
     * empty pattern.
     */
    public LinkedList<CronEntry> entries;

    public CronSchedule(String pattern, Long modulatorIncrement) {
        entries = new LinkedList<CronSchedule.CronEntry>();

        if (pattern == null || pattern.length() == 0) return;

        String[] lines = pattern.split(";");
        // A malformed part throws out of this loop, so parsing stops there: entries from earlier
        // parts are kept and no later part is read.
        try {
            for (String line : lines) {
                entries.add(new CronEntry(line, modulatorIncrement));
            }
        } catch (Exception e1) {
            try {
                // The error is only logged, so the caller gets a schedule with fewer entries
                // instead of an exception; a failure while logging is swallowed.
                NxCore.getInstance().appContext.logger.log(e1);
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    public void randomizeEntries() {
        for (CronEntry entry : entries) {
            entry.randomize();
        }
    }

    /**
     * Field lists are sorted ascending and may hold duplicates, for example "3,*" gives 3 twice in
     * the minute list.
     */
    public final class CronEntry {

        public String name;

        public List<Integer> minutes;
        public List<Integer> hours;
        public List<Integer> days;
        public List<Integer> months;
        public List<Integer> weekdays;

        /**
         * Holds each field that was written as "r"; only these are redrawn by randomize or pinned
         * by the modulator timestamp.
         */
        public Set<TimeField> randomizedFields;
        /**
         * Minutes from -1440 to 1440, or null when the pattern gives "?".
         */
        public Integer offset;

        public CronEntry(String entryStr, Long modulatorIncrement) {

            randomizedFields = new HashSet<TimeField>();

            // Fields are split on single spaces, so two spaces in a row create an empty field and
            // break the field count.
            String[] fields = entryStr.split(" ");
            // Seven fields means a leading name, then minute, hour, day, month, weekday and
            // offset; six fields are the same without the name.
            if (fields.length == 7) {
                name = fields[0];
                minutes = parseField(fields[1], TimeField.MINUTES);
                hours = parseHourField(fields[2], TimeField.HOURS);
                days = parseDayField(fields[3], TimeField.DAYS);
                // Months and weekdays are parsed with NONE, so "r" is not accepted there and fails
                // as a number.
                months = parseMonthField(fields[4], TimeField.NONE);
                weekdays = parseWeekdayField(fields[5], TimeField.NONE);
                offset = parseOffset(fields[6]);
            } else if (fields.length == 6) {
                minutes = parseField(fields[0], TimeField.MINUTES);
                hours = parseHourField(fields[1], TimeField.HOURS);
                days = parseDayField(fields[2], TimeField.DAYS);
                months = parseMonthField(fields[3], TimeField.NONE);
                weekdays = parseWeekdayField(fields[4], TimeField.NONE);
                offset = parseOffset(fields[5]);
            } else {
                throw new IllegalArgumentException("Cron line format incorrect");
            }

            // The increment is read as epoch milliseconds in the default time zone; a random field
            // is replaced by that time's value, for example minute 42 for a timestamp at 10:42.
            if (modulatorIncrement != null) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date(modulatorIncrement));

                if (randomizedFields.contains(TimeField.MINUTES)) {
                    minutes.clear();
                    minutes.add(calendar.get(Calendar.MINUTE));
                }

                if (randomizedFields.contains(TimeField.HOURS)) {
                    hours.clear();
                    hours.add(calendar.get(Calendar.HOUR_OF_DAY));
                }

                if (randomizedFields.contains(TimeField.DAYS)) {
                    days.clear();
                    days.add(calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        private static Integer parseOffset(String str) {
            // Only the text after the first "+" is parsed, and with no "+" indexOf gives -1, so
            // the whole string is used: "+30" gives 30, "-15" gives -15.
            return str.equals("?") ? null : parseValue(str.substring(str.indexOf("+") + 1), -24 * 60, 24 * 60);
        }

        private static Integer parseValue(String str, int low, int high) {
            // Non-numeric text throws NumberFormatException here; out-of-range numbers throw
            // IllegalArgumentException below.
            Integer i = Integer.parseInt(str);
            if (i < low || i > high) throw new IllegalArgumentException("Cron line format incorrect");
            return i;
        }

        /**
         * Both ends are inclusive: range(1, 3) gives [1, 2, 3]; from greater than to gives an
         * empty list.
         */
        public static List<Integer> range(int from, int to) {
            LinkedList<Integer> numbers = new LinkedList<Integer>();
            for (int i = from; i <= to; i++) {
                numbers.add(i);
            }
            return numbers;
        }

        private List<Integer> parseList(String str, int low, int high, TimeField timeField) {
            LinkedList<Integer> list = new LinkedList<Integer>();
            // Each comma part is "*" for the whole range, "a-b" for an inclusive span, "r" for one
            // random value, or a single number.
            String[] parts = str.split(",");
            for (String part : parts) {
                if (part.equals("*")) {
                    list.addAll(range(low, high));
                } else if (part.indexOf("-") != -1) {
                    // A negative number such as "-5" lands here and splits into "" and "5", so it
                    // fails while parsing.
                    String[] subParts = part.split("-");
                    if (subParts.length != 2) throw new IllegalArgumentException("Cron line format incorrect");
                    int rangeFrom = Integer.parseInt(subParts[0]);
                    int rangeTo = Integer.parseInt(subParts[1]);
                    if (rangeTo >= rangeFrom && rangeTo <= high && rangeFrom >= low) {
                        list.addAll(range(rangeFrom, rangeTo));
                    } else {
                        throw new IllegalArgumentException("Cron line format incorrect");
                    }
                } else if (part.equals("r") && TimeField.NONE != timeField) {
                    // Picks uniformly from low to high inclusive, e.g. 0 to 59 for minutes.
                    list.add(new Random().nextInt(high - low + 1) + low);
                    randomizedFields.add(timeField);
                    // Parts after "r" are ignored, while values from parts before it stay in the
                    // list.
                    break;
                } else {
                    list.add(parseValue(part, low, high));
                }
            }
            Collections.sort(list);
            return list;
        }

        private List<Integer> parseField(String str, TimeField timeField) {
            return parseList(str, 0, 59, timeField);
        }

        private void randomizeField(TimeField timeField) {
            // Only fields recorded as "r" are redrawn; each gets a fresh list with one new random
            // value.
            if (randomizedFields.contains(timeField) && timeField == TimeField.DAYS) {
                days = parseDayField("r", TimeField.DAYS);
            } else if (randomizedFields.contains(timeField) && timeField == TimeField.HOURS) {
                hours = parseHourField("r", TimeField.HOURS);
            } else if (randomizedFields.contains(timeField) && timeField == TimeField.MINUTES) {
                minutes = parseField("r", TimeField.MINUTES);
            }

        }

        private List<Integer> parseHourField(String str, TimeField timeField) {
            return parseList(str, 0, 23, timeField);
        }

        private List<Integer> parseDayField(String str, TimeField timeField) {
            return parseList(str, 1, 31, timeField);
        }

        // Months are stored zero-based
        private List<Integer> parseMonthField(String str, TimeField timeField) {
            // Parsed against 1 to 12 and then shifted down, so "12" is stored as 11 and "*"
            // becomes 0 to 11.
            List<Integer> r = parseList(str, 1, 12, timeField);
            for (int i = 0; i < r.size(); i++) r.set(i, r.get(i) - 1);

            return r;
        }

        private List<Integer> parseWeekdayField(String str, TimeField timeField) {
            // Weekdays are kept as written, from 1 to 7, with no shift.
            return parseList(str, 1, 7, timeField);
        }

        /**
         * Redraws every random field of this entry; fields given as numbers or ranges are left as
         * they are.
         */
        public void randomize() {
            randomizeField(TimeField.MINUTES);
            randomizeField(TimeField.HOURS);
            randomizeField(TimeField.DAYS);
        }
    }

    public enum TimeField {
        /**
         * NONE marks fields that may not be randomized, so "r" falls through to number parsing for
         * them.
         */
        MINUTES, HOURS, DAYS, NONE
    }

}
