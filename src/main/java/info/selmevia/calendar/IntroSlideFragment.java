/*
 * Shows one intro slide whose layout resource id travels in the fragment arguments. newInstance
 * stores the id under ARG_SLIDE_LAYOUT, and onCreate copies it into layoutResId. onCreateView then
 * inflates that layout and hands its privacy-policy TextView to CalendarUtils.setLink, along with
 * a fixed web address and the host activity.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class IntroSlideFragment extends Fragment
{
    public static final String ARG_SLIDE_LAYOUT = "app_intro_slide";
    public int layoutResId;

    public static IntroSlideFragment newInstance(int resId)
    {
        IntroSlideFragment f = new IntroSlideFragment();
        Bundle args = new Bundle();
        // Stored in the arguments Bundle because the framework restores arguments when it
        // recreates the fragment, while a field set here would be lost.
        args.putInt(ARG_SLIDE_LAYOUT, resId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this key, layoutResId keeps its default value of 0.
        if(getArguments() != null && getArguments().containsKey(ARG_SLIDE_LAYOUT))
        {
            layoutResId = getArguments().getInt(ARG_SLIDE_LAYOUT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(layoutResId, container, false);
        TextView tv = view.findViewById(R.id.tvPrivacyPolicy);
        CalendarUtils.setLink(tv, "http://privacy-policy.example/", getActivity());
        return view;
    }
}
