/*
 * Collects order filter values through individual setters. isEmpty reports whether the
 * user-entered part is unset, meaning address, comment, phone, priority and options. Status, kind,
 * title and stops are stored and can be read back, but they never affect isEmpty.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;

public class OrderFilter {
	private String address;
	private String comment;
	private String phone;
	private int priority;
	private List<AddressAfterCreating> options;
	private String status;
	private String kind;
	private String title;
	private List<OrderAttribute> stops;

	public List<AddressAfterCreating> getOptions() {
		return options;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setOptions(List<AddressAfterCreating> options) {
		this.options = options;
	}

	public int getPriority() {
		return priority;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStops(List<OrderAttribute> stops) {
		this.stops = stops;
	}

	public String getStatus() {
		return status;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getKind() {
		return kind;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<OrderAttribute> getStops() {
		return stops;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTitle() {
		return title;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so an address of "" counts as unset. A priority
	 * of 0 also counts as unset, so a filter whose only value is priority 5 is not empty. Options
	 * count as unset when the list is null or has no elements.
	 */
	public boolean isEmpty() {
		return  TextUtils.isEmpty(address) &&
				TextUtils.isEmpty(comment) &&
				TextUtils.isEmpty(phone) &&
				priority == 0 &&
				(options == null || options.isEmpty());
	}
}
