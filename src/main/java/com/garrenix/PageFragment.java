package com.garrenix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One status text as a page of the status pagers. The text is kept in the arguments, so the
 * page survives being re-created by FragmentStatePagerAdapter.
 */
public class PageFragment extends Fragment {
    static final String ARGUMENT_STATUS = "status";

    public static PageFragment newInstance(String statusText) {
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_STATUS, statusText);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tvPage = (TextView) inflater.inflate(R.layout.page_fragment, container, false);
        tvPage.setText(getArguments().getString(ARGUMENT_STATUS));
        return tvPage;
    }
}
