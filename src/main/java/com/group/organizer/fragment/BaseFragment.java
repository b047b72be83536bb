package com.group.organizer.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base for the fragments here.
 */
public class BaseFragment extends Fragment {

    /** The view with id inside parent, typed as the caller's variable. */
    protected <T extends View> T f(View parent, int id) {
        // Null when parent has no view with id; a wrong T fails at the caller's assignment.
        return parent.findViewById(id);
    }
}
