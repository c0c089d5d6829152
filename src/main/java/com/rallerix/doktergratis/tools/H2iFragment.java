/*
 * Provides a base fragment that builds form rows at run time and tracks them so their errors can
 * be reset. Each form*Element method inflates the shared form_element layout (or a title layout),
 * shows the one input it needs, tags that input with the field id and its error view with "err_"
 * plus the id, and records the id's kind in form_structure. initFormErrors later walks
 * form_structure to clear and hide those error views, so it covers only fields built since
 * onCreate reset the map. onCreate requires the host activity to be a MainActivity and may send
 * the user to login; onResume reports the screen.
 */
package com.rallerix.doktergratis.tools;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.BaseActivity;
import com.rallerix.doktergratis.MainActivity;
import com.rallerix.doktergratis.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * H2iFragment extends the Fragment class with helpers to create and manage dynamic forms
 */
public class H2iFragment extends Fragment {

    /**
     * Root view of the subclass's layout; it must be assigned before onActivityCreated, which
     * casts it to ViewGroup and passes it to H.setAllTextView.
     */
    public View fragView = null;
    public String page = "";
    public String token = "";
    public LinearLayout ll_formPlaceHolder;
    public Button but_submit;

    public ProgressDialog pDialog;

    /**
     * Maps each field id to "text", "spinner" or "checkbox"; building a field with an id already
     * present overwrites the earlier kind. initFormErrors iterates its keys.
     */
    public HashMap<String, String> form_structure = new HashMap<>();

    public BaseActivity baseActivity;
    public MainActivity mainActivity;

    /**
     * Recreated in each onCreate, so request parameters do not carry over from an earlier creation
     * of this fragment.
     */
    public RequestParams params;

    //Json builder
    public Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .serializeNulls()
            .create();


    public void setPage(String p) {
        page = p;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        params = new RequestParams();
        form_structure = new HashMap<>();
        // Both casts target the same activity, so the host must be an instance of both
        // BaseActivity and MainActivity, or a ClassCastException is thrown here.
        baseActivity = (BaseActivity) getActivity();
        mainActivity = (MainActivity) getActivity();

        //keyboard hidden at start, window resized when it shows
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // With no user in mainActivity.rr, every fragment except the register and login ones
        // redirects to login. The comparisons are exact and case-sensitive, so the stored
        // currentFragment values must match these two strings as written.
        if ((mainActivity.rr == null || mainActivity.rr.user == null)) {
            if
                    (!H.getPref(getActivity(), "currentFragment").equals("FragRegister") && !H.getPref(getActivity(), "currentFragment").equals("fragLogin")) {
                H.le("CURRENT FRAG", H.getPref(getActivity(), "currentFragment"));
                mainActivity.gotoLogin();
            }
        } else
            H.le("USER CONNECTTé", mainActivity.rr.user.id_user);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        H.setAllTextView(getActivity(), ((ViewGroup) fragView));

        setHasOptionsMenu(true);

    }

    //FORM HELPER ==================================================

    /**
     * formEditTextElement(id, value, inputType, maxLines)
     * id : tag of the Element
     * value : initial text
     * inputType : inputtype
     * maxLines : number of lines of the box
     *
     * @return a LinearLayout containing the form element to attach to another view
     */
    public LinearLayout formEditTextElement(String id, String value, int inputType, int maxLines) {

        // Inflated without a parent, so the caller must add it to a container; the layout params
        // set at the end decide how it sits in a LinearLayout.
        LinearLayout newMe = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.form_element, null);
        newMe.setTag("container");

        // Label and hint come from mainActivity.txt under keys built from the id, e.g. id "email"
        // reads "form-label-email" and "form-hint-email".
        String label = mainActivity.txt("form-label-" + id);
        String hint = mainActivity.txt("form-hint-" + id);
        // Registers the field so initFormErrors will look for its "err_" view.
        form_structure.put(id, "text");

        EditText new_element = (EditText) newMe.findViewById(R.id.tv_element);
        Spinner new_spinner = (Spinner) newMe.findViewById(R.id.spinner);

        new_spinner.setVisibility(View.GONE);

        // The id tag lets this input be found with findViewWithTag(id).
        new_element.setTag(id);
        new_element.setText(value);
        new_element.setHint(hint);

        //when changing here, check inputType & the element behaviour
        new_element.setInputType(InputType.TYPE_CLASS_TEXT);
        if (id.equals("email"))
            new_element.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if ((id.equals("username")))
            new_element.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Ten characters is exactly the dd.MM.yyyy form that renderDialog parses and writes, e.g.
        // "23.12.1982".
        if (id.equals("birth_date"))
        {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(10);
            new_element.setFilters(fArray);
        }

