/*
 * Base for activity-retained components. Each instance creates its own ActivityRetainedLifecycle
 * and returns it from getActivityRetainedLifecycle, while subclasses supply
 * activityComponentBuilder.
 */
package app.di;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;

import dagger.hilt.internal.GeneratedComponent;

public abstract class ActivityRetainedComponentBase implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
  /**
   * Hilt clears this when the activity is finished for good.
   */
  private final Object lifecycle = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    // The factory result is held as Object and cast on every call, and the same instance comes
    // back each time for this component.
    return (ActivityRetainedLifecycle) lifecycle;
  }
}
