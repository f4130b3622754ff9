/*
 * Deletes the current client's per-day call results older than three months before a given day.
 * The cutoff is worked out on a shared calendar and turned into a day id. Each row matching the
 * client's install id and lying below that day id is then deleted one by one, while the report
 * DAOs are locked.
 */
package ch.dorlevan.nxdroid.core.persistence.cache;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class CallDataPurger {

    public NxCore core = NxCore.getInstance();
    public GregorianCalendar calendar = new GregorianCalendar();
    private SimpleDateFormat dayFormat = DateFormats.createFormat("dd/MM/yyyy", Locale.US);

    public final void purgeOldCallData(int dayOfYear, int year) {


        synchronized (core.coreTasks.userReportsDaos) {

            Client client = core.persistence.clientRegistry.getCurrentClient();

            if (client != null) {

                calendar.setTime(new Date(System.currentTimeMillis()));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);

                // Month arithmetic can cross a year. In a non-leap year, day 100 is the tenth of
                // April and three months back is day 10. Day 20 lands in the previous year's
                // October, and the year field drops by one.
                calendar.add(Calendar.MONTH, -3);

                // Day ids are encoded as year * 1000 + day of year
                int maxDayId = calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR) * 1000;

                core.appContext.logger.log("Delete old call data until: " + dayFormat.format(calendar.getTime()));

                Query query = new Query();

                Criterion<DayCallResults> criterion = core.coreTasks.userReportsDaos.dayCallResult.newCriteria();
                query.addAndCondition(criterion.equalTo(DayCallResults.INSTALL_ID, client.getInstallId()));
                // Strictly less than, so rows on the cutoff day itself are kept.
                query.addAndCondition(criterion.lessThan(DayCallResults.DAY_ID, maxDayId));

                for (DayCallResults r : core.coreTasks.userReportsDaos.dayCallResult.find(query)) {
                    core.coreTasks.userReportsDaos.dayCallResult.deleteById(r);
                }

            }

        }

    }


}
