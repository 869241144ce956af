/*
 * Abstract service component type combining service member injection with ServiceComponent.
 * ServiceComponentImpl extends it.
 */
package app.di;

import fcm.ServiceMembersInjector;

import dagger.hilt.android.components.ServiceComponent;

import dagger.hilt.internal.GeneratedComponent;

public abstract class ServiceComponentBase implements ServiceMembersInjector, ServiceComponent, GeneratedComponent {}
