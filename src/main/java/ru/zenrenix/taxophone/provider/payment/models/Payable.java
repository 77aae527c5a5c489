/*
 * Marker interface with no methods, implemented by BankCard and CardRequest.
 */
package ru.zenrenix.taxophone.provider.payment.models;

public interface Payable
{
}
