/*
 * Unchecked exception whose message is always the fixed cancellation text.
 */
package ru.zenrenix.taxophone.provider.search;

public class SearchCanceledException extends RuntimeException {

    @Override
    public String getMessage() {
        return "Searching canceled by user";
    }
}
