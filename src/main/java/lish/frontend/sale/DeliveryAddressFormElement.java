/*
 * Order address element for deliveries, always built with the flag set to true and captioned from
 * the Delivery.address resource.
 */
package lish.frontend.sale;

import lish.frontend.order.OrderAddressFormElement;

import org.minimalj.util.resources.Resources;

public class DeliveryAddressFormElement extends OrderAddressFormElement {

	public DeliveryAddressFormElement(String key) {
		super(key, true);
	}

	public String getCaption() {
		return Resources.getString("Delivery.address");
	}
}
