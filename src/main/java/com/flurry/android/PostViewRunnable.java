/*
 * When run, posts the held view's ar field to that view, only if ac.access$3600 returns true for
 * it.
 */
package com.flurry.android;

final class PostViewRunnable
  implements Runnable
{
  private ac view;

  PostViewRunnable(ac view)
  {
    this.view = view;
  }

  public final void run()
  {
    if (ac.access$3600(this.view))
      this.view.post(this.view.ar);
  }
}
