package ch.dorlevan.util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A {@link SimpleDateFormat} that delegates every call to a per-thread
 * instance held in a {@link ThreadLocal}, so that one object can be shared
 * by several threads.
 * <p>
 * Settings such as the pattern, symbols, calendar or leniency only affect
 * the instance of the calling thread. The time zone is shared and applied to
 * each thread's instance the next time it is accessed.
 * </p>
 */
public final class ThreadSafeDateFormat extends SimpleDateFormat {

    /**
     * One SimpleDateFormat per thread, built from the constructor arguments on that thread's first
     * access. Every overridden method reads this per-thread instance, not the state set up by the
     * superclass constructor.
     */
    ThreadLocal<SimpleDateFormat> formats;
    /**
     * Shared by all threads and read or written only under lock. Each per-thread format copies it
     * lazily.
     */
    private TimeZone zone = TimeZone.getDefault();
    private Object lock = new Object();

    /**
     *  Initializes a ThreadSafeDateFormat for the default formatting style
     *  of the default locale.
     */
    public ThreadSafeDateFormat() {
        formats = new ThreadLocal<SimpleDateFormat>() {

            // Re-applies the shared zone on every access, so a setTimeZone from any thread reaches
            // this thread's format before its next use. A calendar installed with setCalendar also
            // gets its zone overwritten here.
            private SimpleDateFormat zonedFormat() {
                SimpleDateFormat format = (SimpleDateFormat) super.get();
                synchronized (lock) {
                    if (format.getTimeZone() != zone) format.setTimeZone(zone);
                }
                return format;
            }

            // Runs inside super.get() on a thread's first access.
            protected final SimpleDateFormat initialValue() {
                return newFormat();
            }

            private SimpleDateFormat newFormat() {
                // Starts from the default pattern and locale, not from settings other threads have
                // applied to their own formats.
                SimpleDateFormat format = new SimpleDateFormat();
                synchronized (lock) {
                    if (format.getTimeZone() != zone) format.setTimeZone(zone);
                }
                return format;
            }

            // All delegating methods go through this override, so none of them sees a format with
            // an outdated zone.
            public final SimpleDateFormat get() {
                return zonedFormat();
            }
        };
    }

    /**
     *  Initializes a ThreadSafeDateFormat using the specified pattern and
     *  locale.
     *
     *  @param pattern  the pattern describing the date format.
     *  @param locale   the locale whose date format symbols should be used.
     *
     *  @throws NullPointerException
     *              if the given pattern or locale is null.
     */
    public ThreadSafeDateFormat(final String pattern, final Locale locale) {
        // The superclass compiles the pattern as well, so a null argument or an invalid pattern
        // fails here in the constructor rather than on each thread's first use.
        super(pattern, locale);
        formats = new ThreadLocal<SimpleDateFormat>() {

            private SimpleDateFormat zonedFormat() {
                SimpleDateFormat format = (SimpleDateFormat) super.get();
                synchronized (lock) {
                    if (format.getTimeZone() != zone) format.setTimeZone(zone);
                }
                return format;
            }

            protected final SimpleDateFormat initialValue() {
                return newFormat();
            }

            private SimpleDateFormat newFormat() {
                // Each thread compiles its own copy of the pattern with the locale captured by the
                // constructor.
                SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
                synchronized (lock) {
                    if (format.getTimeZone() != zone) format.setTimeZone(zone);
                }
                return format;
            }

            public final SimpleDateFormat get() {
                return zonedFormat();
            }
        };
    }

    /**
     *  Sets the {@link DateFormatSymbols} object used by the format of
     *  the calling thread. Subsequent calls to the formatting and parsing
     *  methods on that thread will use the new DateFormatSymbols object
     *  to localize text.
     *
     *  @param value
     *          the new DateFormatSymbols object. May not be <i>null</i>.
     *
     *  @throws NullPointerException
     *          if the <code>value</code> is <i>null</i>.
     *
     *  @see #getDateFormatSymbols()
     */
    public final void setDateFormatSymbols(final DateFormatSymbols value) {
        formats.get().setDateFormatSymbols(value);
    }

    /**
     *  Sets the time zone of this ThreadSafeDateFormat. The zone is applied
     *  to the format of each thread the next time that format is accessed.
     *
     *  @param value
     *          the new time zone.
     */
    public final void setTimeZone(TimeZone value) {

        // Only stores the zone. A thread's format is updated in zonedFormat on that thread's next
        // access, so an idle thread's format keeps the old zone internally until then.
        synchronized (lock) {
            zone = value;
        }
    }

    /**
     *  Applies the given localized pattern to the format of the calling
     *  thread.
     *
     *  @param value
     *          new localized pattern.
     *
     *  @see #toLocalizedPattern()
     */
    public final void applyLocalizedPattern(final String value) {
        formats.get().applyLocalizedPattern(value);
    }

    /**
     *  Applies the given pattern to the format of the calling thread.
     *  The pattern is used in subsequent calls to the formatting
     *  and parsing methods on that thread.
     *
     *  @param value
     *          new pattern. May not be <i>null</i>.
     *
     *  @throws NullPointerException
     *          if the <code>value</code> is <i>null</i>.
     *
     *  @see #toPattern()
     */
    public final void applyPattern(final String value) {
        // Threads that have not accessed this object yet start from the constructor pattern, not
        // this one.
        formats.get().applyPattern(value);
    }

    /**
     *  @see Object#clone()
     */
    public final Object clone() {
        // Returns a copy of the calling thread's SimpleDateFormat, not a ThreadSafeDateFormat. The
        // copy has no per-thread delegation and carries the shared zone as of this call.
        return formats.get().clone();
    }

