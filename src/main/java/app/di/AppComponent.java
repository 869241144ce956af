/*
 * Builds and caches the application-wide object graph: one database, two OkHttp client and
 * Retrofit pairs, three network services and three repositories, each created on first request and
 * reused afterwards. The Builder needs an ApplicationContextModule. Its Context feeds the
 * database, and its Application feeds every view model factory. Service, retained-activity,
 * activity and fragment components are inner classes made by nested builders, so they reach the
 * cached bindings through AppComponent.this. ActivityComponent maps view model class names to
 * switching providers, which in turn pull repositories through this class's repository providers.
 */
package app.di;

import android.app.Activity;
import android.app.Service;

import androidx.fragment.app.Fragment;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import cc.quarovo.mangomallhybrid.MobikulApplication;
import cc.quarovo.mangomallhybrid.local.AppDataBase;
import cc.quarovo.mangomallhybrid.notification.fcm.FCMMessageReceiverService;
import cc.quarovo.mangomallhybrid.ui.activity.BarcodeScanXActivity;
import cc.quarovo.mangomallhybrid.ui.activity.MainActivity;
import cc.quarovo.mangomallhybrid.ui.fragment.MainFragment;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.repository.CheckRepository;
import app.repository.ScanRepository;
import app.repository.UserRepository;

import app.api.CheckService;
import app.api.ScannerService;
import app.api.UserServices;

import viewmodels.BarcodeScanViewModelFactory;
import viewmodels.BarcodeScanViewModelFactoryBuilder;
import viewmodels.MainViewModelFactory;
import viewmodels.MainViewModelFactoryBuilder;
import viewmodels.UpgradeViewModelFactory;
import viewmodels.UpgradeViewModelFactoryBuilder;

import fcm.FcmServiceMembersInjector;

import fragments.MainFragmentInjector;

public final class AppComponent extends ApplicationComponentBase {
  /**
   * Supplies both the Context passed to provideDatabase and the Application handed to the activity
   * and fragment view model factories.
   */
  public final ApplicationContextModule appModule;

  /**
   * Every cached field starts as its own MemoizedSentinel, and that sentinel also serves as the
   * lock for the first construction, so different bindings are built under different locks.
   */
  public volatile Object appDatabase = new MemoizedSentinel();

  public volatile Object okHttpBase = new MemoizedSentinel();

  public volatile Object retrofitBase = new MemoizedSentinel();

  public volatile Object scannerService = new MemoizedSentinel();

  public volatile Object scanRepository = new MemoizedSentinel();

  /**
   * Provider fields start null and are filled without locking. A race can create two
   * SwitchingProvider instances, but both resolve through the same memoized getter, so callers
   * still share one repository.
   */
  public volatile Provider<ScanRepository> scanRepositoryProvider;

  public volatile Object userRepository = new MemoizedSentinel();

  public volatile Object userServices = new MemoizedSentinel();

  public volatile Provider<UserRepository> userRepositoryProvider;

  public volatile Object okHttpClient = new MemoizedSentinel();

  public volatile Object retrofit = new MemoizedSentinel();

  public volatile Object checkService = new MemoizedSentinel();

  public volatile Object checkRepository = new MemoizedSentinel();

  public volatile Provider<CheckRepository> checkRepositoryProvider;

  public AppComponent(ApplicationContextModule appModuleParam) {
    this.appModule = appModuleParam;
  }

