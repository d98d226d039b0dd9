/*
 * Submits a saved cart order to the cart page's URL as a JSON POST and reports the outcome on the
 * UI thread. onPreExecute shows a blocking progress dialog. doInBackground checks that every
 * ordered item is still in the items database, builds the request, sends it and wraps the JSON
 * reply in a SubmitResult; any Throwable is returned in its place. onPostExecute dismisses that
 * same dialog and either shows an error or, on success, calls the subclass hook, marks the order
 * as sent, stores a customer not yet known, and shows the server's message or URL.
 */
package com.tallera.android.lib.fragments.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CommonCustomer;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.pages.cart.CustomersCategory;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class SubmitTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Read in the background to build the request, then marked as sent and saved on the UI thread
	 * after a successful reply.
	 */
	private SavedOrder order=null;
	/**
	 * Supplies the cart page configuration, countries, common customer categories and the pager
	 * that is reset after success.
	 */
	private CartFragment cartFragment=null;
	private Activity context=null;	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so onPostExecute depends on
	 * onPreExecute having run first, which AsyncTask.execute guarantees.
	 */
	private ProgressDialog uploadDialog=null;
	
	/**
	 * Starts empty, so the shorter constructor submits no options and computes the total without
	 * any.
	 */
	private Set<CartOptionItem> selectedOptions=new HashSet<CartOptionItem>();
	/**
	 * Keys are the text options and values the text entered for them; only the keys take part in
	 * the price total.
	 */
	private Map<CartOptionItem,String> textOptions=new HashMap<CartOptionItem,String>();
	
	/**
	 * Runs on the UI thread once the server reports success, before the order is marked sent and
	 * saved.
	 */
	protected abstract void onSubmitSuccess();
	
	public SubmitTask(SavedOrder order,CartFragment cartFragment,Activity context)
	{
		this.cartFragment=cartFragment;
		this.context=context;		
		this.order=order;
	}
	
	/**
	 * If either collection is null, doInBackground throws while using it, and the user sees the
	 * generic order error dialog.
	 */
	public SubmitTask(SavedOrder order,CartFragment cartFragment,Activity context,Set<CartOptionItem> selectedOptions,Map<CartOptionItem,String> textOptions)
	{
		this.cartFragment=cartFragment;
		this.context=context;		
		this.order=order;
		this.selectedOptions=selectedOptions;
		this.textOptions=textOptions;
	}
	
	public Activity getActivity()
	{
		return context;
	}
	
	public CartFragment getCartFragment()
	{
		return cartFragment;
	}
	
	/**
	 * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it stays up
	 * until onPostExecute dismisses it.
	 */
	@Override 
	protected void onPreExecute()
	{
		MiscMethods.hideKeyboard(getActivity());
		
		StringManager stringManager=StringManager.getInstance();

		uploadDialog=new ProgressDialog(getActivity());
		uploadDialog.setTitle(stringManager.getString(getCartFragment().getCartPage().getTitleSend()));
		uploadDialog.setIndeterminate(true);
		uploadDialog.setCancelable(false);
		uploadDialog.show();
		
		super.onPreExecute();
	}

	/**
	 * Unchecked because json-simple's JSONObject and JSONArray are raw Map and List types.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object... params)
	{
		Object result=null;
		try
		{
			StringManager stringManager=StringManager.getInstance();
			
			// The items database file name comes from a string key on the cart page.
			String itemsDBFile=stringManager.getString(getCartFragment().getCartPage().getFileItemsDB());
			CartItemsDBHelper cartDB=CartItemsDBHelper.newInstance(getActivity(),itemsDBFile,null);
			
			// every ordered item must still be present in the items database
			boolean itemsExists=true;
			// An order with no items passes this check and is submitted with an empty items array.
			for(OrderItem orderItem:order.getItems())
				if(cartDB.getItem(orderItem.getItemID())==null)
				{
					itemsExists=false;
					break;
				}
			
			if(itemsExists)
			{
				// The application currency is the default, replaced by the order's currency only
				// when AppConfig still knows that currency ID; for example, an order saved in a
				// currency no longer configured falls back to the application currency.
				AppCurrency currency=AppConfig.getInstance().getApplicationCurrency();
				
				if(order.getCurrency()!=null)
				{
					AppCurrency orderCurrency=AppConfig.getInstance().getCurrency(order.getCurrency().getCurrencyID());
					if(orderCurrency!=null)
						currency=orderCurrency;
				}
				
				JSONObject jsonObject=new JSONObject();
				// With no currency at all, a null ID is sent and price_total is left out of the
				// request.
				jsonObject.put("currency",currency!=null?currency.getID():null);
				jsonObject.put("lang",AppConfig.getInstance().getApplicationLanguage().getCode());
				jsonObject.put("params",getCartFragment().getCartPage().getParams());
				jsonObject.put("add_country_tax",getCartFragment().getCartPage().getAddCountryTax());
				// country_taxes appears only when the customer has a country; if no configured
				// country has that ID, an empty object is sent.
				if(order.getCustomer()!=null&&order.getCustomer().getCountry()!=null)
				{
					JSONObject countryTaxesObject=new JSONObject();
					for(Country country:getCartFragment().getCountries())
						if(order.getCustomer().getCountry().equals(country.getId()))
						{
							countryTaxesObject.putAll(country.getAllTaxes());
							break;
						}
					jsonObject.put("country_taxes",countryTaxesObject);
				}
				if(currency!=null)
					jsonObject.put("price_total",order.getPrice(currency.toSavedCurrency(),getCartFragment().getCartPage(),getCartFragment().getCountries(),selectedOptions,textOptions.keySet()));
				
				// Every customer in the common categories is cast to CommonCustomer; the loop does
				// not break, so the last matching common customer supplies the id, and without a
				// match no id key is written.
				if(order.getCustomer()!=null)
				{
					CommonCustomer commonCustomer=null;
					for(CustomersCategory customersCategory:getCartFragment().getCommonCustomerCategories())
						for(Customer customer:customersCategory.getCustomers())
						{
							CommonCustomer candidate=(CommonCustomer)customer;
							if(order.getCustomer().equalsCustomer(candidate))
								commonCustomer=candidate;
						}
					
					JSONObject customerObject=new JSONObject();
					if(commonCustomer!=null)
						customerObject.put("id",commonCustomer.getCommonID());
					customerObject.put("city",order.getCustomer().getCity());
					customerObject.put("company",order.getCustomer().getCompany());
					customerObject.put("company_id",order.getCustomer().getCompanyId());
					customerObject.put("country",order.getCustomer().getCountry());
					customerObject.put("email",order.getCustomer().getEmail());
					customerObject.put("name",order.getCustomer().getName());
					customerObject.put("phone",order.getCustomer().getPhone());
					customerObject.put("state",order.getCustomer().getState());
					customerObject.put("street",order.getCustomer().getStreet());
					customerObject.put("vat_id",order.getCustomer().getVatId());
					customerObject.put("zip",order.getCustomer().getZip());
					jsonObject.put("customer",customerObject);
				}
				
				// Keys are the symbol names defined by the cart page; values come from
				// SymbolManager, looked up by the key each name maps to.
				Map<String,Object> symbols=new HashMap<String,Object>();
				Map<String,String> cartPageSymbols=getCartFragment().getCartPage().getSymbols();
				// Each symbol name is sent with whatever SymbolManager returns for its key,
				// including null.
				for(String symbol:cartPageSymbols.keySet())
				{
					String symbolKey=cartPageSymbols.get(symbol);
					Object symbolValue=SymbolManager.getInstance().getSymbol(symbolKey);
					symbols.put(symbol,symbolValue);
				}
				jsonObject.put("symbols",symbols);
				
				// Selected options carry item_price, while text options carry item_text instead;
				// both carry a title translated into every application language.
				JSONArray optionsArray=new JSONArray();
				for(CartOptionItem optionItem:selectedOptions)
				{
					JSONObject optionObject=new JSONObject();
					optionObject.put("item_id",optionItem.getItemID());
					// The option type's enum name is lowercased using the device's default locale.
					optionObject.put("item_type",optionItem.getType().name().toLowerCase(Locale.getDefault()));
					JSONObject titleObject=new JSONObject();
					for(AppLang appLang:AppConfig.getInstance().getLangs())
					{
						// A StringManager is opened for each language and closed right after its
						// single lookup.
						StringManager strMan=StringManager.getStringManager(appLang.getCode());
						titleObject.put(appLang.getCode(),strMan.getString(optionItem.getTitle()));
						strMan.close();
					}
					optionObject.put("item_name",titleObject);
					optionObject.put("item_price",optionItem.getPrices());
					optionsArray.add(optionObject);
				}
				for(CartOptionItem optionItem:textOptions.keySet())
				{
					JSONObject optionObject=new JSONObject();
					optionObject.put("item_id",optionItem.getItemID());
					optionObject.put("item_type",optionItem.getType().name().toLowerCase(Locale.getDefault()));
					JSONObject titleObject=new JSONObject();
					for(AppLang appLang:AppConfig.getInstance().getLangs())
					{
						StringManager strMan=StringManager.getStringManager(appLang.getCode());
						titleObject.put(appLang.getCode(),strMan.getString(optionItem.getTitle()));
						strMan.close();
					}
					optionObject.put("item_name",titleObject);
					optionObject.put("item_text",textOptions.get(optionItem));
					optionsArray.add(optionObject);
				}
				jsonObject.put("options",optionsArray);
				
				JSONArray itemsArray=new JSONArray();
				// Prices and taxes are keyed by currency ID, names and units by language code.
				for(OrderItem orderItem:order.getItems())
				{
					JSONObject itemObject=new JSONObject();
					itemObject.put("item_count",orderItem.getQuantity());
					itemObject.put("item_id",orderItem.getItemID());
					
					// This lookup relies on the earlier check, which found every item ID in the
					// database.
					TalleraCartItem cartItem=cartDB.getItem(orderItem.getItemID());
					
					itemObject.put("item_country_tax",cartItem.getCountryTaxId());
					itemObject.put("item_ean",cartItem.getEan());
					itemObject.put("item_custom_id",cartItem.getCustomID());
					
					JSONObject priceObject=new JSONObject();
					for(Price price:orderItem.getPrices())
						priceObject.put(price.getCurrency().getCurrencyID(),price.getPrice());
					itemObject.put("item_price",priceObject);
					
					JSONObject taxObject=new JSONObject();
					for(Tax tax:orderItem.getTaxes())
						taxObject.put(tax.getCurrency().getCurrencyID(),tax.getTax());
					itemObject.put("item_tax",taxObject);
					
					JSONObject nameObject=new JSONObject();
					for(Name name:orderItem.getNames())
						nameObject.put(name.getLanguage(),name.getName());
					itemObject.put("item_name",nameObject);
					
					JSONObject unitObject=new JSONObject();
					for(Unit unit:orderItem.getUnits())
						unitObject.put(unit.getLanguage(),unit.getUnit());
					itemObject.put("item_unit",unitObject);
					
					itemsArray.add(itemObject);
				}
				jsonObject.put("items",itemsArray);
				
				// Connection and read timeouts are both 30 seconds; a timeout throws and is
				// reported through the catch below.
				HttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters,30000);
	            HttpConnectionParams.setSoTimeout(httpParameters,30000);
	            
	            HttpClient httpClient=new DefaultHttpClient(httpParameters);
	            HttpPost httpPost=new HttpPost(getCartFragment().getCartPage().getUrl());
	            
	            // The body is encoded as UTF-8 bytes explicitly, and the entity declares the same
	            // encoding and a JSON content type.
	            byte[] jsonBytes=jsonObject.toJSONString().getBytes("UTF-8");
	            ByteArrayEntity jsonEntity=new ByteArrayEntity(jsonBytes);
	            jsonEntity.setContentEncoding("UTF-8");
	            jsonEntity.setContentType("application/json");
	            httpPost.setEntity(jsonEntity);
	            
        		HttpResponse httpResponse=httpClient.execute(httpPost);
        		String validation=IOUtils.toString(httpResponse.getEntity().getContent());
	        	
        		// A reply that is not a JSON object fails the cast and ends up in the catch; an
        		// object without a result key counts as a failure.
        		JSONObject valObject = (JSONObject)new JSONParser().parse(validation);
        		result=new SubmitResult(valObject);
			}
			else
			{
				// A local failure reply is built, so a missing item reaches the user through the
				// same dialog as a server rejection, with the cart unavailable text.
				JSONObject valObject=new JSONObject();
				valObject.put(SubmitResult.JSON_KEY_RESULT,false);
				valObject.put(SubmitResult.JSON_KEY_MESSAGE,stringManager.getString("dialog_cart_unavailable"));
				result=new SubmitResult(valObject);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			result=e;
		}
		return result;	
	}

	/**
	 * Runs on the UI thread; the progress dialog is dismissed before any result dialog is shown.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		
		uploadDialog.dismiss();
		
		StringManager stringManager=StringManager.getInstance();
		
		// The user sees the cart page's order error text, not the exception's message.
		if(result instanceof Throwable)
		{	
			AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
			alert.setTitle(stringManager.getString("dialog_error"));
			alert.setMessage(stringManager.getString(getCartFragment().getCartPage().getOrderError()));
			alert.setPositiveButton(stringManager.getString("dialog_ok"),null);
			alert.show();
		}
		else if(result instanceof SubmitResult)
		{
			final SubmitResult submitResult=(SubmitResult)result;
			// On success, the subclass hook runs first, then the order is marked sent and saved.
			if(submitResult.getResult())
			{
				onSubmitSuccess();
				
				order.setSent(true);
				CartManager.getInstance().saveOrder(order);
				// The customer counts as known if it equals any common customer or any saved
				// customer; otherwise its database ID is cleared and it is marked permanent, so
				// createCustomer stores it as a new record.
				if(order.getCustomer()!=null)
				{
					// a match among either the common or the saved customers counts as already known
					Customer savedCustomer=null;
					for(CustomersCategory customersCategory:getCartFragment().getCommonCustomerCategories())
						for(Customer customer:customersCategory.getCustomers())
						{
							Customer candidate=(CommonCustomer)customer;
							if(order.getCustomer().equalsCustomer(candidate))
								savedCustomer=candidate;
						}
					
					for(Customer customer:CartManager.getInstance().getCustomers())
						if(order.getCustomer().equalsCustomer(customer))
							savedCustomer=customer;
					
					if(savedCustomer==null)
					{
						order.getCustomer().setDatabaseID(null);
						order.getCustomer().setTemporary(false);
						CartManager.getInstance().createCustomer(order.getCustomer());
					}
				}
				
				// When a message is present, the URL is opened and the cart reset only after the
				// user presses OK in a non-cancellable dialog; with only a URL, this happens at
				// once; with neither, the cart view is left as it is.
				if(submitResult.getMessage()!=null)
				{
					AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
					alert.setTitle(stringManager.getString(getCartFragment().getCartPage().getTitleSend()));
					alert.setMessage(submitResult.getMessage());
					alert.setPositiveButton(stringManager.getString("dialog_ok"),new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							if(submitResult.getUrl()!=null)
								MiscMethods.viewWeb(getActivity(),submitResult.getUrl());
							// The pager is cleaned and refreshed before the cart subfragment is
							// shown again.
							getCartFragment().getPagerAdapter().clean();
							getCartFragment().getPagerAdapter().notifyDataSetChanged();
							getCartFragment().showFragment(CartFragment.CartSubfragments.CART,null);
						}
					});
					alert.setCancelable(false);
					alert.show();
				}
				else if(submitResult.getUrl()!=null)
				{
					MiscMethods.viewWeb(getActivity(),submitResult.getUrl());
					getCartFragment().getPagerAdapter().clean();
					getCartFragment().getPagerAdapter().notifyDataSetChanged();
					getCartFragment().showFragment(CartFragment.CartSubfragments.CART,null);
				}
			}
			else
			{
				// The server's message is shown as given; it may be null, which leaves the dialog
				// with a title only.
				AlertDialog.Builder alert=new AlertDialog.Builder(getActivity());
				alert.setTitle(stringManager.getString("dialog_error"));
				alert.setMessage(submitResult.getMessage());
				alert.setPositiveButton(stringManager.getString("dialog_ok"),null);
				alert.show();
			}
		}
	}
	
	/**
	 * Holds the parsed reply. result defaults to false when the key is missing, so {"message":"x"}
	 * reads as a failure showing x.
	 */
	private class SubmitResult
	{
		public static final String JSON_KEY_RESULT="result";
		public static final String JSON_KEY_MESSAGE="message";
		private static final String JSON_KEY_URL="url";
				
		private boolean result=false;
		private String message=null;
		private String url=null;
		
		public SubmitResult(JSONObject json)
		{
			if(json.containsKey(JSON_KEY_RESULT))
				this.result=(Boolean)json.get(JSON_KEY_RESULT);
			// A missing message or url key leaves the field null, which onPostExecute uses to
			// choose between the dialog, opening the URL, or doing nothing more.
			message=(String)json.get(JSON_KEY_MESSAGE);
			url=(String)json.get(JSON_KEY_URL);
		}
		
		public boolean getResult()
		{
			return result;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		public String getUrl()
		{
			return url;
		}
	}
}
