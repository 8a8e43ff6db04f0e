/*
 * A MediaController that finishes a host activity when the back key is released, and that shows
 * itself again instead of hiding while keepVisible is true.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MediaController;

public class CustomMediaController extends MediaController{
    /**
     * Stays null when the XML constructor is used, so the back key then reaches the base
     * controller without finishing anything.
     */
    public Activity activity = null;

    public CustomMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomMediaController(Context context, Activity activity) {
        super(context);
        
        this.activity = activity;
    }
   
    /*
     * finish the given activity when the back key is released
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        try {
            int keyCode = event.getKeyCode();
            int action = event.getAction();
            
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_UP) {
                   if ((activity != null)) {
                       // Only the key release finishes the activity, so the press of the same back
                       // key does not finish it twice.
                       activity.finish();
                   } 
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The event still goes to the base class after finish, so the controller's own key
        // handling keeps running.
        return super.dispatchKeyEvent(event);
    }
    
    /*
     * keep the controller shown instead of hiding it while keepVisible is set
     */
    @Override  
    public void hide() {
        if (keepVisible ) {
            super.show();  
        } else {        
            super.hide();  
        }
    }  
    
    /**
     * Starts true, so every hide request re-shows the controller until a caller sets this false.
     */
    public boolean keepVisible = true;  
}
