/*
 * Shows a scrollable grid of icons drawn from one of four id lists picked by `type`, and reports
 * taps and horizontal flings to caller-set listeners. After construction, `init` must be called:
 * it stores the context, loads the ids and their drawable resources, inflates the layout and
 * attaches it. The inner adapter reads `iconIds` and `iconResIds` by the same position, greys
 * icons according to `type` and `Settings`, and on tap either delivers the icon id or fires the
 * plain click callback. Touches also pass through a `GestureDetector` whose fling handler raises
 * the next and previous swipe callbacks.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

public class IconPickerView extends LinearLayout {
    public Context context;

    /**
     * Points at one of the `NoteIdRegistry` lists chosen in `loadIcons`; `iconResIds` holds the
     * drawable resource for each index of this list.
     */
    public ArrayList<Integer> iconIds;
    public ArrayList<Integer> iconList;
    public GridView gridView;
    public IconAdapter iconAdapter;
    public SimpleAdapter adapter;
    /**
     * Set on the first global layout so that the grid height is enlarged only once.
     */
    public boolean laidOut;

    public int columnCount = 5;
    public int selectedPosition = -1;
    public String packageName;

    public int type = 1; // 1: group 1; 2: group 2; 3: group 3, 4: group 4
    /**
     * Built only by `initGrayFilter`, which is called from the (Context, int) constructor.
     */
    public ColorMatrixColorFilter grayFilter;
    public int[] iconResIds;

    public OnIconClickListener iconClickListener;
    public OnIconSelectedListener iconSelectedListener;
    public LayoutInflater inflater;
    public View rootView;

    public interface OnIconClickListener {
        void onIconClick();
    }

    public OnSwipeNextListener swipeNextListener;
    public OnSwipePrevListener swipePrevListener;

    public interface OnSwipeNextListener {
        void onSwipeNext();
    }

    public interface OnSwipePrevListener {
        void onSwipePrev();
    }

    public GestureDetector gestureDetector;

    public interface OnIconSelectedListener {
        void onIconSelected(int iconId);
    }

    // ✅ 绑定手势检测
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes the events; every event still goes on to `super`, so the grid
        // keeps its own scrolling and item clicks.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    // ✅ 手势监听实现
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Pixel distance along x between the down and up events, and pixels per second for the
         * fling velocity.
         */
        public static final int SWIPE_MIN_DISTANCE = 180;
        public static final int SWIPE_THRESHOLD_VELOCITY = 150;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true; // 点击事件由 IconAdapter.getView 里单独处理
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY
        ) {
            return true; // GridView 自己滚动，我们不拦截
        }

        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY
        ) {
            // A positive `deltaX` means the finger moved left; for example, a fling from x=500 to
            // x=250 at -900 px/s gives 250 > 180 and 900 > 150, so it calls `notifySwipeNext`.
            // When `|deltaY| >= |deltaX|` the fling is treated as vertical and ignored.
            float deltaX = e1.getX() - e2.getX();
            float deltaY = e1.getY() - e2.getY();

            // ✅ 只处理横向滑动
            if (Math.abs(deltaX) > Math.abs(deltaY)) {

                // 左滑 → 下一个
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    notifySwipeNext();
                    return true;

                    // 右滑 → 上一个
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    notifySwipePrev();
                    return true;
                }
            }

            return true; // ✅ 永远不阻止 GridView 滚动
        }
    }

    /**
     * Does nothing when no listener is set, so swipes are harmless before `setSwipePrevListener`
     * is called.
     */
    public final void notifySwipePrev() {
        if (swipePrevListener != null) {
            swipePrevListener.onSwipePrev();
        }
    }

    public final void notifySwipeNext() {
        if (swipeNextListener != null) {
            swipeNextListener.onSwipeNext();
        }
    }

    /**
     * Only this constructor creates the gesture detector and the grey filter; a view built through
     * the AttributeSet constructor has neither until other code sets them.
     */
    public IconPickerView(Context context, int type) {
        super(context);
        this.type = type;
        // the context field is still null here; it is only set in init()
        gestureDetector = new GestureDetector(this.context, new GestureListener());

        initGrayFilter();
    }

    public IconPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs `context` and `iconIds` set first, so it is meant to run from `init` after
     * `loadIcons`.
     */
    public final void initView() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the XML root's layout params are not applied; `init`
        // supplies MATCH_PARENT when adding it.
        rootView = inflater.inflate(R.layout.icon_picker_view, null);

        // When no id list was loaded, no adapter or grid is set up and `gridView` stays null.
        if (iconIds != null) {
            iconAdapter = new IconAdapter(context, R.id.tvLicense);
            gridView = (GridView)rootView.findViewById(R.id.gridview);
            gridView.setAdapter(iconAdapter);
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // `setGridHeight` changes the layout params, which triggers another layout;
                    // without this guard each pass would multiply the height again.
                    if (!laidOut) {
                        laidOut = true;
                        setGridHeight(gridView, 6);
                    }
                }
            });
        }
    }

    /**
     * Sets the grid height to its current measured height times `height`; for example, a grid laid
     * out at 200 px with a factor of 6 becomes 1200 px tall.
     */
    public final void setGridHeight(GridView gridView, int height) {
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = gridView.getHeight() * height;
        gridView.setLayoutParams(params);
    }

    /**
     * Entry point after construction: fields first, then icon loading, then view inflation, then
     * attaching the inflated root to this layout.
     */
    public void init(Context context, int columnNumber, int selectedPosition) {
        this.context = context;
        this.columnCount = columnNumber;
        this.selectedPosition = selectedPosition;

        this.packageName = context.getPackageName();

        // Must come before `initView`, which only builds the grid when `iconIds` is set.
        loadIcons(context);
        initView();

        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIconClickListener(OnIconClickListener listener) {
        this.iconClickListener = listener;
    }

    public void setSwipeNextListener(OnSwipeNextListener l) {
        this.swipeNextListener = l;
    }

    public void setSwipePrevListener(OnSwipePrevListener l) {
        this.swipePrevListener = l;
    }

    public void setIconSelectedListener(OnIconSelectedListener listener) {
        this.iconSelectedListener = listener;
    }

    public class IconViewHolder {
        public ImageView icon;
    }

    /**
     * Built without an item list; `getCount` reads the outer `iconIds` instead, and `getView`
     * pulls drawables from `iconResIds` by position.
     */
    public class IconAdapter extends ArrayAdapter<Integer> {
        public Context context;
        public int layoutResource;
        public IconAdapter(Context context, int layoutResource) {
            // The layout id passed here is not used for rows, because `getView` inflates
            // `icon_picker_item` itself.
            super(context, layoutResource);
            this.context = context;
            this.layoutResource = layoutResource;
        }

        @Override
        public int getCount() {
            if (iconIds != null) {
                return iconIds.size();
            }

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            IconViewHolder holder;

            // A recycled row already carries its holder in its tag, so the `ImageView` lookup
            // happens only once per row view.
            if (row == null) {
                row = inflater.inflate(R.layout.icon_picker_item, parent, false);
                holder = new IconViewHolder();
                holder.icon = (ImageView) row.findViewById(R.id.image);

                row.setTag(holder);
            } else {
                holder = (IconViewHolder) row.getTag();
            }

            Drawable iconDrawable = getResources().getDrawable(iconResIds[position]);

            // Icons are shown in full colour when the full set is bought or `type` is 1 or 2;
            // passing null clears any filter left from an earlier bind.
            if (Settings.buyFullIcon) {
                iconDrawable.setColorFilter(null);
            } else {
                if (type == 1 || type == 2) {
                    iconDrawable.setColorFilter(null);
                } else {
                    // icons of the other groups are shown greyed out
                    if (Settings.isBothEnabled()) {
                        iconDrawable.setColorFilter(grayFilter);
                    } else {
                        // `SRC_ATOP` paints grey over every non-transparent pixel, giving a flat
                        // silhouette, while `grayFilter` keeps the shading but removes colour.
                        iconDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            holder.icon.setImageDrawable(iconDrawable);
            // The listener is replaced on every bind because a recycled row must report the
            // position it now shows, not the one it was created for.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Types 1 and 2 always deliver the icon id. The other types deliver it only
                    // when `Settings.buyFullIcon` is set; otherwise they fire `iconClickListener`
                    // with no id.
                    if (type == 1 || type == 2) {
                        if (iconSelectedListener != null) {
                            iconSelectedListener.onIconSelected(iconIds.get(position));
                        }
                    } else {
                        if (Settings.buyFullIcon) {
                            if (iconSelectedListener != null) {
                                iconSelectedListener.onIconSelected(iconIds.get(position));
                            }
                        } else {
                            if (iconClickListener != null) {
                                iconClickListener.onIconClick();
                            }
                        }
                    }
                }
            });

            return row;
        }
    }

    public final void initGrayFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into its grey luminance value.
        matrix.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Maps `type` 1, 2, 3 and 4 to the second, third, fourth and other group lists, then resolves
     * each id in order.
     */
    public final void loadIcons(Context context) {
        NoteIdRegistry.loadDefaultIds(context, false);

        if (type == 1) {
            iconIds = NoteIdRegistry.secondGroupIds;
        } else if (type == 2) {
            iconIds = NoteIdRegistry.thirdGroupIds;
        } else if (type == 3) {
            iconIds = NoteIdRegistry.fourthGroupIds;
        } else if (type == 4) {
            iconIds = NoteIdRegistry.otherGroupIds;
        }

        // Sized to match `iconIds`, so index i of both arrays refers to the same icon.
        iconResIds = new int[iconIds.size()];
        for (int i = 0; i != iconIds.size(); i++) {
            int id = iconIds.get(i);
            int iconResId = CalendarUtils.getIconResId(context, id);

            iconResIds[i] = iconResId;
        }
    }
}
