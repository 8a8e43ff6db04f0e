/*
 * Fragment that inflates the diary list recycler layout and keeps its root view. Each onCreateView
 * stores the hosting activity in a static field shared by all instances.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

public class DiaryListFragment2 extends Fragment {

    public static Context appContext;
    public SharedPreferences preferences;
    public DiaryDatabase adapter;
    public PlaceholderHolder2 diaryController;
    public List<DataRecord> items;
    public View rootView;

    public DiaryListFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        appContext = getActivity();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_diarylist_recycler, container, false);
        return rootView;
    }
}
