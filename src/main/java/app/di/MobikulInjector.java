/*
 * Contract for injecting the MobikulApplication. BaseApplication calls it from onCreate.
 */
package app.di;

import cc.quarovo.mangomallhybrid.MobikulApplication;

public interface MobikulInjector {
  void inject(MobikulApplication application);
}
