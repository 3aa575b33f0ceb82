/*
 * Passes a password reply to a thread waiting on the fragment's lock. It stores the string and
 * copies the current passwordRequired flag, then notifies one waiter. Both fields are written
 * before notify, so a thread that wakes under the lock sees them.
 */
package app.ui;

import androidx.lifecycle.Observer;

public final class ResultWaitObserver implements Observer
{
    public final RomScanFragment viewModel;
    
    public ResultWaitObserver(RomScanFragment viewModel)
    {
        this.viewModel = viewModel;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        RomScanFragment viewModel = this.viewModel;
        String result = (String) value;
        viewModel.password = result;
        // passwordRequired must hold a value when the reply arrives, since it is unboxed directly.
        viewModel.showPasswordPrompt = viewModel.romViewModel.passwordRequired.getValue().booleanValue();
        synchronized (viewModel.lock)
        {
            viewModel.lock.notify();
        }
    }
}
