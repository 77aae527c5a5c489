/*
 * Adds no fields or behaviour to Crew, so equality by id and all parsing rules are inherited
 * unchanged.
 */
package ru.zenrenix.taxophone.provider.crew_provider.models;

/**
 * The crew of an order as the server's order carries it ("crew_track": {"track": [...]} plus the
 * crew's own fields): the crew and the track it has driven so far, oldest point first.
 */
public class OrderCrew extends Crew {

    public OrderCrew() {
    }
}
