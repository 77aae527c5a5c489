/*
 * Two enums name where a suggestion comes from: the service that ran the search, and the address
 * base of the result. SearchHelper.getSourceParam sends DataSourceType constants by their names,
 * so those names are part of the request.
 */
package ru.zenrenix.taxophone.provider.search;

/**
 * Where an address suggestion comes from.
 */
public class AddressSource {

    /**
     * Search service that produced a result.
     */
    public enum DataSourceType {
        TM_GEO_SERVICE,
        DOUBLE_GIS,
        YANDEX
    }

    /**
     * Address base of a suggestion, as Address.getSourceType gives it. Streets of TAXI_MASTER,
     * LOCAL and GOOGLE can be searched for their houses. Typed text and stored addresses are
     * LOCAL.
     */
    public enum Type {
        TAXI_MASTER,
        LOCAL,
        GOOGLE,
        YANDEX,
        DOUBLE_GIS
    }
}
