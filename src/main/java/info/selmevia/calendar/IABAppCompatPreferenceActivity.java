package info.selmevia.calendar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;

/**
 * A PreferenceActivity that routes its AppCompat calls through one AppCompatDelegate, so it gets
 * the support action bar and AppCompat widgets, and that holds the Play Billing connection the
 * settings screen uses for the remove-ad purchase (the billing code itself is in BillingHelper).
 */
public abstract class IABAppCompatPreferenceActivity extends PreferenceActivity
{
    public BillingHelper billing = new BillingHelper(this);

    /**
     * The delegate is created once by the subclass and shared by every override below.
     */
    public abstract AppCompatDelegate lazyDelegate();

    public AppCompatDelegate getDelegate()
    {
        return lazyDelegate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The AppCompat view factory must be installed before super.onCreate inflates anything.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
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

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        billing.endBillingConnection();
        getDelegate().onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    /**
     * A layout set after PreferenceActivity's own (the header list and its fragment pane) takes
     * that one into its R.id.pref_content view, so the list and panes keep working under the
     * layout's toolbar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID)
    {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0)
        {
            getDelegate().setContentView(layoutResID);
            return;
        }

        View layout = getLayoutInflater().inflate(layoutResID, content, false);
        ViewGroup holder = (ViewGroup) layout.findViewById(R.id.pref_content);
        if (holder == null)
        {
            getDelegate().setContentView(layout);
            return;
        }

        View preferenceLayout = content.getChildAt(0);
        content.removeView(preferenceLayout);
        holder.addView(preferenceLayout);
        getDelegate().setContentView(layout);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Shows the layout's R.id.toolbar as the action bar. A window that already has its own action
     * bar keeps it and the toolbar is hidden, so only one bar shows.
     */
    public void setupToolbar(boolean homeAsUp)
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null)
        {
            return;
        }

        if (getSupportActionBar() == null)
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            toolbar.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setHomeButtonEnabled(homeAsUp);
        }
    }

    public void initBilling()
    {
        billing.initBilling();
    }

    /**
     * Starts the premium purchase, which removes the ads. Billing is connected on first use; while
     * it is not connected (or Play Billing is missing) the user is told why nothing opens.
     */
    public void purchaseRemoveAd()
    {
        if (billing.billingClient == null && !billing.billingUnavailable)
        {
            initBilling();
        }

        if (billing.billingReady)
        {
            billing.queryProductDetails();
        }
        else
        {
            billing.showBillingError(billing.billingUnavailable
                    ? BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                    : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
    }
}
