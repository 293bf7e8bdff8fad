/*
 * Base listener with no-op status and progress callbacks, overridden selectively by subclasses.
 */
package com.velvatra.core.report;

public abstract class AbstractListener implements RequestListener {
  @Override
  public void onStatusChanged(int status) {}

  @Override
  public void onProgress(int percent) {}
}
