/*
 * Base activity that routes lifecycle, menu, toolbar and content-view calls through one lazily
 * created AppCompatDelegate and ties a BillingHelper connection to the activity's life. onCreate
 * installs the delegate's view factory and runs its onCreate before the framework's, then starts
 * billing. onDestroy ends the billing connection before the delegate is destroyed. Each
 * setContentView variant hands the view to the delegate and then turns on edge-to-edge, while
 * addContentView only forwards.
 */
package info.selmevia.calendar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public abstract class BaseBillingActivity extends AppCompatActivity
{
    /**
     * Public and replaceable; getDelegate only creates a delegate while this is still null.
     */
    public AppCompatDelegate delegate;
    /** The Play Billing connection and purchase flow, shared with IABAppCompatPreferenceActivity. */
    public BillingHelper billing = new BillingHelper(this);

    public final void initBilling()
    {
        billing.initBilling();
    }

    //region Lifecycle overrides
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The view factory must be installed before super.onCreate so that AppCompat widget
        // inflation applies to any layout inflated during creation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        try
        {
            // An exception thrown by the framework's onCreate is printed and swallowed, so
            // creation still goes on to initBilling.
            super.onCreate(savedInstanceState);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        initBilling();
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The billing connection is ended after the framework teardown and before the delegate
        // itself is destroyed.
        billing.endBillingConnection();
        getDelegate().onDestroy();
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }
    //endregion

    //region AppCompatDelegate helpers
    @Override
    public AppCompatDelegate getDelegate()
    {
        // Checked on each call, so the first caller creates the delegate and every later call
        // reuses that same instance.
        if (delegate == null)
        {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID)
    {
        getDelegate().setContentView(layoutResID);
        // Runs after the delegate has installed the layout, so WindowInsetsHelper works on the new
        // content view.
        WindowInsetsHelper.enableEdgeToEdge(this);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
        WindowInsetsHelper.enableEdgeToEdge(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
        WindowInsetsHelper.enableEdgeToEdge(this);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // The color argument is not forwarded; the delegate receives only the title text.
        getDelegate().setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }
    //endregion

    //region Query helpers
    /** Starts the purchase of the premium product while the sticky note settings are locked. */
    public void queryProductDetails()
    {
        billing.queryProductDetails();
    }
    //endregion
}
