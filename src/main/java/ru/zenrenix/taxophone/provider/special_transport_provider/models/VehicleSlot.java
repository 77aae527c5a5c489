/*
 * One vehicle offered by an availability check: its crew type, its crew, optional start and end
 * dates and a selected flag. CheckOrderResult creates these from the vehicles in the server reply,
 * and OrderBundleDraft turns them into vehicle assignments. All fields are public and mutable.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class VehicleSlot {

    public Date startDate;

    public Date endDate;

    public CrewType crewType;

    public boolean selected;

    public Crew crewInfo;

    /**
     * Leaves the crew and both dates null and the selected flag false.
     */
    public VehicleSlot(CrewType crewType) {
        this.crewType = crewType;
    }

    VehicleSlot(CrewType crewType, Crew crewInfo, Date startDate, Date endDate, boolean selected) {
        this.crewType = crewType;
        this.selected = selected;
        this.crewInfo = crewInfo;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || (getClass() != o.getClass())) return false;

        VehicleSlot slot = (VehicleSlot) o;
        // A slot without a crew type equals no other object. The identity check above still
        // returns true for the same instance.
        if (crewType == null || slot.crewType == null) {
            return false;
        }
        final boolean isSelectedEqual = selected == slot.selected;

        // Two null dates count as equal; one null date and one set date do not.
        final boolean isStartDateEqual = (startDate != null && slot.startDate != null)
                ? startDate.equals(slot.startDate)
                : startDate == null && slot.startDate == null;

        final boolean isEndDateEqual = (endDate != null && slot.endDate != null)
                ? endDate.equals(slot.endDate)
                : endDate == null && slot.endDate == null;

        // Crew types match by id, not by object. The crew itself is not compared, so slots with
        // different crews but the same type, times and selection are equal.
        return crewType.getId().equals(slot.crewType.getId())
                && isSelectedEqual
                && isStartDateEqual
                && isEndDateEqual;
    }

}
