package com.tallera.android.lib.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.form.FormManager;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import org.json.simple.JSONObject;

/**
 * Shows the components of one page in a scrolling list.
 */
public class ComponentPageFragment extends Fragment {

	private static final String ARG_PAGE_ID = "page_id";
	/** Data handed to the page by whoever opened it, e.g. a form result; kept with the page. */
	private static final String ARG_DATA = "data";

	private LinearLayout componentList;

	public static ComponentPageFragment newInstance(String pageId, String data) {
		ComponentPageFragment fragment = new ComponentPageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PAGE_ID, pageId);
		// Stored in the arguments so it survives the fragment being re-created.
		args.putString(ARG_DATA, data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_component_page, container, false);
		componentList = (LinearLayout) view.findViewById(R.id.componentList);
		showPage();
		return view;
	}

	private String getPageId() {
		// The arguments exist only when the fragment was made through newInstance.
		return getArguments().getString(ARG_PAGE_ID);
	}

	/**
	 * Reads the page again and lays out fresh views of its components.
	 */
	public void showPage() {
		// Removed first so repeated calls replace the views instead of adding more.
		componentList.removeAllViews();
		JSONObject pageJson = Tab.loadPage(getActivity(), getPageId());
		// An unreadable page leaves the list empty.
		if (pageJson == null)
			return;

		Tab tab = new Tab(pageJson);
		// Without a title, the activity keeps its previous one.
		if (tab.getTitle() != null)
			getActivity().setTitle(StringManager.getInstance().getString(tab.getTitle()));

		for (Component component : tab.getComponents()) {
			View view = component.getView(getActivity(), componentList, this);
			if (view != null)
				componentList.addView(view);
		}
	}

	/**
	 * Empties the form's values and shows the page again, so its inputs are empty.
	 */
	public void clearForm(String formID) {
		// Values are emptied before the views are rebuilt, so the new views find no old values.
		FormManager.getInstance().clearForm(formID);
		showPage();
	}
}
