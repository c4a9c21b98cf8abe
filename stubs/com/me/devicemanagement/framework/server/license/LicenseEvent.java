// Stand-in for the host server's license change event.
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {
}
