/*
 * Takes the data string of the launching intent, binds to PrintService and, on the first
 * connection, shows a spinner and asks the service to print that string. The outcome comes back as
 * a broadcast with action NAME and an int "status" extra: success closes the activity, and error
 * swaps the spinner for a message with close and retry buttons. onStop unbinds and onRestart binds
 * again. The connection callback treats an already set printService as a rebind and does not print
 * a second time.
 */
package com.garrivik.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PrintActivity extends Activity {
	
	/**
	 * Preferences file for the chosen printer's name and address. MainActivity writes it, and
	 * PrintService reads it when started with a null intent.
	 */
	public static final String PREFS_NAME = "CavPrintPrefs";		
	/**
	 * Action that PrintService's PrintTask uses to broadcast print results to this activity.
	 */
	public static final String NAME = PrintActivity.class.getCanonicalName();

	private String printUri;
	private PrintService printService;
	private ProgressDialog progress;
	/**
	 * Guards unbindService, so onStop and onDestroy together unbind at most once.
	 */
	private boolean bounded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);
		
		Intent i = getIntent();
		// PrintService.print rewrites a leading PrintUtils.PRINT_PREFIX to URI_PREFIX before
		// printing.
		this.printUri = i.getDataString();
		
		//registerbroadcast receiver to listen for changes in print status
		IntentFilter filter = new IntentFilter(PrintActivity.NAME);
		// Registered before binding and kept until onDestroy, so results still arrive while the
		// activity is stopped.
		this.registerReceiver(mReceiver, filter);

		
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getText(R.string.please_wait).toString());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		
		Intent intent = new Intent(this, PrintService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);	
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop unbound the service: bind it again so that tryAgain reaches a live one
		bindService(new Intent(this, PrintService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (bounded) {
            unbindService(mConnection);
            bounded = false;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind from the service
        if (bounded) {
            unbindService(mConnection);
            bounded = false;
        }
		if(mReceiver!=null){
			this.unregisterReceiver(this.mReceiver);
		}
	}

    /**
     * onServiceConnected runs once per bind, both from onCreate and from onRestart.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to PrintService, cast the IBinder and get the PrintService instance
        	PrintService.PrintBinder binder = (PrintService.PrintBinder) service;
        	
        	// bound again on return from onStop: the print was already sent
        	boolean rebound = printService != null;
        	printService = binder.getService();
        	if (rebound) {
        		bounded = true;
        		return;
        	}
        	
    		progress.show();
        	
        	// call print as soon as we've bounded to the service
    		try {
				// Printing runs in an AsyncTask. Its result arrives later through mReceiver; only
				// errors thrown while starting it are shown here.
				printService.print(printUri);
			} catch (Exception e) {
				e.printStackTrace();
				setErrorElementsStatus(View.VISIBLE, getResources().getText(R.string.print_error).toString() + ": " + e.toString());
			}

            bounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bounded = false;
        }
    };

	/**
	 * public method for closing the app
	 * @param view
	 */
	public void close(View view){
		setErrorElementsStatus(View.INVISIBLE,"");
		progress.dismiss();
		finish();
	}
	
	
	/**
	 * The same URI is printed again after reconnecting. Any exception from either call shows
	 * retry_failed instead of the exception text.
	 */
	public void tryAgain(View view){
		try{
			setErrorElementsStatus(View.INVISIBLE,"");
			printService.reconnect();
			printService.print(printUri);
		}catch(Exception ex){
			setErrorElementsStatus(View.VISIBLE,getResources().getText(R.string.retry_failed).toString());	
		}
	}

	
	/**
	 * VISIBLE dismisses the spinner and shows the close button, the retry button and the status
	 * text. Any other value shows the spinner and hides them, so close shows the spinner briefly
	 * and then dismisses it.
	 */
	private void setErrorElementsStatus(int visability, String textToDisplay){
		if(visability == View.VISIBLE){
			progress.dismiss();
		}else{
			progress.show();
		}
		
		final Button closeButton = (Button) findViewById(R.id.close_print);
		closeButton.setVisibility(visability);
		final Button tryAgainButton = (Button) findViewById(R.id.retry_print);
		tryAgainButton.setVisibility(visability);
		TextView statusTextView = (TextView) findViewById(R.id.textPrintStatus);
		statusTextView.setVisibility(visability);
		statusTextView.setText(textToDisplay);
	}
	
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
		
				// When the print status changes
				if(PrintActivity.NAME.equals(action)){
					// STATUS_SUCCESS is 0 and STATUS_ERROR is -1. Any other status value is
					// ignored.
					if(intent.getExtras().getInt("status") 
							== PrintService.STATUS_SUCCESS){
						progress.dismiss();
						finish();
					}else if(intent.getExtras().getInt("status") 
							== PrintService.STATUS_ERROR){
						setErrorElementsStatus(View.VISIBLE, (String) intent.getExtras().get("msg"));
					}
				}else{
					setErrorElementsStatus(View.VISIBLE, getResources().getText(R.string.unknown_error).toString());				
				}
			}
	 };

	 
}
