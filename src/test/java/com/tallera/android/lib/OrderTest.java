/*
 * Buys item1 from the start page and sends the cart to the backend, checking the reply dialog, the
 * backend's stock and what is left in the cart. The helper leaves the cart tab open with item1 in
 * it; its callback runs before the tab switch so a test can add further items first.
 */
package com.tallera.android.lib;

import android.app.AlertDialog;
import android.widget.ListView;

import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.OrderItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends UiTest {

	/** Buys item1 through the start page, then shows the cart tab. */
	private void buyAndOpenCart(Runnable beforeCart) {
		startSettled();
		// Index 2 is the component whose click puts item1 into the cart.
		component(2).findViewById(R.id.overlayLayout).performClick();
		waitFor(() -> cartItem("item1") != null);
		// the quantity field saves its new text once more after 500 ms
		pause(700);
		settle();
		beforeCart.run();
		shadowOf(main).clickMenuItem(1);
		settle();
	}

	private AlertDialog send() {
		main.findViewById(R.id.cartSendButton).performClick();
		return awaitDialog();
	}

	@Test
	public void sendsTheCartAndEmptiesIt() {
		buyAndOpenCart(() -> {});
		assertEquals(1, ((ListView) main.findViewById(R.id.cartListView)).getCount());
		AlertDialog dialog = send();
		// One unit was ordered: the refused orders in the next test leave the stock at 5, this one
		// brings it to 4.
		assertEquals(4, backend.getStock("item1"));
		assertEquals("Order accepted, total 12.10 EUR", message(dialog));
		ok(dialog);
		assertEquals(0, CartManager.getInstance().getCart().getItems().size());
		assertEquals(0, ((ListView) main.findViewById(R.id.cartListView)).getCount());
	}

	@Test
	public void unknownItemOrTooManyAreNotOrdered() {
		// Created outside the callback so the test can delete it again after the first refusal.
		OrderItem unknown = new OrderItem();
		buyAndOpenCart(() -> {
			unknown.setOrder(CartManager.getInstance().getCart());
			unknown.setItemID("gone");
			unknown.setQuantity(1);
			CartManager.getInstance().createOrUpdateItem(unknown);
		});
		AlertDialog dialog = send();
		assertEquals("An item of the cart is no longer available.", message(dialog));
		assertEquals(5, backend.getStock("item1"));
		ok(dialog);

		CartManager.getInstance().deleteItem(unknown);
		OrderItem item = cartItem("item1");
		// Six units against a stock of 5 must be refused as a whole, with nothing taken and the
		// item left in the cart.
		item.setQuantity(6);
		CartManager.getInstance().createOrUpdateItem(item);
		dialog = send();
		assertEquals("Only 5 of item1 in stock", message(dialog));
		ok(dialog);
		assertEquals(5, backend.getStock("item1"));
		assertNotNull(cartItem("item1"));
	}
}
