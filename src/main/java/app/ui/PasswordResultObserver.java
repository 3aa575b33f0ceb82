/*
 * Passes each password value from the observed LiveData into RomExtractFragment's password field,
 * then wakes whatever is waiting on that fragment's passwordLock.
 */
package app.ui;

import androidx.lifecycle.Observer;


public final class PasswordResultObserver implements Observer {

  public final RomExtractFragment viewModel;

  public PasswordResultObserver(RomExtractFragment extractor) {
    this.viewModel = extractor;
  }

  @Override
  public final void onChanged(Object value) {
    RomExtractFragment fragment = this.viewModel;
    String password = (String) value;
    // Assigned before the notify so the woken waiter finds the new value.
    fragment.password = password;
    fragment.extractViewModel.done.getValue().booleanValue();
    // Wake the thread that waits for the password
    synchronized (fragment.passwordLock) {
      fragment.passwordLock.notify();
    }
  }
}