  /**
   * Double-checked initialization. Once the field holds a real database, the unlocked first read
   * returns at once. Otherwise the second read under the sentinel's lock stops two threads from
   * both calling provideDatabase.
   */
  public final AppDataBase appDatabase() {
    Object local = appDatabase;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = appDatabase;
        if (local instanceof MemoizedSentinel) {
          local = DatabaseModule.INSTANCE.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
          // reentrantCheck stores the new value, but it throws IllegalStateException if a
          // reentrant call during provideDatabase already stored a different instance.
          appDatabase = DoubleCheck.reentrantCheck(appDatabase, local);
        }
      }
    }
    return (AppDataBase) local;
  }

  /**
   * Built on retrofitGetter's Retrofit, not retrofitBase, so check calls go through the
   * okHttpClient chain rather than the base client.
   */
  public final CheckService checkService() {
    Object local_base = checkService;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = checkService;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.createCheckService(retrofitGetter());
          checkService = DoubleCheck.reentrantCheck(checkService, local_base);
        }
      }
    }
    return (CheckService) local_base;
  }

  /**
   * A first call builds the database, then the okHttpClient, retrofit and checkService chain, if
   * they are not cached yet. Later calls return the cached repository without touching them.
   */
  public final CheckRepository checkRepositoryGetter() {
    Object local_base = checkRepository;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = checkRepository;
        if (local_base instanceof MemoizedSentinel) {
          local_base = RepositoryModule.INSTANCE.checkRepository(appDatabase(), checkService());
          checkRepository = DoubleCheck.reentrantCheck(checkRepository, local_base);
        }
      }
    }
    return (CheckRepository) local_base;
  }

  /**
   * Returns a SwitchingProvider with id 2, which maps to checkRepositoryGetter. The provider holds
   * no repository, so nothing is built until get is called.
   */
  public final Provider<CheckRepository> checkRepositoryProviderGetter() {
    Object local_base = checkRepositoryProvider;
    if (local_base == null) {
      local_base = new SwitchingProvider<CheckRepository>(2);
      checkRepositoryProvider = (Provider<CheckRepository>) local_base;
    }
    return (Provider<CheckRepository>) local_base;
  }

  /**
   * Base client behind retrofitBase, which serves both the scanner and the user services.
   */
  public final OkHttpClient okHttpClientBase() {
    Object local_base = okHttpBase;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = okHttpBase;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.createBaseClient();
          okHttpBase = DoubleCheck.reentrantCheck(okHttpBase, local_base);
        }
      }
    }
    return (OkHttpClient) local_base;
  }

  /**
   * Order is client, then Retrofit. okHttpClientBase runs inside this lock and takes its own
   * sentinel lock before buildRetrofit receives the client.
   */
  public final Retrofit retrofitBase() {
    Object local_base = retrofitBase;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = retrofitBase;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.buildRetrofit(okHttpClientBase());
          retrofitBase = DoubleCheck.reentrantCheck(retrofitBase, local_base);
        }
      }
    }
    return (Retrofit) local_base;
  }

  /**
   * The retrofitBase instance used here is the same one that userServicesGetter uses.
   */
  public final ScannerService scannerServiceGetter() {
    Object local_base = scannerService;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = scannerService;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.createScannerService(retrofitBase());
          scannerService = DoubleCheck.reentrantCheck(scannerService, local_base);
        }
      }
    }
    return (ScannerService) local_base;
  }

  /**
   * Resolves the database before scannerServiceGetter, so if provideDatabase throws, no network
   * objects are created for this call.
   */
  public final ScanRepository scanRepositoryGetter() {
    Object local_base = scanRepository;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = scanRepository;
        if (local_base instanceof MemoizedSentinel) {
          local_base = RepositoryModule.INSTANCE.scanRepository(appDatabase(), scannerServiceGetter());
          scanRepository = DoubleCheck.reentrantCheck(scanRepository, local_base);
        }
      }
    }
    return (ScanRepository) local_base;
  }

  /**
   * Id 0 in SwitchingProvider routes get to scanRepositoryGetter.
   */
  public final Provider<ScanRepository> scanRepositoryProviderGetter() {
    Object local_base = scanRepositoryProvider;
    if (local_base == null) {
      local_base = new SwitchingProvider<ScanRepository>(0);
      scanRepositoryProvider = (Provider<ScanRepository>) local_base;
    }
    return (Provider<ScanRepository>) local_base;
  }

  /**
   * Cached in userServices and built on retrofitBase.
   */
  public final UserServices userServicesGetter() {
    Object local_base = userServices;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = userServices;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.createUserServices(retrofitBase());
          userServices = DoubleCheck.reentrantCheck(userServices, local_base);
        }
      }
    }
    return (UserServices) local_base;
  }

  /**
   * Cached in userRepository; combines the database with UserServices.
   */
  public final UserRepository userRepositoryGetter() {
    Object local_base = userRepository;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = userRepository;
        if (local_base instanceof MemoizedSentinel) {
          // Arguments are evaluated left to right, so the database is created before userServices
          // and its retrofitBase chain.
          local_base = RepositoryModule.INSTANCE.userRepository(appDatabase(), userServicesGetter());
          userRepository = DoubleCheck.reentrantCheck(userRepository, local_base);
        }
      }
    }
    return (UserRepository) local_base;
  }

  /**
   * Id 1 in SwitchingProvider routes get to userRepositoryGetter.
   */
  public final Provider<UserRepository> userRepositoryProviderGetter() {
    Object local_base = userRepositoryProvider;
    if (local_base == null) {
      local_base = new SwitchingProvider<UserRepository>(1);
      userRepositoryProvider = (Provider<UserRepository>) local_base;
    }
    return (Provider<UserRepository>) local_base;
  }

  /**
   * Second Retrofit, built by buildLenientRetrofit over okHttpClientGetter's client. It is
   * independent of retrofitBase, and in this class only checkService uses it.
   */
  public final Retrofit retrofitGetter() {
    Object local_base = retrofit;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = retrofit;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.buildLenientRetrofit(okHttpClientGetter());
          retrofit = DoubleCheck.reentrantCheck(retrofit, local_base);
        }
      }
    }
    return (Retrofit) local_base;
  }

  /**
   * Created by createOkHttpClient, separate from okHttpClientBase. In this class only
   * retrofitGetter draws on it.
   */
  public final OkHttpClient okHttpClientGetter() {
    Object local_base = okHttpClient;
    if (local_base instanceof MemoizedSentinel) {
      synchronized (local_base) {
        local_base = okHttpClient;
        if (local_base instanceof MemoizedSentinel) {
          local_base = NetworkModule.INSTANCE.createOkHttpClient();
          okHttpClient = DoubleCheck.reentrantCheck(okHttpClient, local_base);
        }
      }
    }
    return (OkHttpClient) local_base;
  }

  @Override
  public void inject(MobikulApplication application) {
  }

  /**
   * BaseApplication's supplier calls this. Each call returns a fresh Builder with no module set.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    // Each call returns a new ServiceBuilder, and service(...) must be called before its build().
    return new ServiceBuilder();
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    // Each call returns a new builder, and every retained component it builds gets its own
    // lifecycle object from the base class field.
    return new ActivityRetainedBuilder();
  }

  // Resolves a repository binding by its index.
  public final class SwitchingProvider<T> implements Provider<T> {
    /**
     * Fixed binding index: 0 is scanRepository, 1 is userRepository, 2 is checkRepository.
     */
    public final int id;

    public SwitchingProvider(int id) {
      this.id = id;
    }

    @Override
    public T get() {
      // Example: with id 1, id != 0 holds and id != 1 fails, so userRepositoryGetter runs. Any id
      // outside 0 to 2 reaches the AssertionError, which carries the id. The cast to T is
      // unchecked.
      if (id != 0) {
        if (id != 1) {
          if (id != 2) {
            throw new AssertionError(id);
          }
          return (T) AppComponent.this.checkRepositoryGetter();
        }
        return (T) AppComponent.this.userRepositoryGetter();
      }
      return (T) AppComponent.this.scanRepositoryGetter();
    }
  }

  public static final class Builder {
    public ApplicationContextModule appModuleParam;

    public Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule module) {
      // checkNotNull rejects a null module with NullPointerException here, before build() is
      // reached.
      this.appModuleParam = Preconditions.checkNotNull(module);
      return this;
    }

    public ApplicationComponentBase build() {
      // Calling build() before applicationContextModule throws IllegalStateException.
      Preconditions.checkBuilderRequirement(this.appModuleParam, ApplicationContextModule.class);
      return new AppComponent(appModuleParam);
    }
  }

  /**
   * The service argument is not stored. Injection reads only the application-wide database.
   */
  public final class ServiceComponentImpl extends ServiceComponentBase {
    public ServiceComponentImpl(Service service) {
    }

    @Override
    public void injectFcmService(FCMMessageReceiverService service) {
      injectService(service);
    }

    /**
     * Sets the shared AppDataBase on the service through FcmServiceMembersInjector and returns the
     * same service object.
     */
    public final FCMMessageReceiverService injectService(FCMMessageReceiverService service) {
      FcmServiceMembersInjector.injectDatabase(service, AppComponent.this.appDatabase());
      return service;
    }
  }

  public final class ServiceBuilder implements ServiceComponentBuilder {
    public Service service;

    public ServiceBuilder() {
    }

    @Override
    public ServiceComponentBase build() {
      // Throws IllegalStateException when service(...) was never called.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceComponentImpl(service);
    }

    @Override
    public ServiceBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }
  }

  public final class ActivityRetainedBuilder implements ActivityRetainedComponentBuilder {
    public ActivityRetainedBuilder() {
    }

    @Override
    public ActivityRetainedComponentBase build() {
      // No inputs are needed, so every call yields a new retained component.
      return new ActivityRetainedComponentImpl();
    }
  }

  /**
   * Holds no bindings of its own. It hands out ActivityBuilders, and its lifecycle comes from
   * ActivityRetainedComponentBase.
   */
  public final class ActivityRetainedComponentImpl extends ActivityRetainedComponentBase {
    public ActivityRetainedComponentImpl() {
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityBuilder();
    }

    /**
     * One instance per activity. It caches the three view model factory providers and builds the
     * ViewModelProvider.Factory that maps view model class names to them.
     */
    public final class ActivityComponent extends ActivityInjectorBase {
      /**
       * Like AppComponent's provider fields, these start null, are filled on first use and are
       * never replaced afterwards.
       */
      public volatile Provider<BarcodeScanViewModelFactory> barcodeScanProvider;

      public volatile Provider<MainViewModelFactory> mainProvider;

      public volatile Provider<UpgradeViewModelFactory> upgradeProvider;

      public final Activity activity;

      public ActivityComponent(Activity activity) {
        this.activity = activity;
      }

      /**
       * Id 0 in ViewModelFactorySwitchingProvider calls barcodeScanViewModelFactory on every get.
       */
      public final Provider<BarcodeScanViewModelFactory> barcodeScanProvider() {
        Object local_base = barcodeScanProvider;
        if (local_base == null) {
          local_base = new ViewModelFactorySwitchingProvider<BarcodeScanViewModelFactory>(0);
          barcodeScanProvider = (Provider<BarcodeScanViewModelFactory>) local_base;
        }
        return (Provider<BarcodeScanViewModelFactory>) local_base;
      }

      public final Provider<MainViewModelFactory> mainProvider() {
        Object local_base = mainProvider;
        if (local_base == null) {
          local_base = new ViewModelFactorySwitchingProvider<MainViewModelFactory>(1);
          mainProvider = (Provider<MainViewModelFactory>) local_base;
        }
        return (Provider<MainViewModelFactory>) local_base;
      }

      public final Provider<UpgradeViewModelFactory> upgradeProvider() {
        Object local_base = upgradeProvider;
        if (local_base == null) {
          local_base = new ViewModelFactorySwitchingProvider<UpgradeViewModelFactory>(2);
          upgradeProvider = (Provider<UpgradeViewModelFactory>) local_base;
        }
        return (Provider<UpgradeViewModelFactory>) local_base;
      }

      @Override
      public void injectBarcodeScanXActivity(BarcodeScanXActivity activity) {
      }

      @Override
      public void injectMainActivity(MainActivity activity) {
      }

      @Override
      public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
        // Wraps one factory in a set. The factory and its map are rebuilt on each call, while the
        // providers inside stay cached on this component.
        return Collections.singleton(activityViewModelFactory());
      }

      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
        // Each builder yields a FragmentComponent nested in this activity component, so fragments
        // reuse this component's view model providers.
        return new FragmentBuilder();
      }

      public final BarcodeScanViewModelFactory barcodeScanViewModelFactory() {
        // Passes the repository Provider rather than a repository, so the scan repository is
        // resolved only when that provider's get is called. A new factory object is created on
        // each call.
        return BarcodeScanViewModelFactoryBuilder.create(AppComponent.this.scanRepositoryProviderGetter());
      }

      public final MainViewModelFactory mainViewModelFactory() {
        return MainViewModelFactoryBuilder.create(AppComponent.this.userRepositoryProviderGetter());
      }

      /**
       * Keys are view model class names, and newMapBuilder(3) sizes the map for the three entries
       * put here.
       */
      public final Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> viewModelFactoryMap() {
        return MapBuilder.<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>>newMapBuilder(3)
          .put("cc.quarovo.mangomallhybrid.viewmodel.BarcodeScanViewModel", (Provider) barcodeScanProvider())
          .put("cc.quarovo.mangomallhybrid.viewmodel.MainViewModel", (Provider) mainProvider())
          .put("cc.quarovo.mangomallhybrid.viewmodel.UpgradeViewModel", (Provider) upgradeProvider())
          .build();
      }

      public final ViewModelProvider.Factory activityViewModelFactory() {
        // Combines this activity, the Application from appModule and the class-name map into the
        // factory the activity's view models are created with.
        return ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory.provideFactory(activity, ApplicationContextModule_ProvideApplicationFactory.provideApplication(AppComponent.this.appModule), viewModelFactoryMap());
      }

      public final UpgradeViewModelFactory upgradeViewModelFactory() {
        // Same pattern as the other two factories, backed by the check repository through provider
        // id 2.
        return UpgradeViewModelFactoryBuilder.create(AppComponent.this.checkRepositoryProviderGetter());
      }

      // Resolves a view model factory binding by its index.
      public final class ViewModelFactorySwitchingProvider<T> implements Provider<T> {
        /**
         * Binding index: 0 is the barcode scan factory, 1 the main factory, 2 the upgrade factory.
         */
        public final int id;

        public ViewModelFactorySwitchingProvider(int id) {
          this.id = id;
        }

        @Override
        public T get() {
          // Example: with id 2, both id != 0 and id != 1 hold and id != 2 fails, so
          // upgradeViewModelFactory is returned. Other ids throw AssertionError.
          if (id != 0) {
            if (id != 1) {
              if (id != 2) {
                throw new AssertionError(id);
              }
              return (T) ActivityComponent.this.upgradeViewModelFactory();
            }
            return (T) ActivityComponent.this.mainViewModelFactory();
          }
          return (T) ActivityComponent.this.barcodeScanViewModelFactory();
        }
      }

      /**
       * Fragment-level component. It keeps its fragment for view model creation and injects the
       * shared database into MainFragment.
       */
      public final class FragmentComponent extends FragmentComponentBase {
        public final Fragment fragment;

        public FragmentComponent(Fragment fragment) {
          this.fragment = fragment;
        }

        @Override
        public Set<ViewModelProvider.Factory> getFragmentViewModelFactory() {
          return Collections.singleton(fragmentViewModelFactory());
        }

        @Override
        public void injectMainFragment(MainFragment fragment) {
          injectFragment(fragment);
        }

        public final ViewModelProvider.Factory fragmentViewModelFactory() {
          // Uses this fragment, not the activity, but the enclosing ActivityComponent's provider
          // map, so fragment and activity view models resolve through the same cached providers.
          return ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory.provideFactory(this.fragment, ApplicationContextModule_ProvideApplicationFactory.provideApplication(AppComponent.this.appModule), ActivityComponent.this.viewModelFactoryMap());
        }

        public final MainFragment injectFragment(MainFragment fragment) {
          // MainFragment receives the application-wide AppDataBase, the same instance that
          // services and repositories use.
          MainFragmentInjector.injectDatabase(fragment, AppComponent.this.appDatabase());
          return fragment;
        }
      }

      public final class FragmentBuilder implements FragmentComponentBuilder {
        public Fragment fragment;

        public FragmentBuilder() {
        }

        @Override
        public FragmentComponentBase build() {
          // Throws IllegalStateException when fragment(...) was never called.
          Preconditions.checkBuilderRequirement(fragment, Fragment.class);
          return new FragmentComponent(fragment);
        }

        @Override
        public FragmentBuilder fragment(Fragment fragment) {
          // A null fragment fails here with NullPointerException instead of reaching the
          // component.
          this.fragment = Preconditions.checkNotNull(fragment);
          return this;
        }
      }
    }

    public final class ActivityBuilder implements ActivityComponentBuilder {
      public Activity activity;

      public ActivityBuilder() {
      }

      @Override
      public ActivityInjectorBase build() {
        // Throws IllegalStateException when activity(...) was never called, so ActivityComponent
        // always gets an activity.
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityComponent(activity);
      }

      @Override
      public ActivityBuilder activity(Activity activity) {
        this.activity = Preconditions.checkNotNull(activity);
        return this;
      }
    }
  }
}
