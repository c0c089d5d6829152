/*
 * Collects a titled group of form fields and turns it into views. Each addItem overload appends an
 * H2iFormItem whose type follows from its parameter types. An ArrayAdapter makes a spinner, an int
 * subType an editText, a mask plus value a date field, and a lone value a checkbox. render walks
 * the list in insertion order and asks the H2iFragment for one view per item. The items sit under
 * an optional clickable header that shows and hides the body.
 */
package com.rallerix.doktergratis.tools;

import android.animation.LayoutTransition;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.rallerix.doktergratis.R;
import com.rallerix.doktergratis.models.H2iUser;

import java.util.ArrayList;

public class H2iFormBloc {


  /**
   * When false, render adds no header, so the body stays visible and cannot be collapsed.
   */
  public boolean showHeader = true;

  ArrayList<H2iFormItem> elements = new ArrayList<H2iFormItem>();
  String blocTitle;
  public H2iFormBloc(String blocTitle){
    this.blocTitle = blocTitle;
  }
  public void addItem(String tag, ArrayAdapter spinnerArray, String value){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = value;
    item.type = "spinner";
    item.spinnerAdapter = spinnerArray;
    elements.add(item);
  }
  public void addItem(String tag, ArrayAdapter spinnerArray, H2iUser user){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    // Overloads taking an H2iUser read the value from the user's extended profile under the same
    // tag.
    item.value = user.getExtendedProfile().get(tag);
    item.type = "spinner";
    item.spinnerAdapter = spinnerArray;
    elements.add(item);
  }
  public void addItem(String tag, int subType, String value){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = value;
    item.type = "editText";
    item.subType = subType;
    elements.add(item);
  }
  public void addItem(String tag, int subType, H2iUser user){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = user.getExtendedProfile().get(tag);
    item.type = "editText";
    item.subType = subType;
    elements.add(item);
  }
  /**
   * Three strings select this date overload and two strings the checkbox one below, so the
   * argument count decides the field type.
   */
  public void addItem(String tag, String mask, String value){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = value;
    item.type = "date";
    item.mask = mask;
    elements.add(item);
  }
  public void addItem(String tag, String value){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = value;
    item.type = "checkbox";
    elements.add(item);
  }
  public void addItem(String tag, H2iUser user){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = user.getExtendedProfile().get(tag);
    item.type = "checkbox";
    elements.add(item);
  }
  /**
   * The subType argument is not used, and maxLines is set only by this overload.
   */
  public void addItem(String tag, int subType, int lines, String value){
    H2iFormItem item = new H2iFormItem();
    item.tag = tag;
    item.value = value;
    item.type = "editText";
    // always multi-line text input
    item.subType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    item.maxLines = lines;

    elements.add(item);
  }


  public LinearLayout render(H2iFragment fragment){
    LinearLayout ll_block = new LinearLayout(fragment.getActivity());
    ll_block.setOrientation(LinearLayout.VERTICAL);
    LayoutTransition lt = new LayoutTransition();
    // The LayoutTransition animates the body appearing and disappearing when the header is tapped.
    ll_block.setLayoutTransition(lt);
    final LinearLayout ll_bloc_body = new LinearLayout(fragment.getActivity());
    ll_bloc_body.setOrientation(LinearLayout.VERTICAL);
    if(showHeader) {
      final View vg = fragment.formTitleElement(blocTitle);
      vg.setClickable(true);
      // The header view must contain a LinearLayout tagged "block_title"; otherwise the lookup
      // gives null and the next line throws.
      LinearLayout ll_titleLayout = (LinearLayout) ((ViewGroup) vg).findViewWithTag("block_title");
      ll_titleLayout.setBackgroundResource(R.drawable.bg_blue_alpha);
      // Setting a background drawable can replace the view's padding with the drawable's, so
      // padding is reset to zero after each background change.
      ll_titleLayout.setPadding(0, 0, 0, 0);
      vg.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          LinearLayout ll_titleLayout = (LinearLayout) ((ViewGroup) vg).findViewWithTag("block_title");
          // Blue marks an expanded body and green a collapsed one; GONE also frees the body's
          // space in the layout.
          if (ll_bloc_body.getVisibility() == View.VISIBLE) {
            ll_bloc_body.setVisibility(View.GONE);
            ll_titleLayout.setBackgroundResource(R.drawable.bg_green_alpha);
            ll_titleLayout.setPadding(0,0,0,0);
          } else {
            ll_bloc_body.setVisibility(View.VISIBLE);
            ll_titleLayout.setBackgroundResource(R.drawable.bg_blue_alpha);
            ll_titleLayout.setPadding(0,0,0,0);
          }
        }
      });
      ll_block.addView(vg);
    }

    // Each type string matches one branch, and a type not listed here adds no view.
    for(int i=0; i<elements.size(); i++){
      H2iFormItem item = elements.get(i);
      if(item.type.equals("spinner")){
        ll_bloc_body.addView(fragment.formSpinnerElement(item.tag, item.value, item.spinnerAdapter));
      }
      if(item.type.equals("editText")){
        ll_bloc_body.addView(fragment.formEditTextElement(item.tag, item.value, item.subType, item.maxLines));
      }
      if(item.type.equals("checkbox")){
        ll_bloc_body.addView(fragment.formCheckboxElement(item.tag, item.value));
      }
      if(item.type.equals("date")){
        ll_bloc_body.addView(fragment.formMaskedElement(item.tag, item.value, item.mask));
      }
    }
    // The body is added after the header so it sits below it.
    ll_block.addView(ll_bloc_body);
    return ll_block;
  }


}
