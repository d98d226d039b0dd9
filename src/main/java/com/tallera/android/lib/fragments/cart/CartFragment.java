/*
 * Shows the cart page. onCreate loads the page JSON once, an inner adapter lists the current
 * cart's order items, and their total is shown in the app currency. showFragment(CART) is the
 * single refresh path: it re-reads the cart into the adapter, recomputes the total and enables
 * sending only when the list has items. The send button starts a SubmitTask for the cart read at
 * click time, and on success posts another refresh to the list view. The page id argument must be
 * set before onCreate runs.
 */
package com.tallera.android.lib.fragments.cart;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.pages.cart.CustomersCategory;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The cart page: the cart's items, their total and a button sending the order.
 */
public class CartFragment extends Fragment {

	private static final String ARG_PAGE_ID = "page_id";

	/**
	 * CART is the only part shown, and the only case showFragment handles.
	 */
	public enum CartSubfragments {
		CART
	}

	private CartPage cartPage;
	private CartItemsAdapter adapter;
	private TextView totalView;
	private Button sendButton;

	public static CartFragment newInstance(String pageId) {
		CartFragment fragment = new CartFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PAGE_ID, pageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded in onCreate, so the title and send label in onCreateView can rely on cartPage.
		cartPage = new CartPage(Tab.loadPage(getActivity(), getArguments().getString(ARG_PAGE_ID)));
		adapter = new CartItemsAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cart, container, false);
		final StringManager sm = StringManager.getInstance();

		if (cartPage.getTitle() != null)
			getActivity().setTitle(sm.getString(cartPage.getTitle()));

		final ListView listView = (ListView) view.findViewById(R.id.cartListView);
		listView.setAdapter(adapter);
		totalView = (TextView) view.findViewById(R.id.cartTotalView);
		sendButton = (Button) view.findViewById(R.id.cartSendButton);
		// getTitleSend is a string id resolved through StringManager.
		sendButton.setText(sm.getString(cartPage.getTitleSend()));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cart is read when the button is clicked, not when the view is built, so the
				// order sent is the current one.
				SavedOrder order = CartManager.getInstance().getCart();
				MiscMethods.startTask(new SubmitTask(order, CartFragment.this, getActivity()) {
					@Override
					protected void onSubmitSuccess() {
						// SubmitTask marks the order sent only after this returns, so the
						// emptied cart is shown once it has finished
						listView.post(new Runnable() {
							@Override
							public void run() {
								showFragment(CartSubfragments.CART, null);
							}
						});
					}
				});
			}
		});

		// Fills the list and total once the views exist; showFragment writes to totalView and
		// sendButton, which are assigned above.
		showFragment(CartSubfragments.CART, null);
		return view;
	}

	public CartPage getCartPage() {
		return cartPage;
	}

	public List<Country> getCountries() {
		return cartPage.getCountries();
	}

	public List<CustomersCategory> getCommonCustomerCategories() {
		return cartPage.getCommonCustomerCategories();
	}

	public CartItemsAdapter getPagerAdapter() {
		return adapter;
	}

	/**
	 * Shows a part of the cart page; CART shows the cart's items and total again.
	 * @param data what the part shows; CART needs none
	 */
	public void showFragment(CartSubfragments subfragment, Object data) {
		switch (subfragment) {
		case CART:
			// clean must come before notifyDataSetChanged so that the list redraws from the
			// freshly read items.
			adapter.clean();
			adapter.notifyDataSetChanged();

			AppCurrency currency = AppConfig.getInstance().getApplicationCurrency();
			// Empty option sets mean only the items count toward the total. Example: quantity 3,
			// price 1.50, tax 0.30 gives 5.40.
			float total = CartManager.getInstance().getCart().getPrice(currency.toSavedCurrency(), cartPage,
					getCountries(), new HashSet<CartOptionItem>(), new HashSet<CartOptionItem>());
			// Formatted with the default locale, so the decimal separator follows the device. The
			// total is rounded to two places, followed by the app currency id.
			totalView.setText(String.format(Locale.getDefault(), "%s: %.2f %s",
					StringManager.getInstance().getString("cart_total"), total, currency.getID()));
			// An empty cart disables sending, because the count comes from the list just reloaded.
			sendButton.setEnabled(adapter.getCount() > 0);
			break;
		}
	}

	/**
	 * The cart's items: name and unit in the app language, and the quantity.
	 */
	public class CartItemsAdapter extends BaseAdapter {

		/**
		 * A snapshot of the cart's items. It changes only through clean, so the list does not
		 * shift between refreshes.
		 */
		private List<OrderItem> items = new ArrayList<>();

		/**
		 * Reads the items of the current cart again.
		 */
		public void clean() {
			// Copies the eager foreign collection into a list so positions are stable for getItem
			// and getView.
			items = new ArrayList<>(CartManager.getInstance().getCart().getItems());
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public OrderItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the saved row's generated id as the stable list id.
			return items.get(position).getDatabaseID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the list hands one in, and inflates a new one only
			// otherwise.
			if (view == null)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false);

			String lang = AppConfig.getInstance().getApplicationLanguage().getCode();
			OrderItem item = items.get(position);
			// Defaults to "" when no name matches the app language. When several match, the last
			// one iterated wins; units follow the same rule.
			String name = "";
			for (Name n : item.getNames())
				if (lang.equals(n.getLanguage()))
					name = n.getName();
			String unit = "";
			for (Unit u : item.getUnits())
				if (lang.equals(u.getLanguage()))
					unit = u.getUnit();

			((TextView) view.findViewById(R.id.cartItemName)).setText(name);
			((TextView) view.findViewById(R.id.cartItemQuantity)).setText(item.getQuantity() + " " + unit);
			return view;
		}
	}
}
