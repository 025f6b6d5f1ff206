/*
 * Starts the app outside JUnit by repeating, by hand, the steps RobolectricTestRunner takes before
 * a test. It reads settings with main as the anchor method, loads the build's test properties and
 * manifest, and picks an SDK. It then builds the instrumentation setup and obtains a sandbox,
 * installing a shadow map and a class handler built from that same map. On the sandbox's main
 * thread it loads Launch through the sandbox class loader, starts the local servers, creates the
 * application and runs Launch. Teardown follows in finally blocks. Every class that runs app code
 * must be loaded only after the sandbox is configured.
 */
package com.privira.wrapper.run;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AndroidSdkShadowMatcher;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassHandlerBuilder;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.SdkPicker;
import org.robolectric.pluginapi.config.ConfigurationStrategy;
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration;
import org.robolectric.util.inject.Injector;

/**
 * The start (README): Robolectric is the Android host. Builds a Robolectric sandbox by hand
 * (internal APIs of 4.18.1, as RobolectricTestRunner does), starts the stand-ins, sets up the
 * application from the manifest, then runs {@link Launch} inside the sandbox on its main thread.
 */
public final class RunApp {
  public static void main(String[] args) throws Exception {
    // Set before the injector is built, so plugins that read system properties see it.
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    // Binding the system properties lets injected Robolectric plugins read -D settings.
    Injector injector =
        new Injector.Builder(RunApp.class.getClassLoader())
            .bind(Properties.class, System.getProperties())
            .build();

    // The configuration strategy reads settings from a class and a method, as it would for a test
    // method; main serves as that method.
    Method anchor = RunApp.class.getMethod("main", String[].class);
    Configuration configuration =
        injector.getInstance(ConfigurationStrategy.class).getConfig(RunApp.class, anchor);
    Config config = configuration.get(Config.class);

    Properties buildProps = new Properties();
    // This resource is generated for unit tests by the Android Gradle plugin. If it is absent,
    // getResourceAsStream gives null and Properties.load throws NullPointerException.
    try (InputStream in = RunApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
      buildProps.load(in);
    }
    AndroidManifest manifest =
        RobolectricTestRunner.createAndroidManifest(new DefaultManifestFactory(buildProps).identify(config));

    // Only the first SDK the picker selects is used.
    Sdk sdk = injector.getInstance(SdkPicker.class).selectSdks(configuration, manifest).get(0);

    Interceptors interceptors = new Interceptors(AndroidInterceptors.all());
    ShadowProviders shadowProviders = injector.getInstance(ShadowProviders.class);
    InstrumentationConfiguration.Builder icb = InstrumentationConfiguration.newBuilder();
    // Classes in the shadow providers' packages are instrumented so that their shadows can
    // intercept calls.
    for (String pkg : shadowProviders.getInstrumentedPackages()) {
      icb.addInstrumentedPackage(pkg);
    }
    AndroidConfigurer androidConfigurer = injector.getInstance(AndroidConfigurer.class);
    androidConfigurer.configure(icb, interceptors);
    androidConfigurer.withConfig(icb, config);
    icb.doNotAcquireClass(RunApp.class); // the launcher itself stays outside the sandbox

    SQLiteMode.Mode sqliteMode = configuration.get(SQLiteMode.Mode.class);
    AndroidSandbox sandbox =
        injector.getInstance(SandboxManager.class)
            .getAndroidSandbox(
                icb.build(),
                sdk,
                configuration.get(ResourcesMode.Mode.class),
                configuration.get(LooperMode.Mode.class),
                sqliteMode,
                configuration.get(GraphicsMode.Mode.class));
    // The sandbox first gets the SQLite mode, then the shadow map, then a class handler built from
    // that same map. The handler and the sandbox must agree on which shadows apply.
    sandbox.updateModes(sqliteMode);
    ShadowMap shadowMap = shadowProviders.getBaseShadowMap().newBuilder().build();
    sandbox.replaceShadowMap(shadowMap);
    sandbox.configure(
        injector.getInstance(ClassHandlerBuilder.class)
            .build(shadowMap, new AndroidSdkShadowMatcher(sdk.getApiLevel()), interceptors, List.of()),
        interceptors);

    System.out.println("RunApp: sdk=" + sdk.getApiLevel() + " sqlite=" + sqliteMode
        + " resources=" + configuration.get(ResourcesMode.Mode.class));
    try {
      sandbox.runOnMainThread(
          () -> {
            // Code running in the app that looks up classes or resources through the context
            // loader then finds the sandbox's instrumented copies.
            Thread.currentThread().setContextClassLoader(sandbox.getRobolectricClassLoader());
            try {
              // the stand-ins first: the Application connects to them as it is created
              Class<?> launch = sandbox.bootstrappedClass(Launch.class);
              launch.getMethod("startStandIns").invoke(null);
              // The application is created here, after the servers it connects to are already
              // listening.
              sandbox.getTestEnvironment().setUpApplicationState("runapp", configuration, manifest);
              ((Runnable) launch.getDeclaredConstructor().newInstance()).run();
            } catch (ReflectiveOperationException e) {
              // The lambda cannot throw checked reflective exceptions, so they are wrapped.
              throw new RuntimeException(e);
            } finally {
              // Runs even when Launch fails, so the application is torn down before the sandbox
              // shuts down.
              sandbox.getTestEnvironment().tearDownApplication();
            }
          });
    } finally {
      sandbox.shutdown(); // its main thread is not a daemon: without this the JVM never exits
    }
    System.exit(0); // nor do the stand-in servers' threads and the app's own

  }
}
