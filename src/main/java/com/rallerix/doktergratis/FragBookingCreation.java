/*
 * Inflates the booking-creation layout and exposes its empty-list warning, start button and
 * current-item holder through public fields. It returns the inflated view to the host.
 */
package com.rallerix.doktergratis;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerix.doktergratis.tools.H2iFragment;

public class FragBookingCreation extends H2iFragment {

    public ViewPager bookingAssistant;
    public ImageButton but_startItem;
    public TextView tv_emtyListWarning;
    public LinearLayout ll_currentItemHolder ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // The view is kept in fragView and returned. attachToRoot is false because the fragment
        // manager adds the view to the container itself.
        fragView = inflater.inflate(R.layout.frag_booking_creation, container, false);
        tv_emtyListWarning = (TextView) fragView.findViewById(R.id.tv_emtyListWarning);
        but_startItem = (ImageButton) fragView.findViewById(R.id.but_startItem);
        ll_currentItemHolder = (LinearLayout) fragView.findViewById(R.id.ll_currentItemHolder);

        but_startItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });

        return fragView;
    }


}
