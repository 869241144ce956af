/*
 * Abstract fragment component type joining fragment injection with fragment view model factory
 * lookup. AppComponent's FragmentComponent extends it.
 */
package app.di;

import fragments.FragmentComponentInjector;

import dagger.hilt.android.components.FragmentComponent;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.internal.GeneratedComponent;

public abstract class FragmentComponentBase implements FragmentComponentInjector, FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, GeneratedComponent {}
