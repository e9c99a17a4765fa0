package dorvivel.com.dorvivel;

import android.content.Context;

/**
 * Uncaught-exception handler of the restore screens: back to the Retrieve hub with the
 * exception's text in extra "error".
 */
class ExceptionHandlerRetrieve extends UnCaughtException {

    /**
     * RetrieveMainActivity is the fixed target. The third argument is always null here.
     */
    ExceptionHandlerRetrieve(Context context) {
        super(context, RetrieveMainActivity.class, null);
    }
}
