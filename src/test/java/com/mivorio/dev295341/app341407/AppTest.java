/*
 * Subclasses inherit startHost, which JUnit runs before each of their tests under the Robolectric
 * runner with native graphics, so no test class repeats that setup.
 */
package com.mivorio.dev295341.app341407;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AppHost;

/** Runs a test on the app's host, with the stand-in servers up and the install-time permissions granted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    @Before
    public void startHost() throws Exception {
        AppHost.startStandIns();
        AppHost.grantInstallPermissions();
    }
}
