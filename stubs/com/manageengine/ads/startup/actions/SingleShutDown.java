// Stand-in for the host server's single shut-down action: the base of the module's SingleShutDownExtn.
package com.manageengine.ads.startup.actions;

public class SingleShutDown {
}
