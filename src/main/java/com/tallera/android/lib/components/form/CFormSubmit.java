/*
 * Renders a form's submit button. On a tap it checks the form, may copy form values into symbols,
 * and then either shows a configured dialog or sends the form to a server. Sending runs a chain of
 * background tasks: each UploadSubmitTask uploads the file behind one upload input to upload_url
 * and records the returned id. It then hands the shared list of remaining inputs and the id map to
 * a fresh task. When no uploads remain, submit builds a JSON body whose upload inputs carry those
 * ids, and SubmitTask posts it to url. The server's reply can set and remove symbols, clear the
 * form and open a page, using the fragment stored by getView.
 */
package com.tallera.android.lib.components.form;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Each setting is read from the component's JSON on demand through the getters below, so nothing
 * is cached between taps.
 */
public class CFormSubmit extends FormComponent {
    /**
     * isCompatible compares this with the JSON's compatibility value, so a component asking for 2
     * or more is treated as unsupported and gets no view.
     */
    public static final int VERSION = 1;

    private static final String COMPONENT_KEY_DESCRIPTION = "description";
    private static final String COMPONENT_KEY_ICON = "icon";
    private static final String COMPONENT_KEY_PHOTO = "photo";
    /**
     * save_to_symbols is a JSON object mapping form input ids to symbol names; parameters maps
     * extra names to string values.
     */
    protected static final String COMPONENT_KEY_SAVE_TO_SYMBOLS = "save_to_symbols";
    protected static final String COMPONENT_KEY_PARAMETERS = "parameters";
    protected static final String COMPONENT_KEY_URL = "url";
    protected static final String COMPONENT_KEY_URL_UPLOAD = "upload_url";
    protected static final String COMPONENT_KEY_DIALOG = "dialog";
    protected static final String COMPONENT_KEY_REQUIRED_MISSING_TEXT = "required_missing_text";

    /**
     * Set on every getView call, even when no view is built. SubmitTask reads it to clear the form
     * and as the origin when opening a page, so it is null until getView has run.
     */
    private ComponentPageFragment fragment = null;

    public void setFragment(ComponentPageFragment fragment) {
        this.fragment = fragment;
    }

    public CFormSubmit(JSONObject json, Tab parent) {
        super(json, parent);
    }

    @Override
    public boolean isCompatible() {
        // With getCompatibility() returning 1 this is true; with 2 it is false.
        return VERSION >= getCompatibility();
    }

