/*
 * Static helpers that pick, order and reconcile taxi crews; the class keeps no fields of its own.
 * Selection methods filter crews by status, crew type and client restrictions, refresh their
 * distances with GeoUtils.updateDistances, sort nearest first and cut the result to CrewProvider's
 * maximum crew count. mergeCrewLists brings a local crew list in line with a server list, then
 * merges each matching crew's track points, which in turn recomputes point durations and balances
 * point distances. Settings are read on every call from the CrewProvider, CrewTypesProvider,
 * ClientTypeManager and OrderProvider singletons.
 */
package ru.zenrenix.taxophone.provider.crew_selection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderUtils;
import ru.zenrenix.taxophone.provider.special_transport_provider.requests.OrderBundleUtils;
import ru.zenrenix.taxophone.util.GeoUtils;
import ru.zenrenix.taxophone.util.StringUtils;

public class CrewSelector
{
    /**
     * Returns null when there is no active order; with an active order it returns the current crew
     * id, or "-1" when that id is null.
     */
    public static String getActiveCrewId()
    {
        String crewNumber = null;

        if (OrderProvider.getInstance().hasActiveOrder())
        {
            crewNumber = CrewProvider.getInstance().getCurrentCrewId();

            if (crewNumber == null)
                crewNumber = "-1";
        }

        return crewNumber;
    }

    /**
     * Drops crews of hidden types and crews failing the display-mode and crew-type checks, then
     * sorts the rest by freshly computed distance. Example: with a maximum of 3 and five crews
     * passing at distances 4, 1, 3, 2, 5, the result holds the crews at 1, 2 and 3.
     */
    public static List<Crew> selectTopCrews(List<Crew> crews)
    {
        List<Crew> availableCrews = new ArrayList<>();

        for (Crew crew : crews)
        {
            if (crew == null)
            {
                break;
            }

            CrewType crewType = OrderBundleUtils.findCrewType(crew.getCrewTypeId());

            if (crewType != null && crewType.isHidden())
            {
                continue;
            }

            if (isCrewSelectable(crew) && isCrewAllowed(crew))
            {
                availableCrews.add(crew);
            }
        }

        // Distances must be refreshed before sorting, because the comparator only reads the stored
        // distance.
        GeoUtils.updateDistances(availableCrews, false);
        Collections.sort(availableCrews, distanceComparator());

        int maxCrewCount = CrewProvider.getInstance().getMaxCrewCount();

        if (availableCrews.size() <= maxCrewCount)
        {
            return availableCrews;
        }
        else
        {
            // subList returns a view backed by availableCrews, not a separate list.
            return availableCrews.subList(0, maxCrewCount);
        }
    }

    public static List<Crew> selectAvailableCrews(List<Crew> crews, boolean includeBusy)
    {
        // A radius of zero or less turns off the distance cut-off below.
        double autoSetFeeRadius = CrewProvider.getInstance().getAutoSetFeeRadius();

        int maxCrewCount = CrewProvider.getInstance().getMaxCrewCount();

        List<Crew> crewsWithFreePriority = new ArrayList<>();

        for (Crew crew : crews)
        {
            // With includeBusy every status except "on_break" passes, otherwise only "free"
            if (crew == null || !(includeBusy && !crew.getStatus().equals("on_break") || crew.getStatus().equals("free")))
            {
                continue;
            }

            crewsWithFreePriority.add(crew);
        }

        GeoUtils.updateDistances(crewsWithFreePriority, false);
        Collections.sort(crewsWithFreePriority, distanceComparator());

        // The list is already sorted nearest first, so the crews kept by the radius cut-off are
        // the nearest ones. Example: radius 2.0 with distances 0.5, 1.8 and 3.0 keeps the first
        // two, which are then cut to the maximum crew count.
        if (autoSetFeeRadius > 0)
        {
            List<Crew> crewsWithinSetFeeRadius = new ArrayList<>();

            for (Crew crew : crewsWithFreePriority)
            {
                if (crew == null)
                {
                    continue;
                }

                if (crew.getDistance() <= autoSetFeeRadius)
                {
                    crewsWithinSetFeeRadius.add(crew);
                }
            }

            if (crewsWithinSetFeeRadius.size() <= maxCrewCount)
            {
                return crewsWithinSetFeeRadius;
            }
            else
            {
                return crewsWithinSetFeeRadius.subList(0, maxCrewCount);
            }
        }
        else
        {
            if (crewsWithFreePriority.size() <= maxCrewCount)
            {
                return crewsWithFreePriority;
            }
            else
            {
                return crewsWithFreePriority.subList(0, maxCrewCount);
            }
        }
    }

