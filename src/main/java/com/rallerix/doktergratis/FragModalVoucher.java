/*
 * A dialog that takes a voucher code and posts it as "voucher" to
 * ServerParameters.TRANSACTION_NEW_VOUCHER through EndpointRequest. submitVoucher checks the
 * length first; a wrong length shows a message in tv_error and nothing is sent. When a reply
 * arrives, the waiting dialog closes, the reply is stored, RResponse is rebuilt and assigned to
 * ma.rr, and any errors are written to tv_error. With no errors, the dialog closes and
 * ma.gotoTranList runs. The caller must set ma before show(), as FragModalRecharge does.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import com.rallerix.doktergratis.tools.ServerParameters;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.EndpointRequest;
import com.rallerix.doktergratis.tools.H;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

public class FragModalVoucher extends DialogFragment{

    View fragView;
    /**
     * Must be set before submit is pressed, because submitVoucher and processResponse both call it
     * directly.
     */
    public MainActivity ma;
    RequestParams params = new RequestParams();
    private TextView tv_modal_message;
    private TextView tv_modal_title;
    private Button but_cancel;
    public String message;
    public String title;
    private Button but_submit;
    private TextView tv_error;
    EditText et_voucher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.frag_modal_voucher, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
        et_voucher = (EditText) fragView.findViewById(R.id.et_voucher);
        but_submit = (Button) fragView.findViewById(R.id.but_submit);
        but_cancel = (Button) fragView.findViewById(R.id.but_cancel);
        tv_modal_message = (TextView) fragView.findViewById(R.id.tv_modal_message);
        tv_modal_title = (TextView) fragView.findViewById(R.id.tv_modal_title);
        tv_error = (TextView) fragView.findViewById(R.id.tv_error);

        but_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitVoucher();
            }
        });

        but_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        H.setAllTextView(getActivity(),(ViewGroup)fragView);

        return fragView;
    }

    public void submitVoucher (){
        // The raw text length must be exactly 5, with no trimming. "AB12 " passes, while " AB1"
        // has 4 characters and is rejected.
        if(et_voucher.getText().toString().length()!=5){
            tv_error.setText("Voucher must be 5 character long");
            return;
        }else{
            // Clearing here removes an error left over from an earlier failed attempt before the
            // new request goes out.
            tv_error.setText("");
        }

        // The waiting dialog opened here is closed as the first step of processResponse.
        ma.showDialog("Submiting Voucher, please wait");
        H.le("submitVoucher",et_voucher.getText().toString());
        RequestParams rp = new RequestParams();
        rp.put("voucher",et_voucher.getText().toString());
        EndpointRequest er = new EndpointRequest(getActivity(), ServerParameters.TRANSACTION_NEW_VOUCHER,rp){
            @Override
            public void processResponse(int statusCode, Header[] headers, JSONObject response) {
                ma.dismissDialog();

                H.le("notifyDocOfNewChat().On success", response.toString());
                // The reply is stored and the shared RResponse is dropped and rebuilt. ma.rr then
                // points to the new instance, so the errors read below belong to this reply.
                // ma, not getActivity(): the reply may arrive after the dialog was closed.
                H.setPref(ma, "response", response.toString());
                RResponse.clearInstance(ma);
                RResponse rr = RResponse.getInstance(ma);
                ma.rr=rr;
                // With several error keys, each pass of the loop overwrites tv_error, so the
                // message shown is the concatenated text of the last key visited.
                if(rr.errors!=null && rr.errors.size()>0 ){
                    for (Map.Entry entry : rr.errors.entrySet()) {
                        H.le("notifyDocOfNewChat().error:",new Gson().toJson(entry));
                        tv_error.setText(rr.getErrConcat(entry.getKey().toString()));
                    }
                }else{
                    // getDialog() is null-checked because the dialog may already be gone when the
                    // reply comes. gotoTranList runs either way.
                    if (getDialog() != null) getDialog().dismiss();
                    ma.gotoTranList();
                }
            }
        };
        er.sendRequest();

    }

    @Override
    public void onResume() {
        // Worked example: if H.sW() returns 720, floor(360.0) = 360, so the dialog width is 360.
        int width = H.sW() - (int)Math.floor((H.sW()*0.50));

        H.le("onResumeonResume",width+" - "+H.sH());
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;

        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }
}
