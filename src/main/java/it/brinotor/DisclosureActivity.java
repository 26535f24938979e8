package it.brinotor;

import android.os.Bundle;
import android.view.View;

import it.brinotor.resources.R;

/**
 * Shows the disclosure on the use of the charts and waits for the user to accept it; then, once
 * the engine is initialised, opens the main screen.
 */
public class DisclosureActivity extends NavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure);
        findViewById(R.id.disclosure_accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                new Thread(new Runnable() {
                    public void run() {
                        // the init thread releases the semaphore once the engine is ready
                        BrinotorApplication.mInitializationSemaphore.acquireUninterruptibly();
                        BrinotorApplication.mInitializationSemaphore.release();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ApplicationHelper.startMainActivity(DisclosureActivity.this);
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
