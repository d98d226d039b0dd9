/*
 * Shows one catalogue item as a list entry that the user can add to the shopping cart and whose
 * quantity they can change. getView builds the view, fills its texts and images, and wires the
 * plus and minus buttons and a numeric field. Typed changes wait 500 ms and then reach
 * setQuantity, which writes the cart in the background. updateCartCount reads the cart and
 * switches between the add button and the quantity editor. An AvailabilityTask fetches a JSON
 * response whose quantity becomes maxQuantity, the limit shared by the plus button and
 * setQuantity. The view fields are assigned in getView, which starts every task and listener that
 * later reads them.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.ButtonType;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.TalleraString;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.android.lib.strings.StringCommons;
import com.tallera.android.lib.strings.StringManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CBuy extends Component {

	/**
	 * isCompatible compares this against getCompatibility(): a component that asks for
	 * compatibility 2 is rejected, and getView returns null for it.
	 */
	public static final int VERSION = 1;

	/**
	 * Keys read from the component's JSON object by the getters below.
	 */
	private static final String COMPONENT_KEY_ITEM_ID = "item_id";
	private static final String COMPONENT_KEY_FILE_ITEMS_DB = "file_items_db";
	private static final String COMPONENT_KEY_AVAILABILITY_URL = "availability_url",
			COMPONENT_KEY_AVAILABILITY_ERROR = "availability_error";
	private static final String COMPONENT_KEY_AVAILABILITY_LOADING = "availability_loading";
	private static final String COMPONENT_KEY_TITLE = "title";
	private static final String COMPONENT_KEY_PHOTO = "photo";
	private static final String COMPONENT_KEY_ICON = "icon";
	private static final String COMPONENT_KEY_DESCRIPTION = "description";

	/**
	 * Starts unbounded and is lowered only by an availability response whose quantity is zero or
	 * more. The plus button and setQuantity both clamp to it.
	 */
	private int maxQuantity = Integer.MAX_VALUE;

	/**
	 * These are fields rather than locals because the tasks' onPostExecute methods update them
	 * after getView has returned.
	 */
	private TextView orderedSubtitleView;
	private TextView descriptionLine;
	private View buttonOverlay;
	private TextView orderedPiecesView;
	private EditText orderedEdit;
	private View cartLayout;
	private View emptyCartLayout;

	public CBuy(JSONObject jsonObject, Tab parentTab) {
		super(jsonObject, parentTab);
	}

	@Override
	public boolean isCompatible() {
		return VERSION >= getCompatibility();

	}

	@Override
	public View getView(Context context, ViewGroup parent,
			ComponentPageFragment componentPageFragment) {
		// Setup view
		FrameLayout view = null;
		// A hidden or incompatible component gets no view: null is returned and no listener or
		// task is started.
		if (isVisible() && isCompatible()) {
			view = (FrameLayout) (LayoutInflater.from(Components.getContext())
					.inflate(R.layout.cbuy, parent, false));

			String iconUrl = null;

			ImageView ivwImage = (ImageView) view
					.findViewById(R.id.cbutton_ivwImage);
			ImageView ivwIcon = (ImageView) view
					.findViewById(R.id.cbutton_ivwIcon);
			ImageView orderedIconView = (ImageView) view
					.findViewById(R.id.orderedIconView);
			RelativeLayout rltDescription = (RelativeLayout) view
					.findViewById(R.id.cbutton_rltDescription);
			ImageView ivwDescriptionIcon = (ImageView) view
					.findViewById(R.id.cbutton_ivwDescriptionIcon);
			TextView tvwFirstLine = (TextView) view
					.findViewById(R.id.cbutton_tvwFirstLine);
			descriptionLine = (TextView) view
					.findViewById(R.id.cbutton_tvwSecondLine);
			buttonOverlay = view.findViewById(R.id.overlayLayout);
			final View plusButtonOverlay = view
					.findViewById(R.id.plusButtonLayout);
			final View minusButtonOverlay = view
					.findViewById(R.id.minusButtonLayout);
			orderedEdit = (EditText) view.findViewById(R.id.orderedView1);
			orderedPiecesView = (TextView) view
					.findViewById(R.id.orderedPiecesView);
			orderedSubtitleView = (TextView) view
					.findViewById(R.id.orderedView2);

			// setInputType installs number handling, and setRawInputType then changes only the
			// requested keyboard to the phone pad. The order matters.
			orderedEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			orderedEdit.setRawInputType(InputType.TYPE_CLASS_PHONE);

			// A tap anywhere on the ordered layout moves the caret to the end of the quantity
			// field and opens the soft keyboard on it.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderedEdit.setSelection(orderedEdit.getText().length());
					orderedEdit.requestFocus();
					((InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE)).showSoftInput(
							orderedEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			};

			view.findViewById(R.id.mainOrderedLayout).setOnClickListener(
					onClickListener);

			orderedEdit.addTextChangedListener(new TextWatcher() {
				// Stays null until the first afterTextChanged, so that first change only records
				// the text and schedules nothing.
				private String lastText = null;

				// A cancelled Timer cannot schedule again, so each change cancels the old timer
				// and creates a new one. Only the last edit in a 500 ms quiet period reaches
				// setQuantity.
				private Timer timer = new Timer();

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
					// Typing "1" and then "12" within 500 ms cancels the task for "1", so only 12
					// is written. Text equal to the last seen value schedules nothing.
					if (lastText != null && !s.toString().equals(lastText)) {
						timer.cancel();
						timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								try {
									// An empty or non-numeric field, such as one with every digit
									// deleted, throws here. The exception is swallowed and the
									// cart keeps its previous quantity.
									int intValue = Integer.parseInt(
											s.toString());
									// Passing false means the views are refreshed afterwards only
									// if the clamped quantity is 0.
									setQuantity(intValue, false);
								} catch (Exception e) {
								}
							}
						}, 500);
					}
					lastText = s.toString();
				}
			});

			cartLayout = view.findViewById(R.id.cartLayout);
			emptyCartLayout = view.findViewById(R.id.emptyCartLayout);

			// The background follows the neighbours. With no sibling or an HR on both sides it is
			// single. With none before and a sibling after it is first. With a sibling before and
			// none after it is last, and otherwise middle. The unbraced else-if pairs with the
			// outer if.
			if (Sibling.NONE == getPreviousSiblingType()
					|| Sibling.HR == getPreviousSiblingType())
				if (Sibling.NONE == getNextSiblingType()
						|| Sibling.HR == getNextSiblingType()) {
					buttonOverlay
							.setBackgroundResource(R.drawable.component_overlay_single_selector);
				} else {
					buttonOverlay
							.setBackgroundResource(R.drawable.component_overlay_first_selector);
				}
			else if (Sibling.NONE == getNextSiblingType()
					|| Sibling.HR == getNextSiblingType()) {
				buttonOverlay
						.setBackgroundResource(R.drawable.component_overlay_last_abovelined_selector);
			} else
				buttonOverlay
						.setBackgroundResource(R.drawable.component_overlay_middle_selector);

			tvwFirstLine.setText(StringManager.getInstance().getString(
					getTitle()));

			ButtonDescription description = getDescription();
			// Without a description, the description row and the subtitle keep the visibility set
			// in the layout.
			if (description != null) {
				rltDescription.setVisibility(View.VISIBLE);
				orderedSubtitleView.setVisibility(View.VISIBLE);

				switch (description.getType()) {
				case TEXT:
					String descriptionText = StringManager.getInstance()
							.getString(description.getData());
					descriptionLine.setText(descriptionText);
					orderedSubtitleView.setText(descriptionText);
					break;
				case DATE:
					String dateText = null;
					String dateData = description.getData();
					// The data is split on every hyphen and each part is formatted as a date. The
					// parts are then joined with " - ", so two dates become "first - second".
					String[] split = dateData.split("-");
					for (int i = 0; i < split.length; i++) {
						split[i] = StringCommons.formatDate(split[i]);
					}
					dateText = StringUtils.join(split, " - ");
					descriptionLine.setText(dateText);
					orderedSubtitleView.setText(dateText);
					break;
				case DISTANCE:
					String distance = description.getData();
					float distanceFloat = CButton.processDistance(context, distance);
					String distanceText;
					// processDistance returns -1 when no distance is available. The localized
					// "distance_unavailable" string is then shown instead.
					if (distanceFloat != -1)
						distanceText = StringCommons.formatDistance(distanceFloat);
					else
						distanceText = StringManager.getInstance().getString(
								"distance_unavailable");
					descriptionLine.setText(distanceText);
					orderedSubtitleView.setText(distanceText);
					break;
				case AVAILABILITY:
					// For this type the text comes later from AvailabilityTask. Without a URL the
					// whole description row is hidden.
					if (getAvailabilityUrl() == null) {
						rltDescription.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}

				// Set description text color
				if (description.getColor() != null) {
					// An invalid colour string makes Color.parseColor throw
					// IllegalArgumentException. It is ignored, and both text views keep their
					// default colour.
					try {
						descriptionLine
								.setTextColor(Color.parseColor(description
										.getColor()));
						orderedSubtitleView.setTextColor(Color
								.parseColor(description.getColor()));
					} catch (IllegalArgumentException ex) {
					}
				}

				// Set description icon
				if (description.getIcon() != null) {
					String descriptionIconUrl = StringManager.getInstance().getString(
							description.getIcon());
					ivwDescriptionIcon.setVisibility(View.VISIBLE);
					MiscMethods.startTask(new LoadIconTask(context, descriptionIconUrl,
							ivwDescriptionIcon, null));
				} else {
					ivwDescriptionIcon.setVisibility(View.GONE);
				}
			}

			// Started whatever the description type. When there is no availability URL,
			// doInBackground ends in its catch, so maxQuantity stays unbounded.
			MiscMethods.startTask(new AvailabilityTask());

			// Set image or icon
			if (getPhoto() != null) {
				iconUrl = StringManager.getInstance().getString(getPhoto());
				ivwIcon.setVisibility(View.GONE);
				ivwImage.setVisibility(View.VISIBLE);
				MiscMethods.startTask(new LoadIconTask(context, iconUrl,
						ivwImage, null));
			} else if (getIcon() != null) {
				iconUrl = StringManager.getInstance().getString(getIcon());
				ivwIcon.setVisibility(View.VISIBLE);
				ivwImage.setVisibility(View.GONE);
				MiscMethods
						.startTask(new LoadIconTask(context, iconUrl, ivwIcon,
								null));
			} else {
				ivwIcon.setVisibility(View.GONE);
				ivwImage.setVisibility(View.GONE);
				view.findViewById(R.id.icon_lay).setVisibility(View.GONE);
			}

			// The cart item's own icon, if it has one, replaces the photo or icon URL for the
			// ordered-state icon only.
			TalleraCartItem item = getTalleraCartItem();
			if (item != null) {
				if (item.getIcon() != null) {
					iconUrl = StringManager.getInstance().getString(
							item.getIcon());
				}
			}

			if (iconUrl != null) {
				orderedIconView.setVisibility(View.VISIBLE);
				MiscMethods.startTask(new LoadIconTask(context, iconUrl,
						orderedIconView, null));
			} else {
				orderedIconView.setVisibility(View.GONE);
			}

			// An empty or unparsable field counts as 0, so the first tap gives 1, and the result
			// is capped at maxQuantity. setText fires the TextWatcher, so the cart is written 500
			// ms later.
			plusButtonOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int intValue = 0;
					try {
						intValue = Integer.parseInt(orderedEdit.getText()
								.toString());
					} catch (Exception ex) {
					}
					intValue++;
					if (intValue > maxQuantity) {
						intValue = maxQuantity;
					}
					orderedEdit.setText("" + intValue);
					orderedEdit.setSelection(orderedEdit.getText().length());
				}
			});

			// The value is floored at 0. Reaching 0 through the watcher makes setQuantity delete
			// the item and restore the empty-cart layout.
			minusButtonOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int intValue = 0;
					try {
						intValue = Integer.parseInt(orderedEdit.getText()
								.toString());
					} catch (Exception ex) {
					}
					intValue--;
					if (intValue < 0) {
						intValue = 0;
					}
					orderedEdit.setText("" + intValue);
					orderedEdit.setSelection(orderedEdit.getText().length());
				}
			});

			// The choice between the cart layout and the empty-cart layout is made asynchronously.
			// Until then the layout's defaults show.
			updateCartCount();
		}
		return view;

	}

	/**
	 * The item is loaded in the background only to get its unit. The quantity is read on the UI
	 * thread from the in-memory cart by matching the item ID, and a missing entry counts as 0. A
	 * quantity of 0 shows the add button, whose tap calls setQuantity(1, true). Any other quantity
	 * shows the editor and makes the overlay unclickable.
	 */
	private void updateCartCount() {
		MiscMethods.startTask(new GetTalleraCartItemTask() {
			@Override
			protected void onPostExecute(final TalleraCartItem item) {
				int quantity = 0;
				// The first entry with this item ID wins.
				for (OrderItem orderItem : CartManager.getInstance().getCart()
						.getItems()) {
					if (orderItem.getItemID().equals(getItemID())) {
						quantity = orderItem.getQuantity();
						break;
					}
				}

				// Hide cart layout and show the button layout instead
				if (quantity == 0) {
					cartLayout.setVisibility(View.GONE);
					emptyCartLayout.setVisibility(View.VISIBLE);
					buttonOverlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							setQuantity(1, true);
						}
					});
					buttonOverlay.setClickable(true);
					buttonOverlay.setFocusable(true);
				}
				// Show cart layout and hide the button layout instead
				else {
					cartLayout.setVisibility(View.VISIBLE);
					emptyCartLayout.setVisibility(View.GONE);
					buttonOverlay.setOnClickListener(null);
					buttonOverlay.setClickable(false);
					buttonOverlay.setFocusable(false);
				}

				// Update texts
				StringManager sm = StringManager.getInstance();
				String quantityString = "" + quantity;
				// The field is rewritten only when it differs. This avoids moving the caret while
				// the user types and avoids feeding the watcher a value it already has.
				if (!orderedEdit.getText().toString().equals(quantityString)) {
					orderedEdit.setText(quantityString);
					orderedEdit.setSelection(orderedEdit.getText().length());
				}

				// The unit text follows the number after a space. It is empty when the item is not
				// in the items database.
				orderedPiecesView
						.setText(item != null ? " "
								+ sm.getString(item.getUnit()) : "");
			}
		});
	}

	/**
	 * The background step clamps the request to the range 0 to maxQuantity and creates or updates
	 * this item's order entry. It rewrites the entry's prices, taxes, names and units, or deletes
	 * the entry when the quantity is 0, and then stamps and saves the cart. If the item lookup
	 * returns null, the cart is left untouched and onPostExecute does nothing.
	 */
	private void setQuantity(final int newQuantity, final boolean update) {
		MiscMethods.startTask(new GetTalleraCartItemTask() {
			// A mutable copy, because onPostExecute needs the clamped value rather than the
			// requested one.
			private int quantity = newQuantity;

			protected TalleraCartItem doInBackground(Object... params) {
				TalleraCartItem item = super.doInBackground(params);
				if (item != null) {
					SavedOrder cart = CartManager.getInstance().getCart();
					OrderItem orderItem = null;
					for (OrderItem i : cart.getItems()) {
						if (i.getItemID().equals(getItemID())) {
							orderItem = i;
							break;
						}
					}

					// Set quantity
					if (quantity > maxQuantity)
						quantity = maxQuantity;
					if (quantity < 0)
						quantity = 0;

					// Modify or create order
					if (orderItem == null) {
						orderItem = new OrderItem();
						orderItem.setOrder(cart);
						orderItem.setItemID(getItemID());
						orderItem.setPage(item.getPage());
					}

					orderItem.setQuantity(quantity);

					// Tests the clamped value, so a request of 5 while maxQuantity is 0 deletes
					// the item.
					if (quantity > 0) {
						orderItem.setLanguage(AppConfig.getInstance()
								.getApplicationLanguage().getCode());
						// The entry is saved first so that it has a database ID, then reloaded by
						// that ID. The child rows below attach to the stored record.
						CartManager.getInstance().createOrUpdateItem(orderItem);

						orderItem = CartManager.getInstance().getOrderItem(
								orderItem.getDatabaseID());

						// The reloaded entry's lists are emptied before new Price, Tax, Name and
						// Unit rows are written for it.
						orderItem.getPrices().clear();
						orderItem.getTaxes().clear();
						orderItem.getNames().clear();
						orderItem.getUnits().clear();

						// Save prices
						Price price;
						Currency currency;
						Map<String, Float> prices = item.getPrices();
						// Only currency codes known to AppConfig are stored, and unknown codes are
						// skipped. The currency is saved before the price that references it.
						for (String code : prices.keySet()) {
							AppCurrency appCurrency = AppConfig.getInstance()
									.getCurrency(code);
							if (appCurrency != null) {
								price = new Price();
								currency = appCurrency.toSavedCurrency();
								CartManager.getInstance().createOrUpdateCurrency(
										currency);
								price.setCurrency(currency);
								price.setPrice(prices.get(code));
								price.setItem(orderItem);
								CartManager.getInstance().createOrUpdatePrice(price);
							}
						}

						// Save taxes
						Tax tax;
						Map<String, Float> taxes = item.getTaxes();
						// Taxes follow the same rule as prices: known currency codes only, with
						// the currency saved first.
						for (String code : taxes.keySet()) {
							AppCurrency appCurrency = AppConfig.getInstance()
									.getCurrency(code);
							if (appCurrency != null) {
								tax = new Tax();
								currency = appCurrency.toSavedCurrency();
								CartManager.getInstance().createOrUpdateCurrency(
										currency);
								tax.setCurrency(currency);
								tax.setTax(taxes.get(code));
								tax.setItem(orderItem);
								CartManager.getInstance().createOrUpdateTax(tax);
							}
						}

						// Save names and units
						Name name;
						Unit unit;
						// One Name and one Unit row is written per configured language. A string
						// missing in a language is stored as "", and each language's manager is
						// closed after use.
						for (AppLang lang : AppConfig.getInstance().getLangs()) {
							TalleraStringManager esm = TalleraStringManager
									.getManager(lang.getCode());

							// Names
							TalleraString es = esm.getString(item.getName());
							String nameString = "";
							if (es != null) {
								nameString = es.getValue();
							}
							name = new Name();
							name.setItem(orderItem);
							name.setLanguage(lang.getCode());
							name.setName(nameString);
							CartManager.getInstance().createOrUpdateName(name);

							// Units
							es = esm.getString(item.getUnit());
							String unitString = "";
							if (es != null) {
								unitString = es.getValue();
							}
							unit = new Unit();
							unit.setItem(orderItem);
							unit.setLanguage(lang.getCode());
							unit.setUnit(unitString);
							CartManager.getInstance().createOrUpdateUnit(unit);
							esm.close();
						}
					} else {
						CartManager.getInstance().deleteItem(orderItem);
					}

					// The cart's last-change time is updated and saved on both the update branch
					// and the delete branch.
					cart.setLastChange(Calendar.getInstance().getTime());
					CartManager.getInstance().createOrUpdateOrder(cart);
				}

				return item;
			}

			protected void onPostExecute(TalleraCartItem item) {
				if (item != null) {
					// The views are refreshed when the caller asked, as with the add button, or
					// when the quantity became 0 so that the add button returns. A typed non-zero
					// change leaves the field as the user typed it.
					if (update || quantity == 0) {
						updateCartCount();
					}

					// Send change broadcast
					CartBroadcastActions
							.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CART_CONTENT_CHANGED);
				}
			}
		});
	}

	@Override
	public String receiveCommand(Context context, String eventCommand) {
		// This component handles no commands and always answers null.
		return null;
	}

	public String getItemID() {
		return (String) getJsonObject().get(COMPONENT_KEY_ITEM_ID);
	}

	public String getItemsDbFile() {
		return (String) getJsonObject().get(COMPONENT_KEY_FILE_ITEMS_DB);
	}

	/**
	 * Turns a JSON object of code-to-number pairs into a map of floats. A missing key gives an
	 * empty map, and a non-numeric value throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Float> getFloatMap(String key) {
		Map<String, Float> map = new HashMap<String, Float>();
		JSONObject obj = (JSONObject) getJsonObject().get(key);
		if (obj != null) {
			for (Object currencyCodeObj : obj.keySet()) {
				map.put(currencyCodeObj.toString(),
						((Number) obj.get(currencyCodeObj)).floatValue());
			}
		}
		return map;
	}

	public String getAvailabilityUrl() {
		return (String) getJsonObject().get(COMPONENT_KEY_AVAILABILITY_URL);
	}

	public String getAvailabilityError() {
		return (String) getJsonObject().get(COMPONENT_KEY_AVAILABILITY_ERROR);
	}

	public String getAvailabilityLoading() {
		return (String) getJsonObject()
				.get(COMPONENT_KEY_AVAILABILITY_LOADING);
	}

	public String getTitle() {
		return (String) getJsonObject().get(COMPONENT_KEY_TITLE);
	}

	public String getPhoto() {
		return (String) getJsonObject().get(COMPONENT_KEY_PHOTO);
	}

	public String getIcon() {
		return (String) getJsonObject().get(COMPONENT_KEY_ICON);
	}

	/**
	 * Builds a new ButtonDescription on every call. A present key with a null value still passes
	 * that null to the constructor.
	 */
	public ButtonDescription getDescription() {
		return getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION) ? new ButtonDescription(
				(JSONObject) getJsonObject().get(COMPONENT_KEY_DESCRIPTION))
				: null;
	}

	/**
	 * Opens the items database whose file name is the file_items_db value passed through
	 * StringManager, and looks up item_id there. Callers treat a null result as "no item".
	 */
	private TalleraCartItem getTalleraCartItem() {
		// Get item database
		final TalleraApplication application = TalleraApplication
				.getInstance();
		final CartItemsDBHelper itemsDB = CartItemsDBHelper.newInstance(
				application, StringManager.getInstance()
						.getString(getItemsDbFile()), null);

		// Get item details
		return itemsDB.getItem(getItemID());
	}

	/**
	 * onPreExecute shows the loading text, and doInBackground fetches and parses the JSON
	 * response. onPostExecute shows the response text or the error text, and applies the quantity
	 * limit.
	 */
	private class AvailabilityTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			StringManager sm = StringManager.getInstance();
			ButtonDescription description = CBuy.this.getDescription();
			if (description != null
					&& description.getType() == ButtonType.AVAILABILITY) {
				String message = sm.getString(CBuy.this
						.getAvailabilityLoading());
				CBuy.this.descriptionLine.setText(message);
				CBuy.this.orderedSubtitleView.setText(message);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject result = null;
			try {
				String url = CBuy.this.getAvailabilityUrl();

				// The app language is appended as a query parameter: ".../stock" becomes
				// ".../stock?lang=en", and ".../stock?id=4" becomes ".../stock?id=4&lang=en".
				boolean withoutQuery = url.indexOf("?") == -1;

				if (withoutQuery) {
					url += "?lang="
							+ AppConfig.getInstance().getApplicationLanguage()
									.getCode();
				} else {
					url += "&lang="
							+ AppConfig.getInstance().getApplicationLanguage()
									.getCode();
				}

				BasicHttpParams httpParameters = new BasicHttpParams();
				// Both connecting and waiting for data give up after 10 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);

				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				HttpGet httpGet = new HttpGet(new URI(url));
				HttpResponse httpResponse = httpClient.execute(httpGet);

				JSONParser parser = new JSONParser();
				InputStream is = httpResponse.getEntity().getContent();
				InputStreamReader isr = new InputStreamReader(is);
				Object parsed = parser.parse(isr);
				isr.close();
				is.close();
				// A JSON value that is not an object, such as an array, fails this cast and goes
				// to the catch.
				result = (JSONObject) parsed;
			} catch (Throwable ex) {
				ex.printStackTrace();
				// The exception object itself is returned, so onPostExecute tells failure from
				// success by the result's type.
				return ex;
			}
			return result;
		}

		protected void onPostExecute(Object result) {
			StringManager sm = StringManager.getInstance();
			String text = null;
			// -1 means "leave maxQuantity unchanged".
			int quantity = -1;
			ButtonDescription description = CBuy.this.getDescription();
			if (result instanceof Throwable) {
				if (description != null
						&& description.getType() == ButtonType.AVAILABILITY) {
					String errorText = sm.getString(CBuy.this.getAvailabilityError());
					CBuy.this.descriptionLine.setText(errorText);
					CBuy.this.orderedSubtitleView.setText(errorText);
				}
			} else if (result instanceof JSONObject) {
				AvailabilityResponse response = new AvailabilityResponse(
						(JSONObject) result);
				// The response text is shown only for AVAILABILITY descriptions, but the quantity
				// limit applies whatever the description type.
				if (response.getText() != null) {
					if (description != null
							&& description.getType() == ButtonType.AVAILABILITY) {
						text = response.getText();
					}
				}
				quantity = response.getQuantity();
			}
			if (text != null) {
				CBuy.this.descriptionLine.setText(text);
				CBuy.this.orderedSubtitleView.setText(text);
			}
			// A response quantity of 3 caps the plus button and setQuantity at 3. A response
			// without a quantity keeps the previous limit.
			if (quantity >= 0) {
				CBuy.this.maxQuantity = quantity;
			}
		}

		/**
		 * Wraps the availability response. text stays null when the key is absent, and quantity is
		 * -1 when it is absent.
		 */
		private class AvailabilityResponse {
			private static final String JSON_KEY_QUANTITY = "quantity";
			private static final String JSON_KEY_TEXT = "text";

			private String text = null;

			private int quantity = -1;

			public AvailabilityResponse(JSONObject jsonObject) {
				setText((String) jsonObject.get(JSON_KEY_TEXT));
				// A present but non-numeric quantity throws ClassCastException here, inside
				// onPostExecute.
				if (jsonObject.containsKey(JSON_KEY_QUANTITY)) {
					setQuantity(((Number) jsonObject.get(JSON_KEY_QUANTITY))
							.intValue());
				} else {
					setQuantity(-1);
				}
			}

			public String getText() {
				return this.text;
			}

			public void setText(String text) {
				this.text = text;
			}

			public int getQuantity() {
				return this.quantity;
			}

			public void setQuantity(int quantity) {
				this.quantity = quantity;
			}
		}
	}

	/**
	 * Loads this component's cart item in the background and leaves the UI-thread handling to
	 * subclasses. setQuantity's subclass also extends doInBackground, calling super first.
	 */
	private abstract class GetTalleraCartItemTask extends
			AsyncTask<Object, Object, TalleraCartItem> {
		@Override
		protected TalleraCartItem doInBackground(Object... params) {
			return CBuy.this.getTalleraCartItem();
		}

		protected abstract void onPostExecute(TalleraCartItem item);
	}
}
