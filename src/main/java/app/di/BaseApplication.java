/*
 * Application base that owns the AppComponent. The component manager calls the supplier, which
 * builds AppComponent with a context module wrapping this application, and onCreate injects the
 * application through that component.
 */
package app.di;

import android.app.Application;

import cc.quarovo.mangomallhybrid.MobikulApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class BaseApplication extends Application implements GeneratedComponentManager<Object> {
  public final ApplicationComponentManager componentManager;

  public BaseApplication() {
    this.componentManager = new ApplicationComponentManager(new ComponentSupplier() {
      @Override
      public Object get() {
        return AppComponent.builder()
          .applicationContextModule(new ApplicationContextModule(BaseApplication.this))
          .build();
      }
    });
  }

  /**
   * Injection runs before super.onCreate(), so the component exists and the application is
   * injected before Application.onCreate proceeds. UnsafeCasts assumes this object is a
   * MobikulApplication.
   */
  @Override
  public void onCreate() {
    ((MobikulInjector) generatedComponent()).inject(UnsafeCasts.<MobikulApplication>unsafeCast(this));
    super.onCreate();
  }

  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }
}
