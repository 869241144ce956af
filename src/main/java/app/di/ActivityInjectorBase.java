/*
 * Abstract activity component type. It bundles activity and main-activity injection, activity view
 * model factory lookup and fragment builder access into one base, which AppComponent's
 * ActivityComponent extends.
 */
package app.di;

import activities.ActivityInjector;
import activities.MainActivityInjector;

import dagger.hilt.android.components.ActivityComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.GeneratedComponent;

public abstract class ActivityInjectorBase implements ActivityInjector, MainActivityInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent {}
