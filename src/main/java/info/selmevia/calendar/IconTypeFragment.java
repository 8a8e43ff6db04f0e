/*
 * Places an IconPickerView for the icon type taken from its arguments into the layout's
 * contentFrame, and calls the done listener when an icon is picked. The type goes from newInstance
 * to the arguments, then to iconType in onCreate, and onCreateView builds the picker with it. The
 * done callback carries no index. A listener reads the pick from selectedIcon, which is set just
 * before onDone is called.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class IconTypeFragment extends Fragment {

    public View rootView;

    // 添加参数和监听器
    public OnDoneListener doneListener;
    public Context context = getActivity();
    public int iconType = 1; // 存储类型值

    public IconPickerView iconPicker;
    public int selectedIcon = -1; // 定义一个变量保存选中的图标

    // 定义自定义接口
    public interface OnDoneListener {
        void onDone();
    }

    // Getter方法
    public static OnDoneListener getDoneListener(IconTypeFragment fragment) {
        return fragment.doneListener;
    }

    // 工厂方法：创建Fragment实例
    public static IconTypeFragment newInstance(int iconType) {
        IconTypeFragment fragment = new IconTypeFragment();
        Bundle args = new Bundle();
        args.putInt("type", iconType); // 传递类型参数
        fragment.setArguments(args);
        return fragment;
    }


    public void setDoneListener(OnDoneListener doneListener) {
        this.doneListener = doneListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A type key missing from existing arguments yields 0 rather than the default 1.
            iconType = getArguments().getInt("type");
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_icon_type, container, false);
        FrameLayout contentFrame = rootView.findViewById(R.id.contentFrame);

        iconPicker = new IconPickerView(getActivity(),iconType);
        // Unlike IconPickerFragment, init here takes no type; the type reaches the view only
        // through its constructor.
        iconPicker.init(getActivity(), 5, 0);
        iconPicker.setIconSelectedListener(new IconPickerView.OnIconSelectedListener() {
            @Override
            public void onIconSelected(int index) {
                selectedIcon = index;
                if (doneListener != null) {
                    doneListener.onDone();
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentFrame.addView(iconPicker, params);

        // selectedIcon survives on the fragment instance, so this branch runs only when the view
        // is rebuilt after a pick; on first creation the field is still -1.
        if (selectedIcon != -1){
            CalendarUtils.loadDrawable(context, R.drawable.ico1);
        }

        return rootView;
    }
}