    @Override
    public View getView(final Context context, ViewGroup parent, ComponentPageFragment fragment) {
        setFragment(fragment);
        View view = null;
        // Hidden or incompatible components yield a null view, and no click handler is attached.
        if (isVisible() && isCompatible()) {
            view = CButton.initView(context, parent, getPreviousSiblingType(), getNextSiblingType(), getLabel(),
                    getPhoto(), getIcon(), getDescription());

            View overlayView = view.findViewById(R.id.overlayLayout);
            overlayView.setTag(this);
            overlayView.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View v) {
                    // highlightMissingInputs both marks unfilled required inputs and returns their
                    // ids; an empty set means the form may be sent.
                    Set<String> missingInputs = getFormManager().highlightMissingInputs(getFormID());

                    if (!missingInputs.isEmpty()) {
                        StringManager strings = StringManager.getInstance();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(strings.getString("dialog_error"));
                        // required_missing_text holds a StringManager key, not the message itself.
                        builder.setMessage(strings.getString(getRequiredMissingText()));
                        builder.setPositiveButton(strings.getString("dialog_ok"), null);
                        builder.create().show();
                    } else {
                        // Highlighting from an earlier failed tap is removed before anything is
                        // saved or sent.
                        getFormManager().cancelHighlighting();
                        Map<String, Serializable> formValues = getFormManager().getFormValues(getFormID());

                        //saving to symbols
                        boolean setSymbol = false;
                        // Each save_to_symbols entry copies a form value into the named symbol
                        // using toString(); when the form has no value for that input, the symbol
                        // is removed instead. setSymbol turns true if any set or remove call
                        // reports a change, and this decides whether a symbols-changed broadcast
                        // is sent later.
                        if (CFormSubmit.this.getJsonObject().containsKey(CFormSubmit.COMPONENT_KEY_SAVE_TO_SYMBOLS)) {
                            Map<String, String> symbols = getSaveSymbols();

                            for (String key : symbols.keySet()) {
                                if (formValues.containsKey(key)) {
                                    String value = formValues.get(key).toString();
                                    if (SymbolManager.getInstance().setSymbol(symbols.get(key), value, true, false)) {
                                        setSymbol = true;
                                    }
                                } else {
                                    if (SymbolManager.getInstance().removeSymbol(symbols.get(key), false)) {
                                        setSymbol = true;
                                    }
                                }
                            }
                        }

                        // Both url and upload_url must be present to send, even when the form has
                        // no upload inputs. Otherwise the dialog branch runs, and with no dialog
                        // either, the tap ends after saving symbols.
                        if (getUrl() != null && getUrlUpload() != null) {
                            //submitting
                            if (CFormSubmit.this.getJsonObject().containsKey(CFormSubmit.COMPONENT_KEY_PARAMETERS)) {
                                // Configured parameters are added to this local map, replacing
                                // form values under the same key; submit() fetches the values
                                // again from the form manager rather than taking this map.
                                formValues.putAll(getParameters());
                            }

                            Set<String> uploadInputs = getFormManager().getUploadInputs(getFormID());
                            // Copied into a list because each UploadSubmitTask removes ids from
                            // its front, and every task in one chain shares this list.
                            List<String> uploadIDs = new ArrayList<>(uploadInputs);
                            // context must be a MainActivity; the task uses it for dialogs, the
                            // content resolver and page navigation.
                            new UploadSubmitTask(uploadIDs, setSymbol, (MainActivity) context).execute();
                        } else if (getDialog() != null) {
                            StringManager strings = StringManager.getInstance();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // dialog holds a string key; the resolved text becomes the title, and
                            // the dialog has no message.
                            builder.setTitle(StringManager.getInstance().getString(getDialog()));
                            // When symbols changed, the dialog can't be cancelled, so the
                            // symbols-changed broadcast is sent only once the user presses OK.
                            if (setSymbol) {
                                builder.setCancelable(false);
                                builder.setPositiveButton(strings.getString("dialog_ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent changed = new Intent(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED);
                                        TalleraApplication.getInstance().sendBroadcast(changed);
                                    }
                                });
                            } else {
                                builder.setPositiveButton(strings.getString("dialog_ok"), null);
                            }
                            builder.create().show();
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public String receiveCommand(Context context, String command) {
        // This component handles no commands and always answers null.
        return null;
    }

    /**
     * Call only when save_to_symbols exists, as the click handler checks. Every value must be a
     * string or the cast throws. Keys are form input ids, and values are symbol names.
     */
    public Map<String, String> getSaveSymbols() {
        Map<String, String> map = new HashMap<>();

        JSONObject object = (JSONObject) getJsonObject().get(COMPONENT_KEY_SAVE_TO_SYMBOLS);
        for (Object objectKey : object.keySet()) {
            String objectValue = (String) object.get(objectKey);
            map.put(objectKey.toString(), objectValue);
        }
        return map;
    }

    /**
     * Same shape and precondition as getSaveSymbols, for the parameters object; for example an
     * object with source set to app yields one entry, source to app.
     */
    public Map<String, String> getParameters() {
        Map<String, String> map = new HashMap<>();

        JSONObject object = (JSONObject) getJsonObject().get(COMPONENT_KEY_PARAMETERS);
        for (Object objectKey : object.keySet()) {
            String objectValue = (String) object.get(objectKey);
            map.put(objectKey.toString(), objectValue);
        }
        return map;
    }

    public String getPhoto() {
        return (String) getJsonObject().get(COMPONENT_KEY_PHOTO);
    }

    public String getIcon() {
        return (String) getJsonObject().get(COMPONENT_KEY_ICON);
    }

    /**
     * Returns null when the JSON has no description, and CButton.initView receives it as is.
     */
    public ButtonDescription getDescription() {
        return getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION) ?
                new ButtonDescription((JSONObject) getJsonObject().get(COMPONENT_KEY_DESCRIPTION))
                : null;
    }

    /**
     * A StringManager key for the confirmation dialog title, or null when none is configured.
     */
    public String getDialog() {
        return (String) getJsonObject().get(COMPONENT_KEY_DIALOG);
    }

    /**
     * url receives the final JSON submission, while upload_url receives each file upload body.
     */
    public String getUrl() {
        return (String) getJsonObject().get(COMPONENT_KEY_URL);
    }

    public String getUrlUpload() {
        return (String) getJsonObject().get(COMPONENT_KEY_URL_UPLOAD);
    }

    public String getRequiredMissingText() {
        return (String) getJsonObject().get(COMPONENT_KEY_REQUIRED_MISSING_TEXT);
    }

    /**
     * Uploads one file per run, then either starts the next task in the chain or calls submit.
     * uploadIDs and uploadedMap are shared by every task of one chain, and a new instance
     * continues the chain because an AsyncTask runs only once.
     */
    private class UploadSubmitTask extends AsyncTask<Object, Object, Object> {
        private MainActivity ctx = null;
        private List<String> uploadIDs;
        private Map<String, String> uploadedMap;
        /**
         * The input whose file this run uploads; set in doInBackground and read in onPostExecute
         * to key the returned id.
         */
        private String uploadID = null;
        /**
         * Carries the click handler's result through the chain so resolveResult can send one
         * broadcast at the end.
         */
        private boolean symbolsChanged = false;
        /**
         * Shared with the nested SubmitTask, which replaces it with its own progress dialog after
         * this one is dismissed.
         */
        ProgressDialog uploadDialog = null;

        public UploadSubmitTask(List<String> uploadIDs, boolean symbolsChanged, MainActivity context) {
            // A chain starts with an empty id map.
            this(uploadIDs,new HashMap<String, String>(),symbolsChanged,context);
        }

        private UploadSubmitTask(List<String> uploadIDs, Map<String, String> uploadedMap, boolean symbolsChanged, MainActivity context) {
            this.uploadIDs = uploadIDs;
            this.uploadedMap = uploadedMap;
            this.ctx = context;
            this.symbolsChanged = symbolsChanged;
        }

        @Override
        protected void onPreExecute() {
            StringManager strings = StringManager.getInstance();
            // Not cancelable, so the user can't leave the screen's flow while the upload runs.
            uploadDialog = new ProgressDialog(ctx);
            uploadDialog.setTitle(strings.getString("form_submit_uploading"));
            uploadDialog.setIndeterminate(true);
            uploadDialog.setCancelable(false);
            uploadDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Object result;
            try {
                Map<String, Serializable> formValues = getFormManager().getFormValues(getFormID());
                String uri = null;

                // Takes ids from the front until one has a value; inputs with no value are dropped
                // and get no uploaded id. For example, with [a, b] where a is empty and b holds a
                // uri, both are removed, b is uploaded, and the list ends empty.
                while (uri == null && !uploadIDs.isEmpty()) {
                    uploadID = uploadIDs.remove(0);
                    uri = (String) formValues.get(uploadID);
                }

                // Returning null when no input has a value tells onPostExecute to go straight to
                // submit.
                if (uri == null && uploadIDs.isEmpty())
                    return null;

                System.out.println("uri path " + uri);

                Uri src = Uri.parse(uri);
                // The value is read as a content uri and streamed through the activity's content
                // resolver.
                InputStream srcInputStream = ctx.getContentResolver().openInputStream(src);

                System.out.println("UPLOADING " + src.getLastPathSegment());

                BasicHttpParams httpParams = new BasicHttpParams();
                // 30000 ms for connecting and for waiting on data; a timeout throws and becomes
                // the error result.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);

                HttpClient client = new DefaultHttpClient(httpParams);

                HttpPost post = new HttpPost(getUrlUpload());

                // create an input stream entity of unknown length
                InputStreamEntity uploadEntity = new InputStreamEntity(srcInputStream, -1);
                // mark for streaming
                uploadEntity.setChunked(true);

                post.setEntity(uploadEntity);
                HttpResponse response = client.execute(post);

                String resultJson = IOUtils.toString(response.getEntity().getContent());
                System.out.println(resultJson);
                // The reply must be a JSON object; anything else throws during parse or cast and
                // is reported as a failed send.
                JSONObject jsonObject = (JSONObject) new JSONParser().parse(resultJson);

                result = new UploadResult(jsonObject);
            } catch (Throwable e) {
                result = e;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed first, before submit or the next task puts a new dialog into uploadDialog.
            uploadDialog.dismiss();
            StringManager strings = StringManager.getInstance();
            if (result == null) {
                // null means no uploads were pending, so the form is sent directly.
                submit();
            } else if (result instanceof Throwable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(strings.getString("dialog_error"));
                builder.setMessage(strings.getString("dialog_form_not_sent"));
                builder.setPositiveButton(strings.getString("dialog_ok"), null);
                builder.show();
            } else if (result instanceof UploadResult) {
                UploadResult uploadResult = (UploadResult) result;

                // Only a reply with success true keeps the chain going; uploadID is the input this
                // run took from the list.
                if (uploadResult.getSuccess()) {
                    uploadedMap.put(uploadID, uploadResult.getId());
                    if (!uploadIDs.isEmpty()) {
                        // The next task gets the same list and map, so removed ids stay removed
                        // and the ids collected so far are kept.
                        new UploadSubmitTask(uploadIDs, uploadedMap, symbolsChanged, ctx).execute();
                    } else {
                        UploadSubmitTask.this.submit();
                    }
                } else {
                    // A reply with success false stops the chain, and nothing is submitted.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(strings.getString("dialog_error"));
                    builder.setMessage(strings.getString("dialog_form_not_sent"));
                    builder.setPositiveButton(strings.getString("dialog_ok"), null);
                    builder.show();
                }
            }
        }

        /**
         * Builds a body such as form_id f, lang en, values [{input_id name, input_value hello},
         * {input_id photo, input_value 17}], where photo is an upload input and 17 the id its
         * upload returned. Upload inputs always take their value from uploadedMap, so one with no
         * value or no upload is sent as null.
         */
        private void submit() {
            JSONObject submitJson = new JSONObject();

            submitJson.put("form_id", getFormID());
            // lang is the app's current language code.
            submitJson.put("lang", AppConfig.getInstance().getApplicationLanguage().getCode());

            JSONArray values = new JSONArray();
            Map<String, Serializable> formValues = getFormManager().getFormValues(getFormID());
            for (String inputID : formValues.keySet()) {
                Set<String> uploadInputs = getFormManager().getUploadInputs(getFormID());
                Serializable value = formValues.get(inputID);
                if (uploadInputs.contains(inputID)) {
                    value = uploadedMap.get(inputID);
                }
                JSONObject jsonValue = new JSONObject();
                jsonValue.put("input_id", inputID);
                jsonValue.put("input_value", value);
                values.add(jsonValue);
            }
            submitJson.put("values", values);

            System.out.println(submitJson.toJSONString());

            SubmitTask task = new SubmitTask();
            // Runs from onPostExecute on the UI thread, where AsyncTask requires execute to be
            // called.
            task.execute(submitJson);
        }

        /**
         * Posts the built JSON to url and applies the server's reply, reading ctx, fragment and
         * symbolsChanged from the enclosing objects.
         */
        private class SubmitTask extends AsyncTask<JSONObject, Object, Object> {

            @Override
            protected void onPreExecute() {

                StringManager strings = StringManager.getInstance();
                // Reuses the outer uploadDialog field, which the upload task has already
                // dismissed.
                uploadDialog = new ProgressDialog(ctx);
                uploadDialog.setTitle(strings.getString("form_submit_submitting"));
                uploadDialog.setIndeterminate(true);
                uploadDialog.setCancelable(false);
                uploadDialog.show();
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(JSONObject... objects) {

                Object result = null;

                try {
                    JSONObject out = objects[0];

                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                    HttpConnectionParams.setSoTimeout(httpParams, 30000);

                    HttpClient client = new DefaultHttpClient(httpParams);

                    HttpPost post = new HttpPost(getUrl());

                    // The body is sent as UTF-8 JSON bytes.
                    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toJSONString().getBytes("UTF-8"));
                    byteArrayEntity.setContentEncoding("UTF-8");
                    byteArrayEntity.setContentType("application/json");
                    post.setEntity(byteArrayEntity);
                    HttpResponse response = client.execute(post);

                    String resultJson = IOUtils.toString(response.getEntity().getContent());
                    JSONObject jsonObject = (JSONObject) new JSONParser().parse(resultJson);

                    // Building SubmitResult inside the try means a reply with unexpected types is
                    // caught and reported as a failed send.
                    result = new SubmitResult(jsonObject);

                } catch (Throwable e) {
                    result = e;
                    e.printStackTrace();
                }

                return result;

            }

            @Override
            protected void onPostExecute(Object result) {
                uploadDialog.dismiss();

                StringManager strings = StringManager.getInstance();

                if (result instanceof Throwable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(strings.getString("dialog_error"));
                    builder.setMessage(strings.getString("dialog_form_not_sent"));
                    builder.setPositiveButton(strings.getString("dialog_ok"), null);
                    builder.show();
                } else if (result instanceof SubmitResult) {
                    final SubmitResult submitResult = (SubmitResult) result;
                    // A server dialog uses this button's label, looked up through StringManager,
                    // as title and the server text as message; the reply's other effects run only
                    // when OK is pressed.
                    if (submitResult.getDialog() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(strings.getString(getLabel()));
                        builder.setMessage(submitResult.getDialog());
                        builder.setPositiveButton(strings.getString("dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resolveResult(submitResult);
                            }
                        });
                        builder.show();
                    } else {
                        resolveResult(submitResult);
                    }
                }
            }

            /**
             * Symbols are set before removed, so a key named in both lists ends up removed; one
             * broadcast covers both lists and the form's own saved symbols.
             */
            private void resolveResult(SubmitResult result) {
                // setSymbols and removeSymbols come first in each expression so they always run;
                // with the flag first, || would skip them once it was true.
                boolean symbolsChanged = UploadSubmitTask.this.symbolsChanged;
                symbolsChanged = setSymbols(result.getSetSymbols()) || symbolsChanged;
                symbolsChanged = removeSymbols(result.getRemoveSymbols()) || symbolsChanged;
                if (symbolsChanged) {
                    Intent changed = new Intent(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED);
                    TalleraApplication.getInstance().sendBroadcast(changed);
                }
                // Clearing uses the fragment that getView last handed on, the page showing this
                // form.
                if (result.getClear()){
                    fragment.clearForm(getFormID());
                }
                if (result.getPage() != null) {
                    // Navigation goes through the activity with the stored fragment and the
                    // reply's page_data, which may be null.
                    openPage(result.getPage(), result.getPageData());
                }
            }

            /**
             * Returns true if any setSymbol call reported a change; an empty list returns false.
             */
            private boolean setSymbols(List<SubmitResult.SetSymbol> setSymbols) {
                boolean changed = false;
                SymbolManager symbolManager = SymbolManager.getInstance();
                for (SubmitResult.SetSymbol setSymbol : setSymbols) {
                    // The ternary keeps changed true once any call has returned true.
                    changed = symbolManager.setSymbol(setSymbol.getKey(), setSymbol.getValue(), true, false) ? true : changed;
                }
                return changed;
            }

            /**
             * Same rule as setSymbols, applied to removals.
             */
            private boolean removeSymbols(List<String> removeSymbols) {
                boolean changed = false;
                SymbolManager symbolManager = SymbolManager.getInstance();
                for (String removeSymbol : removeSymbols) {
                    changed = symbolManager.removeSymbol(removeSymbol, false) ? true : changed;
                }
                return changed;
            }

            private void openPage(String pageID, String data) {
                ctx.showPage(pageID, data, fragment);
            }

            /**
             * Parses the submit reply; absent keys leave strings null, lists empty and clear
             * false.
             */
            private class SubmitResult {
                public static final String JSON_KEY_DIALOG = "dialog";
                public static final String JSON_KEY_SET_SYMBOLS = "set_symbols";
                public static final String JSON_KEY_REMOVE_SYMBOLS = "remove_symbols";
                public static final String JSON_KEY_CLEAR = "clear";
                public static final String JSON_KEY_PAGE = "page";
                public static final String JSON_KEY_PAGE_DATA = "page_data";

                private List<SetSymbol> setSymbols = new ArrayList<>();
                private List<String> removeSymbols = new ArrayList<>();
                private String dialog;
                private boolean clear;
                private String page;
                private String pageData;

                public SubmitResult(JSONObject object) {
                    dialog = (String) object.get(JSON_KEY_DIALOG);
                    if (object.containsKey(JSON_KEY_SET_SYMBOLS)) {
                        JSONArray array = (JSONArray) object.get(JSON_KEY_SET_SYMBOLS);
                        for (int i = 0; i < array.size(); i++) {
                            // Each entry must be an object with key and value strings.
                            JSONObject symbol = (JSONObject) array.get(i);
                            setSymbols.add(new SetSymbol(symbol));
                        }
                    }
                    if (object.containsKey(JSON_KEY_REMOVE_SYMBOLS)) {
                        JSONArray array = (JSONArray) object.get(JSON_KEY_REMOVE_SYMBOLS);
                        for (int i = 0; i < array.size(); i++) {
                            removeSymbols.add((String) array.get(i));
                        }
                    }
                    if (object.containsKey(JSON_KEY_CLEAR)) {
                        // clear must be a JSON boolean when present; any other type fails the
                        // cast.
                        clear = (Boolean) object.get(JSON_KEY_CLEAR);
                    } else {
                        clear = false;
                    }
                    page = (String) object.get(JSON_KEY_PAGE);
                    pageData = (String) object.get(JSON_KEY_PAGE_DATA);
                }

                public String getDialog() {
                    return dialog;
                }

                public String getPage() {
                    return page;
                }

                public String getPageData() {
                    return pageData;
                }

                public boolean getClear() {
                    return clear;
                }

                public List<SetSymbol> getSetSymbols() {
                    return setSymbols;
                }

                public List<String> getRemoveSymbols() {
                    return removeSymbols;
                }

                /**
                 * One symbol assignment from set_symbols; either string is null when its key is
                 * missing.
                 */
                private class SetSymbol {
                    public static final String JSON_KEY_KEY = "key";
                    public static final String JSON_KEY_VALUE = "value";

                    private String key;
                    private String value;

                    public SetSymbol(JSONObject object) {
                        key = (String) object.get(JSON_KEY_KEY);
                        value = (String) object.get(JSON_KEY_VALUE);
                    }

                    public String getKey() {
                        return key;
                    }

                    public String getValue() {
                        return value;
                    }
                }
            }
        }

        /**
         * Parses an upload reply; id is the value later submitted for the uploaded input.
         */
        private class UploadResult {
            public static final String JSON_KEY_SUCCESS = "success";
            public static final String JSON_KEY_MESSAGE = "message";
            public static final String JSON_KEY_SUCCESS_ID = "id";

            private boolean success = false;
            private String message = null;
            private String id = null;

            public UploadResult(JSONObject jsonObject) {
                // success is required: when it is missing, unboxing null throws, and
                // doInBackground reports that as a failed send.
                success = (Boolean) jsonObject.get(JSON_KEY_SUCCESS);
                id = (String) jsonObject.get(JSON_KEY_SUCCESS_ID);
                message = (String) jsonObject.get(JSON_KEY_MESSAGE);
            }

            public boolean getSuccess() {
                return success;
            }

            public String getMessage() {
                return message;
            }

            public String getId() {
                return id;
            }
        }

    }

}