    /**
     *  @see Object#equals(Object)
     */
    public final boolean equals(final Object object) {
        // Compares the calling thread's format with the object, so the result can differ between
        // threads with different settings. hashCode follows the same rule.
        return formats.get().equals(object);
    }

    /**
     *  Formats a given date and time to text.
     *
     *  @param date
     *          date and time to be formatted. May not be <i>null</i>.
     *  @param buffer
     *          buffer to be used for output. May not be <i>null</i>.
     *
     *  @return
     *          supplied <code>buffer</code>.
     *
     *  @throws NullPointerException
     *          if the <code>date</code> or the <code>buffer</code>
     *          or the <code>position</code> is <i>null</i>.
     */
    public final StringBuffer format(Date date, StringBuffer buffer,
                                     FieldPosition position) {
        // The inherited DateFormat.format(Date) routes through this method, so it also uses the
        // per-thread format.
        return formats.get().format(date, buffer, position);
    }

    /**
     *  Formats an object to produce an AttributedCharacterIterator.
     *
     *  @param object
     *          object to format. May not be <i>null</i>.
     *
     *  @return
     *          AttributedCharacterIterator describing the formatted value.
     *
     *  @throws NullPointerException
     *          if the given object is <i>null</i>.
     */
    public final AttributedCharacterIterator
                    formatToCharacterIterator(Object object) {
        return formats.get().formatToCharacterIterator(object);
    }

    /**
     *  @see SimpleDateFormat#get2DigitYearStart()
     */
    public final Date get2DigitYearStart() {
        return formats.get().get2DigitYearStart();
    }

    /**
     *  @see DateFormat#getCalendar()
     */
    public final Calendar getCalendar() {
        // The calendar belongs to the calling thread's format. Changing its zone lasts only until
        // the next access resets it to the shared zone.
        return formats.get().getCalendar();
    }

    /**
     *  @return Returns the format symbols as a <code>DateFormatSymbols</code>.
     *  @see SimpleDateFormat#getDateFormatSymbols()
     */
    public final DateFormatSymbols getDateFormatSymbols() {
        return formats.get().getDateFormatSymbols();
    }

    /**
     *  @see DateFormat#getNumberFormat()
     */
    public final NumberFormat getNumberFormat() {
        return formats.get().getNumberFormat();
    }

    /**
     *  @see DateFormat#getTimeZone()
     */
    public final TimeZone getTimeZone() {
        // get() applies the shared zone first, so this reports the zone last passed to
        // setTimeZone, or the default zone.
        return formats.get().getTimeZone();
    }

    /**
     *  @see Object#hashCode()
     */
    public final int hashCode() {
        return formats.get().hashCode();
    }

    /**
     *  @see DateFormat#isLenient()
     */
    public final boolean isLenient() {
        return formats.get().isLenient();
    }

    /**
     *  Returns a date parsed from a given string.
     *
     *  @param value
     *          text to parse. May not be <i>null</i>.
     *
     *  @throws ParseException
     *          if the given text cannot be fully parsed starting from
     *          beginning.
     *  @throws NullPointerException
     *          if the given <code>value</code> is <i>null</i>.
     */
    public final Date parse(String value)
    throws java.text.ParseException {
        return formats.get().parse(value);
    }

    /**
     *  Returns a date parsed from a given string.
     *
     *  @param value
     *          text to parse. May not be <i>null</i>.
     *  @param position
     *          current parse position. May not be <i>null</i>.
     *
     *  @throws NullPointerException
     *          if the given <code>value</code>
     *          or the <code>position</code> is <i>null</i>.
     */
    public final Date parse(String value, ParsePosition position) {
        return formats.get().parse(value, position);
    }

    /**
     *  Parses a date/time string starting at the given parse position.
     *
     *  @param text
     *                the time text to be parsed.
     *  @param dest
     *                the ParsePosition object specifying the offset
     *                where to start parsing and the offset where the
     *                parse has stopped.
     *
     *  @return the parsed Date, or <i>null</i> if the text could not be parsed.
     *
     *  @see     DateFormat#parseObject(String, ParsePosition)
     */
    public final Object parseObject(String text, ParsePosition dest) {
        return formats.get().parseObject(text, dest);
    }

    /**
     *  @see java.text.Format#parseObject(String)
     */
    public final Object parseObject(String value) throws ParseException {
        return formats.get().parseObject(value);
    }

    /**
     *  @see SimpleDateFormat#set2DigitYearStart(Date)
     */
    public final void set2DigitYearStart(Date value) {
        formats.get().set2DigitYearStart(value);
    }

    /**
     *  Sets the calendar to be used by the format of the calling thread.
     *
     *  @param value
     *          new calendar. May not be <i>null</i>.
     *
     *  @throws NullPointerException
     *          if the <code>value</code> is <i>null</i>.
     */
    public final void setCalendar(Calendar value) {
        // The new calendar's own zone is replaced by the shared zone on the next access from this
        // thread.
        formats.get().setCalendar(value);
    }

    /**
     *  @see DateFormat#setLenient(boolean)
     */
    public final void setLenient(boolean value) {
        formats.get().setLenient(value);
    }

    /**
     *  @see DateFormat#setNumberFormat(NumberFormat)
     */
    public final void setNumberFormat(NumberFormat value) {
        formats.get().setNumberFormat(value);
    }

    /**
     *  Returns a localized pattern string describing
     *  this ThreadSafeDateFormat.
     *
     *  @return a localized pattern string describing
     *          this ThreadSafeDateFormat.
     */
    public final String toLocalizedPattern() {
        return formats.get().toLocalizedPattern();
    }

    /**
     *  @see SimpleDateFormat#toPattern()
     */
    public final String toPattern() {
        return formats.get().toPattern();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public final String toString(){
    	return formats.get().toString();
    }

}