    /**
     * Ids of zero or below never match, and an empty or null list gives null; otherwise the first
     * crew with that id is returned.
     */
    public static Crew findCrewById(List<Crew> crews, int crewID)
    {
        if (crews != null && !crews.isEmpty() && crewID > 0)
        {
            for (Crew crew : crews)
            {
                if (crew != null && crew.getId() == crewID)
                {
                    return crew;
                }
            }
        }

        return null;
    }

    /**
     * Changes crews in place, in three steps: it removes crews missing from the server list,
     * appends server crews not yet present, then merges the track points of every pair that
     * compares equal. All matching uses Crew.equals. A null or empty server list empties the local
     * list.
     */
    public static void mergeCrewLists(List<Crew> crews, List<Crew> crewsFromServer)
    {
        if (crews == null)
        {
            crews = new ArrayList<>();
        }

        if (crewsFromServer == null || crewsFromServer.isEmpty())
        {
            // An empty server answer is treated as "no crews", so every local entry is dropped.
            crews.clear();

            return;
        }

        // Удаление лишних записей
        List<Crew> crewsToRemove = new ArrayList<>();

        for (Crew crew : crews)
        {
            if (!crewsFromServer.contains(crew))
            {
                crewsToRemove.add(crew);
            }
        }

        if (!crewsToRemove.isEmpty())
        {
            crews.removeAll(crewsToRemove);
            // The same scratch list is reused for the additions below, so it has to be emptied
            // here.
            crewsToRemove.clear();
        }

        // Добавление новых
        for (Crew crew : crewsFromServer)
        {
            if (!crews.contains(crew))
            {
                crewsToRemove.add(crew);
            }
        }

        if (!crewsToRemove.isEmpty())
        {
            crews.addAll(crewsToRemove);
        }

        // Обновление существующих
        for (Crew newCrew : crewsFromServer)
        {
            if (newCrew == null)
            {
                continue;
            }

            for (Crew oldCrew : crews)
            {
                if (oldCrew == null)
                {
                    continue;
                }

                if (newCrew.equals(oldCrew))
                {
                    mergeCrewRoutes(oldCrew, newCrew);
                }
            }
        }
    }

    /**
     * Sets each point's duration as the time until the next point, in milliseconds and never under
     * 1000. The last point reuses the previous point's duration, or gets 1000 if it is the only
     * point. Example: times 0 ms, 500 ms and 3000 ms give durations 1000 (500 raised to the
     * floor), 2500 and 2500.
     */
    public static void fillRouteDurations(Queue<TrackPoint> trackPoints)
    {
        if (trackPoints == null || trackPoints.isEmpty())
        {
            return;
        }

        // The queue is copied only to get index access; the TrackPoint objects themselves are
        // shared, so durations set here show up in the queue.
        List<TrackPoint> points = new ArrayList<>(trackPoints);

        int size = points.size();
        for (int i = 0; i < size; )
        {
            try
            {
                TrackPoint p1;
                if (i > 0)
                {
                    p1 = points.get(i - 1);
                }
                else
                {
                    p1 = null;
                }

                // The loop counter moves forward here rather than in the for header, so from this
                // line on i points at the next element.
                TrackPoint p2 = points.get(i++);

                TrackPoint p3;

                if (i < size)
                {
                    p3 = points.get(i);
                }
                else
                {
                    p3 = null;
                }

                if (p3 != null)
                {
                    setDurationBetween(p2, p3);
                }
                else
                {
                    if (p1 != null && p2 != null)
                    {
                        long durationP1 = Math.max(p1.getDuration(), 1000L);
                        p2.setDuration(durationP1);
                    }
                    else if (p2 != null)
                    {
                        p2.setDuration(1000L);
                    }
                }

                // Distances are balanced per window of previous, current and next point, so a
                // value filled in for one window can feed the next.
                balanceDistances(p1, p2, p3);
            }
            catch (IndexOutOfBoundsException | NullPointerException e)
            {
                // Any index or null failure stops processing; points that were already updated
                // keep their new values.
                break;
            }
        }
    }

