/*
 * Shows the account balance and a list of transactions, both read from the cached RResponse, plus
 * a button that opens a recharge dialog. onCreate prepares params with scenario "update".
 * onCreateView loads RResponse into mainActivity.rr, prints the balance and binds rr.trans_list to
 * a RecyclerView through GenericAdapter. onClick acts only on but_recharge, opening
 * FragModalRecharge.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.rallerix.doktergratis.adapter.GenericAdapter;
import com.rallerix.doktergratis.models.RResponse;
import com.rallerix.doktergratis.tools.H;
import com.rallerix.doktergratis.tools.H2iFragment;

public class FragTransList extends H2iFragment implements View.OnClickListener{
    View fragView=null;

    TextView tv_balance;
    Button but_recharge,but_cancel;
    LinearLayout ll_formPlaceHolder;
    RecyclerView rv_transList;

    private GenericAdapter ga;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        H.setPref(getActivity(),"currentFragment","FragProfile");
        params = new RequestParams();
        params.put("scenario","update");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity.rr= RResponse.getInstance(getActivity());

        fragView = inflater.inflate(R.layout.frag_trans_list, container, false);
        H.le("onCreateView","onCreateView:");

        but_recharge=(Button)fragView.findViewById(R.id.but_recharge);
        rv_transList=(RecyclerView)fragView.findViewById(R.id.rv_transList);
        tv_balance=(TextView)fragView.findViewById(R.id.tv_balance);
        // The balance is followed by a second line holding "{faw-heart}".
        tv_balance.setText(mainActivity.rr.getBalance().toString()+"\n{faw-heart}");


        // The adapter receives the transaction list, the row layout and the "H2iTransaction"
        // string; the list shows whatever trans_list held when the view was created.
        ga = new GenericAdapter(getActivity(), mainActivity.rr.trans_list, R.layout.list_item_transaction, "H2iTransaction");
        rv_transList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_transList.setAdapter(ga);

        // Only but_recharge gets a listener here, so the cancel and submit branches in onClick
        // aren't reached from this view.
        but_recharge.setOnClickListener(this);
        H.setAllTextView(getActivity(),(ViewGroup)  fragView);



        return fragView;
    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onClick(View v) {


            String id=H.getStringId(v);
            H.le("onClick","id: "+id);

        if (id.equals("but_recharge")) {
            H.le("but_recharge","but_recharge");


            FragModalRecharge dialog = new FragModalRecharge();


            dialog.message=mainActivity.txt("translist-recharge");
            dialog.title=mainActivity.txt("translist-recharge-title");
            // Message, title and activity are set on the dialog before show, so they are in place
            // when it displays.
            dialog.ma=(MainActivity)getActivity();
            dialog.show(getActivity().getSupportFragmentManager(), "FragModalRecharge");


        }


        if (id.equals("but_cancel")){

        }
        if (id.equals("but_submit")) {

        }
    }

}
