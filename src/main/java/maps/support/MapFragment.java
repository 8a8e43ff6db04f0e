/*
 * Hosts a remote map inside a platform Fragment. Each lifecycle callback goes to LifecycleHelper,
 * the DeferredLifecycleHelper that owns the MapFragmentDelegate, and that class forwards each call
 * to the remote IMapFragmentDelegate, rethrowing RemoteException as RuntimeRemoteException. The
 * delegate is created only once both the activity (from onAttach or onInflate) and the base
 * helper's creation listener are known. Map options travel under the "MapOptions" bundle key,
 * which is set by newInstanceWithOptions or onInflate and read by the delegate's onCreate or
 * onInflate. getMapAsync callbacks made before the delegate exists are queued and replayed once it
 * is created.
 */
package maps.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.MapLifecycleDelegate;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import app.payload.CodedException;
import internal.BundleUtil;
import internal.CreatorLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that hosts a map and forwards its lifecycle to the remote map delegate.
 * Use {@link #newInstance()} to create the fragment, and {@link #getMapAsync(OnMapReadyCallback)}
 * to get access to the map.
 */
@TargetApi(11)
public class MapFragment extends Fragment {

    /**
     * One helper per fragment. The map delegate it creates is reached through
     * helper.getDelegate(), which stays null until creation succeeds.
     */
    public final LifecycleHelper helper = new LifecycleHelper(this);

    /**
     * Instantiates a map fragment without options.
     */
    public static MapFragment newInstance() {
        // Without arguments there is no "MapOptions" key, so the remote onCreate receives only the
        // saved state.
        return new MapFragment();
    }

    /**
     * Instantiates a map fragment using a {@link GoogleMapOptions}.
     *
     * @param options options for the map.
     */
    public static MapFragment newInstanceWithOptions(GoogleMapOptions options) {
        // The options go into the fragment arguments under "MapOptions", where
        // MapFragmentDelegate.onCreate looks them up and adds them to the bundle passed to the
        // remote onCreate.
        MapFragment fragment = new MapFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("MapOptions", options);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Sets a callback object which will be triggered when the map is ready to be used.
     * Must be called on the main thread.
     *
     * @param callback The callback to be triggered when the map is ready to be used.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        Preconditions.checkMainThread("getMapAsync must be called on the main thread.");
        helper.getMapAsync(callback);
    }

    /**
     * enterAmbient hands the remote side a copy of bundle and copies any changes it makes back
     * into bundle.
     */
    public final void onEnterAmbient(Bundle bundle) {
        Preconditions.checkMainThread("onEnterAmbient must be called on the main thread.");
        // Unlike getMapAsync, ambient calls made before the delegate exists are dropped, not
        // queued.
        MapFragmentDelegate delegate = helper.getDelegate();
        if (delegate != null) {
            delegate.enterAmbient(bundle);
        }
    }

    /**
     * As with onEnterAmbient, this does nothing while the delegate has not been created.
     */
    public final void onExitAmbient() {
        Preconditions.checkMainThread("onExitAmbient must be called on the main thread.");
        MapFragmentDelegate delegate = helper.getDelegate();
        if (delegate != null) {
            delegate.exitAmbient();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setting this class's loader lets Parcelables in the saved state, such as
        // GoogleMapOptions, be resolved with the loader that loaded MapFragment.
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(MapFragment.class.getClassLoader());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Supplying the activity builds the delegate at once if the base helper has already given
        // its listener; otherwise creation waits for createDelegate.
        helper.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // helper.onCreate runs after super.onCreate; onAttach has already supplied the activity by
        // then, so only the base helper's listener is still needed for tryCreateDelegate to build
        // the delegate.
        helper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setClickable makes the returned map view consume touch events instead of letting them
        // fall through to views behind it.
        View view = helper.onCreateView(inflater, container, savedInstanceState);
        view.setClickable(true);
        return view;
    }

    @Override
    public void onDestroy() {
        // Teardown callbacks (onDestroy, onDestroyView, onLowMemory, onPause, onStop) reach the
        // helper before the superclass, while start-up ones (onCreate, onStart, onResume) call the
        // superclass first.
        helper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        helper.onDestroyView();
        super.onDestroyView();
    }

    @SuppressLint("NewApi")
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // Temporarily permit everything in the thread policy while inflating.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());

        try {
            super.onInflate(activity, attrs, savedInstanceState);
            // Setting the activity before helper.onInflate lets tryCreateDelegate succeed as soon
            // as a listener is present.
            helper.setActivity(activity);
            // Options parsed from the layout attributes go into a fresh bundle under "MapOptions",
            // the key MapFragmentDelegate.onInflate reads; they are not stored in the fragment
            // arguments.
            GoogleMapOptions options = GoogleMapOptions.createFromAttributes(activity, attrs);
            Bundle arguments = new Bundle();
            arguments.putParcelable("MapOptions", options);
            helper.onInflate(activity, arguments, savedInstanceState);
        } finally {
            // restore thread policy
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    @Override
    public void onLowMemory() {
        helper.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onPause() {
        helper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // As in onActivityCreated, the class loader is set so that Parcelables copied into
            // outState from the delegate can be read back later.
            outState.setClassLoader(MapFragment.class.getClassLoader());
        }
        super.onSaveInstanceState(outState);
        helper.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.onStart();
    }

    @Override
    public void onStop() {
        helper.onStop();
        super.onStop();
    }

    @VisibleForTesting
    public static final class LifecycleHelper extends DeferredLifecycleHelper<MapFragmentDelegate> {
        /**
         * These are getMapAsync callbacks received while no delegate exists; they are kept in
         * arrival order, then replayed and cleared once a delegate is created.
         */
        public final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
        public final Fragment fragment;

        /**
         * Stays null until the base helper calls createDelegate.
         */
        public OnDelegateCreatedListener<MapFragmentDelegate> listener;
        public Activity activity;

        @VisibleForTesting
        public LifecycleHelper(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Static form of setActivity with the same effect.
         */
        public static void attachActivity(LifecycleHelper helper, Activity activity) {
            helper.setActivity(activity);
        }

        /**
         * Sets the activity and tries to create the delegate.
         */
        public final void setActivity(Activity activity) {
            this.activity = activity;
            tryCreateDelegate();
        }

        @Override
        public final void createDelegate(OnDelegateCreatedListener<MapFragmentDelegate> listener) {
            this.listener = listener;
            tryCreateDelegate();
        }

        /**
         * With a delegate the callback is forwarded at once; without one it is queued until
         * tryCreateDelegate replays it.
         */
        public final void getMapAsync(OnMapReadyCallback callback) {
            MapFragmentDelegate delegate = getDelegate();
            if (delegate != null) {
                delegate.getMapAsync(callback);
            } else {
                pendingCallbacks.add(callback);
            }
        }

        /**
         * Creates the remote delegate once the activity and the listener are known, then hands
         * the queued callbacks to it.
         */
        public final void tryCreateDelegate() {
            // The getDelegate() == null guard means repeated calls from attach, inflate and
            // createDelegate create at most one delegate.
            if (activity != null && listener != null && getDelegate() == null) {
                try {
                    // Because the CodedException catch below leaves getDelegate() null, any later
                    // setActivity or createDelegate call tries again; a RemoteException instead
                    // becomes RuntimeRemoteException.
                    MapsInitializer.initialize(activity);
                    IMapFragmentDelegate delegate = CreatorLoader.getCreator(activity).zzc(ObjectWrapper.wrap(activity));
                    // A null delegate leaves getDelegate() null and the callbacks queued, so a
                    // later call tries again.
                    if (delegate != null) {
                        // The loop below reads getDelegate(), so the listener must have stored
                        // the new delegate before onDelegateCreated returns.
                        listener.onDelegateCreated(new MapFragmentDelegate(fragment, delegate));
                        for (OnMapReadyCallback callback : pendingCallbacks) {
                            getDelegate().getMapAsync(callback);
                        }
                        pendingCallbacks.clear();
                    }
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                } catch (CodedException e2) {
                    // Initialization failed; the delegate stays unset.
                }
            }
        }
    }

    @VisibleForTesting
    public static final class MapFragmentDelegate implements MapLifecycleDelegate {
        public final Fragment fragment;
        public final IMapFragmentDelegate delegate;

        public MapFragmentDelegate(Fragment fragment, IMapFragmentDelegate delegate) {
            // Both references are required, so a null one fails here rather than at the first
            // forwarded call.
            Preconditions.checkNotNull(delegate);
            this.delegate = delegate;
            Preconditions.checkNotNull(fragment);
            this.fragment = fragment;
        }

        public final void enterAmbient(Bundle bundle) {
            try {
                Bundle clientBundle = new Bundle();
                BundleUtil.copy(bundle, clientBundle);
                this.delegate.onEnterAmbient(clientBundle);
                BundleUtil.copy(clientBundle, bundle);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        public final void exitAmbient() {
            try {
                this.delegate.onExitAmbient();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void getMapAsync(OnMapReadyCallback callback) {
            try {
                this.delegate.getMapAsync(new MapReadyCallbackAdapter(this, callback));
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            try {
                Bundle clientBundle = new Bundle();
                BundleUtil.copy(savedInstanceState, clientBundle);
                // Fragments created without options, or by inflation, have no such key, so the
                // remote onCreate then gets only the saved state.
                Bundle arguments = fragment.getArguments();
                if (arguments != null && arguments.containsKey("MapOptions")) {
                    BundleUtil.putParcelable(clientBundle, "MapOptions", arguments.getParcelable("MapOptions"));
                }
                this.delegate.onCreate(clientBundle);
                BundleUtil.copy(clientBundle, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                Bundle clientBundle = new Bundle();
                BundleUtil.copy(savedInstanceState, clientBundle);
                // The inflater and container cross to the remote side wrapped in ObjectWrapper,
                // and the returned wrapper is unwrapped and cast to View, so the remote side must
                // return a View object usable in this process.
                IObjectWrapper wrapper = this.delegate.onCreateView(ObjectWrapper.wrap(inflater),
                        new ObjectWrapper<ViewGroup>(container), clientBundle);
                BundleUtil.copy(clientBundle, savedInstanceState);
                return (View) ObjectWrapper.unwrap(wrapper);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroy() {
            try {
                this.delegate.onDestroy();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onDestroyView() {
            try {
                this.delegate.onDestroyView();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onInflate(Activity activity, Bundle options, Bundle savedInstanceState) {
            try {
                // The options come from the bundle built in MapFragment.onInflate, not from the
                // fragment arguments; a missing key gives a null GoogleMapOptions.
                GoogleMapOptions googleMapOptions = (GoogleMapOptions) options.getParcelable("MapOptions");
                Bundle clientBundle = new Bundle();
                BundleUtil.copy(savedInstanceState, clientBundle);
                this.delegate.onInflate(ObjectWrapper.wrap(activity), googleMapOptions, clientBundle);
                BundleUtil.copy(clientBundle, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onLowMemory() {
            try {
                this.delegate.onLowMemory();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onPause() {
            try {
                this.delegate.onPause();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onResume() {
            try {
                this.delegate.onResume();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle savedInstanceState) {
            try {
                Bundle clientBundle = new Bundle();
                BundleUtil.copy(savedInstanceState, clientBundle);
                this.delegate.onSaveInstanceState(clientBundle);
                BundleUtil.copy(clientBundle, savedInstanceState);
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStart() {
            try {
                this.delegate.onStart();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }

        @Override
        public final void onStop() {
            try {
                this.delegate.onStop();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
        }
    }
}
