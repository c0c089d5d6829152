/*
 * A dialog that shows a title, an HTML message and, for a non-empty list whose listType is
 * "PracticeField", a vertical list built by GenericAdapter. The caller fills the public fields
 * title, message, genericList and listType before showing it, and onCreateView reads them once
 * while it builds the view. The first button closes the dialog and, in the "PracticeField" case,
 * first reports a "Chat"/"Cancel_new_chat" action through MainActivity.sendGAAction. The second
 * button is hidden. onResume then sets the window width from H.sW().
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rallerix.doktergratis.adapter.GenericAdapter;
import com.rallerix.doktergratis.tools.H;

import java.util.List;

public class FragModalGeneric extends DialogFragment{

    View fragView;
    MainActivity ma;
    private TextView tv_modal_alert;
    private TextView tv_modal_title;
    private RecyclerView rv_genericList;
    private GenericAdapter ga;
    private Button but1,but2,but3;

    /**
     * Caller-set inputs. They are read only while onCreateView runs, so changing them after the
     * view is built does not update the dialog.
     */
    public String title;
    public String message;
    public List<?> genericList;
    public String listType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //set animation to dialog window
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.frag_modal_generic, container, false);
        // The hosting activity must be a MainActivity, or this cast throws ClassCastException. ma
        // is used right below for the cancel label.
        ma = (MainActivity) getActivity();

        rv_genericList = (RecyclerView) fragView.findViewById(R.id.rv_genericList);
        but1 = (Button) fragView.findViewById(R.id.but_1);
        but2 = (Button) fragView.findViewById(R.id.but_2);
        but3 = (Button) fragView.findViewById(R.id.but_3);

        but1.setText(ma.txt("button-cancel").toUpperCase());

        tv_modal_alert = (TextView) fragView.findViewById(R.id.tv_modal_message);
        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
        tv_modal_alert.setText(Html.fromHtml(message));
        // The title is wrapped in bold markup before parsing. For example, title "Pick" becomes
        // "<b style='font-size:25px'>Pick</b>".
        tv_modal_title.setText(Html.fromHtml("<b style='font-size:25px'>"+title+"</b>"));
        H.le("Buton",message+"<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // Window.requestFeature has to be called before the dialog's content is set, which is why
        // it runs during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity ma = (MainActivity) getActivity();
                // listType must be non-null by the time this button is pressed, because equals is
                // called on it.
                if(listType.equals("PracticeField")){
                    ma.sendGAAction("Chat","Cancel_new_chat","","");
                }
                getDialog().dismiss();
            }
        });

        but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // but2 keeps a dismiss listener, but it is hidden here, so the cancel button is the way
        // out.
        but2.setVisibility(View.GONE);

        // The list is wired only for a non-null, non-empty genericList. An empty list leaves the
        // RecyclerView with no layout manager or adapter.
        if(genericList!=null && genericList.size()>0){
            if(listType.equals("PracticeField")){
                ga = new GenericAdapter(getActivity(), genericList,R.layout.simple_list_item,listType);
            }
            rv_genericList.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv_genericList.setAdapter(ga);
        }
        // H.setAllTextView runs last, so it sees the full view tree, including the texts set
        // above.
        H.setAllTextView(getActivity(),(ViewGroup)fragView);
        return fragView;

    }

    @Override
    public void dismiss() {
        super.dismiss(); // Gets rid of the dialog.
    }

    @Override
    public void onResume() {
        super.onResume();

        // Worked example: if H.sW() returns 1080, floor(1080 * 0.02) = 21, so the width is 1059.
        int width = H.sW() - (int)Math.floor((H.sW()*0.02));

        H.le("onResume",width+" - "+H.sH());
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;

        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }


}
