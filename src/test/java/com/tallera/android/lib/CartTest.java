/*
 * Robolectric UI tests of the buy components on the start page. Tapping a component adds its item
 * to the cart with the prices, taxes, names and units the backend gives, and the plus and minus
 * buttons change the quantity. The second test rewrites the backend data so the first item is sold
 * out, and checks that it cannot be added.
 */
package com.tallera.android.lib;

import android.view.View;
import android.widget.TextView;

import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CartTest extends UiTest {

	@Test
	public void addPutsTheItemIntoTheCartAndPlusCountsUp() {
		startSettled();
		View buy = component(2);
		buy.findViewById(R.id.overlayLayout).performClick();
		// The add finishes asynchronously, so the test waits until the cart holds item1 before
		// settling and reading the views.
		waitFor(() -> cartItem("item1") != null);
		settle();
		OrderItem item = cartItem("item1");
		assertEquals(1, item.getQuantity());
		Map<String, Object> saved = new HashMap<>();
		for (Price price : item.getPrices())
			saved.put("price " + price.getCurrency().getCurrencyID(), price.getPrice());
		for (Tax tax : item.getTaxes())
			saved.put("tax " + tax.getCurrency().getCurrencyID(), tax.getTax());
		for (Name name : item.getNames())
			saved.put("name " + name.getLanguage(), name.getName());
		for (Unit unit : item.getUnits())
			saved.put("unit " + unit.getLanguage(), unit.getUnit());
		// Worked numbers: tax EUR 2.1 is 21% of 10, and tax USD 2.52 is 21% of 12; an item saving
		// a second row for the same currency or language would overwrite a key and fail this
		// equality.
		assertEquals(Map.of("price EUR", 10f, "price USD", 12f, "tax EUR", 2.1f, "tax USD", 2.52f,
				"name en", "Coffee beans", "name de", "Kaffeebohnen", "unit en", "pack", "unit de", "Packung"), saved);
		assertEquals(View.VISIBLE, buy.findViewById(R.id.cartLayout).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.emptyCartLayout).getVisibility());
		assertEquals("1", ((TextView) buy.findViewById(R.id.orderedView1)).getText().toString());

		buy.findViewById(R.id.plusButtonLayout).performClick();
		waitFor(() -> cartItem("item1").getQuantity() == 2);
	}

	@Test
	public void soldOutAddsNothingAndMinusToZeroRemoves() throws Exception {
		// The restart reuses the old port, so the URLs that setup wrote into the pages still reach
		// the backend after backend.json is edited.
		int port = backend.getPort();
		backend.stop();
		File json = new File(dataDir, "backend.json");
		FileUtils.write(json, FileUtils.readFileToString(json, StandardCharsets.UTF_8)
				.replace("\"quantity\": 5", "\"quantity\": 0"), StandardCharsets.UTF_8);
		backend = new BackendServer(port, dataDir);
		backend.start();

		startSettled();
		View soldOut = component(2);
		assertEquals("Sold out", ((TextView) soldOut.findViewById(R.id.cbutton_tvwSecondLine)).getText().toString());
		soldOut.findViewById(R.id.overlayLayout).performClick();
		settle();
		assertEquals(0, CartManager.getInstance().getCart().getItems().size());
		assertEquals(View.VISIBLE, soldOut.findViewById(R.id.emptyCartLayout).getVisibility());

		View buy = component(3);
		buy.findViewById(R.id.overlayLayout).performClick();
		waitFor(() -> cartItem("item2") != null);
		pause(600);
		buy.findViewById(R.id.minusButtonLayout).performClick();
		// Going below 1 removes the item from the cart rather than keeping it with quantity 0.
		waitFor(() -> cartItem("item2") == null);
		settle();
		assertEquals(View.VISIBLE, buy.findViewById(R.id.emptyCartLayout).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.cartLayout).getVisibility());
	}
}
