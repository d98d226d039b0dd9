package com.tallera.android.lib.application;

public class AppLang {

	private String code;

	public AppLang(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
