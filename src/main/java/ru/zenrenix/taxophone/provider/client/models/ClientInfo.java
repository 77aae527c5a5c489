/*
 * Gson model for one entry of the server's client_types list, filled by reflection from the
 * @SerializedName fields. The getters turn missing values into defaults. A missing type reads as
 * INDIVIDUAL, absent bonus or cashless balances read as 0 while the has-methods report whether the
 * accounts exist, and missing crew group ids read as an empty list. Identity is the id alone, so
 * an instance from one load equals the instance with the same id from another.
 */
package ru.zenrenix.taxophone.provider.client.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * One client type of the signed-in client (a personal account or a company account), as the
 * server's client_types list gives it: balances, payment kinds and the crew groups it may order.
 * Two infos are equal when their ids are.
 */
public class ClientInfo {

    public enum Type {
        @SerializedName("individual")
        INDIVIDUAL,
        @SerializedName("entity")
        ENTITY
    }

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private Type type;

    /**
     * Primitive, so a field missing from the JSON stays 0.
     */
    @SerializedName("balance")
    private double balance;

    /** Null when the client type has no bonus account. */
    @SerializedName("bonus_balance")
    private Double bonusBalance;

    /** Null when the client type has no cashless account. */
    @SerializedName("cashless_balance")
    private Double cashlessBalance;

    @SerializedName("cashless_min_limit")
    private double cashlessMinLimit;

    /** Largest share of an order's cost payable with bonuses, in percent; 0 means no limit. */
    @SerializedName("bonus_max_percent")
    private double bonusMaxPercent;

    @SerializedName("balance_required")
    private boolean balanceRequired;

    @SerializedName("card_payment")
    private boolean cardPayment;

    @SerializedName("cash_payment")
    private boolean cashPayment;

    @SerializedName("bonus_allowed")
    private boolean bonusAllowed;

    @SerializedName("cashless_allowed")
    private boolean cashlessAllowed;

    /** Crew groups this client type may order; empty means no restriction. */
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupIds;

    /**
     * 0 when the server sends no default group; getPreferredCrewTypeId passes that 0 on unchanged.
     */
    @SerializedName("default_crew_group_id")
    private int defaultCrewGroupId;

    @SerializedName("special_transport")
    private boolean specialTransport;

    @SerializedName("can_crew_send_order")
    private boolean crewSendOrder;

    @SerializedName("bundles_history")
    private boolean bundlesHistory;

    @SerializedName("has_phone")
    private boolean phone;

    @SerializedName("initiated")
    private boolean initiated;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * INDIVIDUAL when the server gave no type.
     */
    public Type getClientType() {
        // Shields callers from the null Gson leaves for a missing or unknown type.
        return type != null ? type : Type.INDIVIDUAL;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * 0 when the client type has no bonus account.
     */
    public double getBonusBalance() {
        return bonusBalance != null ? bonusBalance : 0;
    }

    /**
     * 0 when the client type has no cashless account.
     */
    public double getCashlessBalance() {
        return cashlessBalance != null ? cashlessBalance : 0;
    }

    /**
     * The lowest the cashless balance may go.
     */
    public double getCashlessMinLimit() {
        return cashlessMinLimit;
    }

    public double getBonusMaxPercent() {
        return bonusMaxPercent;
    }

    /**
     * Separates no cashless account from a zero balance: cashless_balance 0 gives true with
     * getCashlessBalance 0, while an absent field gives false with the same 0.
     */
    public boolean hasAccountBalance() {
        return cashlessBalance != null;
    }

    /**
     * Works like hasAccountBalance, for the bonus account.
     */
    public boolean hasBonusBalance() {
        return bonusBalance != null;
    }

    /**
     * Cashless payment needs a positive balance.
     */
    public boolean isBalanceRequired() {
        return balanceRequired;
    }

    public boolean isCardPaymentEnabled() {
        return cardPayment;
    }

    public boolean isCashPaymentEnabled() {
        return cashPayment;
    }

    public boolean isBonusTypeAllowed() {
        return bonusAllowed;
    }

    public boolean isCashlessTypeAllowed() {
        return cashlessAllowed;
    }

    /**
     * Ids of the crew groups this client type may order; never null, empty when unrestricted.
     */
    public List<Integer> getAllowedCrewTypeIds() {
        // Callers can iterate without a null check; the empty default cannot be modified.
        return crewGroupIds != null ? crewGroupIds : Collections.<Integer>emptyList();
    }

    public boolean hasCrewGroupRestrictions() {
        // True as soon as one id is listed; an empty or missing list means every crew group is
        // allowed.
        return !getAllowedCrewTypeIds().isEmpty();
    }

    /**
     * The crew group to pick for this client type; 0 when it has none.
     */
    public int getPreferredCrewTypeId() {
        return defaultCrewGroupId;
    }

    public boolean hasSpecialTransportAccess() {
        return specialTransport;
    }

    public boolean canCrewSendOrder() {
        return crewSendOrder;
    }

    public boolean isBundlesHistoryAvailable() {
        return bundlesHistory;
    }

    public boolean hasPhone() {
        return phone;
    }

    /**
     * The client's account has been activated.
     */
    public boolean isInitiated() {
        return initiated;
    }

    /**
     * Only the id counts: two infos with id 4 but different balances are equal, which lets a
     * reloaded instance stand in for an old one.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClientInfo && ((ClientInfo) obj).id == id;
    }

    /**
     * Consistent with equals, so infos with the same id land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