    private static Comparator<Crew> distanceComparator()
    {
        return (lhs, rhs) -> compareDistance(lhs, rhs);
    }

    /**
     * Sorts in ascending order, nearest crew first.
     */
    private static int compareDistance(Crew c1, Crew c2)
    {
        return Double.compare(c1.getDistance(), c2.getDistance());
    }

    /**
     * Matches on id only, unlike intersectCrews, which uses Crew.equals.
     */
    public static boolean containsCrew(List<Crew> crews, Crew crew)
    {
        if (crews == null || crew == null)
        {
            return false;
        }

        for (Crew crewFromList : crews)
        {
            if (crewFromList.getId() == crew.getId())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorts a copy by stored distance, so the caller's list keeps its order; distances are not
     * refreshed here.
     */
    public static List<Crew> sortedCopy(List<Crew> crews)
    {
        if (crews == null)
        {
            return null;
        }

        List<Crew> result = new ArrayList<>(crews);
        Collections.sort(result, distanceComparator());

        return result;
    }

    /**
     * Display mode 0 allows "free" and "on_order" crews, mode 1 allows only "free" crews, and any
     * other mode rejects every crew. An empty or null status is always rejected.
     */
    private static boolean isCrewSelectable(Crew crew)
    {
        String status = crew.getStatus();

        if (TextUtils.isEmpty(status))
        {
            return false;
        }

        int displayMode = CrewProvider.getInstance().getCrewsDisplayMode();
        boolean allowCrewsOnOrder = displayMode == 0;
        boolean allowFreeCrews = displayMode == 1;

        return allowFreeCrews && status.equals("free") ||
                allowCrewsOnOrder && (status.equals("free") || status.equals("on_order"));
    }

    private static void setDurationBetween(TrackPoint p1, TrackPoint p2)
    {
        if (p1 != null && p2 != null)
        {
            Date d1 = p1.getTime();
            // Date.getTime is in milliseconds, so the 1000 floor means one second.
            long diff = p2.getTime().getTime() - d1.getTime();
            diff = Math.max(diff, 1000L);

            p1.setDuration(diff);
        }
    }

    /**
     * Merges the server copy "from" into the local crew "to". If the ids differ and the server
     * route has points, the local route is replaced outright and position and status stay
     * unchanged. An empty server route only copies the position, and only when the local route is
     * empty too. Otherwise newer points are appended, then position and status are copied and the
     * route is re-timed and normalized.
     */
    private static void mergeCrewRoutes(Crew to, Crew from)
    {
        Queue<TrackPoint> oldRoute = to.getTrackPoints();
        Queue<TrackPoint> newRoute = from.getTrackPoints();

        if (to.getId() != from.getId() && !newRoute.isEmpty())
        {
            to.setTrackPoints(newRoute);

            return;
        }

        if (newRoute.isEmpty())
        {
            if (oldRoute.isEmpty())
            {
                to.setLatitude(from.getLatitude());
                to.setLongitude(from.getLongitude());
            }
            return;
        }

        if (!oldRoute.isEmpty())
        {
            // The cast requires the local route to be a LinkedList; any other Queue implementation
            // throws ClassCastException here.
            LinkedList<TrackPoint> points = (LinkedList<TrackPoint>) oldRoute;

            // Points are compared against the current last point, which moves as points are appended
            for (TrackPoint trackPoint : newRoute)
            {
                if (!oldRoute.contains(trackPoint) && trackPoint.getTimestamp().compareTo(points.getLast().getTimestamp()) > 0)
                {
                    oldRoute.offer(trackPoint);
                }
            }
        }
        else
        {
            for (TrackPoint trackPoint : newRoute)
            {
                oldRoute.offer(trackPoint);
            }
        }

        to.setLatitude(from.getLatitude());
        to.setLongitude(from.getLongitude());
        to.setStatus(from.getStatus());

        // Durations are recomputed over the whole merged route, because appended points change the
        // gaps at the old tail.
        fillRouteDurations(oldRoute);

        // Normalization runs last, so it works on durations that are already filled in, using the
        // provider's track limit and threshold.
        OrderUtils.normalizeTrackPoints(oldRoute, CrewProvider.getInstance().getTrackLimit(), CrewProvider.getInstance().getTrackThreshold());
    }

    /**
     * Попытка сбалансировать дистанции у трех точек
     */
    private static void balanceDistances(TrackPoint p1, TrackPoint p2, TrackPoint p3)
    {
        if (p1 == null || p2 == null || p3 == null)
        {
            return;
        }

        if (p1.getDistance() == p3.getDistance() && p2.getDistance() == 0)
        {
            p2.setDistance(p1.getDistance());
        }

        if (p1.getDistance() != 0 && p2.getDistance() == 0 && p3.getDistance() == 0 && p2.isCloseTo(p3))
        {
            p2.setDistance(p1.getDistance());
        }

        if (p2.isCloseTo(p3) && p3.getDistance() == 0)
        {
            p3.setDistance(p2.getDistance());
        }
    }

    /**
     * Returns null when the crew is absent or either argument is null. The position comes from
     * indexOf, which matches by Crew.equals, on the element found by id.
     */
    public static Integer indexOfCrew(List<Crew> crews, Crew crew)
    {
        if (crews == null || crew == null)
        {
            return null;
        }

        for (Crew crewFromList : crews)
        {
            if (crewFromList.getId() == crew.getId())
            {
                return crews.indexOf(crewFromList);
            }
        }

        return null;
    }

    private static Comparator<Crew> ratingComparator()
    {
        return (lhs, rhs) -> compareRating(lhs, rhs);
    }

    /**
     * Highest rating first. The difference is scaled by 10000 and rounded, so ratings closer than
     * 0.00005 count as equal. Example: c1 = 4.8 and c2 = 4.7 give -1000, so c1 sorts first. If an
     * exception occurs it is logged and -1 is returned.
     */
    private static int compareRating(Crew c1, Crew c2)
    {
        try
        {
            return (int) Math.round((c2.getRating() - c1.getRating()) * 10000);
        }
        catch (Exception except)
        {
            Logger.getInstance().logException(except);
        }

        return -1;
    }

    /**
     * Keeps only crews with a positive rating, in a new list sorted from highest rating down.
     */
    public static List<Crew> filterRatedCrews(List<Crew> crews)
    {
        if (crews == null)
        {
            return null;
        }

        List<Crew> result = new ArrayList<>();

        for (Crew crew : crews)
        {
            if (crew != null && crew.getRating() > 0)
            {
                result.add(crew);
            }
        }

        Collections.sort(result, ratingComparator());

        return result;
    }

    /**
     * Keeps the order of receivedCrews, and membership is tested with Crew.equals; an empty result
     * is returned when either list is null or empty.
     */
    public static List<Crew> intersectCrews(List<Crew> receivedCrews, List<Crew> orderCrews)
    {
        List<Crew> resultList = new ArrayList<>();

        if (receivedCrews == null || receivedCrews.isEmpty() ||
                orderCrews == null || orderCrews.isEmpty())
        {
            return resultList;
        }

        for (Crew crew : receivedCrews)
        {
            if (crew != null && orderCrews.contains(crew))
            {
                resultList.add(crew);
            }
        }

        return resultList;
    }

    /**
     * Compares the two lists position by position on id. Codes are compared ignoring case only
     * when both are non-null, so a null code on either side never causes a mismatch. Two empty
     * lists count as the same.
     */
    public static boolean sameCrewsInOrder(List<Crew> receivedCrews, List<Crew> orderCrews)
    {
        if (receivedCrews == null || orderCrews == null)
        {
            return false;
        }

        if (receivedCrews.isEmpty() && orderCrews.isEmpty())
        {
            return true;
        }

        if (receivedCrews.size() != orderCrews.size())
        {
            return false;
        }

        for (int i = 0; i < receivedCrews.size(); i++)
        {
            Crew c1 = receivedCrews.get(i);
            Crew c2 = orderCrews.get(i);

            if (c1.getId() != c2.getId() ||
                    c1.getCode() != null && c2.getCode() != null && !c1.getCode().equalsIgnoreCase(c2.getCode()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps active crews in their original order.
     */
    public static List<Crew> filterActiveCrews(List<Crew> crews)
    {
        if (crews == null)
        {
            return null;
        }

        List<Crew> result = new ArrayList<>();

        for (Crew crew : crews)
        {
            if (crew.isActive())
            {
                result.add(crew);
            }
        }

        return result;
    }

    /**
     * Sorts the caller's list in place by freshly updated distance and returns the nearest crew
     * whose status is exactly "free", or null if there is none.
     */
    public static Crew findFreeCrew(List<Crew> crews)
    {
        GeoUtils.updateDistances(crews, true);

        if ((crews == null) || (crews.size() == 0))
        {
            return null;
        }

        Collections.sort(crews, distanceComparator());

        for (Crew crew : crews)
        {
            if ((crew != null) && (!TextUtils.isEmpty(crew.getStatus())) && crew.getStatus().equals("free"))
            {
                return crew;
            }
        }

        return null;
    }

    /**
     * Joins the ids of non-null crews with commas, for example crews 12 and 7 give "12,7". A null
     * or empty list gives null.
     */
    public static String crewIdsToString(List<Crew> crews)
    {
        if (crews == null || crews.isEmpty())
        {
            return null;
        }

        List<String> ids = new ArrayList<>();

        for (Crew crew : crews)
        {
            if (crew != null)
            {
                ids.add(String.valueOf(crew.getId()));
            }
        }

        return StringUtils.join(ids, ",");
    }

    /**
     * With no selected crew type, or the default type, every crew passes. An empty or absent
     * allowed-type list from the client means no group restriction. In application type 0 only
     * that restriction applies; any other application type also requires the crew's type to equal
     * the selected type.
     */
    private static boolean isCrewAllowed(Crew crew)
    {
        int crewType = crew.getCrewTypeId();
        CrewType currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (currentCrewType != null && !(currentCrewType instanceof DefaultCrewType))
        {
            ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
            List<Integer> allowedCrews = (clientInfo != null && clientInfo.hasCrewGroupRestrictions()) ? Collections.unmodifiableList(clientInfo.getAllowedCrewTypeIds()) : null;
            int desiredCrewType = CrewTypesProvider.getInstance().getSelectedCrewType().getId();

            int applicationType = CrewProvider.getInstance().getApplicationType();
            return (applicationType == 0) ?
                    (allowedCrews == null || allowedCrews.isEmpty() || allowedCrews.contains(crewType)) :
                    (desiredCrewType == crewType && (allowedCrews == null || allowedCrews.isEmpty() || allowedCrews.contains(crewType)));
        }

        return true;
    }
}
