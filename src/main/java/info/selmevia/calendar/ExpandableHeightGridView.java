/*
 * GridView that, when expanded, measures itself at the full height of all its rows instead of the
 * height its parent offers, so every item is laid out inside a scrolling parent. When not
 * expanded, it measures as a plain GridView.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

	 /**
	  * False by default. setExpanded does not request a new layout, so a change takes effect at
	  * the next measure pass.
	  */
	 public boolean expanded = false;

	 public ExpandableHeightGridView(Context context) {
	  super(context);
	 }

	 public boolean isExpanded() {
	  return expanded;
	 }

	 public void collapse() {
	  // not implemented
	 }

	 public void setExpanded(boolean expanded) {
	  this.expanded = expanded;
	 }

	 public ExpandableHeightGridView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	 }

	 public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	 }

	 @Override
	 public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  if (isExpanded()) {
	   // Calculate entire height by providing a very large height hint.
	   // View.MEASURED_SIZE_MASK represents the largest height possible.
	   super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	           View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
	  } else {
	   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }
	 }

}
