/*
 * A bk task whose a() calls ac.access$5900 on the held view when ac.access$3600 passes for it.
 */
package com.flurry.android;

final class ViewTask extends bk
{
  private ac view;

  ViewTask(ac view)
  {
    this.view = view;
  }

  public final void a()
  {
    if (ac.access$3600(this.view))
      ac.access$5900(this.view);
  }
}
