/*
 * A CrewType with id preset to 0, built without JSON.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

public class DefaultCrewType extends CrewType {

    public DefaultCrewType() {
        this.id = 0;
    }
}
