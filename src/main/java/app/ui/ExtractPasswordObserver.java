/*
 * Hands each password value from the observed LiveData to a RomExtractFragment2 and wakes its
 * resolveEntryPath thread waiting on passwordLock.
 */
package app.ui;

import androidx.lifecycle.Observer;


public final class ExtractPasswordObserver implements Observer {

  public final RomExtractFragment2 viewModel;

  public ExtractPasswordObserver(RomExtractFragment2 extractor) {
    this.viewModel = extractor;
  }

  @Override
  public final void onChanged(Object value) {
    RomExtractFragment2 fragment = this.viewModel;
    String password = (String) value;
    // Stored before the notify so the waiting loop sees a non-null value; an empty string makes
    // resolveEntryPath cancel extraction.
    fragment.password = password;
    fragment.viewModel.done.getValue().booleanValue();
    // Wake the thread that waits for the password
    synchronized (fragment.passwordLock) {
      fragment.passwordLock.notify();
    }
  }
}
