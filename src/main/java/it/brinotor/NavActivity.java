package it.brinotor;

import com.evvetro.core.internal.CoreActivity;

/**
 * Base of the app's screens.
 */
public class NavActivity extends CoreActivity {
}
