package com.jrummyapps.android.root.listing;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * An ls parser whose date parsing does not check for ISO dates.
 */
public class LegacyDateLsParser extends LinkCountLsParser {

    public LegacyDateLsParser(boolean listDirectory) {
        super(listDirectory);
    }

    /**
     * Unlike the base parser, ISO dates like "2019-07-08 12:19" are not tried here and end in a
     * ParseException.
     */
    @Override
    protected long parseDate(String dateString) throws ParseException {
        // parse a format like MMM dd HH:mm
        Matcher matcher = monthDayTimePattern.matcher(dateString);
        if (matcher.matches()) {
            String month = matcher.group(1);
            String day = matcher.group(2);
            String time = matcher.group(3);
            Date date = monthDayTimeFormat.parse(month + " " + day + " " + time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // These dates carry no year, so the year read once at class load is applied. A process
            // still running after New Year keeps the old year.
            calendar.set(Calendar.YEAR, currentYear);
            return calendar.getTime().getTime();
        }

        // parse a format like MMM dd yyyy
        matcher = monthDayYearPattern.matcher(dateString);
        if (matcher.matches()) {
            String month = matcher.group(1);
            String day = matcher.group(2);
            String year = matcher.group(3);
            Date date = monthDayYearFormat.parse(month + " " + day + " " + year);
            return date.getTime();
        }

        // we didnt recognize the string, throw an error
        throw new ParseException("Unknown date string: " + dateString, 0);
    }
}
