/*
 * Shows an IconPickerViewNew inside the contentFrame of its own layout and relays the picker's
 * events outward. newInstance stores the icon type in the arguments, onCreate copies it into
 * iconType, and onCreateView builds a fresh picker with that type. The type must therefore be
 * given to newInstance before the fragment is created. A selection is recorded in selectedIcon and
 * passed to the chosen listener; a cancel calls the dismiss listener. Both listeners are read when
 * the event fires, so they may be set before or after the view exists, and a null listener just
 * skips the call.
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

public class IconPickerFragment extends Fragment {

    public View rootView;

    // 添加参数和监听器
    public OnIconChosenListener iconChosenListener;
    public OnDismissListener dismissListener;
    public Context context = getActivity();
    /**
     * Stays 1 when the fragment was created without arguments.
     */
    public int iconType = 1; // 存储类型值

    public IconPickerViewNew iconPicker;
    /**
     * Holds -1 until the picker reports a selection; the value lives on the fragment instance, not
     * in saved state.
     */
    public int selectedIcon = -1; // 定义一个变量保存选中的图标

    // 定义自定义接口
    public interface OnIconChosenListener {
        void onIconChosen(int iconIndex);
    }

    // 定义关闭接口
    public interface OnDismissListener {
        void onDismiss();
    }

    // Getter方法
    public static OnIconChosenListener getIconChosenListener(IconPickerFragment fragment) {
        return fragment.iconChosenListener;
    }

    public static OnDismissListener getDismissListener(IconPickerFragment fragment) {
        return fragment.dismissListener;
    }

    // 工厂方法：创建Fragment实例
    public static IconPickerFragment newInstance(int iconType) {
        IconPickerFragment fragment = new IconPickerFragment();
        // The type travels in the argument bundle under the key type, which the framework restores
        // when it recreates the fragment, unlike plain fields.
        Bundle args = new Bundle();
        args.putInt("type", iconType); // 传递类型参数
        fragment.setArguments(args);
        return fragment;
    }


    public IconPickerViewNew getIconPicker() {
        return iconPicker;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }


    public void setIconChosenListener(OnIconChosenListener iconChosenListener) {
        this.iconChosenListener = iconChosenListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when arguments exist but lack the type key, which overrides the
            // default of 1.
            iconType = getArguments().getInt("type");
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Refreshed here because the fragment is attached to its activity by the time the view is
        // created.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_icon_type_new, container, false);
        FrameLayout contentFrame = rootView.findViewById(R.id.contentFrame);

        // A new picker is built on every view creation, so iconPicker always refers to the one
        // currently shown; the numbers given to init are passed through unchanged.
        iconPicker = new IconPickerViewNew(getActivity(),iconType);
        iconPicker.init(getActivity(), 5, 0,iconType);
        iconPicker.setIconSelectedListener(new IconPickerViewNew.OnIconSelectedListener() {
            @Override
            public void onIconSelected(int index) {
                selectedIcon = index;
                if (iconChosenListener != null) {
                    iconChosenListener.onIconChosen(index);
                }
            }
        });
        iconPicker.setPickerCancelListener(new IconPickerViewNew.OnPickerCancelListener() {
            @Override
            public void onPickerCancel() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentFrame.addView(iconPicker, params);

        return rootView;
    }
}
