package de.greenrobot.event;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's difference, not the app's: EventBus 2.4 calls each subscriber's public onEvent method
 * by reflection. Android's runtime lets it call one declared in an anonymous class (the app's
 * {@code new Object() { public void onEventMainThread(...) }} subscribers); the JVM that runs
 * Robolectric refuses it (IllegalAccessException). This shadow makes the method accessible, then
 * runs EventBus's own call. Set for every test in robolectric.properties (shadows, instrumentedPackages).
 */
@Implements(value = EventBus.class, isInAndroidSdk = false)
public class ShadowEventBus {
  @RealObject private EventBus realBus;

  @Implementation
  protected void invokeSubscriber(Subscription subscription, Object event) {
    subscription.subscriberMethod.method.setAccessible(true);
    reflector(EventBusReflector.class, realBus).invokeSubscriber(subscription, event);
  }

  @ForType(EventBus.class)
  interface EventBusReflector {
    @Direct
    void invokeSubscriber(Subscription subscription, Object event);
  }
}