        new_element.setMaxLines(maxLines);
        new_element.setMinLines(1);
        // setLines fixes the height at maxLines rows, so a maxLines of 4 shows four rows even when
        // the box is empty.
        new_element.setLines(maxLines);
        // Multi-line boxes leave single-line mode, ask the keyboard not to turn Enter into an
        // editor action, and align text to the top left.
        if (maxLines > 1) {
            new_element.setSingleLine(false);
            new_element.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            new_element.setGravity(Gravity.LEFT | Gravity.TOP);
        }
        new_element.setInputType(inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The password mask is applied only when inputType equals TYPE_TEXT_VARIATION_PASSWORD
        // exactly; a value combined with other flags does not match.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            new_element.setTransformationMethod(new PasswordTransformationMethod());
        }

        //label
        TextView tv_label = (TextView) newMe.findViewById(R.id.tv_label);
        tv_label.setText(label);
        tv_label.setTag("label");

        //add error
        TextView tv_error = (TextView) newMe.findViewById(R.id.tv_error);
        // initFormErrors looks up this exact tag, so it must stay "err_" plus the field id.
        tv_error.setTag("err_" + id);

        //containers
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // 6 dp converted to pixels for the current screen, applied left, top and right; the bottom
        // gets none, so stacked rows are separated by the top margin only.
        int margin = H.dpToPx(getActivity(), 6);
        params.setMargins(margin, margin, margin, 0);

        newMe.setLayoutParams(params); //causes layout update



