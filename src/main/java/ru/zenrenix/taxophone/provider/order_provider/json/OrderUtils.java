/*
 * Provides helpers for order data received from the server: one moves old server timestamps up to
 * one minute before now, and the other merges crew track points from two orders and rescales their
 * durations. mergeTrackPoints edits the crew order driver's queue in place, saves it, normalizes
 * it with normalizeTrackPoints, and then hands that same queue object to the main order's driver.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.models.OrderCrew;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderUtils {

    // A timestamp more than a minute older than the device time is moved up to one minute ago.
    public static String clampTimestamp(String timestampStr) {
        Date serverTime = DateUtils.parseServerDateOrNow(timestampStr);

        Date deviceTime = TimeZoneProvider.getInstance().toLocalTime(serverTime);

        Date now = new Date();

        // Both times are in milliseconds. For example, a device time 90 s before now is replaced
        // by now minus 60 s, while a time 30 s before now, or any future time, returns the input
        // string unchanged.
        long diffDeviceSeconds = now.getTime() - deviceTime.getTime();

        if (diffDeviceSeconds > 60000) {
            Date preferredTime = new Date();
            preferredTime.setTime(now.getTime() - 60000);

            timestampStr = DateUtils.formatServerDate(preferredTime);
        }

        return timestampStr;
    }
    /**
     * Does nothing unless both orders exist and both drivers exist with tracking enabled.
     */
    public static void mergeTrackPoints(Order crewOrder, Order mainOrder) {
        if (crewOrder == null) {
            return;
        }
        if (mainOrder == null) {
            return;
        }
        Crew curCrew = crewOrder.getDriver();

        if (curCrew == null) {
            return;
        }
        if (!curCrew.isTrackingEnabled()) {
            return;
        }

        Crew mainOrderCrew = mainOrder.getDriver();

        if (mainOrderCrew == null) {
            return;
        }
        if (!mainOrderCrew.isTrackingEnabled()) {
            return;
        }

        OrderCrew mainOrderOrderCrew = mainOrder.getCrew();

        Queue<TrackPoint> mTrackPointsFromCurrentStatus = curCrew.getTrackPoints();

        if (mainOrderOrderCrew != null) {
            List<TrackPoint> trackPoints = mainOrderOrderCrew.getTrackPoints();
            if (trackPoints != null) {
                for (TrackPoint trackPoint : trackPoints) {
                    // Points already in the queue, by equals, are skipped so that repeated merges
                    // do not duplicate them.
                    if (!mTrackPointsFromCurrentStatus.contains(trackPoint))
                        mTrackPointsFromCurrentStatus.offer(trackPoint);

                }

                if (!trackPoints.isEmpty()) {
                    // The main order's last point becomes its driver's position only when both
                    // coordinates are nonzero; otherwise the position stays as it was.
                    TrackPoint lastTpFromBasicOrder = trackPoints.get(trackPoints.size() - 1);
                    if (lastTpFromBasicOrder != null && lastTpFromBasicOrder.getLatitude() != 0 && lastTpFromBasicOrder.getLongitude() != 0) {
                        mainOrderCrew.setLatitude(lastTpFromBasicOrder.getLatitude());
                        mainOrderCrew.setLongitude(lastTpFromBasicOrder.getLongitude());
                    }
                }
            }
        }

        // Saving happens before normalizeTrackPoints changes the durations; 10000 is the target
        // that the summed durations are scaled toward.
        CrewProvider.getInstance().saveTrackPoints(mTrackPointsFromCurrentStatus);
        long trackDuration = OrderProvider.getInstance().getTrackDuration();
        OrderUtils.normalizeTrackPoints(mTrackPointsFromCurrentStatus, 10000f, trackDuration);
        mainOrderCrew.setTrackPoints(mTrackPointsFromCurrentStatus);
    }

    // Scales the point durations toward maxDist and adds an equal share of trackDuration to each point.
    public static void normalizeTrackPoints(Queue<TrackPoint> trackPoints, float maxDist, long trackDuration) {
        if (trackPoints == null) {
            return;
        }

        long trackPointsDurationSum = 0;
        for (TrackPoint trackPoint : trackPoints) {
            if (trackPoint != null) {
                trackPointsDurationSum += trackPoint.getDuration();
            }
        }

        // With more than two points, trackDuration is split across size - 1 gaps; otherwise it is
        // kept whole. For example, 5 points and 4000 give 1000 per point.
        int splitsCount = trackPoints.size() > 2 ? trackPoints.size() - 1 : 1;
        long durationPerTp = trackDuration / splitsCount;

        // Sums below maxDist are scaled up to it, and sums above 1.25 times maxDist with more than
        // two points are scaled down. A sum of 0, or one between maxDist and 1.25 times it, leaves
        // every point unchanged and adds no durationPerTp. For example, a sum of 5000 with maxDist
        // 10000 gives a factor of 2, so a 1000 point becomes 2000 plus durationPerTp.
        if (trackPointsDurationSum > 0 && trackPointsDurationSum < maxDist) {
            float fix = maxDist / trackPointsDurationSum;
            for (TrackPoint trackPoint : trackPoints) {
                trackPoint.setDuration((long) (trackPoint.getDuration() * fix));
                trackPoint.setDuration(trackPoint.getDuration() + durationPerTp);
            }
        } else if (trackPointsDurationSum > 0 && trackPointsDurationSum > maxDist * 1.25 && trackPoints.size() > 2) {
            float fix = maxDist / trackPointsDurationSum;
            for (TrackPoint trackPoint : trackPoints) {
                trackPoint.setDuration((long) (trackPoint.getDuration() * fix));
                trackPoint.setDuration(trackPoint.getDuration() + durationPerTp);
            }
        }
    }
}
