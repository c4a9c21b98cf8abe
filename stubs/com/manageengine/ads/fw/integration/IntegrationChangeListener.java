// Stand-in for the host server's integration change listener: called after a product's details are removed or updated.
package com.manageengine.ads.fw.integration;

public interface IntegrationChangeListener {

    void postRemove();

    void postUpdate();
}
