/*
 * Fragment that only inflates the test layout and keeps the view and host activity in public
 * fields.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class TestFragment extends Fragment {
    public View view;
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();

        // Passing false leaves attaching the view to the container to the fragment manager.
        view = inflater.inflate(R.layout.test, container, false);

        return view;
    }
}
