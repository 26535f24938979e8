package it.brinotor;

import android.os.Bundle;

import it.brinotor.resources.R;

/**
 * Shows the disclosure on the use of the charts, and waits for the user to accept it.
 */
public class DisclosureActivity extends NavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure);
    }
}
