/*
 * A dialog that offers recharge choices through three buttons, under an HTML title and message
 * that the caller sets in the public fields before showing it. The first button closes the dialog.
 * The second opens FragModalVoucher, passes it this activity as ma, then closes this dialog. The
 * third shows a toast and closes. The caller must also set ma before show(), because onCreateView
 * reads the button labels from it. onResume sets the window width to half of H.sW().
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.tools.H;

public class FragModalRecharge extends DialogFragment{

    View fragView;
    /**
     * Must be non-null before onCreateView runs. The labels and the third button's toast go
     * through it.
     */
    public MainActivity ma;
    RequestParams params = new RequestParams();
    private TextView tv_modal_alert;
    private TextView tv_modal_title;
    private RecyclerView rv_docList;
    private Button but1,but2,but3;
    public String message;
    public String title;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.frag_modal_alert, container, false);
        // requestFeature is called before the content is attached, as Window requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        rv_docList = (RecyclerView) fragView.findViewById(R.id.rv_docList);
        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);

        but1 = (Button) fragView.findViewById(R.id.but_1);
        but2 = (Button) fragView.findViewById(R.id.but_2);
        but3 = (Button) fragView.findViewById(R.id.but_3);
        // All three buttons are used in this dialog, so but3 is made visible here explicitly.
        but3.setVisibility(View.VISIBLE);

        but1.setText("Back");
        but2.setText(ma.txt("modal-recharge-voucher"));
        but3.setText(ma.txt("modal-recharge-sms"));

        tv_modal_alert = (TextView) fragView.findViewById(R.id.tv_modal_message);
        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
        tv_modal_alert.setText(Html.fromHtml(message));
        tv_modal_title.setText(Html.fromHtml("<b style='font-size:25px'>"+title+"</b>"));

        but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragModalVoucher fm = new FragModalVoucher();
                // The voucher dialog reads ma in submitVoucher and in its reply handler, so ma is
                // assigned before show(). This dialog is dismissed only after the new one is
                // queued on the same fragment manager.
                fm.ma = (MainActivity)getActivity();
                fm.show(getActivity().getSupportFragmentManager(), "FragModalVoucher");
                dismiss();
            }
        });

        but3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ma.showToast("Implementation coming soon, (upon sms payment api reception)");
                FragModalRecharge.this.dismiss();
            }
        });

        H.setAllTextView(getActivity(),(ViewGroup)fragView);

        return fragView;
    }

    @Override
    public void onResume() {
        // Worked example: if H.sW() returns 1080, floor(540.0) = 540, so the width is 540.
        int width = H.sW() - (int)Math.floor((H.sW()*0.50));

        H.le("onResumeonResume",width+" - "+H.sH());
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;

        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }
}
