/*
 * start creates a media browser service, registers the binder from its onBind as the answer to
 * binds on the browser-service intent, then rewires each framework session held in a
 * MediaSessionCompat field of that service. connect replaces the token's controller binder with a
 * proxy that turns mapped transport calls into calls on the session's callback stub, and the
 * session's own binder with a proxy that records metadata and tells live Controller shadows. All
 * state is static and shared by every test in the process: CALLBACKS is fixed, METADATA and
 * CONTROLLERS only grow, and only SERVICES is emptied, by stop.
 */
package com.renvezo.radiobox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media session service, which Robolectric lacks: start() creates a media browser
 * service as a phone would and lets media browsers bind to it; a controller's transport controls
 * reach the session's callback, and controllers read and are told the session's metadata
 * (tests using that add {@link Controller} to their shadows). stop() destroys the services it
 * created, as a phone does when the app's process ends.
 */
public final class MediaSessionHost {
    /**
     * Controller method name to callback stub method name, for example skipToQueueItem to
     * onSkipToTrack; names not in it pass through to the original binder.
     */
    private static final Map<String, String> CALLBACKS = new HashMap<>();
    /**
     * Keyed by token identity, because tokens are matched as the same object, the way Controller
     * compares them with ==.
     */
    private static final Map<Object, MediaMetadata> METADATA = new java.util.IdentityHashMap<>();
    private static final List<Controller> CONTROLLERS = new ArrayList<>();
    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();

    static {
        // Flat name pairs read two at a time: 18 entries, nine mappings.
        String[] pairs = {"play", "onPlay", "pause", "onPause", "stop", "onStop", "next", "onNext",
                "previous", "onPrevious", "playFromMediaId", "onPlayFromMediaId", "rate", "onRate",
                "skipToQueueItem", "onSkipToTrack", "sendCustomAction", "onCustomAction"};
        for (int i = 0; i < pairs.length; i += 2)
            CALLBACKS.put(pairs[i], pairs[i + 1]);
    }

    private MediaSessionHost() {
    }

    public static <T extends MediaBrowserServiceCompat> T start(Class<T> type) throws Exception {
        // create() runs the service's onCreate, so its session fields are set when they are read
        // below.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        SERVICES.add(controller);
        T service = controller.get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // After this, binding with this intent hands back the service's own binder, which lets a
        // MediaBrowserCompat connect.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        // Walks from type up to, not including, Object, so session fields declared in a superclass
        // are connected too; each matching field is connected.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.getType() == MediaSessionCompat.class) {
                    field.setAccessible(true);
                    connect((MediaSession) ((MediaSessionCompat) field.get(service)).getMediaSession());
                }
        return service;
    }

    /**
     * Destroys in the order the services were created and empties the list, so a second stop does
     * nothing.
     */
    public static void stop() {
        for (ServiceController<?> service : SERVICES)
            service.destroy();
        SERVICES.clear();
    }

    private static void connect(final MediaSession session) throws Exception {
        // The originals are read before the proxies replace them, so the proxies can forward to
        // them.
        final Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        final Object sessionBinder = ReflectionHelpers.getField(session, "mBinder");
        final Object token = session.getSessionToken();
        final Object controllerBinder = ReflectionHelpers.getField(token, "mBinder");
        // One Binder for this session, returned from every asBinder call on the controller proxy.
        final android.os.Binder binder = new android.os.Binder();
        Class<?> controllerType = Class.forName("android.media.session.ISessionController");
        Object controller = Proxy.newProxyInstance(controllerType.getClassLoader(), new Class<?>[]{controllerType},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = CALLBACKS.get(method.getName());
                        if (method.getName().equals("asBinder"))
                            return binder;
                        // Unmapped methods run on the original controller binder with the same
                        // arguments.
                        if (name == null)
                            return method.invoke(controllerBinder, args);
                        // Uses the first public stub method with the mapped name, whatever its
                        // parameters.
                        for (Method target : callbacks.getClass().getMethods())
                            if (target.getName().equals(name)) {
                                // The caller's pid and uid are inserted after the first argument,
                                // so arguments (a, b, c) reach the stub as (a, pid, uid, b, c); at
                                // least one argument is required.
                                Object[] values = new Object[args.length + 2];
                                values[0] = args[0];
                                values[1] = Process.myPid();
                                values[2] = Process.myUid();
                                System.arraycopy(args, 1, values, 3, args.length - 1);
                                return target.invoke(callbacks, values);
                            }
                        // A mapped name with no matching stub method makes the call do nothing.
                        return null;
                    }
                });
        // Controllers built from this token from now on go through the proxy above.
        ReflectionHelpers.setField(token, "mBinder", controller);
        Class<?> sessionType = Class.forName("android.media.session.ISession");
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(sessionType.getClassLoader(),
                new Class<?>[]{sessionType}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("setMetadata")) {
                            // Stored before the controllers are told, so getMetadata inside the
                            // change callback already returns the new value.
                            METADATA.put(token, (MediaMetadata) args[0]);
                            // Iterates over a copy so that controllers created during a callback
                            // do not disturb the loop.
                            for (Controller controller : new ArrayList<>(CONTROLLERS))
                                if (controller.real.getSessionToken() == token)
                                    controller.executeOnMetadataChanged((MediaMetadata) args[0]);
                        }
                        // Every call, setMetadata included, still reaches the original session
                        // binder.
                        return method.invoke(sessionBinder, args);
                    }
                }));
    }

    /** A session controller that reads the metadata its session last set. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        /**
         * The framework controller this shadow stands for; its token links it to METADATA.
         */
        @RealObject
        MediaController real;

        @Implementation
        @Override
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Records each controller built while this shadow is active, so metadata changes can
            // reach it.
            CONTROLLERS.add(this);
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // Null until the session behind this token sets metadata through the proxy.
            return METADATA.get(real.getSessionToken());
        }
    }
}
