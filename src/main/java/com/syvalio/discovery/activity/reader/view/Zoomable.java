/*
 * Lets a view report whether zooming it is currently allowed.
 */
package com.syvalio.discovery.activity.reader.view;

public interface Zoomable {

    public boolean isZoomable();

}
