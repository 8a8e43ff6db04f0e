/*
 * Shows an icon-picking dialog with one pager tab per icon category plus a strip of recently used
 * icons, and locks the later tabs unless isUnlocked is true. newInstance or configure put the
 * arguments into a Bundle, and onCreate copies them into fields. onCreateView strips the title,
 * inflates and sizes the layout, builds the pager, wires the lock-panel buttons and the recent
 * strip, then calls updatePage. A pick from either the strip or a category page stores
 * selectedIcon and dismisses, and onDismiss then calls the DismissListener. updatePage and
 * updateButtons take one-based tab numbers, where tabs 1 and 2 are free.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.safedk.android.utils.Logger;

public class IconPickerDialog2 extends DialogFragment {

    /**
     * Passed to setStyle in onCreate; in DialogFragment the value 1 is STYLE_NO_TITLE.
     */
    public static final int STYLE_DIALOG = 1;
    public static final int DEFAULT_COLUMNS = 2;
    /**
     * Bundle keys that putArguments always writes together and onCreate reads back.
     */
    public static final String ARG_TITLE_ID = "title_id";
    public static final String ARG_ICON_INDEX = "icon_index";
    public static final String ARG_COLUMNS = "columns";
    public static final String ARG_SIZE = "size";

    public NestedScrollView nestedScrollView;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public IconCategoryAdapter categoryAdapter;
    public IconPickerViewNew recentPickerView;

    /**
     * Shown whenever the current tab is usable, and hidden while the lock panel is up.
     */
    public LinearLayout recentLayout; // 普通图标, 免费可用

    public Button btnExtra;
    public Button btnClear;
    public Button btnOk;
    public Button btnCancelAlt;
    public Button buttonReset;
    public Button buttonCancel;
    public Button buttonBuy;

    /**
     * Shown in place of recentLayout on tabs 3 and 4 for users without the full version.
     */
    public LinearLayout unlockLayout;
    /**
     * Its text is set in updatePage for locked users and refreshed by
     * CalendarUtils.updateUnlockMessage when a category page reports its own dismissal.
     */
    public TextView lockMessageView;

    /**
     * Set to the hosting activity in onCreate and null before that, so several handlers check it
     * before use.
     */
    public Context context = null;

    public int titleResId = R.string.color_picker_default_title;
    public int[] colors = null;
    /**
     * Index of the chosen icon; -1 marks no choice, and the reset button sets it back to -1.
     */
    public int selectedIcon = -1;

    public int iconSize;
    public int iconSizeLevel;
    public int columns;
    public FragmentManager fragmentManager;
    public IconPickerViewNew.OnIconSelectedListener onIconSelectedListener;
    public View rootView;
    /**
     * One-based category passed to updatePage at view creation. The adapter's getItem overwrites
     * it for every page it builds, so it holds the last page created rather than the visible one.
     */
    public int currentCategory = 2;

    public IconPickerDialog2() {
    }

    // 判断是否解锁了完整功能
    public static boolean isUnlocked(Context context) {
        // True when either the purchased-icons flag or the full-version check holds; every lock
        // decision in this dialog goes through here.
        return Settings.buyFullIcon || CalendarUtils.isFullVersion(context);
    }

    public static IconPickerDialog2 newInstance(
            int titleResId,
            int selectedIcon,
            int columns, int iconSize) {
        IconPickerDialog2 fragment = new IconPickerDialog2();
        fragment.putArguments(titleResId, selectedIcon, columns, iconSize);

        return fragment;
    }

    public void configure(int titleResId, int selectedIcon, int columns, int iconSize) {
        // Replaces the whole argument Bundle. onCreate is what reads it, so a call after onCreate
        // has run leaves this instance's fields unchanged.
        putArguments(titleResId, selectedIcon, columns, iconSize);
    }

    public void putArguments(int titleResId, int selectedIcon, int columns, int iconSize) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_COLUMNS, columns);
        args.putInt(ARG_SIZE, iconSize);
        args.putInt(ARG_ICON_INDEX, selectedIcon);
        // All four keys are always written, so a Bundle made here never makes onCreate fall back
        // to getInt's default of 0.
        setArguments(args);
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Looks up the lock-panel views and wires the three buttons. It must run before updatePage or
     * updateButtons, which dereference these fields.
     */
    public final void bindViews() {
        recentLayout = rootView.findViewById(R.id.recentLayout);
        unlockLayout = rootView.findViewById(R.id.unlockLayout);
        lockMessageView = rootView.findViewById(R.id.tvUnlockMessage);
        buttonBuy = rootView.findViewById(R.id.btnBuy);
        buttonReset = rootView.findViewById(R.id.btnReset);
        buttonCancel = rootView.findViewById(R.id.btnCancel);

        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 进入升级的activity
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, UpgradeActivity.class);
                    safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(IconPickerDialog2.this, intent);
                }
                // Dismisses whether or not the upgrade screen was started, so selectedIcon keeps
                // its previous value.
                dismiss();
            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first means selectedIcon already reads -1 when onDismiss calls the
                // DismissListener.
                selectedIcon = -1;
                dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Wires the recent-icons strip so that a pick stores the icon and closes the dialog. With no
     * activity the whole setup is skipped and recentPickerView stays null.
     */
    public final void setupRecentPicker(Activity fragmentActivity) {
        if (fragmentActivity != null) {
            recentPickerView = rootView.findViewById(R.id.recentPickerView);
            recentPickerView.setup(fragmentActivity, 5, 0, 0);
            recentPickerView.setOnIconSelectedListener(new IconPickerViewNew.OnIconSelectedListener() {
                @Override
                public void onIconSelected(int selectedIcon) {
                    IconPickerDialog2.this.selectedIcon = selectedIcon;
                    IconPickerDialog2.this.dismiss();
                }
            });

            recentPickerView.setOnPickerCancelListener(new IconPickerViewNew.OnPickerCancelListener() {
                @Override
                public void onPickerCancel() {
                }
            });
        }
    }

    public final void setupPager(Activity fragmentActivity) {
        if (fragmentActivity != null) {
            viewPager = rootView.findViewById(R.id.viewpager);
            categoryAdapter = new IconCategoryAdapter(getChildFragmentManager());
            categoryAdapter.loadCategories(fragmentActivity);
            viewPager.setAdapter(categoryAdapter);
            // Runs before the page listener is attached, so restoring the saved tab neither writes
            // it back nor calls updatePage; onCreateView calls updatePage afterwards.
            restorePageIndex();
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Pager positions are zero-based but updatePage expects one-based tab numbers:
                    // position 2 becomes tab 3, a locked tab.
                    updatePage(position + 1);

                    // Users without the full version have only positions 0 and 1 saved, so a later
                    // restore never lands on a locked tab. For example, swiping to position 3
                    // leaves the saved index unchanged.
                    if (context != null) {
                        if (isUnlocked(context)) {
                            Settings settings = Settings.getInstance(context);
                            settings.setLastVisitIconTabIndex(position);
                        } else {
                            // 非vip用户只能访问免费的标签页
                            if (position == 0 || position == 1) {
                                Settings settings = Settings.getInstance(context);
                                settings.setLastVisitIconTabIndex(position);
                            }
                        }
                    }
                }
            });

            tabLayout = rootView.findViewById(R.id.tabLayout);
            // Tab titles come from the adapter's getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Takes a one-based tab number, sets the lock message, recent strip and lock panel, then
     * updates the buttons. For a locked user, tabIndex 4 shows the message and lock panel and
     * hides the strip, while tabIndex 2 does the reverse.
     */
    public final void updatePage(int tabIndex) {
        // 免费用户只能使用第 1 和第 2 个标签页的图标

        // 检查是否vip
        if (isUnlocked(context)) {
            // vip用户可以看到所有的图标

            if (context != null) {
                // With the full version every tab is usable, so the message is hidden on every
                // branch.
                lockMessageView.setVisibility(View.GONE);
                if (Settings.isJapanese) {
                    lockMessageView.setVisibility(View.GONE);
                }
            } else {
                lockMessageView.setVisibility(View.GONE);
            }
            recentLayout.setVisibility(View.VISIBLE);
            unlockLayout.setVisibility(View.GONE);
        } else {

            if (context != null) {
                // The text is set on every call but is made visible only on tabs 3 and 4.
                lockMessageView.setText(context.getString(R.string.this_page_icon_locked));
            }

            // 第 3 和第 4 个标签页需要解锁
            if (tabIndex == 3 || tabIndex == 4) {
                lockMessageView.setVisibility(View.VISIBLE);
                recentLayout.setVisibility(View.GONE);
                unlockLayout.setVisibility(View.VISIBLE);
            } else {
                lockMessageView.setVisibility(View.GONE);
                recentLayout.setVisibility(View.VISIBLE);
                unlockLayout.setVisibility(View.GONE);
            }
        }

        updateButtons(tabIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Without arguments the fields keep their initial values: the default title, no selected
        // icon, and zero columns and size.
        if (getArguments() != null) {
            titleResId = getArguments().getInt(ARG_TITLE_ID);
            columns = getArguments().getInt(ARG_COLUMNS);
            iconSize = getArguments().getInt(ARG_SIZE);
            selectedIcon = getArguments().getInt(ARG_ICON_INDEX);
        }

        // setStyle has to be called before the dialog is created, which is why it runs here and
        // not in onCreateView.
        setStyle(STYLE_DIALOG, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 去掉对话框标题栏
        setupDialogWindow();

        // This local variable hides the context field; both hold the hosting activity.
        FragmentActivity context = getActivity();
        rootView = inflater.inflate(R.layout.icon_picker_view_pager_dialog, (ViewGroup)null);
        // adjustLayoutSize reads rootView, so it can only run after inflation.
        adjustLayoutSize();

        setupPager(context);
        // bindViews must come before updatePage below, which reads the buttons and lock views it
        // assigns.
        bindViews();
        setupRecentPicker(context);

        updatePage(currentCategory);

        return rootView;
    }

    /**
     * Requests a window with no title and no window animations. A window feature has to be
     * requested before the dialog's content is set, so this runs at the start of onCreateView. If
     * there is no dialog, the exception is caught and printed and the view is still built.
     */
    public final void setupDialogWindow() {
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // 关闭对话框时不显示动画效果
            getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void restorePageIndex() {
        // 恢复上次访问的页面索引
        if (viewPager != null) {
            try {
                int index = Settings.lastVisitIconTabIndex;
                // Saved indexes 0 to 3 are used as they are; anything else, such as -1 or 5, falls
                // back to page 1, the second tab.
                if (index >= 0 && index < 4) {
                    viewPager.setCurrentItem(index);
                } else {
                    viewPager.setCurrentItem(1); // 默认显示第 2 个页面
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (viewPager != null) {
                    viewPager.setCurrentItem(1); // 默认显示第 2 个页面
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached for every dismissal of a shown dialog, whether from a pick, reset, buy or
        // cancel.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public DismissListener dismissListener;

    /**
     * Cancel stays visible in every case, while buy and reset swap on locked tabs. For a locked
     * user on tab 3, buy is shown and reset hidden; on tab 1 or 2 it is the other way round.
     */
    public final void updateButtons(int tabIndex) {

        // 检查是否vip
        if (isUnlocked(context)) {
            buttonBuy.setVisibility(View.GONE);
            buttonReset.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
        } else {
            // 免费用户只能使用第 1 和第 2 个标签页的图标
            if (tabIndex == 1 || tabIndex == 2) {
                buttonBuy.setVisibility(View.GONE);
                buttonReset.setVisibility(View.VISIBLE);
                buttonCancel.setVisibility(View.VISIBLE);
            } else {
                // 其它标签页, 免费用户不允许访问
                buttonBuy.setVisibility(View.VISIBLE);
                buttonReset.setVisibility(View.GONE);
                buttonCancel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gives the scroll container a minimum width equal to the shorter screen side and sets the
     * pager's height. On a 360 x 640 dp screen the width is 360 dp converted to pixels. Any
     * exception is caught and printed, and the layout keeps its inflated sizes.
     */
    public final void adjustLayoutSize() {
        try {
            // 调整布局的尺寸

            if (rootView != null && context != null) {
                int w1 = CalendarUtils.getScreenWidthDp(context);
                int w2 = CalendarUtils.getScreenHeightDp(context);
                if (w2 < w1) {
                    w1 = w2;
                }
                nestedScrollView = rootView.findViewById(R.id.nestedScrollView);
                nestedScrollView.setMinimumWidth((int)CalendarUtils.dpToPx(context, w1));

                // 再调整ViewPager的高度
                int h2 = (int)CalendarUtils.dpToPx(context, 270f);
                // Large screens get a 270 dp pager and others 228 dp.
                boolean largeScreen = CalendarUtils.isLargeScreen(context);
                if (largeScreen) {
                    h2 = (int)CalendarUtils.dpToPx(context, 270f);
                } else {
                    h2 = (int)CalendarUtils.dpToPx(context, 228f);
                }
                viewPager = rootView.findViewById(R.id.viewpager);

                // The height is changed on the existing LayoutParams object, which has to be a
                // LinearLayout type for this cast to succeed.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewPager.getLayoutParams();
                params.height = h2;
                viewPager.setMinimumHeight(h2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Supplies one IconPickerFragment per category. loadCategories must be called before the pager
     * asks for the count, since getCount reads categoryNames.
     */
    public class IconCategoryAdapter extends FragmentPagerAdapter {

        public String[] categoryNames;
        public Context context;

        public IconCategoryAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void loadCategories(Context context) {
            this.context = context;
            categoryNames = context.getResources().getStringArray(R.array.iconCategoryArr);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // An exception while a page is removed is printed instead of thrown.
            try {
                super.destroyItem(container, position, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the string array, while getItem maps only positions
            // 0 to 3 to categories 1 to 4; any later position gets category 1.
            return categoryNames.length;
        }

        @Override
        public Fragment getItem(int i) {

            // 页面位置对应的图标类别 (1 - 4)
            if (i == 0) {
                currentCategory = 1;
            } else if (i == 1) {
                currentCategory = 2;
            } else if (i == 2) {
                currentCategory = 3;
            } else if (i == 3) {
                currentCategory = 4;
            } else {
                currentCategory = 1;
            }

            // The category is also written to the dialog's currentCategory field before the
            // fragment is built.
            IconPickerFragment fragment = IconPickerFragment.newInstance(currentCategory);
            fragment.onIconChosenListener = new IconPickerFragment.OnIconChosenListener() {
                @Override
                public void onIconChosen(int selectedIcon) {
                    IconPickerDialog2.this.selectedIcon = selectedIcon;

                    // 触发 dismiss Listener
                    if (dismissListener != null && getDialog() == null) {
                        // Without a dialog, dismiss does not pass through onDismiss, so the
                        // listener is called here directly. With a dialog, onDismiss calls it, and
                        // skipping it here avoids a second call.
                        dismissListener.onDismissed();
                    }
                    IconPickerDialog2.this.dismiss();
                }
            };

            fragment.onDismissListener = new IconPickerFragment.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 更新当前页面的提示消息
                    if (lockMessageView != null) {
                        // Uses the dialog's context field, not the adapter's own.
                        CalendarUtils.updateUnlockMessage(IconPickerDialog2.this.context, lockMessageView);
                    }
                }
            };

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return this.categoryNames[position];
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Logs a fixed message, then starts the activity from the given fragment; a null intent does
     * nothing.
     */
    private static void safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        fragment.startActivity(intent);
    }
}
