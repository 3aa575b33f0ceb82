/*
 * Hosts the purchase screen: it inflates a data-bound layout with a toolbar, attaches a
 * PurchaseFragment to the container (or finds the one restored after recreation), and picks the
 * title from which SKU arrays the application object supplies. It then ties observers, all bound
 * to this activity's lifecycle, to the application's BillingDataSource: the first premium SKU's
 * state and the consume results, the state of each subscription SKU, and the purchase status of a
 * PurchaseViewModel built from the same source. When MOGA mode is on, a Controller is obtained in
 * onCreate, paused and resumed with the activity, and exited in onDestroy.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ui.ConsumedSkuObserver;
import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.ui.PurchaseConfirmListener;
import app.ui.PurchaseFragment;
import app.ui.PurchaseSnackbarObserver;
import app.ui.PurchaseStateObserver;
import app.ui.PurchaseViewModel;
import app.ui.SkuPurchaseObserver;
import app.store.sku.BaseToolbarBinding;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

public class PurchaseActivity extends AppCompatActivity
{


    public AppConfig settings;
    public AppData inputConfig = null;
    public AppSettings inputState = null;
    public BaseToolbarBinding binding;

    public String[] premiumSkus;
    public String[] subscriptionSkus;

    public PurchaseViewModel purchaseViewModel;

    public Controller controller;

    /**
     * Wraps the base context with LocaleWrapper when it is enabled, so resources resolved through
     * this activity use the wrapped context; otherwise the base is passed through unchanged.
     */
    @Override
    public void attachBaseContext(final Context newBase) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    public PurchaseFragment purchaseFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        settings = AppConfig.getInstance();

        inputConfig = new AppData(this);
        inputState = new AppSettings(this, inputConfig);


        // DataBindingUtil.setContentView both sets the layout and returns the binding, so the
        // toolbar looked up next already exists in the view tree.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // コンテナのレイアウトに、使う専用のUIフラグメントを使う。
        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is created and committed; after recreation the
        // FragmentManager restores the fragment itself, so it is looked up by container id instead
        // of being added a second time.
        if (savedInstanceState == null) {

            purchaseFragment = new PurchaseFragment();

            FragmentTransaction fragmentTx = fm.beginTransaction();
            boolean transitionsEnabled = true;
            fragmentTx.setReorderingAllowed(transitionsEnabled);
            fragmentTx.add(R.id.fragment_container_view, purchaseFragment);
            fragmentTx.commit();
        }
        else
        {
            purchaseFragment = (PurchaseFragment)fm.findFragmentById(R.id.fragment_container_view);
        }

        EmulatorApp application = (EmulatorApp) getApplication();

        premiumSkus = application.inAppSkus;
        subscriptionSkus = application.subscriptionSkus;


        // Only premium SKUs gives the premium title, only subscription SKUs gives the subscribe
        // title, and both or neither gives the generic title.
        if ((premiumSkus!=null )&&(subscriptionSkus==null))
        {
            setTitle(getString(R.string.purchase_premium_title));
        }
        else if ((subscriptionSkus!=null )&&(premiumSkus==null))
        {
            setTitle(getString(R.string.purchase_subscribe_title));
        }
        else
        {
            setTitle(getString(R.string.purchase_title));
        }

        final BillingDataSource billingSource = application.billingSource;

        if (premiumSkus!=null)
        {
            // Only the first premium SKU's state is observed; an empty array makes this index
            // throw.
            String skuString = premiumSkus[0];

            billingSource.getSkuLiveData(skuString).observe(this, new PurchaseStateObserver(this));
            billingSource.consumeResults.observe(this, new ConsumedSkuObserver(this));
        }

        if (subscriptionSkus!=null)
        {
            for(String skuString : subscriptionSkus)
            {
                // Each subscription SKU gets its own observer that carries that SKU string, so a
                // change can be traced back to the SKU it belongs to.
                billingSource.getSkuLiveData(skuString).observe(this, new SkuPurchaseObserver(this, skuString));
            }
        }

        PurchaseViewModel.PurchaseViewModelFactory purchaseViewModelFactory =
                new PurchaseViewModel.PurchaseViewModelFactory(application.billingSource);

        // The factory is needed because the view model is built from the billing source;
        // ViewModelProvider scoped to this activity returns the same instance across configuration
        // changes.
        purchaseViewModel = new ViewModelProvider(this, purchaseViewModelFactory).get(PurchaseViewModel.class);


        purchaseViewModel.purchaseStatus.observe(this, new PurchaseSnackbarObserver(this));


        // MOGA
        if (settings.mogaAModeEnabled)
        {
            this.controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, this.controller);
        }

    }


    /**
     * The consume item is inflated only when the user name matches, premium SKUs exist and
     * gestures are enabled; otherwise the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if ( (inputState.isUserNameMatched()) && (premiumSkus!=null)
                && (inputState.isGestureEnabled())
                )
        {
            getMenuInflater().inflate(R.menu.purchase_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public void onSaveInstanceState( Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /*----------------------------------------------------------
     * onDestroy
     ---------------------------------------------------------*/
    @Override
    public void onDestroy()
    {

        // The controller is non-null only when MOGA mode was on in onCreate.
        if (this.controller != null)
        {
            this.controller.exit();
        }
        super.onDestroy();
    }

    /*----------------------------------------------------------
     * onOptionsItemSelected
     ---------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Gesture input is checked again at selection time, so the item does nothing here if that
        // setting was turned off after the menu was built.
        if ( (itemId == R.id.premium_consume)
                && (inputState.isGestureEnabled()) )
        {

            // The consume itself is left to PurchaseConfirmListener once the user answers;
            // returning true marks the selection as handled.
            DialogUtils.showConfirmDialog(this,  // this is Context
                    getString(R.string.confirm_title),
                    "Do you want to consume?",
                    new PurchaseConfirmListener(this));


            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (this.controller != null)
        {
            this.controller.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (this.controller != null)
        {
            this.controller.onResume();
        }
    }

    /*----------------------------------------------------------
     * onStop
     ---------------------------------------------------------*/
    @Override
    public void onStop()
    {
        super.onStop();
    }

}