        return newMe;
    }

    /**
     * formMaskedElement(id, value, mask)
     * id : tag of the Element
     * value : initial text
     * mask : input mask of the box
     *
     * @return a LinearLayout containing the form element to attach to another view
     */
    public LinearLayout formMaskedElement(String id, String value, String mask) {

        LinearLayout newMe = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.form_element, null);
        newMe.setTag("container");

        String label = mainActivity.txt("form-label-" + id);
        String hint = mainActivity.txt("form-hint-" + id);

        // Recorded as "text" like plain boxes, so initFormErrors treats it the same way.
        form_structure.put(id, "text");

        EditText new_element = (EditText) newMe.findViewById(R.id.tv_element);
        MaskedEditText new_masked_element = (MaskedEditText) newMe.findViewById(R.id.tv_birthdate);

        Spinner new_spinner = (Spinner) newMe.findViewById(R.id.spinner);

        new_spinner.setVisibility(View.GONE);
        // Only the masked box stays visible; the plain EditText and the spinner from the shared
        // layout are hidden.
        new_element.setVisibility(View.GONE);
        new_masked_element.setMask(mask);
        // The id tag goes on the masked view, not on tv_element, so a lookup by id reaches the
        // visible input.
        new_masked_element.setTag(id);
        new_masked_element.setText(value);
        new_masked_element.setVisibility(View.VISIBLE);
        new_masked_element.setHint("23121982");
        new_masked_element.setKeepHint(true);

        //label
        TextView tv_label = (TextView) newMe.findViewById(R.id.tv_label);
        tv_label.setText(label);
        tv_label.setTag("label");

        //add error
        TextView tv_error = (TextView) newMe.findViewById(R.id.tv_error);
        tv_error.setTag("err_" + id);

        //containers
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin = H.dpToPx(getActivity(), 6);
        params.setMargins(margin, margin, margin, 0);

        newMe.setLayoutParams(params); //causes layout update

        return newMe;
    }


    /**
     * formSpinnerElement(id, value, options)
     * id : tag of the Element
     *
     * @return a LinearLayout containing the form element to attach to another view
     */
    public LinearLayout formSpinnerElement(String id, String value, ArrayAdapter<String> options) {


        LinearLayout newMe = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.form_element, null);
        newMe.setTag("container");

        String label = mainActivity.txt("form-label-" + id);
        // Registered as "spinner" so its "err_" view is reset by initFormErrors.
        form_structure.put(id, "spinner");

        EditText new_element = (EditText) newMe.findViewById(R.id.tv_element);
        Spinner new_spinner = (Spinner) newMe.findViewById(R.id.spinner);

        new_element.setVisibility(View.GONE);
        new_spinner.setVisibility(View.VISIBLE);

        new_spinner.setTag(id);
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        new_spinner.setAdapter(options);

        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Preselects the item equal to value, or the first one when value is not among them; for
        // country and interface_lang this is overridden below by a substring search.
        new_spinner.setSelection(Math.max(0, options.getPosition(value)));
        // value must not be null here, since equals is called on it. Every entry of
        // R.array.country_codes is scanned and the last one containing value wins, e.g. value "DE"
        // selects the last entry that contains "DE". The array index is used as the spinner
        // position, so options must list items in the same order as that array.
        if (id.equals("country") && !value.equals(""))
        {
            String[] array_country = getResources().getStringArray(R.array.country_codes);
            for (int i = 0; i < array_country.length; i++) {
                if (array_country[i].contains(value))
                {
                    new_spinner.setSelection(i);
                }
            }
        }
        // Same last-match rule against R.array.languages, whose order must match the adapter's.
        if (id.equals("interface_lang") && !value.equals(""))
        {
            String[] array_lang = getResources().getStringArray(R.array.languages);
            for (int i = 0; i < array_lang.length; i++) {
                if (array_lang[i].contains(value))
                {
                    new_spinner.setSelection(i);
                }
            }
        }



        //label
        TextView tv_label = (TextView) newMe.findViewById(R.id.tv_label);
        tv_label.setText(label);
        tv_label.setTag("label");

        //add error
        TextView tv_error = (TextView) newMe.findViewById(R.id.tv_error);
        tv_error.setTag("err_" + id);

        //containers
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin = H.dpToPx(getActivity(), 6);
        params.setMargins(margin, margin, margin, 0);

        newMe.setLayoutParams(params); //causes layout update

        return newMe;
    }


    /**
     * formCheckboxElement(id, value)
     * id : tag of the Element
     *
     * @return a LinearLayout containing the form element to attach to another view
     */
    public LinearLayout formCheckboxElement(String id, String value) {

        LinearLayout newMe = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.form_element, null);
        newMe.setTag("container");

        String label = mainActivity.txt("form-label-" + id);
        form_structure.put(id, "checkbox");

        EditText new_element = (EditText) newMe.findViewById(R.id.tv_element);
        CheckBox new_checkbox = (CheckBox) newMe.findViewById(R.id.cb_input);

        new_element.setVisibility(View.GONE);
        new_checkbox.setVisibility(View.VISIBLE);

        new_checkbox.setTag(id);

        // Only the exact string "true" checks the box; null, "1" or "TRUE" leave it unchecked.
        if(value != null && value.equals("true"))
            new_checkbox.setChecked(true);
        else
            new_checkbox.setChecked(false);

        //label
        TextView tv_label = (TextView) newMe.findViewById(R.id.tv_label);
        tv_label.setText(label);
        tv_label.setTag("label");



        //add error
        TextView tv_error = (TextView) newMe.findViewById(R.id.tv_error);
        tv_error.setTag("err_" + id);


        //containers
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        int margin = H.dpToPx(getActivity(), 6);
        params.setMargins(margin, margin, margin, 0);

        newMe.setLayoutParams(params); //causes layout update



        // Runs the same H.setAllTextView pass that onActivityCreated applies to the whole fragment
        // view, here on this row alone.
        H.setAllTextView(getActivity(), newMe);

        return newMe;
    }


    /** formTitleElement(title)
     *
     * @return a LinearLayout containing the form element to attach to another view
     */
    public LinearLayout formTitleElement(String title) {

        // The title row is not entered in form_structure and has no "err_" view, so initFormErrors
        // skips it.
        LinearLayout newMe = new LinearLayout(getActivity());
        // newMe is passed only to derive layout params; with attachToRoot false the child is
        // attached by the explicit addView below.
        View child = LayoutInflater.from(getActivity()).inflate(R.layout.form_title_view, newMe,false);

        TextView tv_label = (TextView) child.findViewById(R.id.title_text);
         tv_label.setText(title);
        tv_label.setTag("label");

        child.setTag("block_title");

        newMe.addView(child);

        return newMe;
    }

    /**
     * fv must contain the error view of every id in form_structure; findViewWithTag returns null
     * for a missing one and setText then throws a NullPointerException.
     */
    public void initFormErrors(View fv)
    {

        for (Map.Entry<String, String> entry : form_structure.entrySet())
        {
            TextView et = (TextView) fv.findViewWithTag("err_" + entry.getKey());
            // Each registered field's error ends up empty and hidden.
            et.setText("");
            et.setVisibility(View.GONE);
        }
    }

    //========================================================

    @Override
    public void onResume() {
        super.onResume();
        //Publish the on-line status
        mainActivity.publishOnlineStatus(this);

        // getClass() gives the runtime subclass, so each screen is reported under its own class
        // name.
        mainActivity.mTracker.setScreenName(getClass().getSimpleName());
        mainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    //KEYBOARD HELPER
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused == null)
            return;
        imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows a date picker at once and returns it; d must not be null. A picked date is written
     * into editText as dd.MM.yyyy.
     */
    public DatePickerDialog renderDialog(final EditText editText, String d)
    {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        //start from the current value when it is a dd.MM.yyyy date
        if (d.length() == 10 && d.contains("."))
        {
            // For "23.12.1982" the parts give day 23, month 11 (Calendar months start at 0) and
            // year 1982; another 10-character text with a dot must still split into three numbers,
            // or parseInt throws.
            String[] elements = d.split("\\.");
            day = Integer.parseInt(elements[0]);
            month = Integer.parseInt(elements[1])-1;
            year = Integer.parseInt(elements[2]);
        }

        DatePickerDialog dp = new DatePickerDialog(
                getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Day and month are zero-padded to two digits, so 5 January 2000 (monthOfYear 0)
                // becomes "05.01.2000".
                String day_s = dayOfMonth+"";
                String month_s = monthOfYear+1+"";
                if (dayOfMonth < 10) day_s = "0"+dayOfMonth;
                if ((monthOfYear+1) < 10) month_s = "0"+(monthOfYear+1);

                editText.setText(day_s+"."+month_s+"."+year);
            }
        }
                ,year, month, day);

        dp.show();
        return dp;
    }
}
