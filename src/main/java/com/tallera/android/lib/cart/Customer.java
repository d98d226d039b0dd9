package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

/**
 * The customer an order is sent for. Temporary customers belong to one order only and are not
 * offered again.
 */
@DatabaseTable(tableName = "customers")
public class Customer {

	public static final String COLUMN_TEMPORARY = "temporary";

	@DatabaseField(generatedId = true)
	private Integer databaseID;

	@DatabaseField
	private String name;

	@DatabaseField
	private String email;

	@DatabaseField
	private String street;

	@DatabaseField
	private String city;

	@DatabaseField
	private String zip;

	@DatabaseField
	private String state;

	@DatabaseField
	private String country;

	@DatabaseField
	private String company;

	@DatabaseField
	private String companyId;

	@DatabaseField
	private String vatId;

	@DatabaseField
	private String phone;

	@DatabaseField(columnName = COLUMN_TEMPORARY)
	private boolean temporary;

	/**
	 * True when every customer field except the database ID and the temporary flag is equal.
	 */
	public boolean equalsCustomer(Customer customer) {
		return Objects.equals(name, customer.name)
				&& Objects.equals(email, customer.email)
				&& Objects.equals(street, customer.street)
				&& Objects.equals(city, customer.city)
				&& Objects.equals(zip, customer.zip)
				&& Objects.equals(state, customer.state)
				&& Objects.equals(country, customer.country)
				&& Objects.equals(company, customer.company)
				&& Objects.equals(companyId, customer.companyId)
				&& Objects.equals(vatId, customer.vatId)
				&& Objects.equals(phone, customer.phone);
	}

	public void setDatabaseID(Integer databaseID) {
		this.databaseID = databaseID;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getVatId() {
		return vatId;
	}

	public void setVatId(String vatId) {
		this.vatId = vatId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
