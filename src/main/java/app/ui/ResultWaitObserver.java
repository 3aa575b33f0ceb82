package app.ui;

public final class ResultWaitObserver implements b.r.r
{
    public final RomScanFragment viewModel;
    
    public ResultWaitObserver(RomScanFragment viewModel)
    {
        this.viewModel = viewModel;
    }
    
    @Override
    public final void c(Object value)
    {
        RomScanFragment viewModel = this.viewModel;
        String result = (String) value;
        viewModel.romPath = result;
        viewModel.showPasswordPrompt = viewModel.romViewModel.passwordRequired.d().booleanValue();
        // Both fields are written before notify, so the thread waiting on lock reads them after it
        // wakes.
        synchronized (viewModel.lock)
        {
            viewModel.lock.notify();
        }
    }
}
