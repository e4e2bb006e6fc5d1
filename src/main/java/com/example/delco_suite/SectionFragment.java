/*
 * Builds one pager page from its section_number argument: page 1 shows the parameter list, page 2
 * the state-byte list, and any other page an empty layout. For the two list pages, it stores the
 * ListView in MainActivity's static fields (plus the label on page 1) so posted updates can reach
 * them. It also attaches the matching shared adapter and installs a click listener that opens the
 * single-value view for the tapped row.
 */
package com.example.delco_suite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A fragment representing one section of the app.
 */
public class SectionFragment extends Fragment {
    /**
     * The section number taken from the fragment arguments.
     */
    int sectionNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // SectionsPagerAdapter.getItem stores position + 1 here, so the first page arrives as 1.
        sectionNumber = getArguments().getInt("section_number");
        switch (sectionNumber)
        {
            case 1: rootView = inflater.inflate(R.layout.fragment_main_diag, container, false);

                    MainActivity.diagListView = (ListView)rootView.findViewById(R.id.listView1);
                    MainActivity.diagListView.setOnItemClickListener(new ParamItemClickListener(this));
                    MainActivity.diagListView.setAdapter (MainActivity.paramsAdapter);
                    MainActivity.labelView = (TextView) rootView.findViewById(R.id.label);
                    break;
            case 2: rootView = inflater.inflate(R.layout.fragment_main_statebytes, container, false);

                    MainActivity.stateListView = (ListView)rootView.findViewById(R.id.listView2);
                    MainActivity.stateListView.setOnItemClickListener(new StateByteItemClickListener(this));
                    MainActivity.stateListView.setAdapter(MainActivity.statesAdapter);
                    break;
            default:  rootView = inflater.inflate(R.layout.fragment_main_empty, container, false);
                      break;
        }

        return rootView;
    }
}
